/*
 * Image-saving browser screen built on BrowserActivity: links and long-pressed targets that look
 * like images are turned into a confirm, optional rename, then download flow instead of normal
 * navigation. onCreate sets the start URL, the allowed image extensions and one shared download
 * listener that every confirm and rename path passes to the inherited download(). A finished
 * download is moved into _saveDirPath if needed and registered as a media file. If the user then
 * confirms, its absolute path goes back to the caller as the activity result. UI changes in the
 * download callbacks are posted to the main looper, so they run there whichever thread calls them.
 */
package jp.fenritor.ussy.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.common.SendLog;
import jp.fenritor.ussy.common.Values;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.selector.SelectorData;
import jp.fenritor.ussy.utsuserundesu.R;

@SuppressLint("SetJavaScriptEnabled")
public class ImageBrowserActivity extends BrowserActivity{
   
	/**
	 * Static, so it outlives one instance within the process: set by shouldOverrideUrlLoading for
	 * each non-image URL and read by onCreate, so a reopened screen resumes on the last page
	 * instead of the home page.
	 */
	private static String _lastUrl;
	
	//リソースヘルパー
	ResourceHelper _resHelper;
	
	//インスタンスメンバ
	Context _self = this;
	 
	@SuppressWarnings("unused")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SendLog.showScreen(this, "imageBrowser");
		
		// Reuses the shared ResourceHelper when getInstance returns one; otherwise a new one is
		// built on the application context.
		_resHelper = ResourceHelper.getInstance();
		if(_resHelper == null){
			_resHelper = new ResourceHelper(getApplicationContext());
		}
		
		//ホームURLを指定していない場合、画像用のデフォルトページにアクセス
		if(TextUtils.isEmpty(_homeUrl)){
			_homeUrl = getString(R.string.other_image_html);
		}
		// _url is chosen here, after the home fallback, so an empty _lastUrl always falls back to
		// a non-empty home URL.
		if(TextUtils.isEmpty(_lastUrl)){
			_url = _homeUrl;
		} else {
			_url = _lastUrl;  
		}
		
		// These strings are compared with whatever CommonUtil.getExtension returns in the
		// long-press and URL-loading checks, so only these five exact values count as images
		// there.
		_downloadTypes.add("jpg");
		_downloadTypes.add("jpeg");
		_downloadTypes.add("png");
		_downloadTypes.add("gif");
		_downloadTypes.add("bmp");
		
