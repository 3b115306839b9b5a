/*
 * Runs the main screen of an image viewer and editor. It chooses which picture to show and hands
 * it to a ScreenManager, which owns the picture view, sliders, texts and icons. It also remembers
 * what was open in shared preferences. Pictures come from the last session, from a viewed or
 * shared intent, or from child screens: grid, gallery, camera, browser, filter and setup. Most of
 * their results return through onActivityResult and go through openFile and startDisplayImage.
 * setFilePath picks either the asset or the image FileManagerBase, which supplies paths, streams
 * and page counts, and _index is the page shown within it. Lifecycle callbacks also handle the
 * banner and rewarded ads, template copying, first-run defaults and the rating prompt.
 */
package jp.fenritor.ussy.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Images;
import android.text.InputType;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.ImageFilePathUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.common.SendLog;
import jp.fenritor.ussy.common.Values;
import jp.fenritor.ussy.dialog.FileSelectorDialog;
import jp.fenritor.ussy.filemanager.FileManagerAssets;
import jp.fenritor.ussy.filemanager.FileManagerBase;
import jp.fenritor.ussy.filemanager.FileManagerBase.FileType;
import jp.fenritor.ussy.filemanager.FileManagerImages;
import jp.fenritor.ussy.helpers.BitmapHelper;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.AdManager;
import jp.fenritor.ussy.managers.IconManager;
import jp.fenritor.ussy.managers.RecordManager;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.managers.TextManager;
import jp.fenritor.ussy.selector.SelectorDialog;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.DisplayImageView;
import jp.fenritor.ussy.views.MarkerEditorView2;

