/*
 * Holds one bookshelf entry: a bitmap, a title, an info text and a selection flag. Entries are
 * built either from ready values or from resource IDs. With resource IDs, the Context-taking
 * setters decode the image and look up the strings, and each of them forwards to the plain setter
 * of the same name.
 */
package jp.fenritor.ussy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 本棚の項目を表すデータクラス
 */
public class BookShelvesData {
	private boolean _isSelected;

	private Bitmap _image;
	private String _title;
	private String _info;
	
	public BookShelvesData(){
		this._image = null;
		this._title = "";
		this._info = "";
		this._isSelected = false;
	}
	
	public BookShelvesData(Bitmap image, String title, String info, boolean isSelected) {
		this._image = image;
		this._title = title;
		this._info = info;
		this._isSelected = isSelected;
	}
	
	/**
	 * The resource-based constructors never set the selection flag, so it keeps the boolean
	 * default of false.
	 */
	public BookShelvesData(Context context, int imageResId, int titleResId, int infoResId) {
		this.setImage(context, imageResId);
		this.setTitle(context, titleResId);
		this.setInfo(context, infoResId);
	}
	
	/**
	 * Same as the four-argument form, except that info becomes the empty string instead of a
	 * looked-up resource.
	 */
	public BookShelvesData(Context context, int imageResId, int titleResId) {
		this.setImage(context, imageResId);
		this.setTitle(context, titleResId);
		this.setInfo("");
	}
	
	/** イメージセット */
	public void setImage(Bitmap image) {
		_image = image;
	}
	public void setImage(Context context, int imageResId) {
		// decodeResource returns null when the resource can't be decoded, and that null is stored
		// as the image unchanged.
		this.setImage(BitmapFactory.decodeResource(context.getResources(), imageResId));
	}
	/** タイトルセット */
	public void setTitle(String title) {
		_title = title;
	}
	public void setTitle(Context context, int titleResId) {
		this.setTitle(context.getString(titleResId));
	}
	/** 詳細セット */
	public void setInfo(String info) {
		_info = info;
	}
	public void setInfo(Context context, int resId) {
		this.setInfo(context.getString(resId));
	}
	/** 選択状態セット */
	public void setSelected(boolean isSelected) {
		_isSelected = isSelected;
	}
	
	/** イメージ取得 */
	public Bitmap getImage() {
		return _image;
	}
	/** タイトル取得 */
	public String getTitle() {
		return _title;
	}
	/** 詳細取得 */
	public String getInfo() {
		return _info;
	}
	/** 選択状態取得 */
	public boolean isSelected() {
		return _isSelected;
	}
}
