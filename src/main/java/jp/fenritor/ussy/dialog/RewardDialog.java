/*
 * Shows a dialog without a title bar that holds a reward button and a close button. The reward
 * button only forwards the tap to the listener and leaves the dialog open, while the close button
 * cancels it. The listener must be set before the reward button is tapped, since it is called
 * without a check.
 */
package jp.fenritor.ussy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.utsuserundesu.R;

public class RewardDialog extends Dialog implements View.OnClickListener
{
	private TextView _btnReward = null;
	private TextView _btnClose = null;
	
	// リスナ
	public interface OnClickListener
	{
		public void onClickReward();
	}

	private OnClickListener _listener;
	
	/**
	 * リスナ登録
	 * @param l
	 */
	public void setListener( OnClickListener l )
	{
		this._listener = l;
	}
	
	public RewardDialog(Context context)
	{
		super( context );
		
		// WindowFeatureはsetContentViewを呼び出す前に指定する
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reward_dialog);
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		MyLog.d( new Throwable(), "onCreate" );

		// idを取得
		this._btnReward = (TextView) findViewById( R.id.btn_reward );
		this._btnClose = (TextView) findViewById( R.id.btn_close );
		
		// クリックリスナ登録
		this._btnReward.setOnClickListener( this );
		this._btnClose.setOnClickListener( this );
	}
	
	@Override
	public void onClick( View v )
	{
		if( v == this._btnReward )
		{
			this._listener.onClickReward();
		}
		else if( v == this._btnClose )
		{
			// ダイアログを閉じる
			cancel();
		}
	}

}
