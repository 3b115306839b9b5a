/*
 * Edits one text note's content and style: orientation, fixed pitch, font, size,
 * text/shadow/bordering colors, spacing and line-break position. It works either on a new note or
 * on an existing note chosen by marker position in TextManager. onStart loads values from
 * TextManager in edit mode or from shared preferences otherwise, and fills the widgets while
 * redraws are suppressed. It then enables redraws and draws once. After that, widget changes flow
 * into the dialog's fields and through updateDisplay into the visible TextSampleView, and each
 * redraw restarts a delayed missing-glyph check. OK or Add writes the note into TextManager, saves
 * the chosen style to preferences as the next default and sets the result flag before cancelling
 * the dialog.
 */
package jp.fenritor.ussy.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.common.SendLog;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.FontManager;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.managers.TextManager;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.TextSampleView;

/**
 * The numeric edit fields and seek bars mirror each other; the edit text is the value that gets
 * parsed into the fields.
 */
public class TextPropertyDialog extends Dialog implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Fixed sample passage that addText stores instead of the literal input "sample@01".
     */
    private final String SAMPLE_TEXT1 = "\u3000\u543e\u8f29\u306f\u732b\u3067\u3042\u308b\u3002\u540d\u524d\u306f\u307e\u3060\u7121\u3044\u3002\u3000\u3069\u3053\u3067\u751f\u308c\u305f\u304b\u9813\u3068\u898b\u7576\u304c\u3064\u304b\u306c\u3002\u4f55\u3067\u3082\u8584\u6697\u3044\u3058\u3081\u3058\u3081\u3057\u305f\u6240\u3067\u30cb\u30e4\u30fc\u30cb\u30e4\u30fc\u6ce3\u3044\u3066\u5c45\u305f\u4e8b\u4e08\u306f\u8a18\u61b6\u3057\u3066\u5c45\u308b\u3002\u543e\u8f29\u306f\u3053\u309d\u3067\u59cb\u3081\u3066\u4eba\u9593\u3068\u3044\u3075\u3082\u306e\u3092\u898b\u305f\u3002\u7136\u3082\u3042\u3068\u3067\u805e\u304f\u3068\u305d\u308c\u306f\u66f8\u751f\u3068\u3044\u3075\u4eba\u9593\u4e2d\u3067\u4e00\u756a\u7370\u60aa\u306a\u7a2e\u65cf\u3067\u3042\u3064\u305f\u3055\u3046\u3060\u3002\u6b64\u66f8\u751f\u3068\u3044\u3075\u306e\u306f\u6642\u3005\u6211\u3005\u3092\u6355\u3078\u3066\u716e\u3066\u98df\u3075\u3068\u3044\u3075\u8a71\u3067\u3042\u308b\u3002\u7136\u3057\u5176\u7576\u6642\u306f\u4f55\u3068\u3044\u3075\u8003\u3082\u306a\u304b\u3064\u305f\u304b\u3089\u5225\u6bb5\u6050\u3057\u3044\u3068\u3082\u601d\u306f\u306a\u304b\u3064\u305f\u3002\u4f46\u5f7c\u306e\u638c\u306b\u8f09\u305b\u3089\u308c\u3066\u30b9\u30fc\u3068";

    /**
     * Second fixed passage, stored instead of the literal input "sample@02".
     */
    private final String SAMPLE_TEXT2 = "\u6301\u3061\u4e0a\u3052\u3089\u308c\u305f\u6642\u4f55\u3060\u304b\u30d5\u30cf\u30d5\u30cf\u3057\u305f\u611f\u3058\u304c\u6709\u3064\u305f\u8a31\u308a\u3067\u3042\u308b\u3002\u638c\u306e\u4e0a\u3067\u5c11\u3057\u843d\u3061\u4ed8\u3044\u3066\u66f8\u751f\u306e\u9854\u3092\u898b\u305f\u306e\u304c\u6240\u8b02\u4eba\u9593\u3068\u3044\u3075\u3082\u306e\u309d\u898b\u59cb\u3067\u3042\u3089\u3046\u3002\u6b64\u6642\u5999\u306a\u3082\u306e\u3060\u3068\u601d\u3064\u305f\u611f\u3058\u304c\u4eca\u3067\u3082\u6b98\u3064\u3066\u5c45\u308b\u3002\u7b2c\u4e00\u6bdb\u3092\u4ee5\u3066\u88c5\u98fe\u3055\u308c\u3079\u304d\u7b48\u306e\u9854\u304c\u3064\u308b\u3064\u308b\u3057\u3066\u4e38\u3067\u85ac\u7f50\u3060\u3002\u5176\u5f8c\u732b\u306b\u3082\u5927\u5206\u9022\u3064\u305f\u304c\u3053\u3093\u306a\u7247\u8f2a\u306b\u306f\u4e00\u5ea6\u3082\u51fa\u6703\u306f\u3057\u305f\u4e8b\u304c\u306a\u3044\u3002\u52a0\u4e4b\u9854\u306e\u771e\u4e2d\u304c\u9918\u308a\u306b\u7a81\u8d77\u3057\u3066\u5c45\u308b\u3002\u305d\u3046\u3057\u3066\u5176\u7a74\u306e\u4e2d\u304b\u3089\u6642\u3005\u3077\u3046\u3077\u3046\u3068\u70df\u3092\u5439\u304f\u3002\u3069\u3046\u3082\u54bd\u305b\u307d\u304f\u3066\u5be6\u306b\u5f31\u3064\u305f";

    private final int _TEXT_SIZE_MIN = 1;
    private final int _TEXT_SIZE_MAX = 100;
    /**
     * Fallback text size when nothing is stored, and whenever the size field parses to zero or
     * less.
     */
    private final int _TEXT_SIZE_DEFAULT = 80;
    /**
     * Edge length of each color swatch and of the label cell beneath it, passed through
     * CommonUtil.getDp.
     */
    private final int COLOR_RADIO_SIZE = 56;

    /**
     * Context that built the dialog; the font-browser paths cast it to MainViewerActivity.
     */
    private Context _parent = null;
    private final TextManager _textMgr;

    FontManager _fontMgr;

    private final TextSampleView _textSampleViewH;
    private final TextSampleView _textSampleViewV;
    /**
     * Returns the sample view for the current orientation; after updateDisplay or setViews only
     * that one is visible.
     */
    private TextSampleView getSampleView() {
        if (_isVertical) {
            return _textSampleViewV;
        } else {
            return _textSampleViewH;
        }
    }
    private final EditText _textEdit;
    private final ScrollView _scrollView;
    private final Button _btnOk;
    private final Button _btnCancel;
    private final ImageButton _btnFontDownload;
    private final Button _btnFontText;
    private final ImageButton _btnTextAdd;
    private final ImageButton _btnTextOpen;
    private final ImageButton _btnFontOpen;
    private final ImageButton _btnBorderingOpen;
    private final ImageButton _btnShadowOpen;
    private final ImageButton _btnOtherOpen;
    private final TextView _lineSpacingText;
    private final TextView _charSpacingText;
    private final RadioGroup _dispTypeRadioGroup;
    private final CheckBox _checkBoxFixedPitch;
    private final RadioButton _radioVertical;
    private final RadioButton _radioHorizontal;
    private final RelativeLayout _textSizeLayout;
    private final RelativeLayout _newLinePosLayout;
    private final RelativeLayout _charSpaceLayout;
    private final RelativeLayout _lineSpaceLayout;
    private final LinearLayout _textLayout;
    private final LinearLayout _fontLayout;
    private final LinearLayout _shadowLayout;
    private final LinearLayout _borderingLayout;

    private final RadioGroup _colorRadioGroup;
    private final SeekBar _fontSizeSeekBar;
    private final SeekBar _newLineSeekBar;
    private final SeekBar _charSpacingSeekBar;
    private final SeekBar _lineSpacingSeekBar;

    private final RadioGroup _shadowColorRadioGroup;
    private final RadioGroup _borderingColorRadioGroup;

    private final EditText _sizeEdit;
    private final EditText _charSpacingEdit;
    private final EditText _lineSpacingEdit;
    private final EditText _newLineEdit;

    /**
     * Palette for the text color swatches; index i matches _radioButtons.get(i) because
     * createColorList adds buttons in array order.
     */
    private final int[] textColors = new int[] {
            Color.rgb(0, 0, 0),
            Color.rgb(127, 135, 143),
            Color.rgb(200, 200, 203),
            Color.rgb(255, 255, 255),
            Color.rgb(255, 0, 0),
            Color.rgb(0, 255, 0),
            Color.rgb(0, 0, 255),
            Color.rgb(255, 40, 0),
            Color.rgb(250, 245, 0),
            Color.rgb(53, 161, 107),
            Color.rgb(0, 65, 255),
            Color.rgb(102, 204, 255),
            Color.rgb(255, 153, 160),
            Color.rgb(255, 153, 0),
            Color.rgb(154, 0, 121),
            Color.rgb(102, 51, 0),
            Color.rgb(255, 209, 209),
            Color.rgb(255, 255, 153),
            Color.rgb(203, 242, 102),
            Color.rgb(180, 235, 250),
            Color.rgb(237, 197, 143),
            Color.rgb(135, 231, 176),
            Color.rgb(199, 178, 222)
    };

    /**
     * Palette for shadow and bordering swatches: the textColors entries shifted by one, with 0
     * (fully transparent) first as the swatch labelled as disabled.
     */
    private final int[] colors = new int[] {
            0,
            Color.rgb(0, 0, 0),
            Color.rgb(127, 135, 143),
            Color.rgb(200, 200, 203),
            Color.rgb(255, 255, 255),
            Color.rgb(255, 0, 0),
            Color.rgb(0, 255, 0),
            Color.rgb(0, 0, 255),
            Color.rgb(255, 40, 0),
            Color.rgb(250, 245, 0),
            Color.rgb(53, 161, 107),
            Color.rgb(0, 65, 255),
            Color.rgb(102, 204, 255),
            Color.rgb(255, 153, 160),
            Color.rgb(255, 153, 0),
            Color.rgb(154, 0, 121),
            Color.rgb(102, 51, 0),
            Color.rgb(255, 209, 209),
            Color.rgb(255, 255, 153),
            Color.rgb(203, 242, 102),
            Color.rgb(180, 235, 250),
            Color.rgb(237, 197, 143),
            Color.rgb(135, 231, 176),
            Color.rgb(199, 178, 222)
    };

    /**
     * Swatch buttons in palette order, used by onStart to check the button whose color equals the
     * current value.
     */
    List<RadioButton> _radioButtons = new ArrayList<>();
    List<RadioButton> _shadowRadioButtons = new ArrayList<>();
    List<RadioButton> _borderingRadioButtons = new ArrayList<>();

    /**
     * Current colors, held as the color int itself rather than a palette index; swatch listeners
     * set them from the button tag.
     */
    private Integer _textColor = Color.BLACK;
    private Integer _shadowColor = 0;
    private Integer _borderingColor = 0;

    private String _text = "";
    private float _textSize;
    private int _fontSpacing;
    private int _lineSpacing;
    private int _newLinePosition;
    private boolean _result = false;
    private boolean _isEditMode = false;
    /**
     * Index of the note in TextManager that edit mode reads and overwrites; unused when not in
     * edit mode.
     */
    private int _editMarkerPos = 0;
    private String _fontPath;
    private boolean _isVertical;
    private boolean _isProportional;
    private boolean _isAutoSpinnerSelection = false;
    private ResourceHelper _resHelper;

    /**
     * Pending missing-glyph check; replaced on each redraw and cancelled on start and on OK.
     */
    Timer _timer;

    enum ColorType {
        TEXT, SHADOW, BORDERING
    }

    /**
     * Builds the widgets and wires every listener. Values are loaded in onStart rather than here,
     * so the same instance can be shown again for another mode or marker.
     */
    public TextPropertyDialog(Context context) {
        super(context);

        _parent = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.text_property);
        _textMgr = TextManager.getInstance();
        _fontMgr = FontManager.getInstance(_parent);
        _resHelper = ResourceHelper.getInstance();

        // Keeps the keyboard up and stretches the dialog to full screen width while its height
        // follows the content.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        _textSampleViewH = (TextSampleView) findViewById(R.id.textSampleViewH);
        // Samples use the main display view's background color so text colors preview against the
        // same background.
        _textSampleViewH.setBgColor(ScreenManager.getInstance().getDisplayImageView().getBackgroundColor());
        _textSampleViewV = (TextSampleView) findViewById(R.id.textSampleViewV);
        _textSampleViewV.setBgColor(ScreenManager.getInstance().getDisplayImageView().getBackgroundColor());
        _textEdit = (EditText) findViewById(R.id.TextEdit);
        // Grows the note editor with its content up to five visible lines and redraws the sample
        // on each change.
        _textEdit.addTextChangedListener(new TextWatcher() {
            int _beforeLines = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int lineCount = _textEdit.getLineCount();
                // Before the first layout getLineCount() is 0, so lines are counted from newline
                // characters, e.g. "a\nb\nc" gives 3; this branch has no five-line cap.
                if (lineCount == 0) {
                    char[] chars = s.toString().toCharArray();
                    int newLines = 1;
                    for (char c : chars) {
                        if(c == '\n') {
                            ++newLines;
                        }
                    }
                    _textEdit.setLines(newLines);
                } else {
                    // After layout, lines are reset only when wrapping or a newline changed the
                    // count; a count of 7 sets 5 and the field scrolls.
                    if (_beforeLines != lineCount) {
                        if (lineCount <= 5) {
                            _textEdit.setLines(lineCount);
                        } else {
                            _textEdit.setLines(5);
                        }
                    }
                }
                _text = _textEdit.getText().toString();
                updateDisplay();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Recorded before the edit so onTextChanged can tell whether the count changed.
                _beforeLines = _textEdit.getLineCount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        _scrollView = (ScrollView) findViewById(R.id.ScrollView);
        _btnOk = (Button) findViewById(R.id.BtnOk);
        _btnCancel = (Button) findViewById(R.id.BtnCancel);
        _btnFontDownload = (ImageButton) findViewById(R.id.FontDownloadBtn);
        _btnFontText = (Button) findViewById(R.id.FontTextBtn);
        _btnTextAdd = (ImageButton) findViewById(R.id.TextPlusButton);
        _btnTextOpen = (ImageButton) findViewById(R.id.textOpenButton);
        _btnFontOpen = (ImageButton) findViewById(R.id.fontOpenButton);
        _btnBorderingOpen = (ImageButton) findViewById(R.id.borderingOpenButton);
        _btnShadowOpen = (ImageButton) findViewById(R.id.shadowOpenButton);
        _btnOtherOpen = (ImageButton) findViewById(R.id.otherOpenButton);
        _lineSpacingText = (TextView) findViewById(R.id.LineSpacingText);
        _charSpacingText = (TextView) findViewById(R.id.CharSpacingText);
        _dispTypeRadioGroup = (RadioGroup) findViewById(R.id.TextDirectionRadioGroup);

        _btnOk.setOnClickListener(this);
        _btnCancel.setOnClickListener(this);
        _btnFontDownload.setOnClickListener(this);
        _btnFontText.setOnClickListener(this);
        _btnTextAdd.setOnClickListener(this);
        _btnTextOpen.setOnClickListener(this);
        _btnFontOpen.setOnClickListener(this);
        _btnShadowOpen.setOnClickListener(this);
        _btnBorderingOpen.setOnClickListener(this);
        _btnOtherOpen.setOnClickListener(this);

        // Checked means fixed pitch, so the stored flag is its inverse; setProportional also
        // enables line spacing only for fixed pitch.
        _checkBoxFixedPitch = (CheckBox) findViewById(R.id.CheckFixedPitch);
        _checkBoxFixedPitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setProportional(!isChecked);
                updateDisplay();
            }
        });
        _radioVertical = (RadioButton) findViewById(R.id.RadioVertical);
        // Both these radio listeners and the group listener below set _isVertical; only the group
        // listener also disables the fixed-pitch check box for vertical text.
        _radioVertical.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    _isVertical = true;
                    updateDisplay();
                }
            }
        });
        _radioHorizontal = (RadioButton) findViewById(R.id.RadioHorizontal);
        _radioHorizontal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    _isVertical = false;
                    updateDisplay();
                }
            }
        });

        _dispTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId) {
                    case R.id.RadioVertical:
                        _isVertical = true;
                        break;
                    case R.id.RadioHorizontal:
                        _isVertical = false;
                        break;
                }
                _checkBoxFixedPitch.setEnabled(!_isVertical);
                updateDisplay();
            }
        });

        _textSizeLayout = (RelativeLayout) findViewById(R.id.layout_text_size);
        _newLinePosLayout = (RelativeLayout) findViewById(R.id.layout_new_line_pos);
        _charSpaceLayout = (RelativeLayout) findViewById(R.id.layout_char_space);
        _lineSpaceLayout = (RelativeLayout) findViewById(R.id.layout_line_space);

        _textLayout = (LinearLayout) findViewById(R.id.layoutTextSetting);
        _fontLayout = (LinearLayout) findViewById(R.id.layoutFontSetting);
        _shadowLayout = (LinearLayout) findViewById(R.id.layoutShadowSetting);
        _borderingLayout = (LinearLayout) findViewById(R.id.layoutBorderingSetting);

        _colorRadioGroup = (RadioGroup) findViewById(R.id.radioGroupColor);
        // Only redraws; the color itself is set by each swatch's own listener added in
        // createColorList.
        _colorRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                updateDisplay();
            }
        });

        _fontSizeSeekBar = (SeekBar) findViewById(R.id.FontSizeSeekBar);
        // Bar ranges: size 0–200, line-break position 0–50, spacing 0–200 percent. Typed values
        // beyond these still reach the sample, while setProgress clamps the bar, e.g. 250 leaves
        // the size bar at 200.
        _fontSizeSeekBar.setMax(200);
        _fontSizeSeekBar.setOnSeekBarChangeListener(this);

        _newLineSeekBar = (SeekBar) findViewById(R.id.NewLineSeekBar);
        _newLineSeekBar.setMax(50);
        _newLineSeekBar.setOnSeekBarChangeListener(this);

        _charSpacingSeekBar = (SeekBar) findViewById(R.id.CharSpacingSeekBar);
        _charSpacingSeekBar.setMax(200);
        _charSpacingSeekBar.setOnSeekBarChangeListener(this);

        _lineSpacingSeekBar = (SeekBar) findViewById(R.id.LineSpacingSeekBar);
        _lineSpacingSeekBar.setMax(200);
        _lineSpacingSeekBar.setOnSeekBarChangeListener(this);

        _shadowColorRadioGroup = (RadioGroup) findViewById(R.id.radioGroupShadowColor);
        _borderingColorRadioGroup = (RadioGroup) findViewById(R.id.radioGroupBorderingColor);

        // getTextWatcher ties each edit field to its seek bar and pushes the typed value straight
        // into the sample view.
        _sizeEdit = (EditText) findViewById(R.id.FontSizeEdit);
        _sizeEdit.addTextChangedListener(getTextWatcher(_sizeEdit, _fontSizeSeekBar));
        _charSpacingEdit = (EditText) findViewById(R.id.CharSpacingEdit);
        _charSpacingEdit.addTextChangedListener(getTextWatcher(_charSpacingEdit, _charSpacingSeekBar));
        _lineSpacingEdit = (EditText) findViewById(R.id.LineSpacingEdit);
        _lineSpacingEdit.addTextChangedListener(getTextWatcher(_lineSpacingEdit, _lineSpacingSeekBar));
        _newLineEdit = (EditText) findViewById(R.id.NewLineEdit);
        _newLineEdit.addTextChangedListener(getTextWatcher(_newLineEdit, _newLineSeekBar));

        // Text colors have no disabled swatch, so no label text is passed.
        createColorList(null, textColors, _radioButtons, _colorRadioGroup, R.id.layoutColorText, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The tag is the palette color set in createColorList, auto-unboxed here.
                    int color = (int) buttonView.getTag();
                    _textColor = color;
                    updateDisplay();
                }
            }
        });
        // Shadow swatch 0 is the transparent color and gets the disable label.
        createColorList(R.string.dialog_disable, colors, _shadowRadioButtons, _shadowColorRadioGroup, R.id.layoutShadowColorText, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    int color = (int) buttonView.getTag();
                    _shadowColor = color;
                    updateDisplay();
                }
            }
        });
        createColorList(R.string.dialog_disable, colors, _borderingRadioButtons, _borderingColorRadioGroup, R.id.layoutBorderingColorText, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    int color = (int) buttonView.getTag();
                    _borderingColor = color;
                    updateDisplay();
                }
            }
        });
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
        // setProgress calls made by the edit-field watcher arrive with fromUser false and stop
        // here, so bar and field do not feed each other in a loop.
        if (!fromUser)
            return;

        // Writing the edit text fires its watcher, which parses the value, updates the sample and
        // redraws.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (seekBar == _fontSizeSeekBar) {
                    _sizeEdit.setText(String.valueOf(progress));
                } else if (seekBar == _newLineSeekBar) {
                    _newLineEdit.setText(String.valueOf(progress));
                } else if (seekBar == _charSpacingSeekBar) {
                    _charSpacingEdit.setText(String.valueOf(progress));
                } else if (seekBar == _lineSpacingSeekBar) {
                    _lineSpacingEdit.setText(String.valueOf(progress));
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.d(new Throwable(), "onCreate");
        SendLog.loadAd(_parent, "admob_textProperty");
    }

    @Override
    protected void onStart() {
        super.onStart();
        SendLog.showDialog(_parent, "textProperty");
        // Reset for each showing so an earlier OK does not carry into this result.
        _result = false;
        // Redraws stay off while setViews and the swatch checks fire listeners, so the single
        // updateDisplay at the end draws the final state.
        _isUpdateDisplayEnable = false;
        // Stops a glyph check still pending from an earlier showing.
        if (_timer != null) {
            _timer.cancel();
        }
        setViews();

        ScreenManager.getInstance().getDisplayImageView().setZoomRateFixed(true);
        getSampleView().setBgColor(ScreenManager.getInstance().getDisplayImageView().getBackgroundColor());

        boolean isJapanese = CommonUtil.isJapanese();

        // Reapplies orientation after setViews; for a new note the stored flag defaults to the
        // device language here, while loadProps defaults to false. The radio listeners copy the
        // result into _isVertical even while redraws are off.
        if (_isEditMode) {
            if (_textMgr.isVertical(_editMarkerPos)) {
                _radioVertical.setChecked(true);
                _radioHorizontal.setChecked(false);
            } else {
                _radioVertical.setChecked(false);
                _radioHorizontal.setChecked(true);
            }
        } else {
            if (_resHelper.getBooleanFromSp(R.string.key_sp_is_text_vertical, isJapanese)) {
                _radioVertical.setChecked(true);
                _radioHorizontal.setChecked(false);
            } else {
                _radioVertical.setChecked(false);
                _radioHorizontal.setChecked(true);
            }
        }


        // Checks the swatch whose color equals the current value; a value not in the palette newly
        // checks no swatch.
        for (int i = 0; i < textColors.length; ++i) {
            if (textColors[i] == _textColor) {
                _radioButtons.get(i).setChecked(true);
            }
        }
        for (int i = 0; i < colors.length; ++i) {
            if (colors[i] == _shadowColor) {
                _shadowRadioButtons.get(i).setChecked(true);
            }
            if (colors[i] == _borderingColor) {
                _borderingRadioButtons.get(i).setChecked(true);
            }
        }

        // Re-enabled, then one draw with all loaded values.
        _isUpdateDisplayEnable = true;
        updateDisplay();
    }

    /**
     * Adds one swatch RadioButton per color to radioGroup, in array order, and a label cell per
     * swatch to the layout at layoutId. Only the first cell gets defaultMessage text; the rest
     * stay blank so labels line up under swatches. Each button's background and tag are its color,
     * and list receives the buttons in the same order as the array.
     */
    private void createColorList(Integer defaultMessage, int[] colors, List<RadioButton> list, RadioGroup radioGroup, int layoutId, CompoundButton.OnCheckedChangeListener listener) {
        LinearLayout layout = (LinearLayout) findViewById(layoutId);
        for (int i = 0; i < colors.length; ++i) {
            int size = CommonUtil.getDp(_parent, COLOR_RADIO_SIZE);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(size, size);
            RadioButton radioButton = new RadioButton(_parent);
            radioButton.setButtonDrawable(R.drawable.color_select);
            radioButton.setBackgroundColor(colors[i]);
            radioButton.setLayoutParams(params);
            radioButton.setTag(colors[i]);
            list.add(radioButton);
            radioGroup.addView(radioButton, params);
            radioButton.setOnCheckedChangeListener(listener);

            TextView textView = new TextView(_parent);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(size, size);
            textView.setTextSize(12.0f);
            textView.setLayoutParams(textParams);
            textView.setGravity(Gravity.CENTER);
            if (defaultMessage != null && i == 0) {
                textView.setText(defaultMessage.intValue());
            }
            layout.addView(textView);

        }
    }

    /**
     * Collapses the size, line-break and spacing rows; onClick reads _textSizeLayout's visibility
     * to decide which way to toggle.
     */
    private void hideDetail() {
        _textSizeLayout.setVisibility(View.GONE);
        _newLinePosLayout.setVisibility(View.GONE);
        _charSpaceLayout.setVisibility(View.GONE);
        _lineSpaceLayout.setVisibility(View.GONE);
        _btnOtherOpen.setImageResource(R.drawable.btn_arrow_down_gray);
    }

    private void showDetail() {
        _textSizeLayout.setVisibility(View.VISIBLE);
        _newLinePosLayout.setVisibility(View.VISIBLE);
        _charSpaceLayout.setVisibility(View.VISIBLE);
        _lineSpaceLayout.setVisibility(View.VISIBLE);
        _btnOtherOpen.setImageResource(R.drawable.btn_arrow_up_gray);
    }

    /**
     * Reads the last saved style for a new note. Defaults are horizontal, proportional, black
     * text, transparent shadow, white bordering, size 80, spacing 100 percent, line break 0, and
     * the first font in FontManager's list.
     */
    public void loadProps() {
        _isVertical = _resHelper.getBooleanFromSp(R.string.key_sp_is_text_vertical, false);
        _isProportional = _resHelper.getBooleanFromSp(R.string.key_sp_is_text_proportional, true);
        _textColor = _resHelper.getIntFromSp(R.string.key_sp_text_color, Color.BLACK);
        _shadowColor = _resHelper.getIntFromSp(R.string.key_sp_shadow_color, Color.TRANSPARENT);
        _borderingColor = _resHelper.getIntFromSp(R.string.key_sp_bordering_color, Color.WHITE);
        _textSize = _resHelper.getFloatFromSp(R.string.key_sp_note_text_size, _TEXT_SIZE_DEFAULT);
        _fontSpacing = _resHelper.getIntFromSp(R.string.key_sp_note_char_spacing, 100);
        _lineSpacing = _resHelper.getIntFromSp(R.string.key_sp_note_line_spacing, 100);
        _newLinePosition = _resHelper.getIntFromSp(R.string.key_sp_note_new_line_position, 0);
        _fontPath = _resHelper.getStringFromSp(R.string.key_sp_font_path, _fontMgr.getFontList().get(0).getPath());
    }

    /**
     * Loads either the edited note's values or the saved defaults into the fields, then writes
     * them to the widgets; runs from onStart while redraws are off.
     */
    private void setViews() {
        if (_isEditMode) {
            _text = _textMgr.getNoteAt(_editMarkerPos);
            _textColor = _textMgr.getTextColorAt(_editMarkerPos);
            _textSize = _textMgr.getTextSizeAt(_editMarkerPos);
            _fontPath = _textMgr.getFontPathAt(_editMarkerPos);
            _isVertical = _textMgr.getIsVerticalAt(_editMarkerPos);
            _shadowColor = _textMgr.getShadowColorAt(_editMarkerPos);
            _borderingColor = _textMgr.getBorderingColorAt(_editMarkerPos);
            _isProportional = _textMgr.getIsProportionalAt(_editMarkerPos);
            _checkBoxFixedPitch.setChecked(!_textMgr.getIsProportionalAt(_editMarkerPos));
            // TextManager keeps spacing as rates, the dialog as whole percents, e.g. 1.25 becomes
            // 125; the cast truncates any fraction.
            _lineSpacing = (int)(_textMgr.getLineSpacingRateAt(_editMarkerPos) * 100);
            _fontSpacing = (int)(_textMgr.getFontSpacingRateAt(_editMarkerPos) * 100);
            _newLinePosition = _textMgr.getNewLinePosAt(_editMarkerPos);
        } else {
            _text = "";
            loadProps();
        }
        // Setting these texts fires their watchers, which also move the seek bars.
        _sizeEdit.setText(String.valueOf((int)_textSize));
        _lineSpacingEdit.setText(String.valueOf(_lineSpacing));
        _charSpacingEdit.setText(String.valueOf(_fontSpacing));
        _newLineEdit.setText(String.valueOf(_newLinePosition));

        if (_isVertical) {
            _radioVertical.setChecked(true);
            _radioHorizontal.setChecked(false);
            _checkBoxFixedPitch.setEnabled(false);
            _textSampleViewH.setVisibility(View.GONE);
            _textSampleViewV.setVisibility(View.VISIBLE);
        } else {
            _radioVertical.setChecked(false);
            _radioHorizontal.setChecked(true);
            _checkBoxFixedPitch.setEnabled(true);
            _textSampleViewH.setVisibility(View.VISIBLE);
            _textSampleViewV.setVisibility(View.GONE);
        }

        _isAutoSpinnerSelection = true;
        // Passing false keeps setFontPath from redrawing here; onStart draws once later.
        setFontPath(_fontPath, false);
        _textEdit.setText(_text);
        _textEdit.invalidate();
        // The check-box listener also calls setProportional. The direct call sets the enabled
        // state even when the checked state did not change and the listener did not fire.
        _checkBoxFixedPitch.setChecked(!_isProportional);
        setProportional(_isProportional);
        // Each showing starts with every section expanded.
        openLayout(_btnTextOpen, _textLayout);
        openLayout(_btnFontOpen, _fontLayout);
        openLayout(_btnShadowOpen, _shadowLayout);
        openLayout(_btnBorderingOpen, _borderingLayout);
        showDetail();
    }

    /**
     * Line spacing is editable only in fixed-pitch mode; proportional disables both its field and
     * seek bar.
     */
    private void setProportional(boolean isProportional) {
        _isProportional = isProportional;
        _lineSpacingEdit.setEnabled(!isProportional);
        _lineSpacingSeekBar.setEnabled(!isProportional);
    }

    /**
     * True only after OK or Add stored the note during this showing.
     */
    public boolean getResult() {
        return _result;
    }

    /**
     * Read in onStart, so it has to be set before show() to choose between loading the note and
     * loading saved defaults.
     */
    public void setEditMode(boolean editMode) {
        _isEditMode = editMode;
    }

    /**
     * Also read in onStart, so set it before show() in edit mode.
     */
    public void setEditMarkerPos(int editMarkerPos) {
        _editMarkerPos = editMarkerPos;
    }

    @Override
    public void onClick(View v) {
        // OK and Add behave alike apart from the label sent to SendLog.
        if (v == _btnOk || v == _btnTextAdd) {
            if (v == _btnOk) {
                SendLog.clickDialogBtn(_parent, "textProperty", "OK");
            } else {
                SendLog.clickDialogBtn(_parent, "textProperty", "Add");
            }
            _text = _textEdit.getText().toString();
            // An empty note keeps the dialog open, with the message shown by addText.
            if (!addText(_text)) {
                return;
            }
            // Saves the accepted style so the next new note starts with it.
            _resHelper.putToSp(R.string.key_sp_is_text_vertical, _isVertical);
            _resHelper.putToSp(R.string.key_sp_is_text_proportional, _isProportional);
            _resHelper.putToSp(R.string.key_sp_text_color, _textColor.intValue());
            _resHelper.putToSp(R.string.key_sp_shadow_color, _shadowColor.intValue());
            _resHelper.putToSp(R.string.key_sp_bordering_color, _borderingColor.intValue());
            _resHelper.putToSp(R.string.key_sp_note_text_size, _textSize);
            _resHelper.putToSp(R.string.key_sp_font_path, _fontPath);
            _resHelper.putToSp(R.string.key_sp_note_char_spacing, _fontSpacing);
            _resHelper.putToSp(R.string.key_sp_note_line_spacing, _lineSpacing);
            _resHelper.putToSp(R.string.key_sp_note_new_line_position, _newLinePosition);
            _resHelper.commitSp();
            _result = true;
            GoogleAnalyticsHelper gaHelper = GoogleAnalyticsHelper.getInstance();
            gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_select_text_direction, _isVertical ? "vertical" : "horizontal");
            gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_select_text_proportional, _isProportional ? "true" : "false");
            if (_timer != null) {
                _timer.cancel();
            }
            // Both OK and Cancel close through cancel(), so callers tell them apart with
            // getResult().
            cancel();
        } else if (v == _btnCancel) {
            SendLog.clickDialogBtn(_parent, "textProperty", "cancel");
            _result = false;
            cancel();
        } else if (v == _btnFontText) {
            SendLog.clickDialogBtn(_parent, "textProperty", "font");
            showFontDialog();
        } else if (v == _btnFontDownload) {
            SendLog.clickDialogBtn(_parent, "textProperty", "fontDownload");
            ((MainViewerActivity)_parent).showFontBrowserActivity();
        } else if (v == _btnTextOpen) {
            SendLog.clickDialogBtn(_parent, "textProperty", "textOpen");
            openHideLayout(_btnTextOpen, _textLayout);
        } else if (v == _btnFontOpen) {
            SendLog.clickDialogBtn(_parent, "textProperty", "fontOpen");
            openHideLayout(_btnFontOpen, _fontLayout);
        } else if (v == _btnShadowOpen) {
            SendLog.clickDialogBtn(_parent, "textProperty", "shadowOpen");
            openHideLayout(_btnShadowOpen, _shadowLayout);
        } else if (v == _btnBorderingOpen) {
            SendLog.clickDialogBtn(_parent, "textProperty", "borderingOpen");
            openHideLayout(_btnBorderingOpen, _borderingLayout);
        } else if (v == _btnOtherOpen) {
            SendLog.clickDialogBtn(_parent, "textProperty", "otherOpen");
            // The text-size row stands for the whole detail group, since showDetail and hideDetail
            // set all four rows together.
            if (_textSizeLayout.getVisibility() == View.VISIBLE) {
                hideDetail();
            } else {
                showDetail();
            }
        }
    }

    /**
     * Stores text as a new note, or over the note at the marker in edit mode. Widget state is read
     * back into the fields first. Returns false without storing when text is empty. Spacing
     * percents are passed as rates, e.g. 150 becomes 1.5f.
     */
    public boolean addText(String text) {
        // Orientation and pitch are taken from the widgets, then the numeric edits are parsed, so
        // the stored note matches what is on screen.
        _isVertical = _radioVertical.isChecked();
        _isProportional = !_checkBoxFixedPitch.isChecked();
        updateEditValues();

        if (text.isEmpty()) {
            DialogHelper.getInstance(_parent).showSimpleDialog(null, R.string.dialog_empty_text, R.string.btn_close);
            _result = false;
            return false;
        }

        // Two literal inputs are replaced by the fixed sample passages and flagged in preferences;
        // any other text clears that flag.
        if ("sample@01".equals(text)) {
            text = SAMPLE_TEXT1;
            _resHelper.putToSp(R.string.key_sp_note_type_text, true);
        } else if ("sample@02".equals(text)) {
            text = SAMPLE_TEXT2;
            _resHelper.putToSp(R.string.key_sp_note_type_text, true);
        } else {
            _resHelper.putToSp(R.string.key_sp_note_type_text, false);
        }
        if (_isEditMode) {
            _textMgr.editText(_editMarkerPos, text, _fontPath, _textSize, _textColor, _isVertical, _isProportional, _shadowColor, _borderingColor, _newLinePosition, _fontSpacing / 100f, _lineSpacing / 100f);
        } else {
            _textMgr.setText(text, _fontPath, _textSize, _textColor, _isVertical, _isProportional, _shadowColor, _borderingColor, _newLinePosition, _fontSpacing / 100f, _lineSpacing / 100f);
        }
        return true;
    }

    /**
     * Lists every FontManager font by name, drawn in its own typeface. One last entry, at the
     * index equal to the font count, opens the font browser instead.
     */
    private void showFontDialog() {
        List<String> strList = new ArrayList<>();
        List<Typeface> typefaceList = new ArrayList<>();
        for ( FontManager.FontData fontData : _fontMgr.getFontList() ) {
            strList.add(fontData.getName());
            typefaceList.add(fontData.getTypeface());
        }
        // add font download
        strList.add("");
        // Placeholder row for the browser entry, with no typeface.
        typefaceList.add(null);
        final AlertDialog fontListDialog = new DialogHelper(getContext())
                .getFontListDialogBuilder(strList, typefaceList, R.string.dialog_font_name_caution, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The extra last row opens the font browser instead of picking a font.
                        if (which == _fontMgr.getFontList().size()) {
                            SendLog.selectList(_parent, "fontSelect", "download");
                            ((MainViewerActivity)_parent).showFontBrowserActivity();
                            return;
                        }

                        // A null FontData means the index no longer maps to a loaded font; a toast
                        // is shown instead.
                        FontManager.FontData fontData = _fontMgr.getFontData(which);
                        if (fontData != null) {
                            setFontPath(fontData.getPath(), true);
                            SendLog.selectList(_parent, "fontSelect", fontData.getName());
                        } else {
                            MyLog.e("font load error");
                            Toast.makeText(_parent, "Cannot open font file", Toast.LENGTH_SHORT).show();
                        }
                    }

                }).create();
        // The list view exists only once the dialog is shown, so the long-press listener is
        // attached in onShow.
        fontListDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                fontListDialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                   int position, long id) {
                        // font download
                        if (position == _fontMgr.getFontList().size()) {
                           return false;
                        }

                        String fontPath = _fontMgr.getFontData(position).getPath();
                        // Only fonts inside the app font directory can be renamed or deleted;
                        // others get a message.
                        if (fontPath.startsWith(CommonUtil.getFontDirectoryPath())) {
                            showFontLongPressDialog(fontPath);
                            dialog.cancel();
                        } else {
                            DialogHelper.getInstance(_parent).showSimpleDialog(null, R.string.dialog_cannnot_edit_font_name, R.string.btn_close);
                        }
                        // The long press is consumed, so the tap does not also pick the font.
                        return true;
                    }
                });
            }
        });
        fontListDialog.show();
    }

    /**
     * Offers rename (index 0) and delete (index 1) for one font file; the chooser closes after
     * either choice.
     */
    private void showFontLongPressDialog(final String path) {
        int[] strs = new int[]{R.string.dialog_font_name_change, R.string.dialog_font_delete};
        DialogHelper.getInstance(_parent).getListDialog(null, strs, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // change name
                        showEditFontNameDialog(path);
                        break;
                    case 1: // delete
                        showDeleteFontDialog(path);
                        break;
                }
                dialog.cancel();
            }
        }).show();
    }

    /**
     * Asks for confirmation, then deletes the file, reloads the font list and reapplies the
     * current font.
     */
    private void showDeleteFontDialog(final String path) {
        AlertDialog.Builder builder = DialogHelper.getInstance(_parent).getMessageDialogBuilder(
                R.string.dialog_font_delete,
                R.string.dialog_font_delete_confirm,
                R.string.btn_yes,
                null,
                R.string.btn_no,
                new DialogHelper.OnClickListener() {

                    @Override
                    public void onClickPositiveButton(DialogInterface dialog, int which) {
                        File file = new File(path);
                        try {
                            file.delete();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        dialog.cancel();
                        _fontMgr.reloadFonts();
                        // If the deleted file was the current font, the path is cleared before
                        // being reapplied, so the deleted path is not kept.
                        if (path.equals(_fontPath)) {
                            _fontPath = "";
                        }
                        setFontPath(_fontPath, true);
                    }

                    @Override
                    public void onClickNegativeButton(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                    @Override
                    public void onClickNeutralButton(DialogInterface dialog, int which) {
                        // not used
                    }
                }
        );
        builder.create().show();
    }

    /**
     * Renames a font file into the app font directory, keeping its extension; does nothing unless
     * CommonUtil.isFontFile accepts the path.
     */
    private void showEditFontNameDialog(final String path) {
        final File file = new File(path);
        if(CommonUtil.isFontFile(path)) {
            String fileName = file.getName();
            // strip the four-character extension, e.g. ".ttf"
            String baseName = fileName.substring(0, fileName.length() - 4);
            final EditText editView = new EditText(_parent);
            editView.setText(baseName);
            DialogHelper helper = DialogHelper.getInstance(_parent);
            helper.getInputDialog(editView, R.string.dialog_input_font_name_title, baseName, R.string.dialog_input_font_name, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String fileName = editView.getText().toString();
                    if (!TextUtils.isEmpty(fileName)) {
                        String extension = CommonUtil.getExtension(file.getAbsolutePath());
                        // For example, input "MyFont" with extension "ttf" gives "<font
                        // dir>/MyFont.ttf".
                        String newPath = CommonUtil.getFontDirectoryPath() + "/" + fileName + "." + extension;
                        CommonUtil.moveFile(file,newPath,false);
                        _fontMgr.reloadFonts();
                        // When the renamed file is the current font, the selection follows it to
                        // the new path.
                        if (file.getAbsolutePath().equals(_fontPath)) {
                            _fontPath = newPath;
                        }
                        setFontPath(_fontPath, true);
                    }
                }
            }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // do nothing
                }
            }).show();
        }
    }

    /**
     * Makes path the current font, applies its typeface to the note editor and the font button,
     * and sets the button label to the font name. Redraws only when doUpdateDisplay is true.
     */
    private void setFontPath(String path, boolean doUpdateDisplay) {
        _fontPath = path;
        Typeface typeface = _fontMgr.getFontData(path).getTypeface();
        _textEdit.setTypeface(typeface);
        _textEdit.invalidate();
        _btnFontText.setTypeface(typeface);
        _btnFontText.setText(_fontMgr.getFontData(path).getName());
        _btnFontText.invalidate();
        if (doUpdateDisplay) {
            updateDisplay();
        }
    }

    /**
     * Accepts a picked font file directly. A zip is unpacked beside itself by
     * CommonUtil.decodeZipFile, trying ttf and then otf. On success it reloads fonts and selects
     * the resulting path; otherwise it shows a toast.
     */
    public void setFont(File file) {
        boolean result = false;
        String path = file.getAbsolutePath();
        String fontPath = path;
        MyLog.i(new Throwable(),"path = " + path);
        if(!CommonUtil.isFontFile(path)) {
            if(file.getAbsolutePath().toLowerCase(Locale.ENGLISH).endsWith("zip")) {
                String destDir = file.getParent();
                fontPath = CommonUtil.decodeZipFile(file.getAbsolutePath(), destDir, "ttf", false);
                if(TextUtils.isEmpty(fontPath)) {
                    fontPath = CommonUtil.decodeZipFile(file.getAbsolutePath(), destDir, "otf", false);
                }
                result = !TextUtils.isEmpty(fontPath);
            }
        } else {
            result = true;
        }

        if (result) {
            _fontMgr.reloadFonts();
            setFontPath(fontPath, true);
        } else {
            Toast.makeText(_parent, "Cannot open font file", Toast.LENGTH_SHORT).show();
            MyLog.i(new Throwable(),"invalid font file" + path);
        }
    }

    /**
     * Reloads first so FontManager knows the new file; setFont reloads again after a successful
     * pick.
     */
    public void setSelectedFont(File file) {
        _fontMgr.reloadFonts();
        setFont(file);
    }

    /**
     * Single redraw path that does nothing while _isUpdateDisplayEnable is false. It shows the
     * sample for the orientation and pins the scroll view to the top only in vertical mode. It
     * then parses the numeric edits, pushes all values to the sample and restarts the glyph check.
     */
    private void updateDisplay() {
        if (!_isUpdateDisplayEnable) {
            return;
        }
        if (_isVertical) {
            _textSampleViewH.setVisibility(View.GONE);
            _textSampleViewV.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _scrollView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            _scrollView.setLayoutParams(params);
            _lineSpacingText.setText(R.string.text_prop_line_spacing);
            _charSpacingText.setText(R.string.text_prop_char_spacing);
        } else {
            _textSampleViewH.setVisibility(View.VISIBLE);
            _textSampleViewV.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) _scrollView.getLayoutParams();
            // A rule value of 0 clears the ALIGN_PARENT_TOP rule set in vertical mode.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            _scrollView.setLayoutParams(params);
            // The two spacing rows exchange their label strings between horizontal and vertical
            // modes.
            _charSpacingText.setText(R.string.text_prop_line_spacing);
            _lineSpacingText.setText(R.string.text_prop_char_spacing);
        }


        updateEditValues();

        // Spacing is kept in percent and sent as a rate, e.g. 80 becomes 0.8f.
        getSampleView().setText(_text, _fontPath, _textSize, _textColor, _isVertical, _isProportional, _shadowColor, _borderingColor, _newLinePosition, _fontSpacing / 100f, _lineSpacing / 100f);
        showMissingFontDialogIfNeeded();
    }

    /**
     * Watcher for one numeric edit. A parsable value updates just that property on the sample and,
     * posted to the main thread, the seek bar. afterTextChanged then does a full redraw, even when
     * parsing failed.
     */
    private TextWatcher getTextWatcher(final EditText seekBarEdit,  final  SeekBar seekBar) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                final int progress;
                try {
                    // Empty or non-numeric text stops here, leaving the sample and the seek bar as
                    // they were.
                    progress = Integer.parseInt(charSequence.toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                if (seekBarEdit == _sizeEdit) {
                    getSampleView().setFontSize(progress);
                } else if (seekBarEdit == _newLineEdit) {
                    getSampleView().setNewLinePos(progress);
                } else if (seekBarEdit == _charSpacingEdit) {
                    getSampleView().setFontSpacingRate(progress / 100f);
                } else if (seekBarEdit == _lineSpacingEdit) {
                    getSampleView().setLineSpacingRate(progress / 100f);
                }
                // This setProgress reaches onProgressChanged with fromUser false, so the edit text
                // is not rewritten.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        seekBar.setProgress(progress);
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateDisplay();
            }
        };
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Toggles one section and flips its arrow icon: up when open, down when hidden.
     */
    private void openHideLayout(ImageButton btn, View layout) {
        if (layout.getVisibility() == View.VISIBLE) {
            hideLayout(btn, layout);
        } else {
            openLayout(btn, layout);
        }
    }

    private void openLayout(ImageButton btn, View layout) {
        layout.setVisibility(View.VISIBLE);
        btn.setImageResource(R.drawable.btn_arrow_up_gray);
    }

    private void hideLayout(ImageButton btn, View layout) {
        layout.setVisibility(View.GONE);
        btn.setImageResource(R.drawable.btn_arrow_down_gray);
    }

    /**
     * False until onStart has finished loading, so listener cascades during loading do not redraw.
     */
    private boolean _isUpdateDisplayEnable = false;
    private boolean _seekBarTouching = false;
    /**
     * Parses the four numeric edits into fields; an empty field or a non-integer keeps the
     * previous value. Out-of-range values are reset: size 0 or below to 80, line spacing 0 or
     * below to 100, character spacing below 0 to 100 (0 is kept), line-break position below 0 to
     * 0.
     */
    private void updateEditValues() {
        if (!TextUtils.isEmpty(_sizeEdit.getText().toString())) {
            try {
                _textSize = Integer.valueOf(_sizeEdit.getText().toString());
            } catch (NumberFormatException e) {
                // ignore
            }
            // Runs even when parsing failed, so the range reset also applies to the value kept
            // from before.
            if (_textSize <= 0) {
                _textSize = _TEXT_SIZE_DEFAULT;
            }
        }
        if (!TextUtils.isEmpty(_lineSpacingEdit.getText().toString())) {
            try {
                _lineSpacing = Integer.valueOf(_lineSpacingEdit.getText().toString());
            } catch (NumberFormatException e) {
                // ignore
            }
            if (_lineSpacing <= 0) {
                _lineSpacing = 100;
            }
        }
        if (!TextUtils.isEmpty(_charSpacingEdit.getText().toString())) {
            try {
                _fontSpacing = Integer.valueOf(_charSpacingEdit.getText().toString());
            } catch (NumberFormatException e) {
                // ignore
            }
            if (_fontSpacing < 0) {
                _fontSpacing = 100;
            }
        }
        if (!TextUtils.isEmpty(_newLineEdit.getText().toString())) {
            try {
                _newLinePosition = Integer.valueOf(_newLineEdit.getText().toString());
            } catch (NumberFormatException e) {
                // ignore
            }
            if (_newLinePosition < 0) {
                _newLinePosition = 0;
            }
        }
    }

    /**
     * Runs only for Japanese and while the key_sp_display_missing_font_error preference is true.
     * After three seconds without another redraw, it checks whether the current text has
     * characters the editor's typeface lacks, and shows the warning if so.
     */
    private void showMissingFontDialogIfNeeded() {
        // display for japanese only
        if (!CommonUtil.isJapanese()) {
            return;
        }
        if (!_resHelper.getBooleanFromSp(R.string.key_sp_display_missing_font_error, true)) {
            return;
        }
        // Cancelling the pending timer means rapid edits run only one check, 3 s after the last
        // redraw.
        if (_timer != null) {
            _timer.cancel();
        }
        _timer = new Timer();
        _timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (_textMgr.hasMissingCharacter(_text, _textEdit.getTypeface())) {
                    // TimerTask runs on the timer's own thread; posting through the view shows the
                    // dialog on the UI thread.
                    _textEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper helper = DialogHelper.getInstance(_parent);
                            helper.showSimpleCheckboxDialog(null, R.string.dialog_missing_font_error, R.string.key_sp_display_missing_font_error);
                        }
                    });
                }
            }
        }, 3000);
    }
}
