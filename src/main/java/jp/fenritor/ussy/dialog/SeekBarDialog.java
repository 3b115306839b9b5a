/*
 * Shows a seek bar paired with a numeric text field and forwards drags and OK/Cancel presses to a
 * listener. The field counts from 1 and the seek bar from 0, and the two are kept in step: typing
 * moves the bar, and dragging rewrites the text. A flag that is set only while the user touches
 * the bar decides whether a progress change is reported, so moves caused by typing or by
 * setProgress stay silent. Neither button closes the dialog itself, and the listener must be set
 * before any drag or button press.
 */
package jp.fenritor.ussy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * シークバー入りダイアログ
 *
 */
public class SeekBarDialog extends Dialog
{
	SeekBarDialogListener _listener;
	/**
	 * True only between onStartTrackingTouch and onStopTrackingTouch.
	 */
	Boolean _seekBarDruggingFlag = false;
	
	Context _parent;	// コンテキスト
	TextView _textView;
	EditText _editText;
	SeekBar _seekBar;
	
	public interface SeekBarDialogListener
	{
		/**
		 * シークバーのドラッグ時
		 * @param progress 位置
		 */
		public void onProgressChanged( int progress );
		/**
		 * 決定ボタン
		 * @param progress 位置
		 */
		public void onClickOk( int progress );
		/**
		 * キャンセルボタン
		 * @param progress 位置
		 */
		public void onClickCancel( int progress );
	}
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param cancelable 未使用
	 */
	public SeekBarDialog( Context context, boolean cancelable )
	{
		super( context );
		
		// 表題なし
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		_parent = context;

		// Comes after requestWindowFeature, since window features must be requested before content
		// is set.
		this.setContentView( R.layout.seekbar_dialog );

		_textView = (TextView)findViewById( R.id.textView );
		_editText = (EditText)findViewById( R.id.EditText );
		_editText.addTextChangedListener( new TextWatcher()
		{
			@Override
			public void afterTextChanged( Editable edt )
			{
				// 入力されたテキストを取得する
		        Editable totalText = _editText.getText();
		        // Empty text maps to position 0.
		        int progress = 0;
		        
		        // 入力値（1スタート）をシークバー位置（0スタート）に変換
		        if( totalText != null && totalText.toString().length() > 0 )
		        {
		        	// Typing "5" gives progress 4.
		        	progress = Integer.parseInt( totalText.toString() ) - 1;
		        }
		        // This change also fires onProgressChanged, but the drag flag is false at that
		        // point, so the listener is not called and the text is not rewritten.
		        _seekBar.setProgress( progress );
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after )
			{
				// ここは無視
			}

			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count )
			{
				// ここは無視
			}
		});
		
		// シークバーにリスナ登録
		_seekBar = (SeekBar)this.findViewById( R.id.SeekBar );
		_seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
		{
			public void onStartTrackingTouch( SeekBar seekBar )
			{
				MyLog.v( new Throwable(), String.valueOf( seekBar.getProgress() ) );
				_seekBarDruggingFlag = true;
			}
			public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
			{
				MyLog.v( new Throwable(), String.valueOf( progress ) + ", " + String.valueOf( fromUser ) );
				// Only user drags pass this check. A drag to position 4 reports 4 and writes "5"
				// into the field, and the field's watcher then sets the bar to that same position.
				if( _seekBarDruggingFlag )
				{
					// テキストの変更
					_listener.onProgressChanged( progress );
					_editText.setText( "" + (progress+1) );
				}
			}
			public void onStopTrackingTouch( SeekBar seekBar )
			{
				MyLog.v( new Throwable(), String.valueOf( seekBar.getProgress() ) );
				_seekBarDruggingFlag = false;
			}
		});
		
		View.OnClickListener listener = new View.OnClickListener()
		{
			public void onClick( View v )
			{
				_listener.onClickOk( _seekBar.getProgress() );
			}
		};
		findViewById( R.id.btnOk ).setOnClickListener( listener );
		
		listener = new View.OnClickListener()
		{
			public void onClick( View v )
			{
				_listener.onClickCancel( _seekBar.getProgress() );
			}
		};
		findViewById( R.id.btnCancel ).setOnClickListener( listener );
	}
	
	/**
	 * シークバークリック時などのリスナ登録
	 * @param l
	 */
	public void setListener( SeekBarDialogListener l )
	{
		this._listener = l;
	}
	

	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		MyLog.d( new Throwable(), "onCreate" );
	}

	// 選択位置変更（0スタート）
	public void setProgress( int progress )
	{
		// Writing the text first makes the watcher set the bar as well, and the direct call after
		// it sets the same value; for example, setProgress(2) shows "3" and puts the bar at 2.
		_editText.setText( "" + (progress+1) );
		_seekBar.setProgress( progress );
	}
	
	// 最大位置変更
	public void setMax( int max )
	{
		// With a max of 9 the bar has positions 0 to 9, which the field shows as 1 to 10.
		_seekBar.setMax( max );
	}
	
	public void showEditText( boolean disp )
	{
		if( disp )
		{
			this._editText.setVisibility( View.VISIBLE );
		}
		else
		{
			// GONE also removes the field from the layout rather than only hiding it.
			this._editText.setVisibility( View.GONE );
		}
	}
	
	public void showText( boolean disp )
	{
		if( disp )
		{
			this._textView.setVisibility( View.VISIBLE );
		}
		else
		{
			this._textView.setVisibility( View.GONE );
		}
	}
	
	public void setText( int resid )
	{
		this._textView.setText( resid );
	}
}
