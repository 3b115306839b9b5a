/*
 * Lets the user pick a GPU filter for one image, tune it with a seek bar and save the filtered
 * result. onStart reads the path and target size from the launching intent, writes an upright
 * cache copy when the file carries a rotation, and hands the picture to the view. Spinner choices
 * pass through filterSelected and switchFilterTo, which keep mFilter and mFilterAdjuster in step,
 * and the seek bar drives that adjuster. A save writes a "_filtered" file through the view;
 * onPictureSaved then rescales it, resets to the plain filter and reloads it as the new source.
 * finishActivity clears the cache and returns the last saved path.
 */
package jp.fenritor.ussy.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.common.Values;
import jp.fenritor.ussy.gpuimage.GPUImageFilterTools;
import jp.fenritor.ussy.helpers.BitmapHelper;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.utsuserundesu.R;
import jp.fenritor.ussy.views.MyGPUImageView;

public class ImageFilterActivity extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, GPUImageView.OnPictureSavedListener {
    /**
     * Intent extra keys the caller supplies: the image path plus the target width and height,
     * which set the display ratio and the size saved files are scaled to.
     */
    public static final String EXTRA_FILEPATH = "filePath";
    public static final String EXTRA_WIDTH = "width";
    public static final String EXTRA_HEIGHT = "height";

    private AdView _admobAdView;
    private GoogleAnalyticsHelper _gaHelper;

    private MyGPUImageView mGPUImageView;
    private Spinner mSpinner;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;

    private GPUImageFilter mFilter;

    /**
     * Target size read from the intent; saved pictures are rescaled to it and the view ratio is
     * width over height.
     */
    int mImageWidth;
    int mImageHeight;

