/*
 * Shows a bottom-anchored, non-dimming settings dialog for the background color, whether a speech
 * balloon is shown, and the balloon color, saving each change at once. The constructor loads the
 * settings from shared preferences and builds swatch radio buttons from two color tables, and
 * onStart checks the swatches that match the stored colors. Every checkbox or swatch change,
 * custom color pick and OK press goes through updateBg, which writes all four values to
 * preferences and applies them to the display view held by ScreenManager. The last entry of each
 * table is a custom slot whose color comes from preferences and from the color picker.
 */
package jp.fenritor.ussy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.DisplayImageView;

/**
 * 背景のプロパティダイアログ
 *
 */
public class BackgroundPropertyDialog extends Dialog implements View.OnClickListener
{
	// 文字の大きさのデフォルト値
	private final int _TEXT_SIZE_DEFAULT = 80;

	/**
	 * Side length in dp of every swatch button and of the label cell under it, so each label lines
	 * up with its swatch.
	 */
	private final int COLOR_RADIO_SIZE = 56;

	/**
	 * Tag for the last, custom swatch; the checked listener compares tags against it, so any tag
	 * equal to 1 is treated as the custom slot and stores no color.
	 */
	private final int CUSTOM_COLOR = 1;

	/**
	 * Context used to build swatches, convert dp and open the child dialogs.
	 */
	private Context _parent = null;

	/**
	 * Current settings, loaded in loadPreferences and written back by updateBg.
	 */
	private boolean _useBalloon;
	private boolean _isReverse;
	private int _bgColor;
	private int _balloonColor;
	/**
	 * Swatch buttons in the same order as their color table, so index i of a list matches row i of
	 * the table.
	 */
	List<RadioButton> _bgRadioButtons = new ArrayList<RadioButton>();
	List<RadioButton> _balloonRadioButtons = new ArrayList<RadioButton>();
	/**
	 * Each row is {color, label string id or 0 for none}. Row 0 is transparent and shows a caution
	 * when tapped, row 1 is the default background, and the last row is the custom slot whose
	 * color loadPreferences and the picker replace.
	 */
	private int[][] _bgColors = { { Color.TRANSPARENT, R.string.background_color_trans }, { -8085824, R.string.background_color_line }, { -10699713, R.string.background_color_line2 },
			{ -3221536, R.string.background_color_line3 }, { -473399, R.string.background_color_line4 }, { -8365499, R.string.background_color_line5 },
			{ -139694, R.string.background_color_line6 }, { -6636589, R.string.background_color_cacao },
			{ Color.rgb(255, 255, 255), 0 }, { Color.rgb(200, 200, 203), 0 }, { Color.rgb(127, 135, 143), 0 },
			{ Color.rgb(0, 0, 0), 0 }, { Color.rgb(255, 0, 0), 0 }, { Color.rgb(0, 255, 0), 0 }, { Color.rgb(0, 0, 255), 0 },
			{ Color.rgb(255, 40, 0), 0 }, { Color.rgb(250, 245, 0), 0 }, { Color.rgb(53, 161, 107), 0 }, { Color.rgb(0, 65, 255), 0 },
			{ Color.rgb(102, 204, 255), 0 }, { Color.rgb(255, 153, 160), 0 }, { Color.rgb(255, 153, 0), 0 },
			{ Color.rgb(154, 0, 121), 0 }, { Color.rgb(102, 51, 0), 0 }, { Color.rgb(255, 209, 209), 0 },
			{ Color.rgb(255, 255, 153), 0 }, { Color.rgb(203, 242, 102), 0 }, { Color.rgb(180, 235, 250), 0 },
			{ Color.rgb(237, 197, 143), 0 }, { Color.rgb(135, 231, 176), 0 }, { Color.rgb(199, 178, 222), 0 },
			// 色の指定だけ最後
			{ Color.WHITE, R.string.background_color_more } };

	/**
	 * Index 0 is opaque white: no label and no transparent caution, which only the background list
	 * has.
	 */
	private int[][] _balloonColors = { { Color.rgb(255, 255, 255), 0 },
			{ Color.rgb(200, 200, 203), 0 }, { Color.rgb(127, 135, 143), 0 }, { Color.rgb(0, 0, 0), 0 },
			{ Color.rgb(255, 0, 0), 0 }, { Color.rgb(0, 255, 0), 0 }, { Color.rgb(0, 0, 255), 0 },
			{ Color.rgb(255, 40, 0), 0 }, { Color.rgb(250, 245, 0), 0 }, { Color.rgb(53, 161, 107), 0 },
			{ Color.rgb(0, 65, 255), 0 }, { Color.rgb(102, 204, 255), 0 }, { Color.rgb(255, 153, 160), 0 },
			{ Color.rgb(255, 153, 0), 0 }, { Color.rgb(154, 0, 121), 0 }, { Color.rgb(102, 51, 0), 0 },
			{ Color.rgb(255, 209, 209), 0 }, { Color.rgb(255, 255, 153), 0 }, { Color.rgb(203, 242, 102), 0 },
			{ Color.rgb(180, 235, 250), 0 }, { Color.rgb(237, 197, 143), 0 }, { Color.rgb(135, 231, 176), 0 },
			{ Color.rgb(199, 178, 222), 0 },
			// 色の指定だけ最後
			{ Color.WHITE, R.string.background_color_more } };

