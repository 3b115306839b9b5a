/*
 * Holds one row for MyListDialog: a bitmap icon, a title, a second-line text and a selected flag.
 * The resource-id constructors decode the icon and resolve both strings through the given context
 * while the object is being built, so later reads need no context. Built without arguments, an
 * item has no image, an empty title and info, and is not selected.
 */
package jp.fenritor.ussy.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * リスト1項目のデータ
 */
public class MyListData
{
	private Bitmap _image = null;		// 画像（リスト左アイコン）
	private String _title = "";		// リスト画像右のタイトル
	private String _info = "";		// リスト2段目テキスト
	private boolean _isSelected;	// 選択中か

	public MyListData()
	{
	}
	
	/**
	 * コンストラクタ（Bitmapバージョン）
	 * @param image
	 * @param title
	 * @param info
	 */
	public MyListData( Bitmap image, String title, String info )
	{
		super();
		this._image = image;
		this._title = title;
		this._info = info;
	}
	
	/**
	 * コンストラクタ（ResIDバージョン）
	 * @param context
	 * @param imageResId
	 * @param titleResId
	 * @param resInfo
	 */
	public MyListData( Context context, int imageResId, int titleResId, int resInfo )
	{
		setImage( context, imageResId );
		setTitle( context, titleResId );
		setInfo( context, resInfo );
	}
	
	/**
	 * コンストラクタ（ResIDバージョン、詳細なし）
	 * @param context
	 * @param imageResId
	 * @param titleResId
	 */
	public MyListData( Context context, int imageResId, int titleResId )
	{
		// This form leaves the second line as an empty string instead of null.
		setImage( context, imageResId );
		setTitle( context, titleResId );
		setInfo( "" );
	}
	
	
	public void setImage( Bitmap image )
	{
		this._image = image;
	}
	
	public void setImage( Context context, int imageResId )
	{
		Resources resources = context.getResources();
		// The bitmap is decoded once here and kept, so every row that shows this item reuses the
		// same object.
		Bitmap bitmap = BitmapFactory.decodeResource( resources, imageResId );
		setImage( bitmap );
	}
	
	public void setTitle( String title )
	{
		this._title = title;
	}
	
	public void setTitle( Context context, int resId )
	{
		setTitle( context.getString( resId ) );
	}
	
	public void setInfo( String info )
	{
		this._info = info;
	}
	
	public void setInfo( Context context, int resId )
	{
		setInfo( context.getString( resId ) );
	}
	
	public void setSelected( boolean value )
	{
		this._isSelected = value;
	}
	
	public Bitmap getImage()
	{
		return this._image;
	}
	
	public String getTitle()
	{
		return this._title;
	}
	
	public String getInfo()
	{
		return this._info;
	}
	
	public boolean isSelected()
	{
		return this._isSelected;
	}
}