		//ダウンロード時のリスナーを作成
		_downloadListener = new OnDownloadListener(){
			@Override
			public void onDownloadStart() {
				//ダウンロード開始を通知するためのUIスレッド
				Handler uiHandler = new Handler(Looper.getMainLooper());
				uiHandler.post(new Runnable(){
					@Override 
					public void run() { 
						_progressBar.setVisibility(View.VISIBLE);
						
						Toast toast = Toast.makeText(_self, R.string.browser_download_start, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
			
			@Override
			public void onDownloadError() {
				//エラーを通知するためのUIスレッド
				Handler uiHandler = new Handler(Looper.getMainLooper());
				uiHandler.post(new Runnable(){
					@Override 
					public void run() { 
						_progressBar.setVisibility(View.GONE);
						
						Toast toast = Toast.makeText(_self, R.string.browser_download_error, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}

			// Example: a file saved as "/d/Download/cat.png" with _saveDirPath "/s" is moved to
			// "/s/cat.png", the old path's thumbnail is removed, and the new path is used from
			// here on. A path already starting with _saveDirPath is kept as is.
			@Override
			public void onDownloadFinished(String filePath) {  
				File file = null;
				
				String fileName = CommonUtil.getFileName(filePath, true);
				String newFilePath = _saveDirPath + "/" + fileName;
				MyLog.d(new Throwable(), "filePath = " + filePath + " new = " + newFilePath);
				
				//保存先ディレクトリ以外に保存された場合は移動
				if(!filePath.startsWith(_saveDirPath)){
					CommonUtil.moveFile(new File(filePath), newFilePath, true);
					CommonUtil.removeThumb(getApplicationContext(), filePath);
					filePath = newFilePath;
				} 
				// The media update runs on the final path, after any move, so the registered entry
				// points where the file now lives.
				CommonUtil.updateMediaFile(getApplicationContext(), filePath);
				
				file = new File(filePath);
				// A missing file after the move gives the same error toast as onDownloadError;
				// only an existing file reaches the completed dialog.
				if(!file.exists()){
					MyLog.e(new Throwable(), "File does not exists :" + filePath);
					
					//エラーを通知するためのUIスレッド
					Handler uiHandler = new Handler(Looper.getMainLooper());
					uiHandler.post(new Runnable(){
						@Override 
						public void run() { 
							_progressBar.setVisibility(View.GONE);
							
							Toast toast = Toast.makeText(_self, R.string.browser_download_error, Toast.LENGTH_LONG);
							toast.show();
						}
					});
				} else {
					//ダウンロード完了ダイアログを表示
					showDownloadCompletedDialog(filePath);
				}   
			}
		};
		
		//WebViewの長押しイベントを受け取り、画像の保存確認を表示
		_webView.setOnLongClickListener(new View.OnLongClickListener() { 
			@Override
			public boolean onLongClick(View v) {
				WebView webView = (WebView) v;
				// The extra of the hit-test result is the URL of the long-pressed element; it is
				// final because the header callback below reads it later.
				final String url = webView.getHitTestResult().getExtra();
				String extention = CommonUtil.getExtension(url);
				
				if(_downloadTypes.contains(extention)){ 
					String fileName = CommonUtil.getFileName(url, true);
					final String filePath = _saveDirPath+ "/" + fileName; 
					
					showDownloadConfirmDialog(filePath, url);
				} else {
					final String title = webView.getTitle();
					// With no known image extension in the URL, the response header decides:
					// "image/png" gives extension "png", and a page title "Cat - Site" gives the
					// file name "Cat.png"; only the title's last path part is kept, so the file
					// stays in the save folder.
					getHeader(url, new OnGetHeaderListener(){
						@Override
						public void onFinished(Map<String, String> header){
							// The header map is looked up with this exact key, and only a value
							// beginning with "image" leads to a prompt; any other response ends
							// silently.
							String contentType = header.get("Content-Type");
							if(contentType != null && contentType.startsWith("image")){
								String extension = contentType.replace("image/", "");
								
								String fileName = new File(title.split(" - ")[0]).getName() + "." +extension;
								final String filePath = _saveDirPath + "/" + fileName;
								
								// The confirm dialog is posted to the main looper, so it is built
								// there whichever thread delivers the header.
								Handler hadnler = new Handler(Looper.getMainLooper());
								hadnler.post(new Runnable(){ 
									public void run() {
										showDownloadConfirmDialog(filePath, url);
									} 
								});
							}
						}
						@Override
						public void onStart() {}
						@Override
						public void onError() {}
					});
				}
				
				// Returning false leaves the long press unconsumed, so the WebView's own handling
				// still runs after the prompt is started.
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(_resHelper == null){
			_resHelper = new ResourceHelper(getApplicationContext());
		}
        // The how-to dialog shows on the first resume only: the flag defaults to true, then false
        // is stored and committed so later resumes skip it.
        boolean showDlMethod = 
        		_resHelper.getBooleanFromSp(Values.keyShowDlMethod, true);
        if(showDlMethod){
        	showHowToDownloadDialog();
        	
        	_resHelper.putToSp(Values.keyShowDlMethod, false);
        	_resHelper.commitSp();
        }
	}

	@SuppressLint("SdCardPath")
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url){
		boolean result = false;
		String extention = CommonUtil.getExtension(url);
		String fileName = CommonUtil.getFileName(url, true);
		String filePath = _saveDirPath + "/" + fileName;
		
		//画像ファイルの場合
		if(_downloadTypes.contains(extention)){
			result = true;
			view.stopLoading();
			showDownloadConfirmDialog(filePath, url);
		} else {
			result = false;
			_lastUrl = url;
		}
		
		return result;
	}
	
	/**
	 * ダウンロードの方法を示すダイアログを表示
	 */
	private void showHowToDownloadDialog() {
		SendLog.showDialog(this, "showHowToDownloadDialog");
		_dialogHelper.showWebViewDialog(null, 
				getApplicationContext().getResources().getString(R.string.other_image_dl_method_html), 
				R.string.btn_close);
	}

	/**
	 * ダウンロード確認ダイアログを表示
	 */
	private void showDownloadConfirmDialog(final String filePath, final String url){
		// The prompt names the file; if a file already exists at that path, the "already exists"
		// text replaces it, but Yes still downloads to the same path.
		String fileName = CommonUtil.getFileName(filePath, false);
		String confirm = getResources().getString(R.string.dialog_file_download_confirm, fileName);
		String message = confirm;
		
		File file = new File(filePath);
		if(file != null && file.exists()){
			message = getResources().getString(R.string.dialog_already_exists, fileName);
		}
		
		SendLog.showDialog(this, "downloadConfirm");
		// Yes downloads to the proposed path, Rename opens the rename dialog with the same URL and
		// listener, and No only logs the click.
		_dialogHelper.showMessageDialog(null, message,
				R.string.btn_yes, R.string.btn_rename, R.string.btn_no, 
				new DialogHelper.OnClickListener(){
			@Override
			public void onClickPositiveButton(DialogInterface dialog,
					int which) {
				SendLog.clickDialogBtn(getApplicationContext(), "downloadConfirm", "OK");
				download(filePath, url, _downloadListener);
			}

			@Override
			public void onClickNeutralButton(DialogInterface dialog,
					int which) {
				SendLog.clickDialogBtn(getApplicationContext(), "downloadConfirm", "Rename");
				showRenameDialog(filePath, url, _downloadListener);
			}

			@Override
			public void onClickNegativeButton(DialogInterface dialog,
					int which) {
				SendLog.clickDialogBtn(getApplicationContext(), "downloadConfirm", "Cancel");
			}
		});
	}
	
	/**
	 * ファイル名変更ダイアログを表示
	 */
	private void showRenameDialog(
			final String filePath, final String urlString, final OnDownloadListener listener) {
		MyLog.d(new Throwable(), "showRenameCurrentFileDialog");
		final String fileName = CommonUtil.getFileName(filePath, false);
		// The name must contain a dot: for "cat.png" the box is prefilled with "cat". The
		// extension is added back on OK.
		final String baseFileName = fileName.substring(0, fileName.lastIndexOf("."));
 
		final EditText editView = new EditText(_self);
		editView.setText(baseFileName);
		editView.setInputType(EditorInfo.TYPE_CLASS_TEXT);
		new AlertDialog.Builder(_self).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.dialog_file_rename)
				.setView(editView)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
						//ファイル名が変更されていない場合は何もしない
						if(filePath.contains("/")){
							MyLog.d(new Throwable(), "path = " +
									filePath.substring(filePath.lastIndexOf("/") + 1,  filePath.lastIndexOf(".")) + "," + editView.getText().toString());
							// Example: "/s/cat.png" gives "cat" between the last slash and the
							// last dot; if the box still holds "cat", OK returns without
							// downloading.
							if(filePath.substring(filePath.lastIndexOf("/") + 1,  filePath.lastIndexOf(".")).equals(editView.getText().toString())){
								return;
							}
						}
						
						// Example: typing "dog" for "/s/cat.png" gives "dog.png", and replacing
						// the old name in the path gives "/s/dog.png", which is then downloaded
						// with the original URL.
						String newFileName = editView.getText().toString() + "." + CommonUtil.getExtension(filePath);
						String newFilePath = filePath.replace(CommonUtil.getFileName(filePath, false), newFileName);
						download(newFilePath, urlString, listener);
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}).show();
	}
	
	
	/**
	 * 画像ダウンロード完了ダイアログを表示
	 */
	private void showDownloadCompletedDialog(final String filePath){
		final File file = new File(filePath);
		
		if(file != null){
			//ダウンロードの完了を通知するためのUIスレッド
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable(){
				@Override 
				public void run() { 
					_progressBar.setVisibility(View.GONE);
					
					// Yes puts the file's absolute path in the result Intent under
					// Values.intentImagePath with RESULT_OK and finishes; No only dismisses, so
					// browsing continues.
					_dialogHelper.getMessageDialogBuilder(null,
			                R.string.browser_download_completed, R.string.btn_yes, 
			                null, R.string.btn_no, new DialogHelper.OnClickListener() {
				                @Override
				                public void onClickPositiveButton(DialogInterface dialog, int which) {
				                	Intent retIntent = new Intent();
				                	retIntent.putExtra(Values.intentImagePath, file.getAbsolutePath());
				                	setResult(RESULT_OK, retIntent);
				                    finish();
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
			});
		}
		else { 
			//エラーを通知するためのUIスレッド
			Handler uiHandler = new Handler(Looper.getMainLooper());
			uiHandler.post(new Runnable(){
				@Override 
				public void run() { 
					_progressBar.setVisibility(View.GONE);
					
					Toast toast = Toast.makeText(_self, R.string.browser_download_error, Toast.LENGTH_LONG);
					toast.show();
				}
			});
		}
	}
	
	/**
	 * ファイルを保存
	 * @param fileName	保存するファイル名
	 * @param in	InputStream
	 * @return	保存に成功した場合はファイル、失敗した場合はnull
	 */
	@SuppressWarnings("resource")
	private File saveImageFile(String fileName, InputStream in) {
		File ret = null;
		FileOutputStream out = null;
		
		String path = _saveDirPath;
		File file = new File(path, fileName);
		
		if (!file.getParentFile().isDirectory()) {
			file.getParentFile().mkdir();
		}
	
		try {
			out = new FileOutputStream(file);
			byte buf[] = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
			ret = file;
		} catch (Exception e) {
			ret = null;
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					ret = null;
					e.printStackTrace();
				}
				out = null;
			}
		}
		
		return ret;
	}
	
 
	/**
	 * Adds a menu entry after the superclass entries that records a UI event and reopens the
	 * how-to dialog on demand, unlike the one-time display in onResume.
	 */
	@Override
	protected void createSideMenu() {
		super.createSideMenu();
		
		addSideMenuData(null, R.string.browser_show_download_method, null, new SelectorData.Listener(){
			@Override
			public void onExcute() {
				_gaHelper.trackEvent(R.string.tr_cate_ui_event, Values.trBrowerAction, "showDownloadMethod");
				showHowToDownloadDialog();
			}
		} 
		);
	}
	

}
