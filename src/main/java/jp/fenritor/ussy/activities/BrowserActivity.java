/*
 * An in-app browser built around one WebView. The URL bar, back, forward, go and close buttons
 * drive that WebView, and any entry without "://" becomes a search query. When the WebView hands
 * off a download whose file extension is listed in _downloadTypes, the download is queued with the
 * system DownloadManager, and the broadcast receiver later reports the result to the listener
 * saved at that time. A side menu for reload, home and bookmarks (stored through BrowserData) is
 * built once in onCreate, slides in and out with translate animations, and closes on any touch in
 * the page. Subclasses can override shouldOverrideUrlLoading and use two AsyncTask helpers: a HEAD
 * request that collects headers and a GET that saves a response to a file.
 */
package jp.fenritor.ussy.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.common.Values;
import jp.fenritor.ussy.data.BrowserData;
import jp.fenritor.ussy.helpers.BitmapHelper;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.managers.ScreenManager;
import jp.fenritor.ussy.selector.SelectorAdapter;
import jp.fenritor.ussy.selector.SelectorData;
import jp.fenritor.ussy.utsuserundesu.R;

public class BrowserActivity extends Activity {

    /**
     * Request code that onStart passes to CommonUtil.checkWriteStoragePermission on every start.
     */
    final private static int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1002;

    /**
     * Options-menu item ids. onCreateOptionsMenu adds only the first three, and
     * onOptionsItemSelected acts only on MENU_RELOAD.
     */
    public static final int MENU_RELOAD                = 0;
    public static final int MENU_ADD_BOOKMARK          = 1;
    public static final int MENU_SHOW_BOOKMARKS        = 2;
    public static final int MENU_SELECT_SAVE           = 3;
    public static final int MENU_SELECT_HELP           = 4;
    public static final int MENU_SELECT_ELSE           = 5;

    /**
     * Duration in milliseconds of both side-menu slide animations.
     */
    private final int SIDE_MENU_ANIMATION_SPEED = 150;

    // ブラウザのURLバー上のパーツ
    ImageButton _prevBtn;
    ImageButton _nextBtn;
    ImageButton _menuBtn;
    ImageButton _closeBtn;
    ImageButton _execBtn;
    EditText _urlEditText;
    Menu _menu;

    // その他webviewなど
    WebView _webView;
    ProgressBar _progressBar;

    /**
     * Built again by each DownloadManager download call with a failed-or-successful status filter;
     * the receiver adds an id filter to it to look up the finished row.
     */
    DownloadManager.Query _query;
    DownloadManager _downloadManager;
    DialogHelper _dialogHelper;
    GoogleAnalyticsHelper _gaHelper;
    /**
     * Created when the field is initialised, with this activity as context. Every bookmark read,
     * add and delete goes through it.
     */
    BrowserData _dao = new BrowserData(BrowserActivity.this);

    /**
     * Starts empty. A WebView download is taken over only when its extension, as returned by
     * CommonUtil.getExtension, has been added here.
     */
    List<String> _downloadTypes = new ArrayList<String>();
    /**
     * Holds the listener of the latest DownloadManager download. The receiver reports to whatever
     * is stored here when the broadcast arrives.
     */
    OnDownloadListener _downloadListener;

    // サイドメニューのリスト用データ
    List<SelectorData> _sideMenuData;
    private View _sideMenu;
    private FrameLayout _sideMenuLayout;
    private ListView _sideMenuList;

    // 表示するホームのURL
    String _url = "";

    /**
     * Loaded by the home menu entry, by an empty URL bar, and by the back key when there is no
     * history. The back key also finishes the activity when the current page equals it.
     */
    String _homeUrl = "";

    int _alignEnd;
    int _alignRight;
    int _aslingParentStart;
    int _aslignParentLeft;

    /**
     * Copied from the saveDirPath extra on each onStart.
     */
    String _saveDirPath = "";