	private ResourceHelper _resHelper;

	/**
	 * The cancel button is hidden in the constructor, so OK is the visible way to close.
	 */
	private final Button _btnOk, _btnCancel;

	private final RadioGroup _bgColorRadioGroup;

	private final RadioGroup _balloonColorRadioGroup;

	private final CheckBox _checkBoxUseBalloon;

	private final CheckBox _checkBoxReverse;

	private final LinearLayout _balloonColorLayout;

	/**
	 * コンストラクタ
	 */
	public BackgroundPropertyDialog(Context context) {
		// スーパークラスのコンストラクタ
		super(context);
		_parent = context;

		// タイトル無い
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// レイアウト設定
		setContentView(R.layout.background_property);
		// 画面アンダー配置
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Anchors the dialog to the bottom of the screen, so the image above stays visible while
		// colors are applied live.
		params.gravity = Gravity.BOTTOM;
		getWindow().setAttributes(params);

		// 背景を暗くしない
		getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Must be set before loadPreferences, which reads through it.
		_resHelper = ResourceHelper.getInstance();

		// Runs before the swatches are built, so the custom slots already hold their stored colors
		// when createColorList paints the backgrounds.
		loadPreferences();

		// 「OK」ボタン
		_btnOk = (Button) findViewById(R.id.BtnOk);
		// 「キャンセル」ボタン
		_btnCancel = (Button) findViewById(R.id.BtnCancel);
		// キャンセルボタンは非表示
		_btnCancel.setVisibility(View.GONE);

		// ボタンリスナ登録
		_btnOk.setOnClickListener(this);
		_btnCancel.setOnClickListener(this);

		_balloonColorLayout = (LinearLayout) findViewById(R.id.balloonColorLayout);

		// 初期非表示
		_balloonColorLayout.setVisibility(View.GONE);

		_checkBoxUseBalloon = (CheckBox) findViewById(R.id.checkBackgroundSpeechBalloon);
		// Turning the balloon on or off enables the reverse box, shows or hides the balloon
		// colors, and saves and applies the change right away.
		_checkBoxUseBalloon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// ふきだし使用時のみ反転を有効にする
				_checkBoxReverse.setEnabled(isChecked);
				// ふきだし使用時のみ色を選べる
				_balloonColorLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);

