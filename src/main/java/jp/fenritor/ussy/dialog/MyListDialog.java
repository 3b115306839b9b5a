/*
 * Shows a list of MyListData items in a dialog. Callers fill it with clearListItem and
 * addListItem, then call showList, which wraps the current items in a MyListAdapter and shows the
 * dialog. The adapter is built on this same list object. By default a row tap only hides the
 * dialog, and a caller's own click listener replaces that behaviour. Lookups past the end of the
 * list return null or an empty string instead of throwing.
 */
package jp.fenritor.ussy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * フレキシブル構造のリストダイアログ
 */
public class MyListDialog extends Dialog implements AdapterView.OnItemClickListener
{
	private Context					_parent = null;
	
	List<MyListData>				_listData;
	private final ListView 			_listView;
	/**
	 * コンストラクタ
	 * @param context
	 */
	public MyListDialog( Context context )
	{
		super( context );

		// コンテキスト記録
		this._parent = context;
		
		this._listData = new ArrayList<MyListData>();
		
		this.setContentView( R.layout.list_dialog );
		
		// The list view is looked up right after setContentView, since findViewById finds nothing
		// before the content is set.
		this._listView = (ListView)findViewById( R.id.ld_listContent );
		this._listView.setOnItemClickListener( this );
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		MyLog.d( new Throwable(), "onCreate" );
	}
	
	/**
	 * リスト項目のクリア
	 */
	public void clearListItem()
	{
		this._listData.clear();
	}
	
	/**
	 * リスト項目を追加
	 * @param data
	 */
	public void addListItem( MyListData data )
	{
		this._listData.add( data );
	}
	
	/**
	 * リスト項目数を取得
	 * @return
	 */
	public int getListSize()
	{
		return this._listData.size();
	}
	
	/**
	 * リストのデータを取得
	 * @param i
	 * @return
	 */
	public MyListData getListData( int i )
	{
		// With three items, index 3 and above return null; only the upper bound is checked.
		if( i >= getListSize() )
		{
			// 範囲外のindexはnullを返す
			return null;
		}
		return this._listData.get( i );
	}
	
	/**
	 * リストの項目タイトルのみ取得
	 * @param i
	 * @return
	 */
	public String getTitle( int i )
	{
		if( i >= getListSize() )
		{
			return "";
		}
		return this._listData.get( i ).getTitle();
	}
	
	/**
	 * リストの項目詳細のみ取得
	 * @param i
	 * @return
	 */
	public String getInfo( int i )
	{
		if( i >= getListSize() )
		{
			return "";
		}
		return this._listData.get( i ).getInfo();
	}
	
	
	/**
	 * リストを表示
	 */
	public void showList()
	{
		MyLog.d( new Throwable() );
		
		if( getListSize() == 0 )
		{
			// An empty list is logged as an error and the dialog is not shown.
			MyLog.e( new Throwable(), " List size is 0" );
			return;
		}
		final MyListAdapter adapter = new MyListAdapter(this._parent, android.R.layout.simple_list_item_1, this._listData );
		this._listView.setAdapter( adapter );	
		show();
		
		MyLog.d( new Throwable() );
	}
	
	/**
	 * リスト項目の選択状態を変更
	 */
	public void setSelection( int i, boolean isSelected )
	{
		_listView.setSelection( i );
		_listView.setSelected( isSelected );
	}
	
	
	/**
	 * リスト項目を選択時のコールバック登録
	 */
	public void setListOnItemClickListener( AdapterView.OnItemClickListener l )
	{
		// This replaces the dialog's own listener, so a row tap no longer hides the dialog unless
		// the new listener does so itself.
		this._listView.setOnItemClickListener( l );
	}
	
	
	/**
	 * リスト項目を長押し時のコールバック登録
	 */
	public void setListOnItemLongClickListener( AdapterView.OnItemLongClickListener l )
	{
		this._listView.setOnItemLongClickListener( l );
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// hide keeps the dialog object, so showList can show it again.
		hide();
		
	}
}
