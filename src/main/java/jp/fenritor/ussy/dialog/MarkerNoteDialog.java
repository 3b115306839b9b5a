/*
 * Lets the user edit a marker's note in a dialog and hands the edited text to a listener on OK.
 * The text can be given before or after the dialog is created: setText stores it, and onCreate
 * copies the stored value into the edit field once the views have been looked up. OK passes the
 * field's current text to the listener and then cancels the dialog, while Cancel only cancels. The
 * listener must be set before OK is pressed, since onClick calls it without a check.
 */
package jp.fenritor.ussy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * マーカーメモ表示ダイアログ
 */

public class MarkerNoteDialog extends Dialog implements View.OnClickListener
{
	private Button 					_btnOk = null;
	private Button					_btnCancel = null;
	private EditText				_editText = null;
	
	private String					_text = "";
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public MarkerNoteDialog(Context context)
	{
		super( context );
		
		this.setContentView( R.layout.marker_note );
	}
	
	// リスナ
	public interface OnMarkerNoteDialogListener
	{
		public void onClickMarkerNoteSave( String msg );
	}

	private OnMarkerNoteDialogListener _listener;
	
	/**
	 * リスナを設定
	 * @param l
	 */
	public void setOnMarkerNoteDialogListener( OnMarkerNoteDialogListener l )
	{
		this._listener = l; 
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		MyLog.d( new Throwable(), "onCreate" );
		
		// idを取得
		this._btnOk = (Button) findViewById( R.id.btnOk );
		this._btnCancel = (Button) findViewById( R.id.btnCancel );
		this._editText = (EditText) findViewById( R.id.editText );
		
		// クリックリスナ登録
		this._btnOk.setOnClickListener( this );
		this._btnCancel.setOnClickListener( this );
		
		// Applies text that was given through setText before onCreate ran, when the field was
		// still null.
		this._editText.setText( this._text );
	}
	
	public void onClickOK( View v )
	{
		MyLog.d( new Throwable(), "onClickOK" );
	}
	
	public void onClickCancel( View v )
	{
		MyLog.d( new Throwable(), "onClickCancel" );
	}
	
	@Override
	public void onClick( View v )
	{
		if( v == this._btnOk )
		{
			MyLog.d( new Throwable(), "OK" );
			
			String str_text = _editText.getText().toString();
			
			this._listener.onClickMarkerNoteSave( str_text );

			// ダイアログを閉じる
			cancel();
		}
		else if( v == this._btnCancel )
		{
			MyLog.d( new Throwable(), "Cancel" );
			// ダイアログを閉じる
			cancel();
		}
		
	}
	
	// メモ文字列を設定
	public void setText( String text )
	{
		this._text = text;
		// Before onCreate the field is null, so the text is only stored here and applied later in
		// onCreate.
		if( _editText != null )
		{
			this._editText.setText( this._text );
		}
	}
}
