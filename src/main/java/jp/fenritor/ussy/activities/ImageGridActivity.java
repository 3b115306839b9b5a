/*
 * Shows the images of one folder in a grid and lets the user choose where the next picture comes
 * from. The launching intent gives the folder, sort order and mode, and the header/footer
 * controller reports taps to the SelectItemListener methods. Template, downloaded and saved
 * choices reload the grid in place through showFileList, while download, gallery, camera and none
 * finish with a result string naming the chosen source. A coach text stays up per mode until the
 * user touches it or makes any choice, with the flag kept in shared preferences. Permission
 * results rerun the step that asked for them.
 */
package jp.fenritor.ussy.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import jp.fenritor.ussy.adapter.ImageGridAdapter;
import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.common.SendLog;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.ImageListController;

/**
 * 画像一覧アクティビティ
 * 概要：画像選択用のアクティビティ
 *
 * Value : ImageGridAdapterを使用
 * HeaderFooter : ImageListController使用
 * 継承 : Activity
 */
public class ImageGridActivity extends Activity implements ImageListController.SelectItemListener {
    /**
     * Keys and values shared with callers: INTENT_RESULT carries the chosen source label back, and
     * TYPE_IMAGE or TYPE_ICON picks the mode.
     */
    public static final String INTENT_DIR_PATH = "dirPath";
    public static final String INTENT_ORDER = "order";
    public static final String ORDER_FILENAME = "filename";
    public static final String ORDER_FILENAME_REV = "filename_rev";
    public static final String INTENT_TYPE = "type";
    public static final String INTENT_RESULT = "result";
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_ICON = 2;

    /**
     * Folder now shown; kept so a granted read permission can reload it.
     */
    String _currentDirPath = "";
    int _type;

    GridView _gridView;
    ImageGridAdapter _adapter;
    ImageListController _controller;
    private AdView _admobAdView;
    private GoogleAnalyticsHelper _gaHelper;
    TextView _noImageText;
    TextView _coachText;