    // ダウンロードマネージャーからのブロードキャスト受信用
    BroadcastReceiver _receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // -1 is the fallback when the extra is missing, so broadcasts without an id are
            // ignored.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            MyLog.i(new Throwable(), "Completed id = " + downloadId);

            if (downloadId == -1)
                return;

            // The query still carries the status filter set in download, so a row comes back only
            // when that id has failed or succeeded.
            _query.setFilterById(downloadId);

            Cursor cursor = _downloadManager.query(_query);

            // Rows in any other status produce no callback.
            if (cursor.moveToFirst()) {

                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);

                // COLUMN_LOCAL_URI holds a file URI, and its path part becomes an absolute path.
                // It is null when the manager recorded no local file.
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                String path = uri != null ? new File(Uri.parse(uri).getPath()).getAbsolutePath() : null;

                if (status == DownloadManager.STATUS_FAILED) {

                    _downloadListener.onDownloadError();

                } else if (status == DownloadManager.STATUS_SUCCESSFUL) {

                    // The page is told through its own JavaScript function before the listener
                    // gets the path.
                    _webView.loadUrl("javascript:funDownloadEnd()");
                    _downloadListener.onDownloadFinished(path);
                }
            }

            // Runs whether or not a row was found, so the cursor is closed on both paths.
            cursor.close();
        }
    };

    /**
     * Shows the progress bar while a page loads, keeps the URL bar in step with navigation, and
     * routes link clicks through the activity's overridable hook.
     */
    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A true result from the activity hook means the URL was handled there, so the WebView
            // does not load it.
            if (BrowserActivity.this.shouldOverrideUrlLoading(view, url))
                return true;

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

            _progressBar.setVisibility(View.VISIBLE);

            // Pages under this fixed prefix leave the bar empty. Pressing go on an empty bar then
            // loads _homeUrl rather than that page.
            String surl = url.startsWith("http://maker.example/") ?  "" : url;
            BrowserActivity.this._urlEditText.setText(surl);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            // The bar stays visible from onPageStarted until this point.
            _progressBar.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener onClickPrev = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            BrowserActivity.this._webView.goBack();
        }
    };

    private View.OnClickListener onClickNext = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            BrowserActivity.this._webView.goForward();
        }
    };

    private View.OnClickListener onClickClose = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            BrowserActivity.this.finish();
        }
    };


    private View.OnClickListener onClickExec = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            executeUrlEdit();
        }
    };

    private View.OnClickListener onClickMenu = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            showHideSideMenu();
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //UserAgentの取得
        System.setProperty("http.agent", new WebView(this).getSettings().getUserAgentString());

        // Keeps the soft keyboard hidden when the activity opens, even though the URL bar can take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.browser);

        // ダイアログ作成クラス
        _dialogHelper = new DialogHelper(this);

        _sideMenuLayout = (FrameLayout)findViewById(R.id.layout_for_side_menu);

        // The side menu must exist before any touch or menu-button handler runs, because
        // hideSideMenu and showHideSideMenu read _sideMenu without a null check.
        createSideMenu();
        // Starts hidden, and isSideMenu treats only VISIBLE as open.
        _sideMenu.setVisibility(View.INVISIBLE);
        _sideMenuLayout.addView(_sideMenu);

        // Google Analytics
        _gaHelper = GoogleAnalyticsHelper.getInstance(this);

        // ダウンロードマネージャー
        _downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

        // ボタン
        _prevBtn  = (ImageButton)findViewById(R.id.btnTitlePrev);
        _nextBtn  = (ImageButton)findViewById(R.id.btnTitleNext);
        _menuBtn  = (ImageButton)findViewById(R.id.btnTitleMenu);
        _closeBtn = (ImageButton)findViewById(R.id.btnTitleClose);
        _execBtn  = (ImageButton)findViewById(R.id.btnTitleExec);

        _webView      = (WebView)findViewById(R.id.webView);
        _progressBar  = (ProgressBar)findViewById(R.id.progressBar);
        _urlEditText  = (EditText)findViewById(R.id.urlEditText);

        _urlEditText.setSelectAllOnFocus(true);
        _urlEditText.setHint("URL or Keyword");
        _urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // While focused, the URL field stretches from the parent's left edge to the close
                // button's right edge. A subject of 0 removes the rule, which restores the
                // collapsed layout.
                if (hasFocus && v.hasFocus()) {

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.btnTitleClose);
                    params.addRule(RelativeLayout.ALIGN_END, R.id.btnTitleClose);
                    v.setLayoutParams(params);

                } else {

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
                    params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
                    params.addRule(RelativeLayout.ALIGN_END, 0);
                    v.setLayoutParams(params);
                }
            }
        });
        // Only the key-down of Enter runs the URL and is consumed; every other key event returns
        // false and reaches the EditText normally.
        _urlEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    executeUrlEdit();
                    return true;
                }

                return false;
            }
        });

        // Starting without focus keeps the URL bar in its collapsed layout, because the focus
        // listener takes the else branch.
        _urlEditText.clearFocus();

        _prevBtn.setOnClickListener(onClickPrev);
        _nextBtn.setOnClickListener(onClickNext);
        _menuBtn.setOnClickListener(onClickMenu);
        _closeBtn.setOnClickListener(onClickClose);
        _execBtn.setOnClickListener(onClickExec);

        _webView.setWebViewClient(webViewClient);

        // JavaScriptを有効にする
        _webView.getSettings().setJavaScriptEnabled(true);

        // Focus goes to the page, so the URL bar expands only when the user taps it.
        _webView.requestFocus();
        _webView.setDownloadListener(new DownloadListener() {

    		@Override
    		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

    			String filename = "";

    			// The file name is the text after the first "filename=", with double quotes
    			// removed. For example, attachment; filename="a b.zip" gives a b.zip.
    			if (contentDisposition.contains("filename="))

    				filename = contentDisposition.split("filename=")[1].replaceAll("\"", "");

    			else

    				// コンテンツディポジションが無い場合は、URLからファイル名を拾う
    				filename = CommonUtil.getFileName(url, true);

    			// Keeps only the last path segment, after turning backslashes into slashes, so
    			// "dir\sub\a.zip" becomes "a.zip".
    			filename = toFileName(filename);

    			String ext = CommonUtil.getExtension(filename);

    			// Downloads with unlisted extensions are ignored here and are not saved.
    			if (_downloadTypes.contains(ext)) {

    		        // Stops the page load so the WebView does not keep fetching the URL that is
    		        // being handed to the DownloadManager.
    		        _webView.stopLoading();

    		        // WebView downloads go to CommonUtil.getFontDirectoryPath and are reported to
    		        // _downloadListener as it stands at this moment.
    		        String saveDirPath = CommonUtil.getFontDirectoryPath();
    		        download(url, filename, saveDirPath, _downloadListener);
    			}
    		}
    	});

        // A press anywhere in the page closes an open side menu. Returning true in that case
        // consumes the touch, so the page does not also react to it; otherwise the page handles
        // the touch normally.
        _webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN)

					return hideSideMenu();

				return false;
			}
        });

        // Hidden until the first onPageStarted shows it.
        _progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {

        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, as happens when no download was started; the catch absorbs that.
        try {

            // ブロードキャストレシーバーを削除
            if (_receiver != null)
                unregisterReceiver(_receiver);

        } catch(Exception e) {

            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        _menu = menu;

        // Order values 1 to 3 keep the menu in this sequence.
        menu.add(0, MENU_RELOAD,            1, getString(R.string.browser_reload));
        menu.add(0, MENU_ADD_BOOKMARK,      2, getString(R.string.browser_add_bookmark));
        menu.add(0, MENU_SHOW_BOOKMARKS,    3, getString(R.string.browser_show_bookmarks));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case MENU_RELOAD:

                // Other item ids fall through to the superclass.
                _webView.reload();
                break;

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Resolves the bar text: an empty bar loads _homeUrl, and text containing "://" loads as
     * typed. Anything else is appended to the search_url resource with spaces turned into "+", so
     * "red fox" becomes search_url + "red+fox". A host name typed without a scheme is therefore
     * searched, not opened.
     */
    private void executeUrlEdit() {

        String url = _urlEditText.getText().toString();

        if (url.isEmpty())
            url = _homeUrl;
        else {

            if (!(url.contains("://"))) {

                String searchUrl = getResources().getString(R.string.search_url);
                url = searchUrl + url.replaceAll(" ", "+");
            }
        }

        _webView.loadUrl(url);

        return;
    }

    /**
     * Runs on every start, including a return from another activity, so each step here is guarded
     * to avoid reloading or resetting state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //ホームページのURL
        Intent intent = getIntent();
        String homeUrl = intent.getStringExtra("homeUrl");

        // A missing or empty extra leaves the current _homeUrl unchanged.
        if (!TextUtils.isEmpty(homeUrl))
            _homeUrl = homeUrl;

        String initialUrl = intent.getStringExtra("initialUrl");
        _saveDirPath =  intent.getStringExtra("saveDirPath");

        if (!TextUtils.isEmpty(initialUrl))
            _url = initialUrl;

        // The fallback uses the homeUrl extra read in this call.
        if (TextUtils.isEmpty(_url))
            _url = homeUrl;

        // Loads only when the WebView has no page, so returning to the activity keeps the page the
        // user was on.
        if (TextUtils.isEmpty(_webView.getUrl()))
            _webView.loadUrl(_url);

        CommonUtil.checkWriteStoragePermission(BrowserActivity.this, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
    }

    /**
     * Queues a download with the system DownloadManager into saveDir/filename. The result arrives
     * later in _receiver on the main thread, while onDownloadStart is called on the calling thread
     * before this method returns.
     */
    protected void download(String url, String filename, String saveDir, OnDownloadListener listener) {

        filename = toFileName(filename);

        File saveDirFile = new File(saveDir);

        // mkdir creates only the last directory level, so saveDir's parent must already exist.
        if (!saveDirFile.isDirectory())

            saveDirFile.mkdir();

        _query = new DownloadManager.Query();
        _query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_SUCCESSFUL);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The finished download appears as a notification titled with the file name but is kept
        // out of the Downloads app list.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(false);
        request.setTitle(filename);
        request.setDestinationUri(Uri.fromFile(new File(saveDirFile, filename)));

        // The id returned here is the one the receiver matches against EXTRA_DOWNLOAD_ID.
        long downloadId = _downloadManager.enqueue(request);

        MyLog.i(new Throwable(), "Download id = " + downloadId);

        // Completion comes back through _receiver, which onDestroy unregisters, and goes to the
        // listener kept here.
        registerReceiver(_receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        _downloadListener = listener;
        _downloadListener.onDownloadStart();
    }

    /**
     * Sends a HEAD request on an AsyncTask thread and passes the headers as a case-insensitive
     * map. Every listener callback, including onStart, runs on that background thread.
     */
    protected void getHeader(final String urlString, final OnGetHeaderListener listener) {

        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                HttpURLConnection con = null;

                // Header names are case-insensitive in HTTP: "Content-type" is found as "Content-Type".
                Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

                try {

                    listener.onStart();

                    String userAgent = System.getProperty("http.agent");

                    URL url = new URL(urlString);
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("HEAD");
                    // Reads time out after 5 seconds and connects after 30 seconds; either timeout
                    // lands in the catch and reports onError.
                    con.setReadTimeout(5000);
                    con.setConnectTimeout(30000);

                    con.setRequestProperty("User-Agent", userAgent);
                    con.connect();
                    // Forces the response to be read. The status is not checked, so headers from
                    // any status are collected.
                    con.getResponseCode();

                    Map<String, List<String>> origHeaders = con.getHeaderFields();
                    Set<String> fields = origHeaders.keySet();
                    // HttpURLConnection stores the status line under a null key, which is skipped.
                    // Only the first value of each header is kept.
                    for (String field : fields)
                        if (field != null)
                            headers.put(field, origHeaders.get(field).get(0));


                } catch (Exception e) {

                    e.printStackTrace();

                    if (listener != null)
                        listener.onError();

                } finally {

                    if (con != null)
                        con.disconnect();
                }

                // onFinished fires only when at least one header was collected.
                if (!headers.isEmpty())
                    listener.onFinished(headers);

                return null;
            }

        };

        task.execute();
    }

    /**
     * GETs urlString on an AsyncTask thread and writes the body to filePath when the status is
     * 200; any other status ends in onDownloadError. Listener callbacks run on that background
     * thread.
     */
    protected void download(final String filePath, final String urlString, final OnDownloadListener listener) {

        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                HttpURLConnection con = null;

                try {

                    String userAgent = System.getProperty("http.agent");

                    URL url = new URL(urlString);
                    con = (HttpURLConnection) url.openConnection();

                    con.setRequestMethod("GET");
                    con.setReadTimeout(5000);
                    con.setConnectTimeout(30000);

                    con.setRequestProperty("User-Agent", userAgent);
                    con.connect();

                    int status = con.getResponseCode();

                    // Any other status is reported as an error, as nothing was written.
                    if (status != HttpURLConnection.HTTP_OK)

                        throw new IOException("HTTP status " + status);

                    // Runs only for a 200 status. onDownloadFinished follows only when the whole
                    // body has been written.
                    saveFile(filePath, con.getInputStream());

                    if (listener != null)
                        listener.onDownloadFinished(filePath);

                } catch (Exception e) {

                    e.printStackTrace();

                    if (listener != null)
                        listener.onDownloadError();

                } finally {

                    if (con != null)
                        con.disconnect();
                }

                return null;
            }

        };

        task.execute();
    }

    /**
     * Returns the last path segment after turning backslashes into slashes. Null passes through
     * unchanged, and "a/b/" yields "b".
     */
    private static String toFileName(String name) {

        if (name == null)
            return null;

        return new File(name.replace('\\', '/')).getName();
    }

    /**
     * Copies the stream into path 1024 bytes at a time and closes the output even when a read or
     * write throws. The input stream is left for the caller to close.
     */
    private File saveFile(String path, InputStream is) throws IOException {

        File sFile = new File(path);

        // 親ディレクトリがなければ作成
        if (!sFile.getParentFile().isDirectory())
            sFile.getParentFile().mkdir();

        OutputStream out = new FileOutputStream(sFile);

        try
        {
            byte[] buf = new byte[1024];
            int len;

            while ((len = is.read(buf)) != -1)
                out.write(buf, 0, len);

            out.flush();

        } finally {

            out.close();
        }

        //### 作成したファイルを返す
        return sFile;
    }

    /**
     * Callbacks for getHeader, all run on its AsyncTask thread. onError and onFinished are
     * reported independently.
     */
    public interface OnGetHeaderListener {

        public void onStart();
        public void onError();
        public void onFinished(Map<String, String> headers);
    }

    /**
     * Callbacks for both download methods. The DownloadManager path calls onDownloadStart on the
     * calling thread and reports the result on the main thread. The AsyncTask path never calls
     * onDownloadStart and reports from its background thread.
     */
    public interface OnDownloadListener {

        public void onDownloadStart();
        public void onDownloadError();
        public void onDownloadFinished(String path);
    }

    /**
     * Default hook: returning false lets the WebView load every link itself. Subclasses return
     * true for URLs they handle.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {

        return false;
    }

    /**
     * A back press away from the home page goes back in history, or loads _homeUrl when there is
     * none, and returns false so the default back handling does not run. On the home page the
     * activity finishes.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
                event.getAction() == KeyEvent.ACTION_DOWN) {

            if (!_homeUrl.equals(_webView.getUrl())) {

                if (_webView.canGoBack())

                    _webView.goBack();

                else

                    _webView.loadUrl(_homeUrl);

                return false;

            } else

                BrowserActivity.this.finish();
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * A null resource means no icon, and a null title or info becomes an empty string. Entries
     * appear in the order this method is called.
     */
    protected void addSideMenuData(Integer res, Integer title, Integer info, SelectorData.Listener listener) {

        Bitmap icon = (res != null) ? BitmapHelper.getBitmap(this, res) : null;
        String t = (title != null) ? getString(title) : "";
        String i = (info != null) ? getString(info) : "";
        SelectorData data = new SelectorData(icon, t, i, false);

        if (listener != null)
            data.setListener(listener);

        _sideMenuData.add(data);
    }

    /**
     * スライドメニュー生成
     */
    protected void createSideMenu() {

        // レイアウトを取得
        _sideMenu = getLayoutInflater().inflate(R.layout.side_menu_list, null);

        // リストビューを取得
        _sideMenuList = (ListView)_sideMenu.findViewById(R.id.sideMenuList);

        // Rebuilt only by createSideMenu. The list order is reload, home, show bookmarks, add
        // bookmark, delete bookmark, and SelectorAdapter shows the entries in that order.
        _sideMenuData = new ArrayList<SelectorData>();

        addSideMenuData(null, R.string.browser_reload, null, new SelectorData.Listener() {

            @Override
            public void onExcute() {

                _gaHelper.trackEvent(R.string.tr_cate_ui_event, Values.trBrowerAction, "reload");

                _webView.reload();
            }
        });

        addSideMenuData(null, R.string.browser_home, null, new SelectorData.Listener() {

            @Override
            public void onExcute() {

                _gaHelper.trackEvent(R.string.tr_cate_ui_event, Values.trBrowerAction, "home");

                _webView.loadUrl(_homeUrl);
            }
        });

        addSideMenuData(null, R.string.browser_show_bookmarks, null, new SelectorData.Listener() {

            @Override
            public void onExcute() {

                _gaHelper.trackEvent(R.string.tr_cate_ui_event, Values.trBrowerAction, "showBookmark");

                // Bookmarks are reloaded on each click. The names list is filled in the same
                // order, so the dialog index "which" picks the matching entry in bookmarks.
                final List<BrowserData.Data> bookmarks = _dao.getBookmarks();
                final List<String> names = new ArrayList<String>();

                for (BrowserData.Data data : bookmarks)
                    names.add(data.name);

                Dialog listDialog = _dialogHelper.getListDialog(
                        R.string.browser_bookmark_list,
                        names,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String url = bookmarks.get(which).url;
                                _webView.loadUrl(url);
                            }
                        });

                listDialog.show();
            }
        });

        addSideMenuData(null, R.string.browser_add_bookmark, null, new SelectorData.Listener() {

            @Override
            public void onExcute() {

                _gaHelper.trackEvent(R.string.tr_cate_ui_event, Values.trBrowerAction, "addBookmark");

                // Saves the current page's title and URL as they are at the moment of the click.
                _dao.addBookMark(_webView.getTitle(), _webView.getUrl());
                Toast.makeText(getApplicationContext(), R.string.toast_bookmark_added, Toast.LENGTH_SHORT).show();
            }
        });

        addSideMenuData(null, R.string.browser_delete_bookmark, null, new SelectorData.Listener() {

            @Override
            public void onExcute() {

                _gaHelper.trackEvent(R.string.tr_cate_ui_event, Values.trBrowerAction, "deleteBookmark");

                final List<BrowserData.Data> bookmarks = _dao.getBookmarks();
                final List<String> names = new ArrayList<String>();

                for (BrowserData.Data data : bookmarks)
                    names.add(data.name);

                Dialog listDialog = _dialogHelper.getListDialog(
                        R.string.browser_bookmark_list,
                        names,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                String url = bookmarks.get(which).url;
                                // Nothing is deleted until the confirmation dialog's positive
                                // button is pressed.
                                showBookmarkDeleteDialog(url);
                            }
                        });

                listDialog.show();
            }
        });

        SelectorAdapter adapter = new SelectorAdapter(this, android.R.layout.simple_list_item_1, _sideMenuData);
        _sideMenuList.setAdapter(adapter);

        _sideMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SelectorData data = (SelectorData)parent.getItemAtPosition(position);
                // Runs the entry's listener first, then closes the menu.
                data.execute();

                hideSideMenu();
            }
        });
    }

    /**
     * ブックマーク削除確認ダイアログ表示
     */
    private void showBookmarkDeleteDialog(final String url) {

        // No title and no neutral button; OK deletes the bookmark by URL and Cancel only closes
        // the dialog.
        _dialogHelper.showMessageDialog(null,  R.string.dialog_delete_bookmark_confirm,
                R.string.btn_ok, null, R.string.btn_cancel, new DialogHelper.OnClickListener() {

                    @Override
                    public void onClickPositiveButton(DialogInterface dialog, int which) {

                        _dao.deleteBookmark(url);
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

    /**
     * サイドメニュー隠す
     * @return 非表示にできた場合はtrue
     */
    private boolean hideSideMenu(){

        // Returns false without animating when the menu is not visible. Example: with a display
        // width of 1080 and a menu width of 400, the x offset animates from 680 to 1080.
        int width = _sideMenu.getMeasuredWidth();
        if (_sideMenu.getVisibility() == View.VISIBLE) {
            TranslateAnimation anim = new TranslateAnimation(ScreenManager.getInstance().getDispWidth()-width, ScreenManager.getInstance().getDispWidth(), 0, 0);
            anim.setDuration(SIDE_MENU_ANIMATION_SPEED);
            _sideMenu.startAnimation(anim);
            _sideMenu.setVisibility(View.INVISIBLE);
            return true;
        }

        return false;
    }

    /**
     * スライドメニュー表示・非表示を切り替え
     */
    @SuppressLint("NewApi")
	private void showHideSideMenu()
    {
        // Both branches use this width: opening animates from the display width down to display
        // width minus this width, and closing runs the reverse.
        int width = _sideMenu.getWidth();

        if (! isSideMenu()) {

            // Each opening scrolls the list back to its first entry.
            _sideMenuList.setSelectionFromTop(0, 0);

            // スライドメニューを表示
            _sideMenu.setVisibility(View.VISIBLE);
            TranslateAnimation anim = new TranslateAnimation(
            		ScreenManager.getInstance().getDispWidth(),
                    ScreenManager.getInstance().getDispWidth()-width,
            		0,
            		0
            );
            anim.setDuration(SIDE_MENU_ANIMATION_SPEED);

            _sideMenu.startAnimation(anim);

        } else {

            // スライドメニューを非表示
            TranslateAnimation anim = new TranslateAnimation(
            		ScreenManager.getInstance().getDispWidth()-width,
            		ScreenManager.getInstance().getDispWidth(),
                    0,
            		0
            );
            anim.setDuration(SIDE_MENU_ANIMATION_SPEED);

            _sideMenu.startAnimation(anim);

            _sideMenu.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * メニューが表示されているかをチェック
     *
     * @return 表示ならtrue
     */
    private boolean isSideMenu(){

        // Only VISIBLE counts as open, so a menu in INVISIBLE or GONE state is treated as closed.
        if (_sideMenu.getVisibility() == View.VISIBLE)
            return true;
        else
            return false;
    }
}
