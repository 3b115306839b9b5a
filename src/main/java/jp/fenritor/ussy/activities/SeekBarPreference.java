/*
 * Shows a preference row whose widget holds a seek bar and a label that prints the value with a
 * "dp" suffix. The stored int is restored or seeded in onSetInitialValue, pushed into the bar when
 * the row is bound, and written back when the user releases the thumb. currentProgress and
 * oldProgress are shared between these steps: oldProgress is the value to fall back to when the
 * change listener rejects a move, so it is refreshed after every accepted or reverted change.
 */
package jp.fenritor.ussy.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.fenritor.ussy.utsuserundesu.R;

/**
 * シークバー付き設定項目クラス
 */
public class SeekBarPreference extends Preference implements
		SeekBar.OnSeekBarChangeListener
{
	/** Defaultの進捗を表す数値 */
	private final static int DEFAULT_PROGRESS = 50;
	
	/** SeekBar  */
	private SeekBar _seekbar;
	/** 進捗の値表示部 */
	private TextView _textView; 
	/** 最大値 */
	private int maxProgress = 100;
	/** 現在の進捗 */
	private int currentProgress = DEFAULT_PROGRESS;
	/** 古い進捗状態 */
	private int oldProgress;
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性
	 */
	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The widget layout must contain the pref_seekbar and pref_seekbar_text ids that
		// onBindView looks up; either may be absent without error at bind time.
		this.setWidgetLayoutResource(R.layout.preference_widget_seekbar);
	}

	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// Falls back to the current progress (50 at construction) when the XML gives no default.
		return a.getInteger(index, currentProgress);
	}

	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue)
	{
		if(restorePersistedValue)
		{
			currentProgress = getPersistedInt(currentProgress);
		}
		else
		{
			currentProgress = (Integer)defaultValue;
			persistInt(currentProgress);
		}
		
		// Seeds the rollback value so a rejection on the very first drag restores the loaded
		// value.
		oldProgress = currentProgress;
	}

	
	@Override
	protected void onBindView(View view)
	{
		// Seek Bar 自体を設定していく
		_seekbar=(SeekBar)view.findViewById(R.id.pref_seekbar);
		if (_seekbar!=null){
			// Max is applied before progress because SeekBar clamps progress to its current max.
			_seekbar.setMax(maxProgress);
			_seekbar.setProgress(currentProgress);
			_seekbar.setOnSeekBarChangeListener(this);
		}
		
		// 進捗の値を表示する
		_textView = (TextView)view.findViewById(R.id.pref_seekbar_text);
		if(_textView != null)
		{
			_textView.setText(String.valueOf(currentProgress) + "dp");
		}
		super.onBindView(view);
	}

	/**
	 * Only the label changes while dragging; nothing is stored until the thumb is released.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser)
	{
		// 値の表示もさせる
		_textView.setText(String.valueOf(progress) + "dp");
	}

	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// 特になにもしない
	}

	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Example: oldProgress 40, released at 70; if the listener refuses, 40 goes back into the
		// bar and storage, otherwise 70 becomes current, stored and the new rollback value.
		int newProgress = seekBar.getProgress();
        
        if(!callChangeListener(newProgress)) {
            // If the listener returns false, the previous value is shown and stored again instead
            // of the new one.
            newProgress = oldProgress; // 変更が拒否された場合は元の値に戻す
            seekBar.setProgress(newProgress);
        }
        currentProgress = newProgress;
        persistInt(newProgress);
        oldProgress = newProgress;
	}
	
	/**
	 * 最大値を設定する
	 * @param max
	 */
	public void setMax(int max)
	{
		// Kept in the field so a later onBindView applies it to a newly bound bar as well.
		maxProgress = max;
		if(_seekbar != null)
		{
			_seekbar.setMax(maxProgress);
		}
	}
	
	/**
	 * 進捗を設定する
	 * @param progress
	 */
	public void setProgress(int progress)
	{
		// Ignored until a bar is bound; even then the value is not persisted, only held in memory.
		if(_seekbar != null)
		{
			_seekbar.setProgress(progress);
			oldProgress = currentProgress;
			currentProgress = progress;
		}
	}
	
	/**
	 * シークバーを返す
	 * @return
	 */
	public SeekBar getSeekBar() {
		return _seekbar;
	}
}
