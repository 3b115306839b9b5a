/*
 * Lists one directory as a grid for choosing an image: an optional parent-folder row first, then
 * subfolders, then image files, with each group sorted by name according to the order setting.
 * Tapping a folder moves into it, tapping an image hands its path back to the hosting Activity as
 * a result, and a long press opens rename and delete dialogs that refresh the grid. Thumbnails are
 * decoded on a cached thread pool and kept in mBitmapMap by path. mViewMap records which path each
 * recycled cell currently shows, so a late decode for an old path is discarded. updateListFiles
 * rebuilds mListFiles from disk, and callers notify the grid afterwards.
 */
package jp.fenritor.ussy.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.common.SendLog;
import jp.fenritor.ussy.helpers.BitmapHelper;
import jp.fenritor.ussy.helpers.DialogHelper;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * 画像選択ダイアログ表示時のGridViewに使用するアダプタ
 */
public class ImageGridAdapter extends BaseAdapter {
	/**
	 * 非同期画像表示のためのExecutor
	 */
	private final ExecutorService mBmpExecutor = Executors.newCachedThreadPool();
	/**
	 * AsyncTaskにFilePathを渡すためのKey
	 */
	private static final int KEY_FILE_PATH = 1;
	/**
	 * ダイアログの呼び出し元にファイルのパスを返すときのキー
	 */
	public static final String INTENT_FILE_PATH = "filePath";

	/**
	 * 親Activity
	 */
	private Context mContext;
	/**
	 * LayoutInflater
	 */
	private LayoutInflater mLayoutInflater = null;
	/**
	 * 画像表示サイズ
	 */
	int mImageWidth, mImageHeight;
	/**
	 * ファイル取得中に表示する
	 */
	ProgressBar mProgressBar;
	/**
	 * 既出の画像データを保持
	 * Written from several decode threads at once, so it is synchronized.
	 */
	Map<String, Bitmap> mBitmapMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * 表示しているViewとFilePathの紐付け
	 */
	Map<ViewHolder, String> mViewMap = new HashMap<ViewHolder, String>();
	/**
	 * カレントディレクトリ
	 */
	String _dirPath = "";
	/**
	 * ソート順
	 */
	String _order = "filename";
	/**
	 * 表示するファイルリスト
	 */
	List<File> mListFiles = new ArrayList<File>();
	/**
	 * Googleアナリティクスのヘルパークラス
	 */
	GoogleAnalyticsHelper _gaHelper;
	/**
	 * ダイアログヘルパークラス
	 */
	DialogHelper _dialogHelper;