    /**
     * Request codes matched in onRequestPermissionsResult to rerun the matching step.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_STORAGE = 1001;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1002;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _gaHelper = new GoogleAnalyticsHelper(this);

        // getInstance is used below for the coach flags, so a helper is constructed when none
        // exists yet.
        if(ResourceHelper.getInstance() == null) {
            new ResourceHelper(getApplicationContext());
        }
        SendLog.showScreen(this, "imageGrid");

        // インテントから取得
        Intent intent = getIntent();
        String dirPath = "";
        String order = "";

        if (intent != null) {
            // Either string extra may be null when absent; a missing type falls back to
            // TYPE_IMAGE.
            dirPath = intent.getStringExtra(INTENT_DIR_PATH);
            order = intent.getStringExtra(INTENT_ORDER);
            _type = intent.getIntExtra(INTENT_TYPE, TYPE_IMAGE);
            _currentDirPath = dirPath;
        }

        this.setContentView(R.layout.image_grid);

        _gridView = (GridView) this.findViewById(R.id.imageGridView);

        // The adapter gets the raw dirPath and order, even when they are null.
        _adapter = new ImageGridAdapter(this, dirPath, order);
        _gridView.setAdapter(_adapter);

        _controller = (ImageListController) findViewById(R.id.imageListController);
        _controller.setOnClickItemListener(this);

        // Highlights the tab for the template or downloaded folder; any other folder leaves the
        // controller as it is.
        if (dirPath != null) {
            if (dirPath.equals(CommonUtil.getTemplateDirectoryPath())) {
                _controller.selectTemplate();
            }
            else if (dirPath.equals(CommonUtil.getImageDirectoryPath())) {
                _controller.selectDownloaded();
            }
        }

        if (_type == TYPE_IMAGE) {
            _controller.setMode(ImageListController.Mode.IMAGE);
        }
        else if (_type == TYPE_ICON) {
            _controller.setMode(ImageListController.Mode.ICON);
        }

        _admobAdView = (AdView)this.findViewById(R.id.adView);

        _noImageText = (TextView) this.findViewById(R.id.no_image_text);
        _coachText = (TextView) this.findViewById(R.id.coach);
        boolean showCoach = false;
        if (_type == TYPE_IMAGE) {
            // Flags default to true, so the coach appears until hideCoach stores false for that
            // mode.
            showCoach = ResourceHelper.getInstance().getBooleanFromSp(R.string.key_sp_show_coach_for_image, true);
        } else if (_type == TYPE_ICON){
            showCoach = ResourceHelper.getInstance().getBooleanFromSp(R.string.key_sp_show_coach_for_icon, true);
        }
        if (showCoach) {
            _coachText.setVisibility(View.VISIBLE);
        }
        else {
            _coachText.setVisibility(View.GONE);
        }
        // Consumes every touch so nothing beneath the coach reacts; it is hidden only when the
        // finger lifts.
        _coachText.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    hideCoach();
                }
                return true;
            }
        });
    }

    private void hideCoach() {
        _coachText.setVisibility(View.GONE);
        // Each mode keeps its own flag, and commitSp persists the change.
        if (_type == TYPE_IMAGE) {
            ResourceHelper.getInstance().putToSp(R.string.key_sp_show_coach_for_image, false);
        } else if (_type == TYPE_ICON){
            ResourceHelper.getInstance().putToSp(R.string.key_sp_show_coach_for_icon, false);
        }
        ResourceHelper.getInstance().commitSp();
    }

    @Override
    protected void onStart() {
        super.onStart();
        _gaHelper.trackScreen("ImageGridActivity");

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice(getString(R.string.admob_test_device_id))
                .build();
        _admobAdView.loadAd(adRequest);
        SendLog.loadAd(this, "admob");

        // Read access is checked on every start; a grant reloads the folder through
        // onRequestPermissionsResult.
        CommonUtil.checkReadStoragePermission(this, MY_PERMISSIONS_REQUEST_READ_STORAGE);

        // The empty-folder text shows whenever the adapter holds no image.
        if (_adapter.hasImage()) {
            _noImageText.setVisibility(View.GONE);
        } else {
            _noImageText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.i(this, "--onDestroy--");
        if(_admobAdView != null) {
            _admobAdView.destroy();
        }
    }

    /**
     * ファイル一覧を表示
     * @param dirPath 表示するディレクトリのパス（空 or null だと保存フォルダを表示）
     */
    private void showFileList(String dirPath) {
        // Empty or null falls back to the saved folder, e.g. when the intent had no dirPath extra.
        if (TextUtils.isEmpty(dirPath)) {
            dirPath = CommonUtil.getSavedDirectoryPath();
        }
        _currentDirPath = dirPath;
        CommonUtil.checkReadStoragePermission(this, MY_PERMISSIONS_REQUEST_READ_STORAGE);
        _adapter.setDirPath(dirPath);

        if (_adapter.hasImage()) {
            _noImageText.setVisibility(View.GONE);
        } else {
            _noImageText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Reload the remembered folder now that it can be read.
                    showFileList(_currentDirPath);
                } else {
                    Toast.makeText(this, R.string.toast_permission_denied, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant reruns the download choice, which sets the result and closes the
                    // screen.
                    onClickDL();
                } else {
                    Toast.makeText(this, R.string.toast_permission_denied, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A grant reruns the camera choice the same way.
                    onClickCamera();
                } else {
                    Toast.makeText(this, R.string.toast_permission_denied, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onClickClose() {
        this.finish();
    }

    @Override
    public void onClickDL() {
        hideCoach();
        // The caller receives the download label as the result; the screen closes right after the
        // permission check call returns.
        CommonUtil.checkWriteStoragePermission(this, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
        Intent data = new Intent();
        data.putExtra(INTENT_RESULT, getString(R.string.dialog_open_file_method_download));
        setResult(RESULT_OK, data);
        this.finish();
    }

    @Override
    public void onClickGallery() {
        hideCoach();
        Intent data = new Intent();
        data.putExtra(INTENT_RESULT, getString(R.string.dialog_open_file_method_gallery));
        setResult(RESULT_OK, data);
        this.finish();
    }

    @Override
    public void onClickTemplate() {
        hideCoach();
        // Unlike onClickSaved, this also highlights the matching tab.
        _controller.selectTemplate();
        showFileList(CommonUtil.getTemplateDirectoryPath());
    }

    @Override
    public void onClickDownloaded() {
        hideCoach();
        _controller.selectDownloaded();
        showFileList(CommonUtil.getImageDirectoryPath());
    }

    @Override
    public void onClickSaved() {
        hideCoach();
        // Shows the saved folder without changing the controller's highlighted tab.
        showFileList(CommonUtil.getSavedDirectoryPath());
    }

    @Override
    public void onClickCamera() {
        hideCoach();
        CommonUtil.checkCameraPermission(this, MY_PERMISSIONS_REQUEST_CAMERA);
        Intent data = new Intent();
        data.putExtra(INTENT_RESULT, getString(R.string.dialog_open_file_method_camera));
        setResult(RESULT_OK, data);
        this.finish();
    }

    @Override
    public void onClickNone() {
        hideCoach();
        Intent data = new Intent();
        // Choosing no image still returns RESULT_OK, with its own label.
        data.putExtra(INTENT_RESULT, getString(R.string.dialog_open_file_method_no_image));
        setResult(RESULT_OK, data);
        this.finish();
    }
}
