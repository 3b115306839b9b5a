/*
 * Builds an alert dialog listing three localized ways to open a file, from the explorer, bookmark
 * and gallery strings in that order, and registers itself as the item click handler. That order
 * sets the index passed as which: 0, 1 and 2.
 */
package jp.fenritor.ussy.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.fenritor.ussy.utsuserundesu.R;

/**
 * ファイルの選択ダイアログ
 */
public class OpenFileDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener
{
	private Context _parent = null;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public OpenFileDialog( Context context )
	{
		super( context );
		this._parent = context;
		
		final CharSequence[] items = new CharSequence[3];
		items[0] = this._parent.getString( R.string.dialog_open_file_method_explorer );
		items[1] = this._parent.getString( R.string.dialog_open_file_method_bookmark );
		items[2] = this._parent.getString( R.string.dialog_open_file_method_gallery );
		this.setItems( items, this );
	}
	
	public void onClick( DialogInterface dialog, int which )
	{
		return;
	}
}
