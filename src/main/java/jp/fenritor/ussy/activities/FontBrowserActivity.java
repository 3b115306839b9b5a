/*
 * Runs the shared browser on a font page, remembers the last page visited, and handles font
 * downloads. onCreate fills the base class fields (start URL, downloadable extensions, download
 * listener) before calling super.onCreate. When a download ends, a zip is unpacked into the font
 * directory with only font files kept. A resulting font file is offered in a dialog, and accepting
 * returns its absolute path as the activity result and finishes. Each listener callback posts its
 * UI work to the main looper.
 */
package jp.fenritor.ussy.activities;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.SendLog;
import jp.fenritor.ussy.common.Values;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * Webブラウザ
 */
public class FontBrowserActivity extends BrowserActivity {
	/**
	 * Static, so it outlives this activity and a later opening in the same process resumes at the
	 * last page that was not a download link.
	 */
	private static String _lastUrl;
	/**
	 * Needed because inside the anonymous Runnable and listener classes, this refers to those
	 * objects rather than the activity.
	 */
	Context _self = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SendLog.showScreen(this, "fontBrowser");

		_homeUrl = getString(R.string.other_font_html);

		// With no saved page yet (null or empty) the browser starts at the home page.
		if (TextUtils.isEmpty(_lastUrl)) {
			_url = _homeUrl;
		} else {
			_url = _lastUrl;
		}

		_downloadTypes.add("ttf");
		_downloadTypes.add("otf");
		_downloadTypes.add("zip");

		_downloadListener = new OnDownloadListener() {

			@Override
			public void onDownloadStart() {
				// Posting to a Handler on the main looper keeps view and Toast work on the UI
				// thread whatever thread calls the listener.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						_progressBar.setVisibility(View.VISIBLE);
						Toast.makeText(_self,
								R.string.browser_download_start,
								Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onDownloadError() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						_progressBar.setVisibility(View.GONE);
						Toast.makeText(_self,
								R.string.browser_download_error,
								Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onDownloadFinished(String path) {
				File fontFile = new File(path);

				// zipなら解凍
				if (CommonUtil.getExtension(path).endsWith("zip")) {
					// Each extracted font is then moved to the top of the font directory under its
					// own name and anything else is deleted; if several move, the last one in the
					// list is offered, e.g. a list of a.ttf then b.otf offers b.otf.
					List<File> files = CommonUtil.decodeZipFile(fontFile
							.getAbsolutePath(),
							CommonUtil.getFontDirectoryPath(), true);

					// Starts as the zip itself, so if no font is moved the zip's name fails the
					// isFontFile check below and the error toast is shown.
					File extractedFile = fontFile;
					for (File file : files) {
						if (CommonUtil.isFontFile(file.getName())) {
							String dest = CommonUtil.getFontDirectoryPath()
									+ "/" + file.getName();
							if (CommonUtil.moveFile(file, dest, true)) {
								extractedFile = new File(dest);
							}
						} else {
							file.delete();
						}
					}

					// Deletes every subdirectory of the font directory, including any that existed
					// before this download, leaving only top-level files.
					for (File file : new File(
							CommonUtil.getFontDirectoryPath()).listFiles()) {
						if (file.isDirectory()) {
							CommonUtil.deleteDirectory(file);
						}
					}

					if (fontFile.exists()) {
						fontFile.delete();
					}

					fontFile = extractedFile;
				}

				// A download that is not a zip reaches this check unchanged.
				if (fontFile != null
						&& CommonUtil.isFontFile(fontFile.getName())) {
					final File downloadedFont = fontFile;
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							_progressBar.setVisibility(View.GONE);

							Builder dialogBuilder = new DialogHelper(_self)
									.getMessageDialogBuilder(
											null,
											R.string.browser_download_completed,
											R.string.btn_yes,
											null,
											R.string.btn_no,
											new jp.fenritor.ussy.helpers.DialogHelper.OnClickListener() {
												@Override
												public void onClickPositiveButton(
														DialogInterface dialog,
														int id) {
													// Hands the font's absolute path back to the caller
													// under Values.intentFontPath and closes the
													// browser.
													Intent data = new Intent();
													data.putExtra(
															Values.intentFontPath,
															downloadedFont.getAbsolutePath());
													setResult(Activity.RESULT_OK,
															data);
													finish();
												}

												@Override
												public void onClickNegativeButton(
														DialogInterface dialog,
														int id) {
													// Declining only closes the dialog; the font stays
													// in the font directory.
													dialog.cancel();
												}

												@Override
												public void onClickNeutralButton(
														DialogInterface dialog,
														int id) {
												}
											});
							dialogBuilder.create().show();
						}
					});
				} else {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							_progressBar.setVisibility(View.GONE);
							Toast.makeText(_self,
									R.string.browser_download_error,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}

		};

		// Called last so the fields set above are already in place when the base onCreate runs.
		super.onCreate(savedInstanceState);
	}

	/**
	 * フォントファイルを保存する.(使ってない)
	 */
	private File saveFontFile(String name, InputStream inputStream) {
		String newPath = CommonUtil.getFontDirectoryPath();

		final File targetFile = new File(newPath, name);

		if (!targetFile.getParentFile().isDirectory()) {
			targetFile.getParentFile().mkdir();
		}

		OutputStream outStream = null;
		try {
			outStream = new FileOutputStream(targetFile);
			try {
				byte[] buffer = new byte[4096];
				int length;
				while ((length = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, length);
				}
				outStream.flush();
				return targetFile;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				outStream.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		String ext = CommonUtil.getExtension(url);

		// フォントファイルなら、urlを保存しない
		if (!_downloadTypes.contains(ext)) {
			_lastUrl = url;
		}

		return false;
	}
}
