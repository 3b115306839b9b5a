/*
 * Robolectric tests of the in-app web browser that the main toolbar's Download button opens: the
 * address field, back and forward navigation, the back key, the side menu, bookmarks that survive
 * a restart, and a download's listener. Before each test a fresh BrowserHost is made,
 * ImageBrowserActivity's static _lastUrl is cleared and the main screen is launched; the host is
 * closed after each test. openBrowser clicks Download, rebuilds the requested screen with an
 * initialUrl extra and loads a.html. BrowserHost also loads pages, taps links, picks side-menu
 * items and finishes downloads, so the tests read back only the WebView's URL and the activity
 * state.
 */
package jp.fenritor.ussy.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.fenritor.ussy.AppLauncher;
import jp.fenritor.ussy.activities.BrowserActivity;
import jp.fenritor.ussy.activities.ImageBrowserActivity;
import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.utsuserundesu.R;

/** The web screen's own jobs, on the picture browser that the toolbar's Download button opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserActivityTest {

    /**
     * Provides the addresses of the pages the browser visits through host.url.
     */
    private BrowserHost host;
    private ActivityController<Activity> main;
    private String home;

    @Before
    public void setUp() throws Exception {
        host = new BrowserHost();
        // Static state outlives each activity, so the last URL is cleared before every test.
        ReflectionHelpers.setStaticField(ImageBrowserActivity.class, "_lastUrl", null);
        main = AppLauncher.launch(null);
        // The browser's home page address; loading it leaves the address field empty.
        home = main.get().getString(R.string.other_image_html);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Toolbar Download, then the browser starts on the local page a.html, which the WebView shows. */
    private ActivityController<ImageBrowserActivity> openBrowser() {
        main.get().findViewById(R.id.btn_marker_download).performClick();
        // The Download button's intent is copied and given an initialUrl extra pointing at a.html
        // before the browser screen is built from it.
        Intent intent = new Intent(shadowOf(main.get()).getNextStartedActivityForResult().intent)
                .putExtra("initialUrl", host.url("/a.html"));
        ActivityController<ImageBrowserActivity> browser = Robolectric.buildActivity(ImageBrowserActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        // A how-to dialog may appear on open; it is dismissed when present so that it is not left
        // open.
        AlertDialog howTo = ShadowAlertDialog.getLatestAlertDialog();
        if (howTo != null) howTo.dismiss();
        // Loads a.html through BrowserHost, so each test starts with a.html as the WebView's URL.
        BrowserHost.load(browser.get(), host.url("/a.html"));
        return browser;
    }

    private static String url(Activity browser) {
        return BrowserHost.webView(browser).getUrl();
    }

    private static void back(Activity browser) {
        // Only the key-down event is sent; that alone must step back, go home or close.
        browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void urlFieldLoadsAddressSearchesWordsOrGoesHome() {
        Activity browser = openBrowser().get();
        EditText field = browser.findViewById(R.id.urlEditText);
        // The field shows the loaded address, but it is empty for the home page.
        assertEquals(host.url("/a.html"), field.getText().toString());
        BrowserHost.load(browser, home);
        assertEquals("", field.getText().toString());

        field.requestFocus();
        // While focused, the field carries ALIGN_PARENT_LEFT; clearing focus removes the rule,
        // which then reads 0.
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) field.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_LEFT));
        field.setText(host.url("/b.html"));
        // Enter in the field loads the typed address.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(host.url("/b.html"), url(browser));

        field.setText("red cat");
        browser.findViewById(R.id.btnTitleExec).performClick();
        // Words that are not an address become a search URL, with the space encoded as +.
        assertEquals("https://www.google.com/search?q=red+cat", url(browser));

        field.setText("");
        browser.findViewById(R.id.btnTitleExec).performClick();
        // An empty field goes to the home page.
        assertEquals(home, url(browser));
        field.clearFocus();
        assertEquals(0, ((RelativeLayout.LayoutParams) field.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_LEFT));
    }

    @Test
    public void backForwardAndCloseButtons() {
        Activity browser = openBrowser().get();
        // Tapping a link to b.html puts a second page into the history.
        BrowserHost.tap(browser, host.url("/b.html"));
        browser.findViewById(R.id.btnTitlePrev).performClick();
        assertEquals(host.url("/a.html"), url(browser));
        browser.findViewById(R.id.btnTitleNext).performClick();
        assertEquals(host.url("/b.html"), url(browser));
        assertFalse(browser.isFinishing());
        browser.findViewById(R.id.btnTitleClose).performClick();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void backKeyStepsBackThenGoesHomeThenCloses() {
        Activity browser = openBrowser().get();
        BrowserHost.tap(browser, host.url("/b.html"));
        // The back key first goes back in history, then to the home page once the history is used
        // up, and finishes only from home.
        back(browser);
        assertEquals(host.url("/a.html"), url(browser));
        back(browser);
        assertEquals(home, url(browser));
        assertFalse(browser.isFinishing());
        back(browser);
        assertTrue(browser.isFinishing());
    }

    @Test
    public void sideMenuReloadsGoesHomeAndClosesOnATouchOfThePage() throws Exception {
        Activity browser = openBrowser().get();
        View menu = browser.findViewById(R.id.sideMenuList);
        WebView webView = BrowserHost.webView(browser);
        // The menu button shows the side menu; a touch-down on the page hides it again.
        browser.findViewById(R.id.btnTitleMenu).performClick();
        assertTrue(menu.isShown());
        // Advances the looper 300 ms before the screenshot is taken.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        System.out.println(AppLauncher.screenshot(browser, "browser_side_menu"));
        long now = SystemClock.uptimeMillis();
        // Calls the WebView's touch listener directly with an ACTION_DOWN at (10, 10).
        shadowOf(webView).getOnTouchListener().onTouch(webView, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(menu.isShown());

        // Reload reloads the WebView once and closes the menu; Home then loads the home page.
        BrowserHost.sideMenu(browser, R.string.browser_reload);
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertFalse(menu.isShown());
        BrowserHost.sideMenu(browser, R.string.browser_home);
        assertEquals(home, url(browser));
    }

    @Test
    public void bookmarksAreKeptOverARestartOpenedByATapAndDeletedAfterConfirming() throws Exception {
        ActivityController<ImageBrowserActivity> first = openBrowser();
        // Adding a bookmark confirms with a toast; both screens are then destroyed and the main
        // screen relaunched, so the bookmark must come from storage.
        BrowserHost.sideMenu(first.get(), R.string.browser_add_bookmark);
        assertEquals(main.get().getString(R.string.toast_bookmark_added), ShadowToast.getTextOfLatestToast());
        first.pause().stop().destroy();
        main.pause().stop().destroy();

        main = AppLauncher.launch(null);
        Activity browser = openBrowser().get();
        // Going home first makes the tap on the bookmark a real navigation back to a.html.
        BrowserHost.load(browser, home);
        BrowserHost.sideMenu(browser, R.string.browser_show_bookmarks);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, list.getListView().getCount());
        shadowOf(list).clickOnItem(0);
        assertEquals(host.url("/a.html"), url(browser));

        // Delete lists the bookmarks, and picking one asks for confirmation; the negative button
        // keeps the bookmark.
        BrowserHost.sideMenu(browser, R.string.browser_delete_bookmark);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.get().getString(R.string.dialog_delete_bookmark_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        BrowserHost.sideMenu(browser, R.string.browser_show_bookmarks);
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

        // The positive button removes it, leaving an empty list.
        BrowserHost.sideMenu(browser, R.string.browser_delete_bookmark);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        BrowserHost.sideMenu(browser, R.string.browser_show_bookmarks);
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
    }

    /** A download started with a listener of the caller's own tells that listener of its start and its end. */
    @Test
    @Config(shadows = BrowserHost.FilteringDownloadManager.class)
    public void downloadTellsTheListenerItIsGiven() throws Exception {
        // Built directly rather than from the main screen, since only the download method is
        // exercised.
        Activity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        List<String> heard = new ArrayList<>();
        BrowserActivity.OnDownloadListener listener = new BrowserActivity.OnDownloadListener() {
            @Override public void onDownloadStart() { heard.add("start"); }
            @Override public void onDownloadError() { heard.add("error"); }
            @Override public void onDownloadFinished(String path) { heard.add(path); }
        };
        File dir = new File(CommonUtil.getFontDirectoryPath());
        // download is not public, so it is called by reflection with the URL, file name, target
        // directory and listener; host.serve offers three bytes as a TrueType font.
        ReflectionHelpers.callInstanceMethod(browser, "download",
                ClassParameter.from(String.class, host.serve("/Round.ttf", "font/ttf", new byte[] {1, 2, 3})),
                ClassParameter.from(String.class, "Round.ttf"),
                ClassParameter.from(String.class, dir.getPath()),
                ClassParameter.from(BrowserActivity.OnDownloadListener.class, listener));
        // Only the start is heard until FilteringDownloadManager is told that the download
        // finished successfully; the listener then receives the file's absolute path in the font
        // directory.
        assertEquals(Arrays.asList("start"), heard);
        BrowserHost.finishDownload(browser, true);
        assertEquals(Arrays.asList("start", new File(dir, "Round.ttf").getAbsolutePath()), heard);
    }
}
