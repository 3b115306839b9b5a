/*
 * A dialog that edits seven stored settings: an enable flag, a "previous" flag, two display flags,
 * a sensitivity from 10 to 50 degrees, a type chosen from three radio buttons and a direction
 * chosen from two. onCreate finds the views, sets the seek bar range, registers this class as
 * listener and loads the stored values into the controls through setValues. While the enable box
 * is unchecked, _disablePanel is made visible. OK writes every control to SharedPreferences, calls
 * the registered listener and closes the dialog. Cancel closes it without saving.
 */
package jp.fenritor.ussy.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * 加速機能設定ダイアログ
 *
 */
public class AccelerationDialog extends Dialog
	implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener,
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	/**
	 * setContentView runs here, before onCreate, so the findViewById calls in onCreate find the
	 * views; the context is kept for preferences and string resources.
	 */
	public AccelerationDialog(Context context) {
		super(context);
		setContentView(R.layout.acceleration_panel);
		_parent = context;
	}
	
	/**
	 * Called after the settings have been committed.
	 */
	public interface onAccelerationDialogListener{
		 public void onClickAccelerationOK();
	}
	
	/**
	 * onClick calls this without a null check, so it must be set before the user presses OK.
	 */
	private onAccelerationDialogListener _listener;
	
	public void setOnAccelerationDialogListener(onAccelerationDialogListener listener) {
		_listener = listener;
	}
	
	/** コントロール類 */
	private CheckBox _cboxEnable;
	private RadioGroup _rgroupType;
	private RadioButton _radioAzimuth;
	private RadioButton _radioPitch;
	private RadioButton _radioRoll;
	private RadioGroup _rgroupDirection;
	private RadioButton _radioDirection1;
	private RadioButton _radioDirection2;
	private CheckBox _cboxPrevious; 
	private SeekBar _seekBarSensitivity;
	private TextView _textSensitivity;
	private Button _btnOk;
	private Button _btnCancel;
	private View _disablePanel;
	private CheckBox _cboxDisplay;
	private CheckBox _cboxDisplayResult;
	
	// 定数値
	private final int _START_VAL = 10;
	/**
	 * Sensitivity runs from _START_VAL to _MAX_VAL, 10 to 50 degrees, and is stored on the seek
	 * bar as progress 0 to 40, the value minus 10.
	 */
	private final int _MAX_VAL = 50;
	private Context _parent = null;
	/**
	 * True only between the start and end of a touch on the seek bar.
	 */
	private boolean _seekBarDruggingFlag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(new Throwable(), "onCreate");
		// コントロール取得
		_cboxEnable = (CheckBox) findViewById(R.id.ac_checkBoxEnable);
		_rgroupType = (RadioGroup) findViewById(R.id.ac_rgroupType);
		_radioAzimuth = (RadioButton) findViewById(R.id.ac_radioAzimuth);
		_radioPitch = (RadioButton) findViewById(R.id.ac_radioPitch);
		_radioRoll = (RadioButton) findViewById(R.id.ac_radioRoll);
		_rgroupDirection = (RadioGroup) findViewById(R.id.ac_rgroupDirection);
		_radioDirection1 = (RadioButton) findViewById(R.id.ac_direction1);
		_radioDirection2 = (RadioButton) findViewById(R.id.ac_direction2);
		_cboxPrevious = (CheckBox) findViewById(R.id.ac_checkBoxPrevious);
		_seekBarSensitivity = (SeekBar) findViewById(R.id.ac_barSensitivity);
		_textSensitivity = (TextView) findViewById(R.id.ac_textSensitivity);
		_btnOk = (Button) findViewById(R.id.ac_btnOk);
		_btnCancel = (Button) findViewById(R.id.ac_btnCancel);
		_disablePanel = findViewById(R.id.ac_disablePanel);
		_cboxDisplay = (CheckBox) findViewById(R.id.ac_checkBoxDisplay);
		_cboxDisplayResult = (CheckBox) findViewById(R.id.ac_checkBoxDisplayResult);
		
		// seekbar設定
		_seekBarSensitivity.setMax(_MAX_VAL - _START_VAL);
		
		// リスナー
		_cboxEnable.setOnCheckedChangeListener(this);
		_rgroupType.setOnCheckedChangeListener(this);
		_rgroupDirection.setOnCheckedChangeListener(this);
		_btnOk.setOnClickListener(this);
		_btnCancel.setOnClickListener(this);
		// These listeners are registered before setValues runs, so loading may fire
		// onCheckedChanged for the enable box; onProgressChanged leaves the text alone because no
		// drag is in progress.
		_seekBarSensitivity.setOnSeekBarChangeListener(this);
		
		// 保存されていた値から表示設定
		setValues();
	}
	
	/**
	 * 保存されていた設定値から表示更新
	 */
	private void setValues()
	{
		// The preferences file name comes from ResourceHelper.getSPKey; each key is a string
		// resource, and saveValues writes to the same file and keys.
		SharedPreferences sp = _parent.getSharedPreferences(
				ResourceHelper.getSPKey(_parent), Activity.MODE_PRIVATE);
		
		setEnable(ResourceHelper.getBooleanFromSp(_parent, sp, R.string.key_setup_acceleration_enable, false));
		// The default of 30 becomes progress 20. A stored 60 would be clamped by the seek bar to
		// progress 40 while the text still shows "60°", and saving would then write 50.
		setSensitivity(ResourceHelper.getIntFromSp(_parent, sp, R.string.key_setup_acceleration_th, 30));
		// The default "" matches no type, so no radio button is checked from here, and getType
		// returns "" unless the user picks one.
		setType(ResourceHelper.getStringFromSp(_parent, sp, R.string.key_setup_acceleration_type, ""));
		// The default "" matches neither direction, so neither radio button is checked from here;
		// getDirection still saves direction2.
		setDirection(ResourceHelper.getStringFromSp(_parent, sp, R.string.key_setup_acceleration_direction, ""));
		setEnablePrevious(ResourceHelper.getBooleanFromSp(_parent, sp, R.string.key_setup_acceleration_previous, true));
		setDisplayIcon(ResourceHelper.getBooleanFromSp(_parent, sp, R.string.key_setup_acceleration_display, true));
		setDisplayResult(ResourceHelper.getBooleanFromSp(_parent, sp,
				R.string.key_setup_acceleration_display_result, true));
	}
	
	/**
	 * 各種値を保存
	 */
	private void saveValues()
	{
		SharedPreferences sp = _parent.getSharedPreferences(
				ResourceHelper.getSPKey(_parent), Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putBoolean(_parent.getString(R.string.key_setup_acceleration_enable), getEnable());
		editor.putBoolean(_parent.getString(R.string.key_setup_acceleration_previous), getEnablePrevious());
		editor.putBoolean(_parent.getString(R.string.key_setup_acceleration_display), getDisplayIcon());
		editor.putBoolean(_parent.getString(R.string.key_setup_acceleration_display_result), getDisplayResult());
		editor.putInt(_parent.getString(R.string.key_setup_acceleration_th), getSensitivity());
		editor.putString(_parent.getString(R.string.key_setup_acceleration_type), getType());
		editor.putString(_parent.getString(R.string.key_setup_acceleration_direction), getDirection());
		
		// commit writes synchronously, so the listener called after this can already read the new
		// values.
		editor.commit();
	}
	
	/** EnableのCheckBoxのチェック状態に応じたコントロールの状態設定 */
	private void invisibleContents(boolean show) {
		// show true hides the panel with INVISIBLE, which keeps its layout space; show false makes
		// it visible.
		if (show)
			_disablePanel.setVisibility(View.INVISIBLE);
		else
			_disablePanel.setVisibility(View.VISIBLE);
	}
	
	/** 表示コントロールセット */
	// 機能有効か
	private void setEnable(boolean bEnable) {
		_cboxEnable.setChecked(bEnable);
		// Calls invisibleContents directly, because setChecked fires onCheckedChanged only when
		// the state actually changes.
		invisibleContents(bEnable);
	}
	
	/** 機能有効が選択されているか */
	private boolean getEnable() {
		return _cboxEnable.isChecked();
	}
	
	/** Previousのチェック状態を設定 */
	private void setEnablePrevious(boolean bEnable) {
		_cboxPrevious.setChecked(bEnable);
	}
	
	/** Previousが選択されているか */
	private boolean getEnablePrevious() {
		return _cboxPrevious.isChecked();
	}

	/** 表示のチェック状態を設定 */
	private void setDisplayIcon(boolean bEnable) {
		_cboxDisplay.setChecked(bEnable);
	}
	
	/** 表示が選択されているか */
	private boolean getDisplayIcon() {
		return _cboxDisplay.isChecked();
	}
	
	private void setDisplayResult(boolean bEnable) {
		_cboxDisplayResult.setChecked(bEnable);
	}
	
	/** 表示が選択されているか */
	private boolean getDisplayResult() {
		return _cboxDisplayResult.isChecked();
	}
	
	/** 感度セット */
	private void setSensitivity(int sensitivity) {
		// For example, 30 sets progress 20 and the text "30°"; the text is set here because
		// onProgressChanged updates it only while dragging.
		_seekBarSensitivity.setProgress(sensitivity - _START_VAL);
		_textSensitivity.setText(String.valueOf(sensitivity) + "°");
	}
	
	/** 感度取得 */
	private int getSensitivity() {
		// The inverse of setSensitivity: progress 20 gives 30.
		return _seekBarSensitivity.getProgress() + _START_VAL;
	}
	
	/** 種類選択*/
	private void setType(String type) {
		// A value that matches no type leaves the radio buttons as they are.
		if(type.equals(ResourceHelper.getString(_parent, R.string.val_acceleration_type_azimuth)))
			_radioAzimuth.setChecked(true);
		else if(type.equals(ResourceHelper.getString(_parent, R.string.val_acceleration_type_pitch)))
			_radioPitch.setChecked(true);
		else if(type.equals(ResourceHelper.getString(_parent, R.string.val_acceleration_type_roll)))
			_radioRoll.setChecked(true);
	}
	
	/** 種類取得
	 * @return 加速センサの種類
	 */
	private String getType() {
		// Returns the first checked button in the order azimuth, pitch, roll, or "" if none is
		// checked.
		if(_radioAzimuth.isChecked())
			return ResourceHelper.getString(_parent, R.string.val_acceleration_type_azimuth);
		else if(_radioPitch.isChecked())
			return ResourceHelper.getString(_parent, R.string.val_acceleration_type_pitch);
		else if(_radioRoll.isChecked())
			return ResourceHelper.getString(_parent, R.string.val_acceleration_type_roll);
		// 未選択
		return "";
	}
	
	/** 方向設定セット 
	 * @param direction
	 * */
	private void setDirection(String direction) {
		if(direction.equals(ResourceHelper.getString(_parent, R.string.val_acceleration_direction1)))
			_radioDirection1.setChecked(true);
		else if(direction.equals(ResourceHelper.getString(_parent, R.string.val_acceleration_direction2)))
			_radioDirection2.setChecked(true);
	}
	
	/** 方向設定取得 
	 * @return direction 加速センサの正負設定
	 * */
	private String getDirection() {
		// Whenever direction1 is unchecked, direction2 is returned, so saving always writes one of
		// the two direction values.
		if(_radioDirection1.isChecked())
			return ResourceHelper.getString(_parent, R.string.val_acceleration_direction1);
		else
			return ResourceHelper.getString(_parent, R.string.val_acceleration_direction2);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		MyLog.d(new Throwable(), "onCheckedChanged");
		// The only CompoundButton registered for this callback is _cboxEnable; the radio groups
		// use the RadioGroup overload.
		if (buttonView == _cboxEnable) {
			MyLog.d(new Throwable(), "_cboxEnable " + isChecked);
			invisibleContents(isChecked);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == _btnOk) {
			MyLog.d(new Throwable(), "OK");
			// 値を保存
			saveValues();
			// The settings are saved before the listener is called, and cancel() closes the dialog
			// afterwards.
			_listener.onClickAccelerationOK();
			cancel();
		} else if (v == _btnCancel) {
			MyLog.d(new Throwable(), "Cancel");
			cancel();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged(android.widget.SeekBar, int, boolean)
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// ドラッグ時のみにテキストを変更する
		if (_seekBarDruggingFlag)
			_textSensitivity.setText(String.valueOf(progress + _START_VAL) + "°");
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Lets onProgressChanged update the text during a drag: for example, progress 25 shows
		// "35°".
		_seekBarDruggingFlag = true;
	}

	/* (non-Javadoc)
	 * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(android.widget.SeekBar)
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Cleared on release, so later setProgress calls from code leave the text to
		// setSensitivity.
		_seekBarDruggingFlag = false;
	}

	/* (non-Javadoc)
	 * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged(android.widget.RadioGroup, int)
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}
}