	/**
	 * Builds the file list at once so getCount is valid before the first layout. An empty result
	 * only shows a toast, and the adapter stays usable. The context must be an Activity, because
	 * choosing an image casts it to return a result.
	 */
	public ImageGridAdapter(Context context, String dirPath, String order) {
		super();
		mContext = context;
		_dirPath = dirPath;
		_order = order;
		mLayoutInflater = LayoutInflater.from(context);
		_gaHelper = GoogleAnalyticsHelper.getInstance(mContext.getApplicationContext());
		_dialogHelper = new DialogHelper(mContext);

		updateListFiles();
		if (mListFiles.isEmpty()) {
			Toast.makeText(mContext, mContext.getString(R.string.dialog_no_file), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * カレントディレクトリ内のディレクトリファイルの一覧を返す
	 * @return
	 */
	private List<File> getDirectories() {
		File srcPath = new File(_dirPath);
		if (!srcPath.isDirectory()) {
			return new ArrayList<File>();
		}

		// listFiles returns null when the folder can't be read, and this is treated the same as an
		// empty folder.
		File[] fileArray = srcPath.listFiles();
		if (fileArray == null) {
			return new ArrayList<File>();
		}

		// Non-folders are collected first and removed after the loop, because removing inside the
		// for-each would throw ConcurrentModificationException.
		List<File> list = new ArrayList<File>(Arrays.asList(fileArray));
		List<File> deleteList = new ArrayList<File>();
		for (File file : list) {
			if (!file.isDirectory()) {
				deleteList.add(file);
			}
		}
		list.removeAll(deleteList);
		// compareTo on names is case-sensitive, so "Zoo" sorts before "apple" ('Z' is 90, 'a' is
		// 97). Any order other than these two keeps the unspecified order that listFiles returns.
		if (_order.equals("filename")) {
			Collections.sort(list, new Comparator<File>() {
				public int compare(File object1, File object2) {
					return object1.getName().compareTo(object2.getName());
				}
			});
		} else if (_order.equals("filename_rev")) {
			Collections.sort(list, new Comparator<File>() {
				public int compare(File object1, File object2) {
					return object2.getName().compareTo(object1.getName());
				}
			});
		}
		return list;
	}
	
	/**
	 * カレントディレクトリ内の画像ファイルの一覧を返す
	 * @return
	 */
	private List<File> getImageFiles() {
		File srcPath = new File(_dirPath);
		if (!srcPath.isDirectory()) {
			return new ArrayList<File>();
		}

		File[] fileArray = srcPath.listFiles();
		if (fileArray == null) {
			return new ArrayList<File>();
		}

		List<File> list = new ArrayList<File>(Arrays.asList(fileArray));
		List<File> deleteList = new ArrayList<File>();
		for (File file : list) {
			if (!CommonUtil.isImageFile(file)) {
				deleteList.add(file);
			}
		}
		list.removeAll(deleteList);

		// Images are sorted separately from folders, so in the combined list every folder comes
		// before every image whatever the order value.
		if ("filename".equals(_order)) {
			Collections.sort(list, new Comparator<File>() {

				@Override
				public int compare(File object1, File object2) {
					return object1.getName().compareTo(object2.getName());
				}
			});
		} else if ("filename_rev".equals(_order)) {
			Collections.sort(list, new Comparator<File>() {

				@Override
				public int compare(File object1, File object2) {
					return object2.getName().compareTo(object1.getName());
				}
			});
		}

		return list;
	}
	
	/**
	 * 対象ディレクトリ内に画像ファイルが含まれているかを返す
	 * @return
	 */
	public boolean hasImage() {
		// Rebuilds the list without notifying the grid. The result is true for any entry,
		// including the parent row and subfolders, not only images.
		updateListFiles();
		return !mListFiles.isEmpty();
	}

	/**
	 * カレントディレクトリのパスをセットして、表示するファイルを更新
	 * @param dirPath
	 */
	public void setDirPath(String dirPath) {
		// Rebuilding the list and notifying must both follow the path change, or the grid keeps
		// showing the old folder.
		_dirPath = dirPath;
		updateListFiles();
		if (mListFiles.isEmpty()) {
			Toast.makeText(mContext, mContext.getString(R.string.dialog_no_file), Toast.LENGTH_LONG).show();
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mListFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return mListFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids change whenever the list is rebuilt.
		return position;
	}

	/**
	 * Stored as the cell's tag and also used as a key in mViewMap. It keeps Object's identity
	 * equals and hashCode, so each inflated cell is one key.
	 */
	private static class ViewHolder {
		public ImageView imageView;
		public TextView textView;
		public ProgressBar progressBar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		// Listeners are attached only when a cell is first inflated. They read the path from the
		// view's tag at event time, so a recycled cell always acts on the file it currently shows.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.image_grid_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.gridImageView);
			holder.imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String filePath = (String) v.getTag(R.string.key_tag_file_path);
					// A cell that has no path tag yet ignores the tap.
					if (TextUtils.isEmpty(filePath)) {
						return;
					}

					// Folders, including the parent row, are opened in place, and anything else
					// counts as choosing an image.
					if (new File(filePath).isDirectory()) {
						setDirPath(filePath);
					} else {
						if (isTemplateDir(filePath)) {
							String fileName = CommonUtil.getFileName(filePath, false);

							// テンプレートを選択した場合は、GAのイベントを送信
							_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_select_image, fileName);
						} else {
							// テンプレート以外を場合は、その他とする
							_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_select_image, "other");
						}

						// The chosen path goes back under INTENT_FILE_PATH and the Activity
						// closes. A context that isn't an Activity would throw ClassCastException
						// here.
						Intent data = new Intent();
						data.putExtra(INTENT_FILE_PATH, filePath);
						((Activity)mContext).setResult(Activity.RESULT_OK, data);
						((Activity)mContext).finish();
					}
				}
			});
			holder.imageView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showFileOperationDialog((String) v.getTag(R.string.key_tag_file_path));
					// Returning true consumes the long press, so the ordinary click handler
					// doesn't also run.
					return true;
				}
			});
			holder.textView = (TextView) convertView.findViewById(R.id.gridTextView);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.gridProgressBar);
			// Hidden until an image file is bound and a decode starts.
			holder.progressBar.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String filePath = mListFiles.get(position).getAbsolutePath();

		//ディレクトリの場合はフォルダアイコンを表示
		if (mListFiles.get(position).isDirectory()) {
			// The parent row gets the folder_up icon, and every other folder gets the plain folder
			// icon.
			if (isParentRow(mListFiles.get(position))) {
				setImage(holder, R.drawable.folder_up);
			} else {
				setImage(holder, R.drawable.folder);
			}
			holder.imageView.setTag(R.string.key_tag_file_path, filePath);
			// A picture still loading for this recycled cell must not replace the folder icon.
			mViewMap.put(holder, filePath);

		} else {
			//画像ファイルの場合にはファイルを読み込む
			setImageAsync(holder, filePath);
		}

		// Only the parent-directory entry that updateListFiles puts first is labelled "..".
		String textName;
		if (isParentRow(mListFiles.get(position))) {
			textName = "..";
		} else {
			textName = mListFiles.get(position).getName();
			if (isTemplateDir(filePath)) {
				// テンプレートの場合は、ディレクトリ内の並び順用の数字を削除
				textName = textName.replaceFirst("^[0-9][0-9]\\.", "");
			}
		}
		holder.textView.setText(textName);

		return convertView;
	}

	/**
	 * テンプレートが含まれているディレクトリかを返す
	 * @return
	 */
	private boolean isTemplateDir(String filePath) {
		// A substring match on the full path, so the template folder itself and everything beneath
		// it count as templates.
		return filePath.contains(ResourceHelper.getInstance().getString(R.string.template_image_dir_name));
	}

	/**
	 * @param holder ビューホルダーオブジェクト
	 * @param resId リソースID
	 */
	private void setImage(ViewHolder holder, int resId) {
		// A recycled cell may have been hidden or spinning while a picture loaded.
		holder.imageView.setVisibility(View.VISIBLE);
		holder.imageView.setImageResource(resId);
		holder.progressBar.setVisibility(View.GONE);
	}

	/**
	 * 非同期に画像をセットして再利用可能にキャッシュ
	 * @param holder ビューホルダーオブジェクト
	 * @param imagePath 画像パス
	 */
	private void setImageAsync(final ViewHolder holder, final String imagePath) {
		// Recorded before any decode starts, so a task still running from this cell's earlier
		// binding finds a different path here and drops its result.
		mViewMap.put(holder, imagePath);

		//キャッシュチェック
		Bitmap bitmap = mBitmapMap.get(imagePath);
		// A cache hit is shown synchronously, with no task or spinner.
		if (bitmap != null) {
			holder.imageView.setVisibility(View.VISIBLE);
			holder.imageView.setImageBitmap(bitmap);
			holder.imageView.setTag(R.string.key_tag_file_path, imagePath);
			holder.progressBar.setVisibility(View.INVISIBLE);
		} else {
			// executeOnExecutor needs API 11. It lets decodes run in parallel on mBmpExecutor
			// rather than one at a time on AsyncTask's default queue.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.imageView.setVisibility(View.INVISIBLE);
				// The tag is set before decoding finishes, so a tap on a still-loading cell
				// already returns the right path.
				holder.imageView.setTag(R.string.key_tag_file_path, imagePath);
				new AsyncTask<ViewHolder, Void, Bitmap>() {
					ViewHolder mHolder;
					@Override
					protected Bitmap doInBackground(ViewHolder... params) {
						mHolder = params[0];
						Bitmap bitmap = BitmapHelper.getBitmap(imagePath, 90, 90, BitmapHelper.COMPRESS_TYPE.LOW_COMPRESS);
						// The cache is filled even if the cell has moved on, so the next binding
						// of this path is a hit. A failed decode stores null, which get treats as
						// a miss, so that path is decoded again later.
						mBitmapMap.put(imagePath, bitmap);  // 非同期にメモリキャッシュ
						return bitmap;
					}
					@Override
					protected void onPostExecute(Bitmap result) {
						// A cell recycled for another file meanwhile is left to that file's binding.
						if (!imagePath.equals(mViewMap.get(mHolder))) {
							return;
						}
						// A null or recycled result leaves the image hidden, but the spinner is
						// still stopped below.
						if (result != null && !result.isRecycled()) {
							mHolder.imageView.setVisibility(View.VISIBLE);
							mHolder.imageView.setImageBitmap(result);
						}
						if (mHolder.progressBar != null) {
							mHolder.progressBar.setVisibility(View.INVISIBLE);
						}
					}
				}.executeOnExecutor(mBmpExecutor, holder);

			} else {
				// AndroidバージョンがHONEYCOMBより下の場合

				holder.imageView.setTag(R.string.key_tag_file_path, imagePath);
				// Below API 11 the decode runs on the UI thread with smaller size arguments and
				// HIGH_COMPRESS, and the result is not cached.
				bitmap = BitmapHelper.getBitmap(imagePath, 64, 64, BitmapHelper.COMPRESS_TYPE.HIGH_COMPRESS);
				if (bitmap != null && !bitmap.isRecycled()) {
					holder.imageView.setImageBitmap(bitmap);
				}
				holder.progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * ファイルの操作をするダイアログ（名称変更、削除）を表示する
	 */
	public void showFileOperationDialog(final String filePath) {
		SendLog.showDialog(mContext, "fileOperationDialog");
		_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "file_operation_dialog");
		CharSequence[] array = {
				mContext.getString(R.string.file_operation_rename),
				mContext.getString(R.string.file_operation_delete)
		};
		_dialogHelper
		.getListDialog(R.string.option_menu_file_operation, array,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into array, with 0 for rename and 1 for delete. The
						// labels and these cases must be reordered together.
						switch (which) {
						case 0:
							SendLog.clickDialogBtn(mContext, "fileOperationDialog", "rename");

							_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_file_operation, "rename");
							showRenameCurrentFileDialog(filePath);
							break;
						case 1:
							SendLog.clickDialogBtn(mContext, "fileOperationDialog", "delete");

							_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_file_operation, "delete");
							showDeleteFileDialog(filePath);
							break;
						}
					}
				}).show();
	}

	/**
	 * ファイル削除のダイアログを表示
	 */
	private void showDeleteFileDialog(final String filePath) {
		MyLog.d(new Throwable());
		String fileName = CommonUtil.getFileName(filePath,false);
		// The file is deleted only on the OK button, and cancel just closes the dialog.
		_dialogHelper.showMessageDialog(null,
				mContext.getString(R.string.dialog_delete_this_file) + "\n" + fileName
				, R.string.btn_ok, null, R.string.btn_cancel, new DialogHelper.OnClickListener() {

					@Override
					public void onClickPositiveButton(DialogInterface dialog, int which) {
						delteFileFromPath(filePath);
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
	 * ファイルを削除してコンテンツを更新（GridViewの更新）
	 * @param filePath
	 */
	private boolean delteFileFromPath(String filePath) {
		// An empty path, or a path that no longer exists, returns false and leaves the list
		// untouched.
		if (filePath.isEmpty() == false) {
			File deleteFile = new File(filePath);
			if (deleteFile.exists() == true) {
				deleteFile.delete();
				// The list is rebuilt from disk after deleting, so the grid shows whatever
				// actually remains in the folder.
				updateListFiles();
				if (mListFiles.isEmpty()) {
					Toast.makeText(mContext, mContext.getString(R.string.dialog_no_file), Toast.LENGTH_LONG).show();
				}
				this.notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

	/**
	 * 現在のファイル名（パス）を変更するためのダイアログを表示
	 *
	 * @param filePath
	 */
	private void showRenameCurrentFileDialog(final String filePath) {
		_gaHelper.trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_show_dialog, "rename_current_file_dialog");
		MyLog.d(new Throwable(), "showRenameCurrentFileDialog");
		String originFileName = CommonUtil.getFileName(filePath,false);
		// The text box starts with the file name minus its extension, so "cat.png" gives "cat"; a
		// folder name without a dot is shown whole.
		final String preFix = originFileName.lastIndexOf(".") < 0 ? originFileName
				: originFileName.substring(0,originFileName.lastIndexOf("."));
		final EditText editView = new EditText(mContext);
		editView.setText(preFix);
		editView.setInputType(InputType.TYPE_CLASS_TEXT);
		new AlertDialog.Builder(mContext)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.dialog_file_rename)
		.setView(editView)
		.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// When the path contains a slash and the typed text equals the prefilled name, OK
				// does nothing: no rename and no refresh.
				if(filePath.contains("/"))
				{
					MyLog.d(new Throwable(), "path = "+preFix+","+editView.getText().toString());
					if(preFix.equals(editView.getText().toString()))
					{
						return;
					}
				}
				// An empty returned path is treated as failure further down. The old path's
				// thumbnail is removed and the new path is passed to updateMediaFile before the
				// list is reloaded.
				String renamedPath = CommonUtil.renameFile(filePath, editView.getText().toString());
				CommonUtil.removeThumb(mContext, filePath);
				CommonUtil.updateMediaFile(mContext, renamedPath);
				updateListFiles();
				if (mListFiles.isEmpty()) {
					//ファイルがない場合
					Toast.makeText(mContext, mContext.getString(R.string.dialog_no_file), Toast.LENGTH_LONG).show();
					dialog.cancel();
					return;
				}
				notifyDataSetChanged();
				// The grid is already refreshed before this check, so it matches the disk whether
				// or not the rename succeeded.
				if (renamedPath.isEmpty() == true) {
					Toast.makeText(mContext, R.string.toast_error_rename, Toast.LENGTH_SHORT).show();
					return;
				}
			}
		})
		.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		})
		.show();
		
	}

	/**
	 * ディレクトリ表示のためのリスト更新
	 */
	private void updateListFiles() {
		// The order is the parent row unless at the top, then folders, then images. getView uses
		// isParentRow to label that first entry "..".
		mListFiles.clear();
		File file = new File(_dirPath);
		if (!isRootDir(file)) {
			// The parent is a real directory File, so tapping it goes up through the same
			// isDirectory branch as any folder.
			mListFiles.add(file.getParentFile());
		}
		mListFiles.addAll(getDirectories());
		mListFiles.addAll(getImageFiles());
	}
	
	/**
	 * 指定したファイルがカレントディレクトリの親（".." の行）かを返す
	 */
	private boolean isParentRow(File file) {
		// Compares abstract paths. A subfolder can't match, because its own parent is the current
		// folder.
		return file.equals(new File(_dirPath).getParentFile());
	}

	/**
	 * 指定したディレクトリファイルが本棚階層における最上位かを返す
	 * 
	 * @param file 判定対象ファイル
	 */
	private boolean isRootDir(File file) {
		// The current folder is the top when its parent path equals the home path. If home is
		// "/x/Home", then "/x/Home/Books" gets no ".." row, while "/x/Home/Books/A" gets one
		// pointing back to Books.
		return file.getParent().equals(CommonUtil.getHomeDirectoryPath());
	}

}
