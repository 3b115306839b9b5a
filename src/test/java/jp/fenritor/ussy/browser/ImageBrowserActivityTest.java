package jp.fenritor.ussy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;

import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.activities.ImageBrowserActivity;
import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.IconManager;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.utsuserundesu.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBrowserActivityTest {

    private BrowserHost host;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        host = new BrowserHost();
        ReflectionHelpers.setStaticField(ImageBrowserActivity.class, "_lastUrl", null);
        // The browsers' background work runs in step with the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = AppLauncher.launch(null).get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Starts the browser the main screen asked for, with the local server's page as its first page. */
    private Activity startBrowser(ShadowActivity.IntentForResult started, String page) {
        assertEquals(ImageBrowserActivity.class.getName(), started.intent.getComponent().getClassName());
        Intent intent = new Intent(started.intent).putExtra("initialUrl", page);
        Activity browser = Robolectric.buildActivity(ImageBrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return browser;
    }

    private static AlertDialog clickLatest(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void toolbarDownloadSavesPictureIntoImagesFolderAndMainShowsIt() throws Exception {
        String page = host.serve("/pictures.html", "text/html", "<a href=cat.png>cat</a>".getBytes());
        String picture = host.serve("/cat.png", "image/png", png(Color.RED));

        main.findViewById(R.id.btn_marker_download).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Activity browser = startBrowser(started, page);
        assertEquals(page, shadowOf(BrowserHost.webView(browser)).getLastLoadedUrl());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        BrowserHost.tap(browser, picture);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download \"cat.png\"?", message(confirm));
        clickLatest(DialogInterface.BUTTON_POSITIVE);

        File saved = new File(CommonUtil.getImageDirectoryPath(), "cat.png");
        assertTrue(saved.isFile());
        AlertDialog completed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(browser.getString(R.string.browser_download_completed), message(completed));
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertTrue(browser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());

        shadowOf(main).receiveResult(started.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(saved.getAbsolutePath(), ResourceHelper.getInstance().getStringFromSp(R.string.key_sp_path_j, null));
        assertEquals(64, ScreenManager.getInstance().getImageWidth());
        System.out.println(AppLauncher.screenshot(main, "image_browser_picture_shown"));
    }

    private static String howToUrl(AlertDialog dialog) {
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        return shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void balloonGridDownloadSavesIntoBalloonFolderAndMainPlacesIt() throws Exception {
        String picture = host.serve("/speech.png", "image/png", png(Color.BLUE));
        main.findViewById(R.id.btn_marker_balloon).performClick();
        ShadowActivity.IntentForResult grid = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, grid.intent.getIntExtra("type", 0));
        shadowOf(main).receiveResult(grid.intent, Activity.RESULT_OK,
                new Intent().putExtra("result", main.getString(R.string.dialog_open_file_method_download)));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CommonUtil.getBalloonDirectoryPath(), started.intent.getStringExtra("saveDirPath"));
        Activity browser = startBrowser(started, host.url("/balloons.html"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        BrowserHost.longPress(browser, picture);
        assertEquals("Download \"speech.png\"?", message(ShadowAlertDialog.getLatestAlertDialog()));
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        File saved = new File(CommonUtil.getBalloonDirectoryPath(), "speech.png");
        assertTrue(saved.isFile());
        clickLatest(DialogInterface.BUTTON_POSITIVE);

        int balloons = IconManager.getInstance().getNum();
        shadowOf(main).receiveResult(started.intent, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(balloons + 1, IconManager.getInstance().getNum());
        System.out.println(AppLauncher.screenshot(main, "image_browser_balloon_placed"));
    }

    @Test
    public void imageGridDownloadOpensTheImagesHomePageAndHowToOnlyOnFirstStart() throws Exception {
        main.findViewById(R.id.btn_marker_image).performClick();
        ShadowActivity.IntentForResult grid = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, grid.intent.getIntExtra("type", 0));
        Intent download = new Intent().putExtra("result", main.getString(R.string.dialog_open_file_method_download));
        shadowOf(main).receiveResult(grid.intent, Activity.RESULT_OK, download);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CommonUtil.getImageDirectoryPath(), intent.getStringExtra("saveDirPath"));

        ActivityController<ImageBrowserActivity> first = Robolectric.buildActivity(ImageBrowserActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.other_image_html), shadowOf(BrowserHost.webView(first.get())).getLastLoadedUrl());
        AlertDialog howTo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.other_image_dl_method_html), howToUrl(howTo));
        howTo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        first.pause().stop().destroy();

        Activity second = Robolectric.buildActivity(ImageBrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertSame(howTo, ShadowAlertDialog.getLatestAlertDialog());
        BrowserHost.sideMenu(second, R.string.browser_show_download_method);
        assertNotSame(howTo, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.other_image_dl_method_html), howToUrl(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void existingFileIsAskedAboutAndRenameOrNoDecide() throws Exception {
        String picture = host.serve("/cat.png", "image/png", png(Color.GREEN));
        File old = new File(CommonUtil.getImageDirectoryPath(), "cat.png");
        assertTrue(old.createNewFile());
        main.findViewById(R.id.btn_marker_download).performClick();
        Activity browser = startBrowser(shadowOf(main).getNextStartedActivityForResult(), host.url("/p.html"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        BrowserHost.tap(browser, picture);
        assertEquals("\"cat.png\" already exists. Overwrite it?", message(ShadowAlertDialog.getLatestAlertDialog()));
        clickLatest(DialogInterface.BUTTON_NEUTRAL);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = (EditText) shadowOf(rename).getView();
        assertEquals("cat", name.getText().toString());
        name.setText("dog");
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(CommonUtil.getImageDirectoryPath(), "dog.png").isFile());
        assertEquals(0, old.length());
        AlertDialog completed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.browser_download_completed), message(completed));
        clickLatest(DialogInterface.BUTTON_NEGATIVE);

        BrowserHost.tap(browser, host.serve("/cow.png", "image/png", png(Color.BLACK)));
        assertEquals("Download \"cow.png\"?", message(ShadowAlertDialog.getLatestAlertDialog()));
        clickLatest(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new File(CommonUtil.getImageDirectoryPath(), "cow.png").exists());
        assertFalse(browser.isFinishing());
    }

    @Test
    public void longPressOnUnnamedLinkAsksTheServerForContentType() throws Exception {
        String photo = host.serve("/photo", "image/jpeg", png(Color.RED));
        String about = host.serve("/about", "text/html", "<p>about</p>".getBytes());
        main.findViewById(R.id.btn_marker_download).performClick();
        Activity browser = startBrowser(shadowOf(main).getNextStartedActivityForResult(), host.url("/gallery"));
        AlertDialog howTo = ShadowAlertDialog.getLatestAlertDialog();
        howTo.dismiss();

        BrowserHost.longPress(browser, about);
        assertSame(howTo, ShadowAlertDialog.getLatestAlertDialog());

        BrowserHost.longPress(browser, photo);
        // The file is named after the page title (here the WebView's stand-in title, its URL) and the type.
        assertEquals("Download \"gallery.jpeg\"?", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void longPressOnAPageWhoseTitleHasASlashSavesIntoTheImagesFolder() throws Exception {
        String photo = host.serve("/photo", "image/png", png(Color.RED));
        main.findViewById(R.id.btn_marker_download).performClick();
        Activity browser = startBrowser(shadowOf(main).getNextStartedActivityForResult(), host.url("/gallery"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The page's title: the WebView's stand-in gives the last URL it loaded as the title.
        BrowserHost.webView(browser).loadUrl("Cats/Dogs - Photos");

        BrowserHost.longPress(browser, photo);
        assertEquals("Download \"Dogs.png\"?", message(ShadowAlertDialog.getLatestAlertDialog()));
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(CommonUtil.getImageDirectoryPath(), "Dogs.png").isFile());
        assertEquals(main.getString(R.string.browser_download_completed), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void pictureTheServerDoesNotHaveOverAnExistingFileEndsInTheErrorToast() throws Exception {
        File old = new File(CommonUtil.getImageDirectoryPath(), "gone.png");
        assertTrue(old.createNewFile());
        main.findViewById(R.id.btn_marker_download).performClick();
        Activity browser = startBrowser(shadowOf(main).getNextStartedActivityForResult(), host.url("/p.html"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        BrowserHost.tap(browser, host.url("/gone.png"));
        assertEquals("\"gone.png\" already exists. Overwrite it?", message(ShadowAlertDialog.getLatestAlertDialog()));
        AlertDialog confirm = clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.browser_download_error), ShadowToast.getTextOfLatestToast());
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(old.isFile());
    }

    @Test
    public void pictureTheServerDoesNotHaveEndsInTheErrorToast() throws Exception {
        main.findViewById(R.id.btn_marker_download).performClick();
        Activity browser = startBrowser(shadowOf(main).getNextStartedActivityForResult(), host.url("/p.html"));
        AlertDialog howTo = ShadowAlertDialog.getLatestAlertDialog();
        howTo.dismiss();

        BrowserHost.tap(browser, host.url("/gone.png"));
        AlertDialog confirm = clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.browser_download_error), ShadowToast.getTextOfLatestToast());
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(new File(CommonUtil.getImageDirectoryPath(), "gone.png").exists());
    }
}