				updateBg();
			}
		});

		// Assigned after the listener above is registered; the listener reads this field only when
		// it runs, first from setViews during onStart.
		_checkBoxReverse = (CheckBox) findViewById(R.id.checkBackgroundSpeechBalloonReverse);

		// 反転チェックは非表示
		_checkBoxReverse.setVisibility(View.GONE);

		// 背景色のラジオグループ
		_bgColorRadioGroup = (RadioGroup) findViewById(R.id.radioGroupBgColor);
		// 背景色のリストを作成
		createColorList(true, _bgColors, _bgRadioButtons, _bgColorRadioGroup, R.id.layoutBgColorText);

		// ふきだしの色
		_balloonColorRadioGroup = (RadioGroup) findViewById(R.id.radioGroupBalloonColor);
		// ふきだしの色のリストを作成
		createColorList(false, _balloonColors, _balloonRadioButtons, _balloonColorRadioGroup, R.id.layoutBalloonColorText);
	}

	/**
	 * ラジオボタンのリストを作成する
	 * 
	 * @param isBgColor true:背景色 false:ふきだしの色
	 */
	private void createColorList(final boolean isBgColor, final int[][] colors, final List<RadioButton> rbList, final RadioGroup group, int layoutId) {
		// Labels go into a separate layout, one same-width cell per swatch, so they sit under
		// their swatches by position.
		LinearLayout layoutList = (LinearLayout) findViewById(layoutId);

		for (int i = 0; i < colors.length; i++)
		{

			int dp = CommonUtil.getDp(_parent, COLOR_RADIO_SIZE);
			// ボタン作成
			RadioGroup.LayoutParams radioParam = new RadioGroup.LayoutParams(dp, dp);
			final RadioButton rb = new RadioButton(_parent);
			// 選択
			rb.setButtonDrawable(R.drawable.color_select);

			// 背景色
			rb.setBackgroundColor(colors[i][0]);
			// 縦横サイズ指定
			rb.setLayoutParams(radioParam);

			// Only row 0 of the background table is the transparent swatch; its tag is
			// Color.TRANSPARENT, so choosing it still stores a color.
			if (isBgColor && i == 0)
			{
				// 透過用
				rb.setTag(colors[i][0]);
				rb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showTransparentCaution();
					}
				});
			}
			else if (i == colors.length - 1)
			{
				// The custom slot is tagged CUSTOM_COLOR instead of its color, so checking it
				// stores nothing until the picker's OK.
				rb.setTag(CUSTOM_COLOR);
				// カスタム色用
				rb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showColorPickerDialog(isBgColor);
					}
				});
			}
			else
			{
				// タグ記載
				rb.setTag(colors[i][0]);
			}

			// Added in table order, keeping the list index equal to the table row.
			rbList.add(rb);

			group.addView(rb, radioParam);

			// Every check, including those made in onStart and onClickCancel, saves and applies
			// through updateBg.
			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						int color = (Integer) buttonView.getTag();

						// 色選択以外有効
						if (color != CUSTOM_COLOR)
						{
							if (isBgColor)
							{
								_bgColor = color;
							}
							else
							{
								_balloonColor = color;
							}
						}

						// Runs for the custom slot too, so the checkbox settings are saved even
						// though the color is left as it was.
						updateBg();

					}
					else {
						buttonView.setChecked(false);
					}
				}
			});

			// 色の下に名前を表示
			TextView tv = new TextView(_parent);
			LinearLayout.LayoutParams tvParam = new LinearLayout.LayoutParams(dp, dp);
			tvParam.gravity = Gravity.CENTER;

			tv.setTextSize(10);
			tv.setLayoutParams(tvParam);

			tv.setGravity(Gravity.CENTER);

			// Rows with 0 get an empty cell that still keeps its place under the swatch.
			if (colors[i][1] != 0)
			{
				tv.setText(colors[i][1]);
			}

			layoutList.addView(tv);

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(new Throwable(), "onCreate");
	}

	@Override
	protected void onStart() {
		super.onStart();

		MyLog.d(new Throwable(), "onStart");

		// Viewに値を設定
		setViews();

		// Checks each swatch whose table color equals the stored one, and each setChecked fires
		// the listener, which runs updateBg. With no match nothing is checked; with several, each
		// is checked in turn, e.g. a white balloon color matches row 0 and also a custom slot
		// still at its white default.
		for (int i = 0; i < _bgColors.length; i++)
		{
			if (_bgColors[i][0] == _bgColor)
			{
				_bgRadioButtons.get(i).setChecked(true);
			}
		}

		for (int i = 0; i < _balloonColors.length; i++)
		{
			if (_balloonColors[i][0] == _balloonColor)
			{
				_balloonRadioButtons.get(i).setChecked(true);
			}
		}

		// Showing the stored values is no setting made by the user.
		_result = false;
	}

	/**
	 * With nothing stored, the background defaults to row 1's color and the balloon and both
	 * custom slots to white. The custom slot rows are overwritten so the swatches and later
	 * matching use the stored custom colors.
	 */
	private void loadPreferences() {

		// デフォルト
		_useBalloon = _resHelper.getBooleanFromSp(R.string.key_sp_use_balloon, false);
		_isReverse = _resHelper.getBooleanFromSp(R.string.key_sp_reverse_balloon, false);
		_bgColor = _resHelper.getIntFromSp(R.string.key_sp_bg_color, _bgColors[1][0]);
		// デフォルトは白
		_balloonColor = _resHelper.getIntFromSp(R.string.key_sp_balloon_color, Color.WHITE);

		_bgColors[_bgColors.length - 1][0] = _resHelper.getIntFromSp(R.string.key_sp_bg_custom_color, Color.WHITE);
		_balloonColors[_balloonColors.length - 1][0] = _resHelper.getIntFromSp(R.string.key_sp_balloon_custom_color, Color.WHITE);
	}

	/**
	 * 透過指定時の注意表示
	 */
	private void showTransparentCaution() {
		// Shows a one-button notice; the transparent swatch stays selected.
		DialogHelper.getInstance(_parent).showSimpleDialog(null, R.string.dialog_transparent_caution, R.string.btn_close);
	}

	/**
	 * 色選択
	 */
	private void showColorPickerDialog(final boolean isBgColor) {

		// その時の色
		int beforeColor = 0;
		// The picker starts from the stored custom color, not from the color currently selected.
		if (isBgColor)
		{
			beforeColor = _resHelper.getIntFromSp(R.string.key_sp_bg_custom_color, Color.WHITE);
		}
		else
		{
			beforeColor = _resHelper.getIntFromSp(R.string.key_sp_balloon_custom_color, Color.WHITE);
		}
		ColorPickerDialog cpd = new ColorPickerDialog(_parent, new ColorPickerDialog.ColorPickerListener() {

			@Override
			public void onClickOk(int checkedColor) {
				if (isBgColor)
				{
					// Stores the pick as both the current and the custom color, repaints the last
					// swatch and updates the table row, so later matching in onStart and
					// onClickCancel finds it.
					_bgColor = checkedColor;
					_resHelper.putToSp(R.string.key_sp_bg_custom_color, _bgColor);
					_resHelper.commitSp();
					_bgRadioButtons.get(_bgRadioButtons.size() - 1).setBackgroundColor(checkedColor);
					_bgColors[_bgColors.length - 1][0] = checkedColor;
				}
				else
				{
					_balloonColor = checkedColor;
					_resHelper.putToSp(R.string.key_sp_balloon_custom_color, _balloonColor);
					_resHelper.commitSp();
					_balloonRadioButtons.get(_balloonRadioButtons.size() - 1).setBackgroundColor(checkedColor);
					_balloonColors[_balloonColors.length - 1][0] = checkedColor;
				}

				updateBg();
			}

			@Override
			public void onClickCancel() {

				// Tapping the custom slot already checked it, so cancel re-checks whichever swatch
				// matches the color in use and unchecks the rest; if none match, all end up
				// unchecked.
				if (isBgColor)
				{
					// その時点で背景色と一致しているボタンを選択状態にする
					for (int i = 0; i < _bgColors.length; i++)
					{
						if (_bgColor == _bgColors[i][0])
						{
							_bgRadioButtons.get(i).setChecked(true);
						}
						else
						{
							_bgRadioButtons.get(i).setChecked(false);
						}
					}
				}
				else
				{
					for (int i = 0; i < _balloonColors.length; i++)
					{
						if (_balloonColor == _balloonColors[i][0])
						{
							_balloonRadioButtons.get(i).setChecked(true);
						}
						else
						{
							_balloonRadioButtons.get(i).setChecked(false);
						}
					}
				}
			}

			// 何もしない
			@Override
			public void onChangeColor(int pickedColor) {
			}
		}, beforeColor);

		cpd.setTitle(R.string.marker_color_dialog_title);

		cpd.show();
	}

	/**
	 * Viewに値設定
	 * 
	 */
	private void setViews() {
		// setChecked fires the balloon listener when the value differs from the box's current
		// state, which shows or hides the balloon colors and saves.
		_checkBoxUseBalloon.setChecked(_useBalloon);
		_checkBoxReverse.setChecked(_isReverse);

		// Only turns things off. The balloon check listener shows the color layout when a stored
		// balloon setting turns the box on.
		if (!_checkBoxUseBalloon.isChecked())
		{
			_checkBoxReverse.setEnabled(false);
			_balloonColorLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 設定が行われたかどうか
	 * 
	 * @return true:設定された
	 */
	public boolean getResult() {
		// True if updateBg has run since onStart finished, false after the cancel button.
		return _result;
	}

	/**
	 * 設定の成否
	 */
	private boolean _result = false;

	@Override
	public void onClick(View v) {
		// Saves once more and closes; each change was already saved as it was made.
		if (v == _btnOk) {
			updateBg();

			cancel();
		}
		else if (v == _btnCancel) {
			// Reports no setting made, though changes saved before this stay in preferences.
			_result = false;
			cancel();
		}
	}

	/**
	 * 背景の変更
	 */
	private void updateBg() {
		// Reads the checkboxes rather than the fields, then writes all four values in one commit.
		_useBalloon = _checkBoxUseBalloon.isChecked();
		_isReverse = _checkBoxReverse.isChecked();
		_resHelper.putToSp(R.string.key_sp_use_balloon, _useBalloon);
		_resHelper.putToSp(R.string.key_sp_reverse_balloon, _isReverse);

		_resHelper.putToSp(R.string.key_sp_bg_color, _bgColor);
		_resHelper.putToSp(R.string.key_sp_balloon_color, _balloonColor);

		_resHelper.commitSp();
		// Marks that a setting was made; onStart clears it after its own automatic checks.
		_result = true;
		// Expects ScreenManager to hold the display view while this dialog is open, since the
		// result is used directly.
		DisplayImageView view = ScreenManager.getInstance().getDisplayImageView();
		view.showBalloon(_useBalloon);
		view.setBackgroundColor(_bgColor);
		view.setBalloonColor(_balloonColor);
	}

}