    String mFilePath = "";
    /**
     * Path of the last file handed to saveToPictures; it stays empty until a save, and
     * finishActivity returns it as is, so closing without saving yields an empty path.
     */
    String mSavedFilePath = "";
    String mTmpFilePath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_filter);

        ((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(this);
        // Stays hidden until a filter whose adjuster can adjust is installed.
        findViewById(R.id.seekBar).setVisibility(View.GONE);
        findViewById(R.id.button_close).setOnClickListener(this);
        findViewById(R.id.button_save).setOnClickListener(this);

        mSpinner = (Spinner) findViewById(R.id.spinner_choose_filter);

        MobileAds.initialize(getApplicationContext(), getString(R.string.admob_ad_app_id));
        _admobAdView = (AdView)this.findViewById(R.id.adView);
        _gaHelper = new GoogleAnalyticsHelper(this);

        final String[] items = new String[]{
                getString(R.string.image_filter_none),
                getString(R.string.image_filter_sketch),
                getString(R.string.image_filter_toon),
                getString(R.string.image_filter_contrast),
                getString(R.string.image_filter_brightness),
                getString(R.string.image_filter_sharpness),
                getString(R.string.image_filter_invert),
                getString(R.string.image_filter_rotation),
        };

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The label, not the position, decides the filter, so the items order need not
                // match any enum order.
                filterSelected(items[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mGPUImageView = (MyGPUImageView) findViewById(R.id.gpuimage);
    }

    /**
     * Maps a label to a filter type and logs the choice. The "none" label, or any unmatched one,
     * leaves type null and shows the picture through a plain filter.
     */
    private void filterSelected(String filterName) {
        GPUImageFilterTools.FilterType type = null;

        if(getString(R.string.image_filter_sketch).equals(filterName)) {
            _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_image_filter, "sketch");
            type = GPUImageFilterTools.FilterType.SKETCH;
        }
        else if (getString(R.string.image_filter_toon).equals(filterName)) {
            _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_image_filter, "toon");
            type = GPUImageFilterTools.FilterType.TOON;
        }
        else if (getString(R.string.image_filter_contrast).equals(filterName)) {
            _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_image_filter, "contrast");
            type = GPUImageFilterTools.FilterType.CONTRAST;
        }
        else if (getString(R.string.image_filter_brightness).equals(filterName)) {
            _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_image_filter, "brightness");
            type = GPUImageFilterTools.FilterType.BRIGHTNESS;
        }
        else if (getString(R.string.image_filter_sharpness).equals(filterName)) {
            _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_image_filter, "sharpen");
            type = GPUImageFilterTools.FilterType.SHARPEN;
        }
        else if (getString(R.string.image_filter_invert).equals(filterName)) {
            _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_image_filter, "invert");
            type = GPUImageFilterTools.FilterType.INVERT;
        }
        else if (getString(R.string.image_filter_rotation).equals(filterName)) {
            _gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_image_filter, "transform2d");
            type = GPUImageFilterTools.FilterType.TRANSFORM2D;
        }

        // A new filter object is built on every selection, but switchFilterTo installs it only
        // when its class differs from the current one.
        switchFilterTo(type == null ? new GPUImageFilter() : GPUImageFilterTools.createFilterForType(this, type));
        // Redraw so the change shows at once.
        mGPUImageView.requestRender();
    }

    @Override
    protected void onStart() {
        super.onStart();
        _gaHelper.trackScreen("ImageFilter");
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice(getString(R.string.admob_test_device_id))
                .build();
        _admobAdView.loadAd(adRequest);

        // onStart runs each time the screen becomes visible, so the picture is reloaded from the
        // intent path and mFilePath is reset to it each time.
        Intent intent = getIntent();
        String filePath = intent.getStringExtra(EXTRA_FILEPATH);
        Bitmap bitmap = BitmapHelper.getBitmap(filePath);
        // A missing or unreadable file ends the screen with an error toast; finishActivity still
        // returns mSavedFilePath.
        if(bitmap == null) {
            Toast.makeText(this, R.string.toast_error, Toast.LENGTH_LONG).show();
            finishActivity();
            return;
        }
        mImageWidth = bitmap.getWidth();
        mImageHeight = bitmap.getHeight();
        // The extras replace the decoded size; a missing extra gives 0.
        mImageWidth = intent.getIntExtra(EXTRA_WIDTH, 0);
        mImageHeight = intent.getIntExtra(EXTRA_HEIGHT, 0);
        // Ratio stays 0 when the height is 0; otherwise it is width over height, e.g. 1200 by 800
        // gives 1.5.
        float ratio = 0;
        if(mImageHeight != 0) {
            ratio = (float)mImageWidth/mImageHeight;
        }
        if (!TextUtils.isEmpty(filePath)) {
            int rotation = BitmapHelper.getRotationDegrees(filePath);
            // Only a nonzero rotation makes a cache copy; mFilePath then points at that copy, so
            // saved names come from its file name.
            if(rotation != 0) {
                filePath = rotateImage(filePath, rotation);
            }
            mFilePath = filePath;
            handleImage(Uri.fromFile(new File(filePath)), ratio);
        }
    }

    /**
     * 画面遷移後に戻った時に呼ばれる
     */
    @Override
    protected void onResume() {
        super.onResume();
        MyLog.i(this, "--onResume--");
        if(_admobAdView != null) {
            _admobAdView.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(_admobAdView != null) {
            _admobAdView.pause();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_close:
                finishActivity();
                break;

            case R.id.button_save:
                saveImage();
                break;

            default:
                break;
        }
    }

    @Override
    public void onPictureSaved(Uri uri) {
        Toast.makeText(this, getString(R.string.toast_image_saved, CommonUtil.getFileName(mSavedFilePath, false)), Toast.LENGTH_SHORT).show();
        // Overwrites the just-saved file with a copy scaled to mImageWidth by mImageHeight.
        resizeImage();
        // Back to the first item, the "none" label, to match the plain filter installed below.
        mSpinner.setSelection(0);
        mFilter = new GPUImageFilter();
        mGPUImageView.setFilter(mFilter);
        mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);

        // The saved file becomes the new source, so further filters apply to the saved result and
        // the next save derives its name from it.
        mFilePath = mSavedFilePath;
        // Same ratio rule as onStart: 0 when the height is 0.
        handleImage(uri, mImageHeight != 0 ? (float)mImageWidth/mImageHeight : 0);
    }

    private void resizeImage() {
        // Loads the saved picture at the target size, rescales it and overwrites the same path as
        // a JPEG at quality 100; any exception is printed and swallowed, leaving whatever the
        // write reached.
        Bitmap bitmap = BitmapHelper.getBitmap(mSavedFilePath, mImageWidth, mImageHeight, BitmapHelper.COMPRESS_TYPE.LOW_COMPRESS);
        bitmap = BitmapHelper.resizeImage(bitmap, mImageWidth, mImageHeight);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mSavedFilePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a JPEG copy of filePath into the app cache under the same file name and returns its
     * absolute path, or returns filePath unchanged when there is no cache directory; write errors
     * are printed and the cache path is still returned.
     */
    private String rotateImage(String filePath, int rotation) {
        // getBitmap already turns the picture by its EXIF rotation.
        Bitmap bitmap = BitmapHelper.getBitmap(filePath, mImageWidth, mImageHeight, BitmapHelper.COMPRESS_TYPE.LOW_COMPRESS);
        String imageName = CommonUtil.getFileName(filePath, false);

        File dir = CommonUtil.getCacheDir(this);
        if(dir == null) {
            return filePath;
        }

        File file = new File(dir, imageName);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file.getAbsolutePath();
    }

    private void saveImage() {
        File file = new File(mFilePath);
        // Stripping "_filtered" from the base before appending it keeps the suffix from piling up:
        // base "cat_filtered" with extension "jpg" gives "cat_filtered.jpg" again, not
        // "cat_filtered_filtered.jpg".
        String fileName = CommonUtil.getPlaneName(file.getName()).replace("_filtered", "")  + "_filtered." + CommonUtil.getExtension(file.getName());
        String dirPath = CommonUtil.getImageDirectoryPath();
        mSavedFilePath = dirPath + "/" + fileName;
        // The view does the saving and calls onPictureSaved back with the result URI.
        mGPUImageView.saveToPictures(dirPath, fileName, this);
    }

    private void finishActivity() {
        // Removes the cache copies made by rotateImage before leaving.
        CommonUtil.cleanCacheDir(this);
        Intent data = new Intent();
        data.putExtra(Values.intentImagePath, mSavedFilePath);
        // RESULT_OK is set even when nothing was saved, with an empty path in that case.
        setResult(RESULT_OK, data);
        this.finish();
    }

    private void switchFilterTo(final GPUImageFilter filter) {
        // A filter is installed only when none is set yet or its class differs from the current
        // one, so choosing the same kind again keeps the current instance and its seek-bar tuning;
        // each new filter gets a fresh adjuster and the bar shows only if it can adjust.
        if (mFilter == null
                || (filter != null && !mFilter.getClass().equals(filter.getClass()))) {
            mFilter = filter;
            mGPUImageView.setFilter(mFilter);
            mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
            findViewById(R.id.seekBar).setVisibility(mFilterAdjuster.canAdjust() ? View.VISIBLE
                    : View.GONE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Null until the first filter is installed; the render request still runs.
        if (mFilterAdjuster != null) {
            mFilterAdjuster.adjust(progress);
        }
        mGPUImageView.requestRender();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * 編集画像を設定
     *
     * @param uri 画像のURI
     * @param ratio 画像の縦横比
     */
    private void handleImage(Uri uri, float ratio) {
        mGPUImageView.setRatio(ratio);
        // CENTER_INSIDE fits the whole picture inside the view without cropping.
        mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        mGPUImageView.setImage(uri);
    }
}