public class MainViewerActivity extends Activity implements
        FileSelectorDialog.onFileSelectorListener, View.OnTouchListener {
    /**
     * Length of the ad-free period after a completed rewarded video, in milliseconds: 1000 * 60 *
     * 10 = 600000, which is ten minutes. It is the timer delay in the reward callback, and
     * onCreate adds it to the stored reward time to find how much of the period is left.
     */
    public static final long REWARD_TIME = 1000 * 60 * 10;
    /**
     * Schema number of the stored settings. convertSettingValue compares the stored number with it
     * and moves the old folders when an older number is found.
     */
    final int CURRENT_SETTING_VERSION = 2;

    /**
     * The constructor sets this, so it always points to the most recently constructed instance.
     * Inner listeners use it as the Context for toasts, thumbnail removal and store links.
     */
    private static MainViewerActivity _instance = null;
    protected final int DIALOG_PROGRESS = 101;
    /**
     * These permission request codes have the same values (1002, 1003) as two activity request
     * codes below. That does not clash, because permission results arrive in
     * onRequestPermissionsResult and activity results arrive in onActivityResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1002;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1003;
    private static RelativeLayout _mainLayout = null;
    // 定数定義
    private final boolean VERSION_UP_TEST = false;
    private final boolean INTRO_TEST = false;
    private final boolean RATING_TEST = false;
    /**
     * Extra key under which the setup activity returns the entry the user picked. It is read in
     * the ACT_OPEN_SETUP_PANEL branch of onActivityResult.
     */
    private final String KEY_SETUP_SELECTED = "setup_selected";
    // activity request code
    private final int ACT_OPEN_FILE_PANEL = 1001;
    public static final int ACT_OPEN_SETUP_PANEL = 1002;
    private final int ACT_OPEN_GALLERY = 1003;
    private final int ACT_OPEN_GALLERY_FOR_ICON = 1004;
    private final int ACT_OPEN_CAMERA = 1005;
    public static final int ACT_OTHER_OPTION = 1009;
    private final int ACT_OPEN_CROP = 1011;
    private final int ACT_OPEN_FONT_BROWSER = 1012;
    private final int ACT_OPEN_IMAGE_BROWSER = 1013;
    private final int ACT_OPEN_ICON_BROWSER = 1014;
    public static final int ACT_OPEN_IMAGE_GRID = 1015;
    public static final int ACT_OPEN_ICON_GRID = 1016;
    public static final int ACT_OPEN_FILTER = 1017;
    public static final String LOCAL_FILE_SELECT = "select.txt";

    // animation kind
    enum ANIMATION_KIND {
        ALPHA, SLIDE, ROTATE
    }

    // スライドバーの状態
    private final float MOVE_SENSITIVITY_LOW = 0.5f;
    private final float MOVE_SENSITIVITY_NORMAL = 1.0f;
    private final float MOVE_SENSITIVITY_HIGH = 3.0f;

    private final int RATING_DIALOG_INTERVAL = 50; // ダイアログ表示する開閉回数の間隔
    private final int RATING_DIALOG_DATE_INTERVAL = 10; // ダイアログ表示する日付の間隔
    private final int SIDE_MENU_ANIMATION_SPEED = 150;

    private final boolean _zoomingFlag = false; // ズーミング中はtrue

    private AdView _admobAdView;
    /**
     * displayAt clamps this to the current file manager's page range. It is saved under
     * key_sp_index_j, so the next start reopens the same page.
     */
    private int _index; // 現在開いている画像の位置(0から始まる)
    /**
     * Created with the activity on the UI thread, so the reward timer can post its view change
     * back onto that thread.
     */
    Handler _handler = new Handler();

    BroadcastReceiver _receiver = null;

    private FileManagerImages _iManager;

    private FileManagerAssets _aManager;

    private FileManagerBase _fileMgr;

    /**
     * Only getSharedFileUri sets this, and only for an ACTION_SEND share that yields a URI. It
     * makes onCreate fit the picture, and makes displayFirstImage save the shared path and page.
     */
    boolean _startFromIntent = false;
    String _cropFilePath = "";

    // タッチイベント系
    boolean _longPressedFlag = false; // 長押し中はtrue
    ImageView _currentPageBtn = null; // 最初にタッチしたボタン(長押し系でよく使う)
    float _down_point_x = 0.0f; // X座標でのタッチの開始位置
    float _down_point_y = 0.0f; // Y座標でのタッチの開始位置
    private float _start_x;
    private float _start_y;
    View _touchedView = null; // 最初にタッチしたView
    private boolean _scrollingFlag = false; // スクロール中はtrue
    private boolean _movingFlag = false; // 移動中はtrue(STARTがONの時のみ有効)
    private boolean _moveFlippedFlag = false; // 左右下移動位置反転中はtrue
    private boolean _scalingFlag = false; // 2点タッチでのScaling中はtrue

    /**
     * Set in onCreate when a non-http viewed or shared URI arrived. finish() then really finishes
     * instead of sending the task to the back.
     */
    private boolean _startedFromIntent = false;

    private boolean _isTmpSliderSlide = false;

    private TextManager _textMgr = null;
    /**
     * Only one reward timer exists at a time, because hideAdTemporary cancels the previous one
     * before scheduling a new one.
     */
    private Timer _rewardTimer = null;

    private IconManager _iconMgr;

    AdManager _adMgr;

    private ScreenManager _screenMgr;

    // UI Helper
    ResourceHelper _resHelper;
    GPUImage mGPUImage;

    /**
     * Static so it survives recreation of the activity while the camera app runs. openCamera also
     * stores it in shared preferences, for when the whole process was lost.
     */
    static String _capturedImagePath = "";

    DialogHelper _dialogHelper;
    /**
     * Scale policy and start position used by displayAt, openFile and the setup result.
     * getSettingValues resets them to FIT_AUTO and centre.
     */
    DisplayImageView.ScalePolicy _adjustMode;
    DisplayImageView.InitialPosition _initialPosition;
    GoogleAnalyticsHelper _gaHelper;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast _toast;
    /**
     * Regular expressions passed to the file selector in showFileOpenDialog. Each one matches
     * names ending in an archive or image extension; for example, photo.jpeg matches the third.
     */
    public static final List<String> FILTERS = Arrays.asList(".*.zip",
            ".*.jpg", ".*.jpeg", ".*.png", ".*.bmp", ".*.gif",
            ".*.drill");
    enum MOVE_RESTRICTION {
        NONE, HORIZONTAL, VERTICAL, INHIBIT
    }

    MOVE_RESTRICTION _moveRestriction;

    /**
     * Records the instance in _instance before any lifecycle call, so listeners created later can
     * use it as a Context.
     */
    public MainViewerActivity() {
        super();
        _instance = this;
    }

    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyLog.w(this, "onConfigrationChanged was called!!");
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MyLog.i(this, "--onCreate--");
        super.onCreate(savedInstanceState);
        //ステータスバー表示を設定
        setTheme(R.style.AppTheme);
        // Window features must be requested before setContentView further down, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        _aManager = new FileManagerAssets();
        _iManager = new FileManagerImages();
        _resHelper = new ResourceHelper(getApplicationContext());
        _dialogHelper = new DialogHelper(this);
        _gaHelper = GoogleAnalyticsHelper
                .getInstance(getApplicationContext());
        _gestureDetector = new GestureDetector(this, onGestureListener);

        // On the very first launch (stored count 0), today's date is stored as both the first
        // launch date and the rating reference date. The rating prompt's ten-day gap therefore
        // counts from the first run.
        int cnt = _resHelper
                .getIntFromSp(R.string.key_sp_open_count, 0);
        if (cnt == 0) {
            // 起動回数が0回の場合、初回起動日付を保存
            String today = CommonUtil
                    .getCurrentTimeStr("yyyy/MM/dd");
            _resHelper.putToSp(R.string.key_sp_first_launch_date, today);
            _resHelper.putToSp(R.string.key_sp_rating_dialog_show_date,
                    today);
        }
        // The count is raised and committed on every create; for example, 0 becomes 1 on the first
        // launch.
        cnt += 1;
        _resHelper.putToSp(
                R.string.key_sp_open_count, cnt);
        _resHelper.commitSp();

        // 前回開いたパスを取得
        String path = _resHelper.getStringFromSp(
                R.string.key_sp_path_j, "assets://bg/00_empty.png");
        _index = _resHelper.getIntFromSp(R.string.key_sp_index_j, 0);

        // Start from Intent であるかをチェックし、あれば別の画像開く
        Uri uri = getSharedFileUri();
        if (uri != null) {
            _startedFromIntent = true;
            if (uri.toString().startsWith("http")) {
                _startedFromIntent = false;
                Toast.makeText(_instance, R.string.toast_error_invalid_url,
                        Toast.LENGTH_SHORT).show();
            } else {
                path = getFileFromUri(uri, path);
                MyLog.i(new Throwable(), "Path = " + path);
                // An empty result means the URI could not be turned into a file path. The event is
                // tracked and the saved path is read back.
                if (TextUtils.isEmpty(path)) {
                    GoogleAnalyticsHelper
                            .getInstance()
                            .trackEvent(
                                    R.string.tr_cate_error_event,
                                    "MainViewActivity#onCreate",
                                    "invalid_path");
                    path = _resHelper.getStringFromSp(
                            R.string.key_sp_path_j, "assets://bg/00_empty.png");
                }
            }
        }
        setContentView(R.layout.main_view);
        _mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        // The activity itself listens to touches on the root layout; see onTouch.
        _mainLayout.setOnTouchListener(MainViewerActivity.this);
        _textMgr = TextManager.createInstance(this);
        _iconMgr = IconManager.createInstance(this);
        _screenMgr = new ScreenManager(this, _mainLayout);
        // ScreenManager calls back into the activity for actions that need activity results,
        // dialogs or a file switch. Each callback below forwards to a method of this class.
        _screenMgr.setListener(new ScreenManager.ScreenManagerListener() {

            @Override
            public boolean onDisplayFirstImage() {
                return displayFirstImage(DisplayImageView.ScalePolicy.FIT_AUTO);
            }

            @Override
            public void onGetSettingValues() {
                getSettingValues();
            }

            @Override
            public void onShowSetupPanel() {
                showSetupPanel();
            }

            @Override
            public void onDownloadImage() {
                showImageBrowserActivity(null);
            }

            @Override
            public void onQuickText(String str){
                _screenMgr.hideKeyboard();
                _screenMgr.addQuickText(str);
            }

            @Override
            public void onSearch(String keyword) {
                _screenMgr.hideKeyboard();
                // An empty keyword opens the image browser on its home page. Otherwise an image
                // search URL is built with the keyword URL-encoded in UTF-8; for example, "cat
                // dog" becomes q=cat+dog.
                if (TextUtils.isEmpty(keyword)) {
                    showImageBrowserActivity(getString(R.string.other_image_html));
                } else {
                    try {
                        String searchPath = "https://www.google.co.jp/search?q=" + URLEncoder.encode(keyword, "UTF-8") +
                                "&source=lnms&tbm=isch&sa=X&tbm=isch&tbs=ic:trans";
                        showImageBrowserActivity(searchPath);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onSelectImage() {
                SendLog.selectList(getApplicationContext(), "fileOpen", "downloadImage");
                _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_file_open, "downloadImage");
                String dirPath = CommonUtil.getImageDirectoryPath();
                if(CommonUtil.isEmptyDirectory(dirPath)) {
                    dirPath = CommonUtil.getTemplateDirectoryPath();
                }
                showImageGridActivity(ACT_OPEN_IMAGE_GRID, dirPath, "filename");
            }

            @Override
            public void onSelectBalloon() {
                SendLog.selectList(getApplicationContext(), "fileOpen", "downloadIcon");
                _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_file_open, "downloadedIcon");
                showBalloonDialog();
            }

            @Override
            public void onShowOpenMethodSelectDialog() {

            }

            // The two placeholder assets are refused with a toast, since there is no real picture
            // to filter. Otherwise the current path and the displayed width and height go to
            // ImageFilterActivity, whose result is handled under ACT_OPEN_FILTER.
            public void onFilter() {
                if (_fileMgr.getFileName().equals("00_FirstImage.png") ||
                        _fileMgr.getFileName().equals("00_empty.png")) {
                    //選択してくださいと表示
                    Toast.makeText(MainViewerActivity.this,
                            R.string.toast_no_image, Toast.LENGTH_LONG).show();
                } else {
                    Intent filterIntent = new Intent(getApplicationContext(),
                            ImageFilterActivity.class);
                    filterIntent.putExtra("filePath", _fileMgr.getFilePath());
                    filterIntent.putExtra("width", _screenMgr.getImageWidth());
                    filterIntent.putExtra("height", _screenMgr.getImageHeight());
                    startActivityForResult(filterIntent, ACT_OPEN_FILTER);
                }
            }

            @Override
            public void onClear() {
                showClearDialog();
            }

            @Override
            public void onReward() {
                _dialogHelper.showRewardDialog();
            }

            @Override
            public void onSelectBackgroundImage() {
                // Refits the picture, which places the balloon's frame around it.
                startDisplayImage(_index, DisplayImageView.ScalePolicy.FIT_AUTO, _initialPosition);
            }
        });
        // The picture view keeps every touch on it, so its touches are shown to the gesture
        // detector here, first, for double tap zoom and long press.
        _screenMgr.getDisplayImageView().setDisplayImageViewTouchListener(new DisplayImageView.DisplayImageViewTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's answer tells the picture view whether the double tap or
                // long press was used.
                return _gestureDetector.onTouchEvent(event);
            }

            @Override
            public void onTouchStart() {
            }

            @Override
            public void onTouchEnd() {
            }

            @Override
            public boolean onClick(MotionEvent event) {
                return false;
            }
        });
        // Reassigns both fields to the managers held by ScreenManager, so every later text and
        // icon call acts on the ones drawn on screen.
        _textMgr = _screenMgr.getTextMgr();
        _iconMgr = _screenMgr.getIconMgr();

        // AdMob のロード
        String appId = getString(R.string.admob_ad_app_id);
        // The ads SDK is initialised with the app id before any banner request. The banner itself
        // is requested in onStart.
        MobileAds.initialize(getApplicationContext(), appId);
        _admobAdView = (AdView) findViewById(R.id.adView);


        // リワードアド のロード
        _adMgr = AdManager.createInstance(getApplicationContext());
        _adMgr.addListener(new AdManager.AdManagerListener() {
            @Override
            public void onRewardedVideoAdClosed(boolean isCompleted) {
                // A finished video commits the current time as the reward time and hides the
                // banner for REWARD_TIME. An aborted video only shows a toast.
                if (isCompleted) {
                    showToast(R.string.toast_reward_completed, Toast.LENGTH_SHORT);
                    _dialogHelper.closeRewardDialog();
                    // 広告報酬の時間を保存
                    _resHelper.putToSp(R.string.key_sp_reward_time, System.currentTimeMillis());
                    _resHelper.commitSp();
                    hideAdTemporary(REWARD_TIME);
                } else {
                    showToast(R.string.toast_reward_uncompleted, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onRewardVideoCompleted() {
            }
        });
        _adMgr.initialize();

        // Restores a running reward period across restarts: remain = saved time + 600000 - now.
        // For a reward 4 minutes ago this gives 360000 ms, so the banner stays hidden 6 more
        // minutes. With no saved reward (0), remain is negative and nothing is hidden.
        long lastRewardTime = _resHelper.getLongFromSp(R.string.key_sp_reward_time, 0L);
        long remain = lastRewardTime + REWARD_TIME - System.currentTimeMillis();
        if(remain > 0) {
            hideAdTemporary(remain);
        }

        // Loading Gauge
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.GONE);

        // Hint Layout
        LinearLayout hint_layout = (LinearLayout) findViewById(R.id.layout_for_hint);
        hint_layout.setVisibility(View.INVISIBLE);
        TextView hint_textview = (TextView) findViewById(R.id.hintText);
        _screenMgr.setHintLayout(hint_layout);
        _screenMgr.setHintText(hint_textview);


        // Order matters. Stored settings are migrated first, then defaulted on a first run, and
        // only then read into the screen. setFilePath must run before displayFirstImage, which
        // reads _fileMgr and _index.
        convertSettingValue();
        setInitialSettingValues();
        getSettingValues();
        moveOtherFontToFontDir();
        setFilePath(path);
        // For a shared file, the saved page index belongs to the previous file, so the page is
        // reset to the new file's start page.
        if(uri != null) {
            _index = _fileMgr.getStartIndex();
        }
        SendLog.showScreen(this, "main");
        // A shared file is fitted to the screen, while a reopened file keeps the previous scale.
        // If that display fails, the empty background asset is opened from its start page and
        // fitted instead.
        if (!displayFirstImage(_startFromIntent ? DisplayImageView.ScalePolicy.FIT_AUTO : DisplayImageView.ScalePolicy.PREVIOUS)) {
            setFilePath("assets://bg/00_empty.png");
            _index = _fileMgr.getStartIndex();
            displayFirstImage(DisplayImageView.ScalePolicy.FIT_AUTO);
        }
        _gaHelper.trackScreen("Main");
    }

    private void hideAdTemporary(long delay) {
        // Hides the banner now and shows it again after delay milliseconds. A zero or negative
        // delay does nothing. An earlier timer is cancelled, so only the latest period counts.
        if(delay <= 0) return;
        _admobAdView.setVisibility(View.GONE);
        if(null != _rewardTimer) {
            _rewardTimer.cancel();
            _rewardTimer = null;
        }
        _rewardTimer = new Timer();
        // TimerTask runs on the Timer's own background thread, so the visibility change is posted
        // through _handler to the UI thread.
        _rewardTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _admobAdView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }, delay);
    }

    private boolean isStartedByRotation() {
        // An ACTION_VIEW intent answers false at once. Any other intent answers the rotation
        // extra, or false when the extra is absent.
        Intent intent = getIntent();
        if (intent.getAction() == Intent.ACTION_VIEW) {
            return false;
        }
        return intent.getBooleanExtra(
                getString(R.string.key_intent_start_by_rotation), false);
    }

    @Override
    protected void onStart() {
        // Runs on every return to the foreground. The banner is requested only while the product
        // key is not authorised. Registered test devices get test ads instead of live ones.
        super.onStart();

        // google admob 対応
        if (!_resHelper.isKeyAuthed()) {
            AdRequest adRequest = new AdRequest.Builder().
                    addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").
                    addTestDevice(getString(R.string.admob_test_device_id)).
                    build();
            _admobAdView.loadAd(adRequest);
            SendLog.loadAd(this, "admob");
        }

        // The terms dialog is shown once only. The flag is committed right after the dialog opens,
        // so later starts skip it.
        if (!_resHelper
                .getBooleanFromSp(R.string.key_sp_show_intro, false)) {
            //初回は、利用規約を最初に出す
            showInitialMessage(true);
            _resHelper.putToSp(R.string.key_sp_show_intro, true);
            _resHelper.commitSp();
        }
        String isTablet = CommonUtil.isTablet(this) ? "true" : "false";
        _gaHelper.trackEvent(R.string.tr_cate_start_state, "is_tablet", isTablet);
        String isRotate = CommonUtil.isRotate(this) ? "true" : "false";
        _gaHelper.trackEvent(R.string.tr_cate_start_state, "is_rotate", isRotate);
        String isOnline = CommonUtil.isOnline(this) ? "true" : "false";
        _gaHelper.trackEvent(R.string.tr_cate_start_state, "is_online", isOnline);

        // A grant lands in the branch of onRequestPermissionsResult that copies templates.
        CommonUtil.checkWriteStoragePermission(this, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);


    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.i(this, "--onResume--");
        if (_admobAdView != null) {
            _admobAdView.resume();
        }

        // Compares the installed version code with the one stored at the last resume. A mismatch,
        // including against the default 0 when nothing was stored, marks an update and stores the
        // new code.
        boolean isRevidedVer = false;
        int lastVersion = CommonUtil.getVersionCode(this);
        if (lastVersion != _resHelper
                .getIntFromSp(R.string.key_sp_last_version_code, 0)) {
            isRevidedVer = true;
            _resHelper.putToSp(R.string.key_sp_last_version_code,
                    lastVersion);
            _resHelper.commitSp();
        }
        File templateDir = new File(CommonUtil.getTemplateDirectoryPath());
        // The template folder is rebuilt after an update, or whenever it is missing.
        if (isRevidedVer || !templateDir.exists()) {
            copyTemplate();
        }

        // 起動時のダイアログ出力
        if (_resHelper.getBooleanFromSp(
                R.string.key_sp_first_launch, true)) {
            //最初に使用している場合
            _resHelper.putToSp(R.string.key_sp_first_launch,
                    false);
            _resHelper.commitSp();
        } else if (isRevidedVer) {
            //バージョンが変わっていて、かつ、最初の出力ではない場合、（アップデートの場合）
            if (CommonUtil.isJapanese()
                    ) {
                showUpdateHistoryMessage();
            }
        }
        // 最新使用ファイル反映
        Uri uri = getSharedFileUri();
        if (uri != null) {
            // The path is only set here, not displayed. The current file manager path is the
            // fallback when the URI gives no path.
            String path = getFileFromUri(uri, _fileMgr.getFilePath());
            setFilePath(path);
        }

        // Study recording starts here and is ended in onPause, so the two calls always come in
        // pairs.
        RecordManager.getInstance(this).startStudy();

        //日本語だったらレビューへの誘導ダイアログを出力
        if (CommonUtil.isJapanese()) {
            showRatingDialog();
        }

    }

    private void copyTemplate() {
        // テンプレートファイルをインストール
        try {
            // Replaces the template folder with the assets under template/ plus the language
            // string from resources. The delete runs first so that stale templates from an older
            // version do not remain; a failing delete is only printed.
            CommonUtil.deleteDirectory(CommonUtil.getTemplateDirectoryPath());
        } catch (Exception e) {
            e.printStackTrace();
        }
        String dirPath = CommonUtil.getTemplateDirectoryPath();
        String language = _resHelper.getResource().getString(R.string.language);
        CommonUtil.copyAssetsFile(getApplicationContext(), "template/" + language, dirPath);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        MyLog.i(this, "--onWindowFocusChanged--");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the screen state, ends the study session and pauses the banner, then calls
        // deleteOutDir on the current file manager. The first two undo work started in onResume.
        _screenMgr.onPause();
        RecordManager.getInstance(this).endStudy();
        if (_admobAdView != null) {
            _admobAdView.pause();
        }
        MyLog.i(this, "--onPause--");
        if (_fileMgr != null) {
            _fileMgr.deleteOutDir();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.i(this, "--onDestroy--");
        // The receiver is unregistered only outside memory mode, and only when one was registered.
        _fileMgr.deleteOutDir();
        if (!_resHelper.isMemoryMode() && _receiver != null) {
            unregisterReceiver(_receiver);
        }
        //Remove the banner
        if (_admobAdView != null) {
            _admobAdView.destroy();
        }
    }

    @Override
    public void finish() {
        // Unless the activity was started for a viewed or shared file, finishing only moves the
        // task to the back. The instance and its open picture then survive. The back key and both
        // resets go through here.
        if (_startedFromIntent) {
            super.finish();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * インテント経由でアプリが開始されたかをチェックする
     *
     * @return 共有されたファイルのUri、無い場合はnull
     */
    private Uri getSharedFileUri() {
        Uri uri = null;
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                MyLog.i(new Throwable(), "get Intent ACTION_VIEW");
                uri = intent.getData();
                // Clearing the data makes the URI a one-time event, so onResume's later call on
                // the same intent returns null.
                intent.setData(null);
            } else if (Intent.ACTION_SEND.equals(action)) {
                MyLog.i(new Throwable(), "get Intent ACTION_SEND");
                Bundle extras = intent.getExtras();
                // The action is blanked for the same reason. The stream extra is preferred; when
                // there is none, the text extra is parsed as a URI.
                intent.setAction("");
                if (extras != null) {
                    Object target = extras
                            .get(Intent.EXTRA_STREAM);
                    if (target != null) {
                        uri = Uri.parse(target.toString());
                    } else {
                        target = extras.get(Intent.EXTRA_TEXT);
                        if (target != null) {
                            uri = Uri.parse(target.toString());
                        }
                    }
                    if (uri != null) {
                        // Only a share sets _startFromIntent; a viewed URI leaves it as it was.
                        _startFromIntent = true;
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
        return uri;
    }

    private String getFileFromUri(Uri uri, String path) {
        // Falls back to path when the URI does not resolve to a non-empty file path. For example,
        // an http URI resolves to "" and the given path is returned.
        if (uri != null) {
            String tempPath = getFilePathFromUri(this, uri);
            if (tempPath.isEmpty()) {
                return path;
            }
            return tempPath;
        }
        return path;
    }

    //
    // 設定系
    //

    public void setFilePath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            _gaHelper.trackEvent(R.string.tr_cate_system_event, "set_file_type", "image");
            _fileMgr = _iManager;
            return;
        } else if (filePath.startsWith("assets://")) {
            _fileMgr = _aManager;
        } else {
            _gaHelper.trackEvent(R.string.tr_cate_system_event, "set_file_type", "image");
            _fileMgr = _iManager;
        }
        // The chosen manager's deleteOutDir runs before it loads the new file.
        _fileMgr.deleteOutDir();
        _fileMgr.setFile(this, filePath);
        // An invalid file leaves _index untouched, and startDisplayImage later reports the failure
        // through isValid.
        if (!_fileMgr.isValid()) {
            return;
        }
        // Only the image manager resets _index to its start page. For assets the caller's _index
        // is kept, which showEmptyImage relies on.
        if (_fileMgr == _iManager) {
            _index = _fileMgr.getStartIndex(); // 1枚のみの場合は1ページ目(0)
        }
    }

    public boolean displayFirstImage(DisplayImageView.ScalePolicy policy) {
        // Loads the texts for the current page before drawing it, then shows _index with the given
        // policy.
        loadTexts(_fileMgr.getFilePathAt(_index));
        if (!startDisplayImage(_index, policy, _initialPosition)) {
            MyLog.e(this, "Can't open file");
            return false;
        }
        // A shared file has its path and page saved only after it displayed successfully, so a
        // broken share never replaces the last good file.
        if (_startFromIntent) {
            _resHelper.putToSp(R.string.key_sp_path_j,
                    _fileMgr.getFilePath());
            _resHelper.putToSp(R.string.key_sp_index_j, _index);
            _resHelper.commitSp();
        }

        return true;
    }

    private void displayAt(int index) {
        // Clamps the index into 0 to pages-1 and draws it with the user's scale settings. For
        // example, with 5 pages, -2 gives 0 and 9 gives 4.
        _screenMgr.endTutorial();
        if (index < 0) {
            _index = 0;
        } else if (index > _fileMgr.getFileNum() - 1) {
            _index = _fileMgr.getFileNum() - 1;
        } else {
            _index = index;
        }
        int currentIndex = _index;
        // The page is drawn from a copy of the clamped index. The index is stored even when
        // drawing fails, and the toast then names the page number.
        if(!startDisplayImage(currentIndex, _adjustMode, _initialPosition)) {
            showToast("Can't open " + currentIndex, Toast.LENGTH_SHORT);
        }
        // インデックスは毎回保存する
        _resHelper.putToSp(R.string.key_sp_index_j, _index);
        _resHelper.commitSp();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back on key down undoes the topmost state, in this order: tutorial step, text selection,
        // screen lock, and only then leaving. Handled back presses return false without calling
        // super, so the platform's own back handling does not run.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if(_screenMgr.isTutorial()) {
                    _screenMgr.backTutorial();
                } else if(_textMgr.isSelected()) {
                    _textMgr.deselectAllText();
                } else if(_screenMgr.isScreenLocked()) {
                    _screenMgr.unlockScreen();
                } else {
                    finish();
                }
            } else {
                return super.dispatchKeyEvent(event);
            }
            return false;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||
                event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume keys are consumed only to unlock a locked screen. Otherwise they keep their
            // normal effect.
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                if(_screenMgr.isScreenLocked()) {
                    _screenMgr.unlockScreen();
                    return true;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {

        // The marker controller sees each touch first, with page 0 for single images and _index
        // for multi-page files. If it uses the touch, nothing else runs.
        int pageNum = _index;
        if (_fileMgr.getFileType() == FileType.IMAGE) {
            pageNum = 0;
        }
        if (_screenMgr.getMarkerControllerView().onTouchEvent(view, ev,
                pageNum)) {
            return true;
        }
        _touchedView = view;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch that starts outside the marker editor switches the editor off. The gesture
            // detector then gets the event for double tap and long press.
            if (view != _screenMgr.getMarkerEditorView()) {
                _screenMgr.getMarkerEditorView().setEnable(MarkerEditorView2.Mode.NONE, false);
            }
        }
        if(_gestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return false;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu stays empty. onOptionsItemSelected
        // reports every item as not handled.
        super.onCreateOptionsMenu(menu);
        MyLog.d(new Throwable(), "onCreateOptionsMenu");
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    private boolean deleteFileFromPath(String filePath) {
        boolean result = false;
        // Deletes only when the path is non-empty and the file manager is of image type. On
        // success the thumbnail and all texts are removed, and closeDisplayImage puts the empty
        // asset on screen. Every other case shows the fatal error toast and returns false.
        if (!filePath.isEmpty() && _fileMgr.getFileType() == FileType.IMAGE) {
            if (_fileMgr.deleteFile(filePath)) {
                CommonUtil.removeThumb(_instance, filePath);
                _textMgr.removeAll();
                closeDisplayImage();
                Toast.makeText(_instance, getString(R.string.toast_file_deleted), Toast.LENGTH_LONG).show();
                result = true;
            } else {
                Toast.makeText(_instance, getString(R.string.fatal_error),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(_instance, getString(R.string.fatal_error),
                    Toast.LENGTH_LONG).show();
        }
        return result;
    }

    private void showRenameCurrentFileDialog(final String filePath) {
        _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "rename_current_file_dialog");
        MyLog.d(new Throwable(), "showRenameCurrentFileDialog");

        // ファイル名を取得
        String name = CommonUtil.getFileName(filePath, false);
        // Offers the file name without its last extension; for example, pic.png is shown as pic.
        name = name.substring(0, name.lastIndexOf("."));
        MyLog.d(this, " file Name = " + name);
        final EditText editView = new EditText(this);
        editView.setText(name);
        editView.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.dialog_file_rename).setView(editView)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK acts on the page at _index. The name between the last '/' and the
                        // last '.' is compared with the input; for example, /a/b/pic.png gives
                        // pic, and typing pic again changes nothing.
                        String path = _fileMgr.getFilePathAt(_index);
                        if (path.contains("/")) {
                            MyLog.d(new Throwable(), "path = "
                                    + path.substring(path.lastIndexOf("/")+1, path.lastIndexOf(".")) + "," + editView.getText().toString());
                            if (path.substring(path.lastIndexOf("/")+1,
                                    path.lastIndexOf(".")).equals(editView.getText().toString())) {
                                //ファイル名が変更されていないので何もしない
                                return;
                            }
                        }
                        // renameFile returns the new path, or "" when it fails. The old thumbnail
                        // is removed and the media store is told about the new name before that
                        // result is checked. A non-empty result is opened as a new file.
                        String newFileName = CommonUtil.renameFile(path, editView.getText().toString());
                        CommonUtil.removeThumb(_instance, path);
                        CommonUtil.updateMediaFile(_instance, newFileName);
                        if(newFileName.isEmpty()) {
                            showToast(R.string.toast_error_rename, Toast.LENGTH_SHORT);
                        } else {
                            openFile(newFileName);
                        }
                    }
                }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }

    private void showRotateImageDialog(final String path) {
        _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "rotate_image_dialog");
        String[] items = new String[] { getString(R.string.file_operation_rotate_right), getString(R.string.file_operation_rotate_left)};
        _dialogHelper.getListDialog(R.string.file_operation_rotate,items, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores a rotation relative to the current one and redraws the current page so
                // the new angle shows. For example, 90 becomes 180 for the first item and 0 for
                // the second.
                int degree = BitmapHelper.getRotationDegrees(path);
                switch(which) {
                    case 0: degree += 90; break;
                    case 1: degree -= 90; break;
                }
                BitmapHelper.setRotationDegree(path, degree);
                MyLog.d("rotation = " + BitmapHelper.getRotationDegrees(path));
                displayAt(_index);
            }
        }).show();
    }

    private void showSetupPanel() {
        // The result returns under ACT_OPEN_SETUP_PANEL, where the settings are read again.
        Intent intent = new Intent(this, SetupActivity.class);
        startActivityForResult(intent, ACT_OPEN_SETUP_PANEL);
    }

    public void showFontBrowserActivity() {
        Intent intent = new Intent(this, FontBrowserActivity.class);
        startActivityForResult(intent, ACT_OPEN_FONT_BROWSER);
    }

    public void showImageBrowserActivity(String url) {
        // The browser gets a start URL (null for its home page), the image home page and the image
        // folder to save into. The chosen file returns under ACT_OPEN_IMAGE_BROWSER as
        // Values.intentImagePath.
        Intent intent = new Intent(this, ImageBrowserActivity.class);
        intent.putExtra("initialUrl", url);
        intent.putExtra("homeUrl", getString(R.string.other_image_html));
        intent.putExtra("saveDirPath", CommonUtil.getImageDirectoryPath());
        startActivityForResult(intent, ACT_OPEN_IMAGE_BROWSER);
    }
    public void showIconBrowserActivity(String url) {
        // Same browser as for pictures, but with the icon home page and the balloon folder. Its
        // result starts icon mode under ACT_OPEN_ICON_BROWSER.
        Intent intent = new Intent(this, ImageBrowserActivity.class);
        intent.putExtra("initialUrl", url);
        intent.putExtra("homeUrl", getString(R.string.other_icon_html));
        intent.putExtra("saveDirPath", CommonUtil.getBalloonDirectoryPath());
        startActivityForResult(intent, ACT_OPEN_ICON_BROWSER);
    }
    public void showImageSearchDialog() {
        // 利用規約を表示
        String googleHtml =_resHelper.getString(R.string.initial_html);
        _dialogHelper.showWebViewDialog(R.string.dialog_terms_of_service,
                googleHtml, R.string.btn_approval);
    }
    public void showImageGridActivity(int gridType, String dirPath, String order) {
        Intent intent = new Intent(this, ImageGridActivity.class);
        intent.putExtra("dirPath", dirPath);
        intent.putExtra("order", order);
        // gridType is both the request code and the grid kind. ACT_OPEN_IMAGE_GRID gives an image
        // grid, and any other value an icon grid.
        if(gridType == ACT_OPEN_IMAGE_GRID) {
            intent.putExtra("type", ImageGridActivity.TYPE_IMAGE); // 画像
        } else {
            intent.putExtra("type", ImageGridActivity.TYPE_ICON); // 吹き出し
        }
        startActivityForResult(intent, gridType);
    }

    @Override
    public void onFileSelected(File file) {
        // ファイルが選択された
        if (file == null) {
            // "戻る"が選択されたから終了する。
            MyLog.d(new Throwable(), "");
            Toast.makeText(getBaseContext(),
                    getText(R.string.toast_error_open_file).toString(),
                    Toast.LENGTH_SHORT).show();
            if (_fileMgr.isValid() && !_fileMgr.isFileExist()) {
                // 対象のファイルがアクセスできないようだ
                closeDisplayImage();
                showToast(R.string.toast_error_no_file, Toast.LENGTH_LONG);
            }
        } else {
            // A selected file that no longer exists is treated as a vanished file. Otherwise it is
            // opened, and existing texts or icons may prompt a clear.
            if (!file.exists()) {
                closeDisplayImage();
                showToast(R.string.toast_error_no_file, Toast.LENGTH_LONG);
            } else {
                fileOpenDialogResult(file.getAbsolutePath(), false, true);
            }
        }
    }

    @Override
    public void onFileSelectCancel() {
        // Cancel only checks whether the current file vanished in the meantime.
        if (_fileMgr.isValid() && !_fileMgr.isFileExist()) {
            // 対象のファイルがアクセスできないようだ
            closeDisplayImage();
            showToast(R.string.toast_error_no_file, Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onSaveFileSelected(String path) {
        // The save selector returns the path the camera should write to.
        MyLog.d(new Throwable(), "onSaveFileSelected : " + path);
        openCamera(path);
    }


    // onActivityResult => onResumeはイベントの発火順が不定
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLog.i(new Throwable(), "onActivityResult");
        _gaHelper.trackScreen("Main");
        // Each branch opens a new picture, starts icon mode, or reacts to a choice made in a child
        // screen. Branches that need the result's content return early on a result other than OK.
        switch (requestCode) {
            case ACT_OPEN_FILE_PANEL:
                if (resultCode == RESULT_OK) {
                    _screenMgr.endTutorial();
                    String path = data
                            .getStringExtra(getString(R.string.key_intent_path_j));
                    fileOpenDialogResult(path, false, true);
                } else if (resultCode == RESULT_CANCELED) {
                    MyLog.d(new Throwable(), "Canceled");
                }
                break;
            case ACT_OPEN_SETUP_PANEL:
                // 設定パネルからの出力
                boolean startDisplay = getSettingValues();
                if (resultCode == RESULT_OK) {

                    String selectedKey = data.getStringExtra(KEY_SETUP_SELECTED);
                    if(selectedKey != null) {
                        if(selectedKey.equals(getString(R.string.key_setup_tutorial))) {
                            MyLog.d(new Throwable(), "Tutorial is selected");
                            _screenMgr.startTutorial();
                        } else if(selectedKey.equals(getString(R.string.key_setup_reset_settings)) ||
                                selectedKey.equals(getString(R.string.key_setup_reset_all)) ||
                                selectedKey.equals(getString(R.string.key_setup_reset_bookmark_history))) {
                            MyLog.d(new Throwable(), "Settings reset is selected");
                            showResetDialog(selectedKey);
                        } else if(selectedKey.equals(getString(R.string.key_setup_terms_of_service))) {
                            showInitialMessage(false);
                        } else if(selectedKey.equals(getString(R.string.key_setup_license))) {
                            showLicenseDialog();
                        }
                    }
                } else if (_screenMgr.getMarkerControllerView() != null) {
                    _screenMgr.getMarkerControllerView().getMarkerSettings();
                }


                if (startDisplay) {
                    startDisplayImage(_index,
                            _adjustMode,
                            _initialPosition);
                }
                break;
            case ACT_OPEN_GALLERY: {
                MyLog.i(new Throwable(), "Get image from GALLERY");
                // A gallery pick opens as a new picture, and may prompt a text clear when texts or
                // icons exist.
                if(resultCode != RESULT_OK) {MyLog.w(this, "resultCode = " + resultCode); return;}
                String path = getFilePathFromGallery(data);
                if (path == null) {
                    break;
                }
                MyLog.d(new Throwable(), "file Path = " + path);
                fileOpenDialogResult(path, false, true);
                break;
            }
            case ACT_OPEN_GALLERY_FOR_ICON: {
                if(resultCode != RESULT_OK) {MyLog.w(this, "resultCode = " + resultCode); return;}
                String path = getFilePathFromGallery(data);
                if (path == null) {
                    break;
                }
                MyLog.d(new Throwable(), "file Path = " + path);
                _screenMgr.startIconMode(path);
                break;
            }
            case ACT_OPEN_CAMERA: {
                MyLog.i(new Throwable(), "Get image from CAMERA");
                if(resultCode != RESULT_OK) {MyLog.w(this, "resultCode = " + resultCode); return;}
                // The static path is empty when the process was recreated while the camera app
                // ran. It is then read back from the preferences written by openCamera.
                if(TextUtils.isEmpty(_capturedImagePath)) {
                    // リソースを破棄された場合の対処
                    _capturedImagePath = _resHelper.getStringFromSp(R.string.key_sp_captured_image_path, "");
                }

                String path;
                // When the camera returns no data URI, the shot must exist at the requested output
                // path, or an error dialog is shown. Otherwise the returned URI is resolved to a
                // path.
                if (data == null || data.getData() == null) {
                    MyLog.w(new Throwable(), "intent = null");
                    File file = new File(_capturedImagePath);
                    MyLog.i(this, "_capturedImagePath = " + _capturedImagePath);
                    if (!file.exists()) {
                        _dialogHelper.showSimpleDialog(null,
                                R.string.dialog_camera_error,
                                R.string.btn_ok);
                        return;
                    }
                    path = _capturedImagePath;
                } else {

                    _screenMgr.endTutorial();
                    Uri uri = data.getData();
                    if (uri == null) {
                        _dialogHelper.showSimpleDialog(null,
                                R.string.dialog_camera_error,
                                R.string.btn_ok);
                        return;
                    }
                    path = getFilePathFromUri(this, uri);
                    MyLog.d(new Throwable(), "file Path = " + path);
                }
                // fromCamera true opens the retake and rotate dialog once the shot is shown.
                fileOpenDialogResult(path, true, true);
                break;
            }
            case ACT_OPEN_IMAGE_BROWSER: {
                if(resultCode != RESULT_OK) {MyLog.w(this, "resultCode = " + resultCode); return;}
                // The browser returns the saved file path, which is opened like any other pick.
                String imagePath = data.getStringExtra(Values.intentImagePath);
                fileOpenDialogResult(imagePath, false, true);
                break;
            }
            case ACT_OPEN_ICON_BROWSER: {
                if(resultCode != RESULT_OK) {MyLog.w(this, "resultCode = " + resultCode); return;}
                String imagePath = data.getStringExtra(Values.intentImagePath);
                _screenMgr.startIconMode(imagePath);
                break;
            }
            case ACT_OTHER_OPTION: {
                // その他メニューの結果を取得
                if(resultCode == RESULT_OK) {
                    // Each option key is compared with its resource string. Rating sets the
                    // counter to -1, which stops showRatingDialog from counting and hides the
                    // rating button in the update history.
                    String key = data.getStringExtra(getString(R.string.key_intent_other_option));
                    if(key != null) {
                        if(key.equals(getString(R.string.key_other_option_rate_this_app))) {
                            _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_other_option_tap, "rate_this_app");
                            // レビューする場合、評価してもらったことにする
                            CommonUtil.goToGooglePlay(this, getString(R.string.market_url));
                            _resHelper.putToSp(R.string.key_sp_rating_dialog_cnt, -1);
                            _resHelper.commitSp();

                        } else if(key.equals(getString(R.string.key_other_option_product_key))) {
                            _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_other_option_tap, "product_key");
                            _gaHelper.trackEvent(R.string.tr_cate_system_event, R.string.tr_action_show_productkey_message, "select_productkey");

                        } else if(key.equals(getString(R.string.key_other_option_history))) {
                            _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_other_option_tap, "history");
                            showUpdateHistoryMessage();

                        } else if(key.equals(getString(R.string.key_other_option_display_settings))) {
                            _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_other_option_tap, "display_settings");
                            CommonUtil.openDisplaySetting(this);
                        }
                    }
                }
                break;
            }
            case ACT_OPEN_IMAGE_GRID: {
                if(data == null) {
                    break;
                }
                // Picking a file opens it and then loads texts from its .conf companion. The other
                // results name an open method: download, gallery, camera, no image or no balloon.
                if(data.hasExtra("filePath")) {
                    String path = data.getStringExtra("filePath");
                    fileOpenDialogResult(path, false, true);
                    setTextInfo(path);
                } else  if(data.hasExtra("result")) {
                    String result = data.getStringExtra("result");
                    if(result.equals(getString(R.string.dialog_open_file_method_download))) {
                        showImageBrowserActivity(null);
                    } else if(result.equals(getString(R.string.dialog_open_file_method_gallery))) {
                        _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_file_open, "gallery");
                        SendLog.selectList(getApplicationContext(), "fileOpen", "gallery");
                        // Before KitKat a content picker is used, with the PICK action replaced by
                        // GET_CONTENT. From KitKat on, the document picker limited to openable
                        // files is used.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            startActivityForResult(intent, ACT_OPEN_GALLERY);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            startActivityForResult(intent, ACT_OPEN_GALLERY);
                        }
                    } else if(result.equals(getString(R.string.dialog_open_file_method_camera))) {
                        _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_file_open, "camera");
                        SendLog.selectList(getApplicationContext(), "fileOpen", "camera");
                        startOpenCamera();
                    } else if(result.equals(getString(R.string.dialog_open_file_method_no_image))) {
                        _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_file_open, "none");
                        SendLog.selectList(getApplicationContext(), "fileOpen", "none");
                        showEmptyImage();
                    } else if(result.equals(getString(R.string.dialog_open_file_method_no_balloon))) {
                        // No balloon only hides the balloon on the current picture; the picture
                        // itself stays.
                        _screenMgr.getDisplayImageView().showBalloon(false);
                    }
                }
                break;
            }
            case ACT_OPEN_ICON_GRID: {
                if(data == null) {
                    break;
                }
                // A picked icon file enters icon mode directly. The download choice opens the icon
                // browser on its home page.
                if(data.hasExtra("filePath")) {
                    String path = data.getStringExtra("filePath");
                    _screenMgr.startIconMode(path);
                } else if(data.hasExtra("result")) {
                    String result = data.getStringExtra("result");
                    if(result.equals(getString(R.string.dialog_open_file_method_download))) {
                        SendLog.selectList(getApplicationContext(), "fileOpen", "downloadIcon");
                        _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_file_open, "downloadIcon");
                        showIconBrowserActivity(getString(R.string.other_icon_html));
                    } else if(result.equals(getString(R.string.dialog_open_file_method_gallery))) {
                        _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_file_open, "gallery");
                        SendLog.selectList(getApplicationContext(), "fileOpen", "galleryIcon");
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            startActivityForResult(intent, ACT_OPEN_GALLERY_FOR_ICON);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            startActivityForResult(intent, ACT_OPEN_GALLERY_FOR_ICON);
                        }

                    }
                }
                break;
            }
            case ACT_OPEN_CROP:
                // Opens _cropFilePath when the crop screen returns, whatever its result code;
                // openFile shows its error toast if no such file exists.
                if(_cropFilePath != null) {
                    openFile(_cropFilePath);
                }
                break;
            case ACT_OPEN_FONT_BROWSER: {
                if(resultCode != RESULT_OK) {MyLog.w(this, "resultCode = " + resultCode); return;}
                String path = data.getStringExtra(Values.intentFontPath);
                // The returned font is applied to the text property dialog only when its file
                // exists.
                File file = new File(path);
                if (!file.exists()) {
                    break;
                }
                _screenMgr.getTextPropertyDialog().setSelectedFont(file);
                break;
            }
            case ACT_OPEN_FILTER: {
                MyLog.i(new Throwable(), "Get image from ");
                // A filtered picture opens with clear false, so no clear prompt appears and
                // existing texts stay.
                if(data == null) {return;}
                if(resultCode != RESULT_OK) {MyLog.w(this, "resultCode = " + resultCode); return;}
                String path = data.getStringExtra(Values.intentImagePath);
                if(TextUtils.isEmpty(path)) {
                    break;
                }
                // 前の画像とクリアするのが正しい
                fileOpenDialogResult(path, false, false);
                break;
            }
            default:
                break;
        }
    }

    private void setTextInfo(String path) {
        // Builds the .conf path from CommonUtil.getPlaneName(path). When no such regular file
        // exists, nothing changes. Otherwise the file's whole content goes to the text manager as
        // JSON.
        String conf_path = CommonUtil.getPlaneName(path) + ".conf";
        File conf_file = new File(conf_path);
        if(!conf_file.isFile()) return;
        String data = CommonUtil.readFileToString(conf_file);
        _textMgr.setJson(data);
    }

    // ギャラリーから読み込む
    private String getFilePathFromGallery(Intent data) {
        // Returns null after a toast when there is no intent or no URI, and callers then stop. A
        // URI that resolves to nothing is returned as "".
        if (data == null) {
            MyLog.w(this, "intent = null");
            Toast.makeText(this, getString(R.string.fatal_error),
                    Toast.LENGTH_LONG)
                    .show();
            return null;
        }
        Uri uri = data.getData();
        if (uri == null) {
            Toast.makeText(this, getString(R.string.fatal_error),
                    Toast.LENGTH_LONG)
                    .show();
            return null;
        }
        return getFilePathFromUri(this, uri);
    }

    /**
     * 撮影後の操作（削除して再撮影、回転、完了）を選択するダイアログを表示する
     *
     * @param filePath 撮影した画像のパス
     */
    private void showCameraAgainDialog(final String filePath) {

        _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "camera_again");
        final String[] items = new String[]{
                getString(R.string.dialog_camera_delete),
                getString(R.string.dialog_camera_rotate_right),
                getString(R.string.dialog_camera_rotate_left),
                getString(R.string.dialog_camera_done)
        };
        _dialogHelper.getListDialog(R.string.dialog_camera_captured, items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int rotationDegrees = 0;
                // The rotation items turn the shot by 90 degrees either way, redraw it and reopen
                // this dialog, so the user can keep rotating. Delete removes the shot and starts
                // the camera again. Done just closes the dialog.
                switch (which) {
                    case 0:
                        //削除して、再撮影
                        deleteFileFromPath(filePath);
                        startOpenCamera();
                        break;
                    case 1:

                        rotationDegrees = BitmapHelper.getRotationDegrees(filePath);
                        rotationDegrees += 90;

                        BitmapHelper.setRotationDegree(filePath, rotationDegrees);
                        displayAt(_index);
                        showCameraAgainDialog(filePath);
                        break;
                    case 2:
                        rotationDegrees = BitmapHelper.getRotationDegrees(filePath);
                        rotationDegrees -= 90;
                        BitmapHelper.setRotationDegree(filePath, rotationDegrees);
                        displayAt(_index);
                        showCameraAgainDialog(filePath);
                        break;
                    case 3:
                        dialog.cancel();
                        break;
                }
            }
        }).show();
    }

    //アイコン選択画面を表示する
    private void showBalloonDialog() {

        // もし取得できていなければ、自動的にコピーする
        if (_resHelper.getIntFromSp(Values.keyIconVersion, 0) <= 0) {
            // 吹き出しファイルをインストール
            try {
                // keyIconVersion at 0 or below means the bundled icons were never installed. The
                // folder is emptied, the icons asset folder is copied in, and the version is set
                // to 1, so this happens only once.
                CommonUtil.deleteDirectory(CommonUtil
                        .getBalloonDirectoryPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            CommonUtil
                    .copyAssetsFile(this, "icons", CommonUtil
                            .getBalloonDirectoryPath());
            _resHelper.putToSp(Values.keyIconVersion, 1);
            _resHelper.commitSp();
        }

        showImageGridActivity(ACT_OPEN_ICON_GRID, CommonUtil.getBalloonDirectoryPath(), "filename");
    }

    private boolean hasImage(String path) {
        // True when path is an existing folder with at least one entry of any kind. A missing
        // folder or a null listing gives false.
        boolean retVal = false;
        File dir = new File(path);
        if (dir.exists()) {
            if (dir.listFiles() != null && dir.listFiles().length > 0)
                retVal = true;
        }
        return retVal;
    }

    private void showGridActivity() {
        // Opens the system image picker directly, with the same version split as the grid's
        // gallery choice. The result arrives as ACT_OPEN_GALLERY.
        _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_file_open, "gallery");
        SendLog.selectList(getApplicationContext(), "fileOpen", "gallery");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, ACT_OPEN_GALLERY);

        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, ACT_OPEN_GALLERY);
        }
    }

    private void showEmptyImage() {
        // 画像無しの場合は、適切なデフォルトフィルを開く
        _index = 0;
        // setFilePath keeps _index for asset paths, so the page drawn below is the one that
        // openFileFinished saves.
        setFilePath("assets://bg/00_empty.png");
        // The empty asset is drawn centred and fitted at page 0. openFileFinished then loads that
        // page's texts and saves the asset as the file to reopen.
        startDisplayImage(0, DisplayImageView.ScalePolicy.FIT_AUTO,
                DisplayImageView.InitialPosition.INIT_POS_CENTER_CENTER);

        _screenMgr.showCoachText(R.string.coach_open_image);
        openFileFinished("assets://bg/00_empty.png", true);
    }

    private void showFileOpenDialog(int path) {
        // Starts the selector at the current page's file. When that path is empty or one character
        // long, it starts at the home folder, or else at the external storage root. An existing
        // file is preselected.
        _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "file_open_dialog");
        FileSelectorDialog dialog = new FileSelectorDialog(this);
        dialog.setTitle(R.string.dialog_select_file);
        dialog.setOnFileSelectorDialogListener(this);
        dialog.setDirectorySelect(false);
        dialog.setSafeMode(false);
        dialog.setFilters(FILTERS);
        String filePath = _fileMgr.getFilePathAt(_index);
        if (filePath.length() <= 1) {
            // highlight imageDir
            filePath = CommonUtil.getHomeDirectoryPath();
            if (!new File(filePath).isDirectory()) {
                filePath = Environment.getExternalStorageDirectory().toString();
            }
        }
        File file = new File(filePath);
        if (file.isFile()) {
            dialog.setSelectedFile(file);
        }
        dialog.show(file.getAbsolutePath());
    }

    private void fileOpenDialogResult(String path, boolean fromCamera,
                                      boolean clear) {
        // Opens path, then offers retake and rotate for camera shots. With clear true, any texts
        // or icons present lead to a question about clearing them.
        openFile(path);
        if (fromCamera) {
            showCameraAgainDialog(path);
        }

        // テキストデータか、アイコンがあれば、本当に消去するかどうか
        if (clear) {
            if (_textMgr.getTextNum() > 0 || _iconMgr.getNum() > 0) {
                showClearConfirmDialog();
            }
        }
    }

    private void startOpenCamera() {
        // The shot is named after the current time to the second, in yyyyMMddHHmmss form plus
        // .jpeg, inside the image folder.
        String dirPath = CommonUtil.getImageDirectoryPath();
        openCamera(dirPath + "/" + getImageFileName() + ".jpeg");
    }

    private void showFileSaveDialog(final String path) {
        // Lets the user choose the folder for a camera shot, and opens the camera for the chosen
        // folder. The OK button is labelled for shooting, and the current path is shown as the
        // default text.
        _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "file_save_dialog");

        // ダイアログを作成
        FileSelectorDialog dialog = new FileSelectorDialog(this);
        dialog.setSelectMode(SelectorDialog.SELECT_MODE.FILE_SAVE);
        dialog.setTitle(R.string.dialog_enter_file_name);
        dialog.setOnFileSelectorDialogListener(this);
        dialog.setDirectoryMode(true);
        dialog.setOnDirSelectorDialogListener(new FileSelectorDialog.DirSelectorListener() {

            @Override
            public void onDirSelected(File file) {
                openCamera(file.getAbsolutePath());
            }
        });

        String filePath = _fileMgr.getFilePathAt(_index);
        String dirPath = "";
        // Takes the current file's folder; for example, /a/b/pic.png gives /a/b.
        if (filePath.contains("/") && filePath.length() > 1) {
            // ファイルが存在する場合にそのフォルダーを取得
            dirPath = filePath.substring(0, filePath.lastIndexOf('/'));
        }

        // An empty, one-character or missing folder falls back to the home folder, which is
        // created if needed. If it cannot be created, the dialog is not shown.
        if (dirPath.length() <= 1) {
            // ファイルが無いか、取得に失敗した場合は、デフォルトフォルダを取得
            dirPath = getImageFileDirectory();
            if (dirPath == null) {
                return;
            }
        }

        if (!new File(dirPath).isDirectory()) {
            dirPath = getImageFileDirectory();
            if (dirPath == null) {
                return;
            }
        }
        dialog.setSelctedDir(dirPath);

        dialog.setDefaultText(path);
        dialog.show(dirPath);
        dialog.setOkButtonResId(R.string.btn_shoot);
    }

    // 画像ファイルを開く
    public void openFile(String path) {
        // 指定ファイルを画面に展開する

        MyLog.i(new Throwable(), "openFile " + path);
        // A missing file stops here with a toast, before any state changes.
        File file = new File(path);
        if (file == null || !file.exists()) {
            MyLog.i(new Throwable(), "can't open  " + path);
            showToast(R.string.toast_error_open_file, Toast.LENGTH_LONG);
            return;
        }
        _screenMgr.endTutorial();

        // ファイルパスの変更の時に_indexをセットする
        boolean newFile = !path.equals(_fileMgr.getFilePath());
        setFilePath(path);
        if(newFile) _index = _fileMgr.getStartIndex();

        // 前回の表示倍率指定の場合は自動調整で表示する
        DisplayImageView.ScalePolicy adjustMode = _adjustMode;
        adjustMode = (adjustMode == DisplayImageView.ScalePolicy.PREVIOUS) ? DisplayImageView.ScalePolicy.FIT_AUTO
                : adjustMode;
        startDisplayImage(_index, adjustMode, _initialPosition);
        openFileFinished(path, newFile);
    }

    private void openFileFinished(String path, boolean newFile) {

        // テキストを取得
        loadTexts(_fileMgr.getFilePathAt(_index));

        // 新しいファイルの場合はパスとインデックスを保存
        if(newFile) {
            _resHelper.putToSp(R.string.key_sp_path_j, path);
            _resHelper.putToSp(R.string.key_sp_index_j, _index);
            _resHelper.commitSp();
        }
    }

    /**
     * Asks before clearing. OK clears all texts but those of the picture's .conf and saves at once,
     * so the clear cannot be undone by leaving.
     */
    private void showClearConfirmDialog() {
        _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "clear_dialog");
        // 本当にテキストデータを消すかどうかの確認
        _dialogHelper.getMessageDialogBuilder(R.string.marker_control_dialog_clear, R.string.dialog_clear_all, R.string.btn_ok, null, R.string.btn_cancel, new DialogHelper.OnClickListener() {
            @Override
            public void onClickPositiveButton(DialogInterface dialog, int which) {
                // Clearing comes before setTextInfo, so only the texts stored in the picture's
                // .conf file come back.
                _textMgr.clearAll();
                // The picture just opened keeps the texts of its own .conf.
                setTextInfo(_fileMgr.getFilePath());
                _textMgr.save();
            }

            @Override
            public void onClickNegativeButton(DialogInterface dialog, int which) {
                dialog.cancel();
            }

            @Override
            public void onClickNeutralButton(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    private void showClearDialog() {
        String[] items = new String[]{
                getString(R.string.dialog_delete_image),
                getString(R.string.dialog_delete_text),
        };
        // Both boxes start unchecked. OK with the first box checked swaps to the empty image; with
        // the second box checked, all texts are cleared and saved. Both can apply at once.
        boolean[] checked = new boolean[items.length];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
        }
        _dialogHelper.getMultiChoiceDialogBuilder(R.string.dialog_delete_title, R.string.btn_ok, R.string.btn_cancel, items, checked, new DialogHelper.OnMultiChoiceDialogClickListener() {
            @Override
            public void onClickPositiveButton(DialogInterface dialog, int which, boolean[] items) {
                if(items[0]) {
                    showEmptyImage();
                }
                if(items[1]) {
                    _textMgr.clearAll();
                    _textMgr.save();
                }
            }
            @Override
            public void onClickNegativeButton(DialogInterface dialog, int which, boolean[] items) {
                dialog.cancel();
            }
        }).show();
    }
    private void showResetDialog(final String selectedKey) {
        SendLog.showDialog(this, "reset");
        _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "reset_dialog");
        MyLog.d(new Throwable(), "showSettingsResetDialog");
        int title = 0;
        int message = 0;
        // Title and message are chosen from the selected key before asking.
        if(selectedKey.equals(getString(R.string.key_setup_reset_settings))) {
            title = R.string.setup_reset_setting;
            message = R.string.dialog_reset_setting;
        } else if(selectedKey.equals(getString(R.string.key_setup_reset_all))) {
            title = R.string.setup_reset_all;
            message = R.string.dialog_reset_all;
        }
        // 本当にリセットするかどうかの確認
        _dialogHelper.showMessageDialog(title, message, R.string.btn_ok, null, R.string.btn_cancel,  new DialogHelper.OnClickListener() {
            @Override
            public void onClickPositiveButton(DialogInterface dialog, int which) {
                // Resetting settings clears the settings store and the initial-setting flag, so
                // setInitialSettingValues writes the defaults again on the new instance. Resetting
                // all also removes the texts and resets the general store. Both end this activity
                // and start a new one.
                if(selectedKey.equals(getString(R.string.key_setup_reset_settings))) {
                    _resHelper.resetSpOfSettings();
                    _resHelper.putToSp(R.string.key_sp_initial_setting, false);
                    _resHelper.commitSp();
                    finish();
                    Intent intent = new Intent(MainViewerActivity.this, MainViewerActivity.class);
                    startActivity(intent);
                } else if(selectedKey.equals(getString(R.string.key_setup_reset_all))) {
                    _textMgr.removeAll();
                    _resHelper.resetSp();
                    _resHelper.resetSpOfSettings();
                    finish();
                    Intent intent = new Intent(MainViewerActivity.this, MainViewerActivity.class);
                    startActivity(intent);
                }
                dialog.cancel();
            }

            @Override
            public void onClickNegativeButton(DialogInterface dialog, int which) {
                dialog.cancel();
            }

            @Override
            public void onClickNeutralButton(DialogInterface dialog, int which) {

            }
        });
    }

    private void convertSettingValue() {
        // Moves the old folders once per settings version. No stored version (-1) means a fresh
        // install, and the current version is simply committed. An older version moves the legacy
        // folder in external storage into the home folder, and its saved and image subfolders to
        // their current places.
        int version = _resHelper.getIntFromSp(R.string.key_sp_setting_version, -1);
        if(version == CURRENT_SETTING_VERSION) {
            return;
        }
        _resHelper.putToSp(R.string.key_sp_setting_version, CURRENT_SETTING_VERSION);
        if(version == -1) {
            _resHelper.commitSp();
            return;
        }
        MyLog.w(new Throwable(), "start convertSettingValue");
        String path = Environment.getExternalStorageDirectory().getPath() + "/Stacre";
        CommonUtil.moveFile(path, CommonUtil.getHomeDirectoryPath(), false);
        CommonUtil.moveFile(CommonUtil.getHomeDirectoryPath() + "/saved", CommonUtil.getSavedDirectoryPath(), false);
        CommonUtil.moveFile(CommonUtil.getHomeDirectoryPath() + "/image", CommonUtil.getImageDirectoryPath(), false);
    }
    // 初期の場合
    private void setInitialSettingValues() {
        MyLog.d(new Throwable(), "setInitialSettingValues : " + _resHelper.getStringFromSpForSettings(R.string.key_setup_scroll_direction, ""));
        // Without key_sp_initial_setting, every default is written into the settings store. Memory
        // mode changes the sensitivity, flick paging, start corner and image format. The settings
        // are committed before the flag, so a run cut short in between is repeated on the next
        // start.
        if (!_resHelper
                .getBooleanFromSp(R.string.key_sp_initial_setting, false)) {

            MyLog.i(new Throwable(), "Start Initial setting !!!!!!!!");
            _resHelper.putToSpForSettings(R.string.key_setup_slider_b, getString(R.string.val_slider_scroll));
            _resHelper.putToSpForSettings(R.string.key_setup_slider_b_display, getString(R.string.val_visible));

            _resHelper.putToSpForSettings(R.string.key_setup_slider_r, getString(R.string.val_slider_zoom));
            _resHelper.putToSpForSettings(R.string.key_setup_slider_r_display, getString(R.string.val_visible));

            _resHelper.putToSpForSettings(R.string.key_setup_slider_l, getString(R.string.val_slider_scroll));
            _resHelper.putToSpForSettings(R.string.key_setup_slider_l_display, getString(R.string.val_visible));

            _resHelper.putToSpForSettings(R.string.key_setup_page_btn_enable, false);
            _resHelper.putToSpForSettings(R.string.key_setup_page_btn_display, getString(R.string.val_visible));
            _resHelper.putToSpForSettings(R.string.key_setup_page_btn_show_hint, true);
            if(_resHelper.isMemoryMode()) {
                _resHelper.putToSpForSettings(R.string.key_setup_move_sensitivity, getString(R.string.val_sensitivity_normal));
            } else {
                _resHelper.putToSpForSettings(R.string.key_setup_move_sensitivity, getString(R.string.val_sensitivity_high));
            }
            _resHelper.putToSpForSettings(R.string.key_setup_cont_scroll, false);
            if(_resHelper.isMemoryMode()) {
                _resHelper.putToSpForSettings(R.string.key_setup_flick_page, true);
            } else {
                _resHelper.putToSpForSettings(R.string.key_setup_flick_page, false);
            }
            _resHelper.putToSpForSettings(R.string.key_setup_spread,
                    getString(R.string.val_spread_off));
            _resHelper.putToSpForSettings(R.string.key_setup_adjust_mode,
                    getString(R.string.val_adjust_height));
            if(_resHelper.isMemoryMode()) {
                _resHelper.putToSpForSettings(R.string.key_setup_initial_position, getString(R.string.val_initial_position_top_left));
            } else {
                _resHelper.putToSpForSettings(R.string.key_setup_initial_position, getString(R.string.val_initial_position_top_right));
            }
            _resHelper.putToSpForSettings(R.string.key_setup_animation, true);
            _resHelper.putToSpForSettings(R.string.key_setup_acceleration_display, true);
            if(_resHelper.isMemoryMode()) {
                _resHelper.putToSpForSettings(R.string.key_setup_image_format, getString(R.string.val_image_format_jpeg));
            }

            _resHelper.commitSpForSettings();
            _resHelper.putToSp(R.string.key_sp_initial_setting, true);
            _resHelper.commitSp();

        } else {
            // Later runs only fill in a missing image format with JPEG.
            String format = _resHelper.getStringFromSpForSettings(R.string.key_setup_image_format, "");
            if(format.isEmpty()) {
                _resHelper.putToSpForSettings(R.string.key_setup_image_format, getString(R.string.val_image_format_jpeg));
                _resHelper.commitSpForSettings();
            }
        }
    }
    private boolean getSettingValues() {
        // Pushes the stored settings into the screen: credit visibility, the role and visibility
        // of each of the three sliders, notification, and the hidden home folder option. The
        // slider defaults here apply only when a key is absent.
        MyLog.d(new Throwable(), "getSettingValues");

        boolean showCredit = _resHelper
                .getBooleanFromSpForSettings(R.string.key_setup_show_credit, false);
        _screenMgr.getDisplayImageView().setShowCredit(showCredit);

        // 右、下、左スライダーの機能指定
        //Flip,Scroll,Zoom
        String val_b = _resHelper.getStringFromSpForSettings(R.string.key_setup_slider_b, getString(R.string.val_slider_flip));
        String val_r = _resHelper.getStringFromSpForSettings(R.string.key_setup_slider_r, getString(R.string.val_slider_scroll));
        String val_l = _resHelper.getStringFromSpForSettings(R.string.key_setup_slider_l, getString(R.string.val_slider_zoom));
        String showSetting = _resHelper.getStringFromSpForSettings(R.string.key_setup_slider_b_display, getString(R.string.val_visible));
        _screenMgr.setupSliderBView(val_b, showSetting);
        showSetting = _resHelper.getStringFromSpForSettings(R.string.key_setup_slider_r_display, getString(R.string.val_visible));
        _screenMgr.setupSliderRView(val_r, showSetting);
        showSetting = _resHelper.getStringFromSpForSettings(R.string.key_setup_slider_l_display, getString(R.string.val_visible));
        _screenMgr.setupSliderLView(val_l, showSetting);
        _screenMgr.getSliderLView().setHighlight(false);
        _screenMgr.getSliderRView().setHighlight(false);
        _screenMgr.getSliderBView().setHighlight(false);

        // セーフモードをfalseに初期化
        _screenMgr.getDisplayImageView().setSafeMode(false);
        _adjustMode = DisplayImageView.ScalePolicy.FIT_AUTO;
        _initialPosition = DisplayImageView.InitialPosition.INIT_POS_CENTER_CENTER;

        boolean notificationEnable = _resHelper.getBooleanFromSpForSettings(R.string.key_setup_enable_notification, false);
        if(notificationEnable) {
            CommonUtil.setNotification(this);
        } else {
            CommonUtil.cancelNotification(this);
        }

        // When the hide option changes the home folder path, the saved path is rewritten by
        // replacing the old folder with the new one. Thumbnails are then rebuilt, and the current
        // page is reopened from its new location.
        boolean hideHomeDir = _resHelper.getBooleanFromSpForSettings(R.string.key_setup_hide_home_dir, false);
        String oldDir = CommonUtil.getHomeDirectoryPath();
        if (CommonUtil.hideHomeDir(hideHomeDir)) {
            CommonUtil.updateMediaFile(this, CommonUtil.getHomeDirectoryPath());
        }
        String newDir = CommonUtil.getHomeDirectoryPath();
        if (!oldDir.equals(newDir)) {
            String path = _resHelper.getStringFromSp(
                    R.string.key_sp_path_j, "");
            path = path.replaceAll(oldDir, newDir);
            _resHelper.putToSp(R.string.key_sp_path_j,
                    path);
            _resHelper.commitSp();
            //古いサムネイルを削除
            CommonUtil.removeThumb(_instance, newDir);
            //サムネイルを再作成
            CommonUtil.updateMediaFile(_instance, newDir);
            if (_fileMgr != null) {
                openFile(_fileMgr.getFilePathAt(_index).replaceAll(oldDir,
                        newDir));
            }
        }
        return false;
    }

    private static ProgressBar _progressBar;

    /**
     * 指定インデックスの画像を表示する。非同期で読み込む場合は読み込み開始の結果を返す
     */
    private boolean startDisplayImage(int index,
                                      DisplayImageView.ScalePolicy adjustMode, DisplayImageView.InitialPosition initialPosition) {
        MyLog.v(new Throwable(), "startDisplayImage");
        MyLog.d(new Throwable(), "filePath = " + _fileMgr.getFilePath());

        // Credits are hidden for pictures in the saved folder and for the empty asset. The two
        // placeholder assets also get the coach text.
        if (_fileMgr.getFilePath().startsWith(CommonUtil.getSavedDirectoryPath())
                || _fileMgr.getFileName().equals("00_empty.png")) {
            // 保存フォルダやダミーの場合はクレジットを表示しない
            _screenMgr.getDisplayImageView().hideCreditTemp(true);
        } else {
            // ここでクレジットの表示をセットする
            _screenMgr.getDisplayImageView().hideCreditTemp(false);
        }
        if ((_fileMgr.getFileName().equals("00_FirstImage.png")
                || _fileMgr.getFileName().equals("00_empty.png"))) {
            _screenMgr.showCoachText(R.string.coach_open_image);
        }
        if (!_fileMgr.isValid()) {
            MyLog.e(new Throwable(), "Can't open file(Path =" + _fileMgr.getFilePath()
                    + " ,index = " + index + ")");
            return false;
        }
        // 画像を表示
        _resHelper.putToSp(R.string.key_sp_imageloading, true);
        _resHelper.commitSp();
        // Load order: a direct stream when the manager can give one, then an async decode, then
        // decoding the file itself. An async path returns at once with the result of starting the
        // decode, and blanks the view until the callback draws.
        if(_fileMgr.canDecodeInputStream(index)) {
            if (!_screenMgr
                    .getDisplayImageView()
                    .LoadInputStream(
                            _fileMgr.getInputStream(index),
                            true, _fileMgr.getRotationDegrees(index), DisplayImageView.DisplayRegion.ALL)) {
                // 非同期でbitmapを読み込む
                if(_fileMgr.canDecodeInputStreamAsync(index)) {
                    boolean result = decodeInputStreamAsync(_fileMgr, index, adjustMode, initialPosition);
                    _screenMgr.getDisplayImageView().clearDisplay();
                    return result;
                }
                if (!_screenMgr.getDisplayImageView()
                        .LoadImageFile(_fileMgr.getFile(index), true,
                                adjustMode, initialPosition, _fileMgr.getRotationDegrees(index), DisplayImageView.DisplayRegion.ALL)) {
                    _dialogHelper.showSimpleDialog(
                            R.string.dialog_cannot_open_title,
                            R.string.dialog_cannot_open, R.string.btn_close);
                    _resHelper.putToSp(R.string.key_sp_imageloading, false);
                    _resHelper.commitSp();
                    return false;
                }
            }
            // 先読み
            if(_fileMgr.canDecodeInputStreamAsync(index+1)) {
                _fileMgr.decodeInputStreamAsync(index+1, null);
            }
        } else {
            // 非同期でbitmapを読み込む
            if(_fileMgr.canDecodeInputStreamAsync(index)) {
                boolean result = decodeInputStreamAsync(_fileMgr, index, adjustMode, initialPosition);
                _screenMgr.getDisplayImageView().clearDisplay();
                return result;
            }

            if (!_screenMgr.getDisplayImageView()
                    .LoadImageFile(_fileMgr.getFile(index), true,
                            adjustMode, initialPosition, _fileMgr.getRotationDegrees(index), DisplayImageView.DisplayRegion.ALL)) {
                _dialogHelper.showSimpleDialog(
                        R.string.dialog_cannot_open_title,
                        R.string.dialog_cannot_open, R.string.btn_close);
                _resHelper.putToSp(R.string.key_sp_imageloading, false);
                _resHelper.commitSp();
                return false;
            }
        }
        _progressBar.setVisibility(View.GONE);
        _screenMgr.getDisplayImageView().setVisibility(View.VISIBLE);
        _resHelper.putToSp(R.string.key_sp_imageloading, false);
        _resHelper.commitSp();

        // Single images keep their texts under page 0 of their own file, while multi-page files
        // index texts by page.
        if(_fileMgr.getFileType() == FileType.IMAGE) {
            // テキストを取得
            String filePath = _fileMgr.getFilePathAt(index);
            loadTexts(filePath);
            _textMgr.setCurrentIndex(0);
        } else {
            _textMgr.setCurrentIndex(index);
        }
        // 画面を強制的に描画
        _screenMgr.getDisplayImageView().invalidate();
        return true;
    }

    public boolean decodeInputStreamAsync(final FileManagerBase fileManager, final int index,
                                          final DisplayImageView.ScalePolicy adjustMode,
                                          final DisplayImageView.InitialPosition initialPosition) {
        // The Handler is created on the calling thread, which is the UI thread here, so the decode
        // callback's work runs back there. The progress bar stays visible until the stream
        // arrives; a null stream only hides it.
        final Handler guiThreadHandler = new Handler();
        _progressBar.setVisibility(View.VISIBLE);
        return fileManager.decodeInputStreamAsync(index, new FileManagerBase.OnPreapareInputStreamListener() {
            @Override
            public void onPrepare(final InputStream is) {
                guiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(is != null) {
                            _screenMgr.getDisplayImageView()
                                    .LoadInputStream(is, true,
                                            fileManager.getRotationDegrees(index),
                                            DisplayImageView.DisplayRegion.ALL);
                            _screenMgr
                                    .getDisplayImageView().setVisibility(View.VISIBLE);
                        }
                        MainViewerActivity._progressBar.setVisibility(View.GONE);
                        _resHelper.putToSp(
                                R.string.key_sp_imageloading, false);
                        _resHelper.commitSp();
                        // Texts are loaded and the following page is prefetched only in memory
                        // mode.
                        if(_resHelper.isMemoryMode()) {
                            // テキストを取得
                            if(_fileMgr.getFileType() == FileType.IMAGE) {
                                String filePath = _fileMgr.getFilePathAt(index);
                                loadTexts(filePath);
                                _textMgr.setCurrentIndex(0);
                            } else {
                                _textMgr.setCurrentIndex(index);
                            }
                            fileManager.decodeInputStreamAsync(index + 1, null);
                        }
                    }
                });
            }
        });
    }

    public void closeDisplayImage() {
        MyLog.d(new Throwable(), "Close");
        // Hides the picture view and then shows the empty asset in its place.
        _screenMgr.getDisplayImageView().setVisibility(View.INVISIBLE);
        showEmptyImage();
    }

    public void showToast(String text, int type){
        // Later calls only swap the text, so the toast keeps the duration it was first created
        // with.
        if(_toast != null) {
            // Textを変更
            _toast.setText(text);
        } else {
            _toast = Toast.makeText(getBaseContext(), text, type);
        }
        _toast.show();
    }
    public void showToast(int resId, int type) {
        showToast(getString(resId), type);
    }

    @SuppressLint("NewApi")
    private String getFilePathFromUri(Context context, Uri uri) {
        // Content URIs go through ImageFilePathUtil from KitKat on, and through the media store's
        // DATA column before. File and other non-http schemes keep uri.getPath(). No scheme or an
        // http scheme gives "" with a toast, and a null path becomes "", so this method never
        // returns null.
        if (uri == null) {
            return "";
        }
        String path = uri.getPath();
        final String scheme = uri.getScheme();
        MyLog.d(new Throwable(), "path = " + path + " scheme = " + scheme);
        if (scheme == null) {
            path = "";
            Toast.makeText(context,
                    "can't open this file:" + uri.toString(), Toast.LENGTH_LONG)
                    .show();
        } else if (scheme.equals("content")) {
            ContentResolver rsv = context.getContentResolver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                path = ImageFilePathUtil.getPath(getApplicationContext(), uri);
            } else {
                Cursor cursor = rsv.query(uri, new String[]{Images.ImageColumns.DATA}, null, null, null);
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
                cursor.close();
            }
        } else if (scheme.startsWith("http")) {
            path = "";
            MyLog.d(new Throwable(), "HTTP = " + uri.toString());
            Toast.makeText(context,
                    "can't open this file:" + uri.toString(), Toast.LENGTH_LONG)
                    .show();
        }
        if(path == null) {
            path = "";
        }
        MyLog.d(new Throwable(), "Intent File Path = " + path);
        return path;
    }

    private void loadTexts(String filePath) {
        _textMgr.loadLines(this, filePath);
        return;
    }

    private void openCamera(String outputPath) {
        // カメラを起動して、撮影した画像を指定パスに保存する
        _resHelper.putToSp(R.string.key_sp_captured_image_path, outputPath);
        _resHelper.commitSp();
        _capturedImagePath = outputPath;

        CommonUtil.checkCameraPermission(this, MY_PERMISSIONS_REQUEST_CAMERA);
        CommonUtil.checkWriteStoragePermission(this, MY_PERMISSIONS_REQUEST_CAMERA);
        CommonUtil.openCamera(this, outputPath, ACT_OPEN_CAMERA);
    }

    @Override
    public void onClickEditTag(String tag) {

    }

    private String getImageFileDirectory() {
        // Returns the home folder, creating it if it is missing. Returns null after a storage
        // toast when it cannot be created.
        String dirPath = CommonUtil.getHomeDirectoryPath();
        MyLog.d(this, "dirPath = " + dirPath);
        File dir = new File(dirPath);
        if (!dir.exists()) {
            // ディレクトリがないから
            if (!dir.mkdirs()) {
                // ディレクトリを作成できなかった場合のエラー
                Toast.makeText(this,
                        R.string.toast_error_storage,
                        Toast.LENGTH_LONG).show();
                return null;
            }
        }
        return dirPath;
    }

    private String getImageFileName() {
        String fileName = CommonUtil.getCurrentTimeStr("yyyyMMddHHmmss");
        return fileName;
    }

    enum BTN_STATE {
        UP, DOWN, SPECIAL
    }

    public void showInitialMessage(boolean isAgreement) {
        // 利用規約を表示
        SendLog.showDialog(this, "initialScreen");
        String html = _resHelper.getString(R.string.initial_html);

        // isAgreement picks the approval button for the first-run terms, and a close button
        // otherwise.
        if (isAgreement) {
            _dialogHelper.showWebViewDialog(R.string.dialog_terms_of_service, html, R.string.btn_approval);
        } else {
            _dialogHelper.showWebViewDialog(R.string.dialog_terms_of_service, html, R.string.btn_close);
        }
    }

    public void showLicenseDialog() {
        // ライセンスを表示
        SendLog.showDialog(this, "license");
        String html = _resHelper.getString(R.string.license_html);
        _dialogHelper.showWebViewDialog(R.string.dialog_license, html, R.string.btn_close);
    }

    public void showUpdateHistoryMessage() {
        // 更新履歴を表示
        SendLog.showDialog(this, "updateHistory");
        String html =_resHelper.getString(R.string.history_html);

        // The rate button appears only while the rating counter is not -1. Pressing it sets -1 and
        // opens the store page.
        Integer buttonString = null;
        if (_resHelper.getIntFromSp(R.string.key_sp_rating_dialog_cnt, 0) != -1) {
            buttonString = R.string.dialog_rating_btn;
        }
        _dialogHelper.showWebViewDialog(R.string.update_title, html, buttonString, null, R.string.btn_close, new DialogHelper.OnClickListener() {
            @Override
            public void onClickPositiveButton(DialogInterface dialog, int which) {
                // 評価済みとしてカウンターを-1にする
                _resHelper.putToSp(R.string.key_sp_rating_dialog_cnt, -1);
                _resHelper.commitSp();
                CommonUtil.goToGooglePlay(_instance, getString(R.string.market_url));
                dialog.cancel();
            }

            @Override
            public void onClickNegativeButton(DialogInterface dialog, int which) {
                dialog.cancel();
            }

            @Override
            public void onClickNeutralButton(DialogInterface dialog, int which) {

            }
        });
    }

    // ////////////////////////////////////////////////
    // Rating UI
    // Rating Display Logic
    // [A] 前回表示日から10日以上
    // AND [B] 前回表示後の起動回数50回以上
    // 起動ごとに日付をインターバルとともに比較
    // カウンタをインクリメント
    private void showRatingDialog() {
        // -1 means rated or declined; a fresh counter starts at 0.
        int ratingDialogCnt = _resHelper.getIntFromSp(
                R.string.key_sp_rating_dialog_cnt, 0);

        int ratingDiffDate = 0;
        String today = CommonUtil
                .getCurrentTimeStr("yyyy/MM/dd");
        String ratingDialogShowDate = _resHelper.getStringFromSp(
                R.string.key_sp_rating_dialog_show_date,
                today);
        // A failed date comparison leaves the gap at 0, so the prompt is skipped this time while
        // the counter still goes up.
        try {
            ratingDiffDate = CommonUtil.differenceDays(
                    today, ratingDialogShowDate);
        } catch (ParseException e) {
            FirebaseCrash.report(e);
            e.printStackTrace();
        } catch (Exception e) {
            FirebaseCrash.report(e);
        }
        MyLog.i(this, "rating count = " + ratingDialogCnt + " rating diff date = " + ratingDiffDate
                + "ratingDialogShowDate = " + ratingDialogShowDate);
        // Both conditions are needed. For example, count 50 with a 12-day gap shows the prompt and
        // resets the count and date, while count 50 with 3 days only adds 1. At -1 the else branch
        // leaves the counter unchanged, so it never reaches 50.
        if (ratingDiffDate >= (RATING_DIALOG_DATE_INTERVAL) && ratingDialogCnt >= (RATING_DIALOG_INTERVAL)) {
            _resHelper.putToSp(R.string.key_sp_rating_dialog_cnt, 0);
            _resHelper.putToSp(R.string.key_sp_rating_dialog_show_date,
                    today);
            _resHelper.commitSp();

            DialogHelper.OnClickListener listener = new DialogHelper.OnClickListener() {
                @Override
                public void onClickPositiveButton(DialogInterface dialog, int which) {
                    CommonUtil.goToGooglePlay(
                            _instance,
                            getString(R.string.market_url));
                    SendLog.clickDialogBtn(getApplicationContext(), "rating", "OK");
                }

                @Override
                public void onClickNeutralButton(DialogInterface dialog, int which) {
                    SendLog.clickDialogBtn(getApplicationContext(), "rating", "Neutral");
                    dialog.cancel();
                }


                @Override
                public void onClickNegativeButton(DialogInterface dialog, int which) {
                    SendLog.clickDialogBtn(getApplicationContext(), "rating", "Cancel");
                    // Already rated sets -1, which ends all future prompts. Later just closes, and
                    // the counter starts again from the 0 stored above.
                    _resHelper.putToSp(R.string.key_sp_rating_dialog_cnt, -1);
                    _resHelper.commitSp();
                    dialog.cancel();
                }
            };
            _dialogHelper.showMessageDialog(null, R.string.dialog_rating_message,
                    R.string.dialog_rating_btn,
                    R.string.dialog_rating_btn_later,
                    R.string.dialog_rating_btn_already
                    , listener);
            SendLog.showDialog(this, "rating");
            _gaHelper.trackEvent(R.string.tr_cate_system_event, R.string.tr_action_show_dialog, "rating_dialog");
        } else if (ratingDialogCnt != -1) {

            ratingDialogCnt++;

            _resHelper.putToSp(R.string.key_sp_rating_dialog_cnt, ratingDialogCnt);
            _resHelper.commitSp();
        }

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The DIALOG_PROGRESS id is set up as an indeterminate dialog that cannot be cancelled and
        // shows the loading text.
        switch (id) {
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                break;
        }
    }

    private void moveOtherFontToFontDir() {
        // The stored font path is blanked in the preferences editor before copying. The file is
        // copied into the font folder under its own name, and a copy error is only printed.
        String path = _resHelper.getStringFromSp(R.string.key_sp_other_font_path, "");
        if(!TextUtils.isEmpty(path)) {
            _resHelper.putToSp(R.string.key_sp_other_font_path, "");
            File file = new File(path);
            if (file.exists()) {
                String newPath = CommonUtil.getFontDirectoryPath() + "/" + file.getName();
                try {
                    CommonUtil.copyFile(file, new File(newPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A write grant copies the templates, and a camera grant retries the camera for
        // _capturedImagePath. An empty result array from a cancelled request, or a denial, shows
        // the denied toast.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    copyTemplate();
                }
                else {
                    Toast.makeText(this, R.string.toast_permission_denied, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera(_capturedImagePath);

                }
                else {
                    Toast.makeText(this, R.string.toast_permission_denied, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Created in onCreate before any touch listener is attached. Both the root layout listener and
     * the picture view listener feed it.
     */
    private GestureDetector _gestureDetector;
    private final GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            super.onDoubleTap(e);

            // Zooms around the tap point. When zoomUpDown fails, the first page is drawn again,
            // fitted, and the memory error toast is shown. Returns true, so the double tap is
            // always consumed.
            boolean result = _screenMgr.getDisplayImageView().zoomUpDown(e.getX(), e.getY());
            if (!result) {
                displayFirstImage(DisplayImageView.ScalePolicy.FIT_AUTO);
                showToast(R.string.toast_error_memory, Toast.LENGTH_LONG);
            }
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (_screenMgr.getMarkerEditorView() != null) {

                // Shows the marker editor at the press point only when nothing is scrolling, no
                // text is moving and the marker controller is not editing. It uses page 0 for
                // single images and _index otherwise.
                if (!_scrollingFlag && !TextManager.getInstance().isMoving() && !_screenMgr.getMarkerControllerView().isEditing()) {
                    // スクロールしていない場合表示
                    int index = 0;
                    if (_fileMgr.getFileType() != FileType.IMAGE) {
                        index = _index;
                    }
                    _screenMgr.getMarkerEditorView().showIfOnLine(index, e.getX(), e.getY());
                }
            }

            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }
    };
}
