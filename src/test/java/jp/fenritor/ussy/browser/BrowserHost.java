package jp.fenritor.ussy.browser;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import jp.fenritor.ussy.selector.SelectorData;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * The host's part for the browsers: a web server of the test's own on 127.0.0.1, a WebView that
 * follows a tapped link, and a DownloadManager that finishes a download.
 */
final class BrowserHost implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String[]> types = new HashMap<>();
    private final Map<String, byte[]> bodies = new HashMap<>();

    BrowserHost() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().set("Content-Type", types.get(path)[0]);
                boolean head = "HEAD".equals(ex.getRequestMethod());
                ex.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
    }

    /** Serves body at path with the given Content-Type and gives the URL. */
    String serve(String path, String type, byte[] body) {
        types.put(path, new String[] {type});
        bodies.put(path, body);
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static WebView webView(Activity browser) {
        return browser.findViewById(R.id.webView);
    }

    /** Opens the side menu with its button and taps the row with the given title. */
    static void sideMenu(Activity browser, int title) {
        browser.findViewById(R.id.btnTitleMenu).performClick();
        ListView list = browser.findViewById(R.id.sideMenuList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (browser.getString(title).equals(((SelectorData) list.getAdapter().getItem(i)).getTitle())) {
                shadowOf(list).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no side menu row " + browser.getString(title));
    }

    /** A tap on a link: the WebView asks its client, and loads the page unless the client took it. */
    static void tap(Activity browser, String url) {
        WebView webView = webView(browser);
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url)) {
            load(browser, url);
        }
    }

    /** The WebView shows url: it enters the history and the client hears the page start and finish. */
    static void load(Activity browser, String url) {
        WebView webView = webView(browser);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        shadowOf(webView).pushEntryToHistory(url);
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
    }

    /** A long press on a link: the WebView (its engine, here absent) calls the long-click listener with the link under the finger. */
    static void longPress(Activity browser, String url) {
        WebView webView = webView(browser);
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        ShadowLooper.idleMainLooper();
    }

    /** A tap on a link whose answer is a file: the WebView hands it to its DownloadListener. */
    static void tapDownload(Activity browser, String url, String contentDisposition, String mimeType) {
        WebView webView = webView(browser);
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "test", contentDisposition, mimeType, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * DownloadManager's part for the latest request: on success it fetches the URL into the
     * request's destination; then it marks the row and broadcasts the completion.
     */
    static void finishDownload(Context context, boolean success) throws Exception {
        ShadowDownloadManager manager = shadowOf(context.getSystemService(DownloadManager.class));
        long id = manager.getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
        if (success) {
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, Paths.get(request.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        request.setStatus(success ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
    }

    /** Robolectric's DownloadManager, answering a query with the rows its status filter lets through, as the real one does. */
    @Implements(DownloadManager.class)
    public static class FilteringDownloadManager extends ShadowDownloadManager {

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
            MatrixCursor rows = new MatrixCursor(new String[] {DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_URI});
            try (Cursor all = super.query(query)) {
                while (all.moveToNext()) {
                    int status = all.getInt(all.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (statusFlags == null || (statusFlags & status) != 0) {
                        rows.addRow(new Object[] {status, all.getString(all.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))});
                    }
                }
            }
            return rows;
        }
    }
}
