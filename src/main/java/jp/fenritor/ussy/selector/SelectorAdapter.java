/*
 * Builds the rows of the selection list from SelectorData items, reusing recycled row views and
 * tagging each row with the item it currently shows. Each row gets an optional icon, a title, an
 * optional info line, a background when selected, a done marker and a completion count. When an
 * item carries an image path, a 64-by-64 thumbnail is decoded on a thread from this adapter's
 * cached pool on API 11 and later, and synchronously on older versions. Background work checks the
 * row's tag before touching views, so a row reused for another item is not overwritten.
 */
package jp.fenritor.ussy.selector;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.fenritor.ussy.helpers.BitmapHelper;
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * Only the superclass uses the resource id passed to the constructor, because getView inflates
 * selector_row itself.
 */
public class SelectorAdapter extends ArrayAdapter<SelectorData> {
	//--------------------------------------------------------------------------
	// フィールド定義
	//--------------------------------------------------------------------------
	private final Context _context;
	private final LayoutInflater _layoutInflater;

	/**
	 * ExecutorService
	 */
	private final ExecutorService _bmpExecutor = Executors.newCachedThreadPool();

	//--------------------------------------------------------------------------
	// コンストラクタ
	//--------------------------------------------------------------------------
	/**
	 * 
	 * @param context
	 * @param textViewResourceId Resource ID(simple_list_item_1)
	 * @param objects
	 */
	public SelectorAdapter(Context context, int textViewResourceId, List<SelectorData> objects){
		super(context, textViewResourceId, objects);
		_context			= context;
		_layoutInflater	= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	//--------------------------------------------------------------------------
	// メソッド
	//--------------------------------------------------------------------------
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each list element must be non-null, since item is dereferenced below without a check.
		final SelectorData item = getItem(position);

		if (convertView == null) {
			// A recycled row keeps whatever visibility and text the previous item left, so every
			// branch below sets visibility explicitly rather than relying on layout defaults.
			convertView = _layoutInflater.inflate(R.layout.selector_row, null);
		}
		// The row's current item; a decode started for an earlier item leaves the row alone.
		convertView.setTag(item);
		
		// The stored Bitmap is shown first; when a path is also set, the asynchronous decode below
		// replaces it once it finishes.
		if ( item.getImage() != null ){
			ImageView imgPreview = (ImageView) convertView.findViewById(R.id.sr_imgIcon);
			imgPreview.setImageBitmap(item.getImage());
			imgPreview.setVisibility(View.VISIBLE);
		} else {
			ImageView imgPreview = (ImageView) convertView.findViewById(R.id.sr_imgIcon);
			imgPreview.setVisibility(View.GONE);
		}

		final String imagePath = item.getImagePath();
		// 画像パスが存在する場合は非同期読み込み
		if (imagePath != null && !imagePath.isEmpty() ){
			// AsyncTask.executeOnExecutor exists only from API 11, so older devices take the
			// synchronous branch.
			if ( Build.VERSION.SDK_INT >= 11 ){
				new AsyncTask<View,Void,Bitmap>(){
					private ProgressBar _progressBar;
					private ImageView _imgIcon;
					private View _convertView;
					@Override
					protected Bitmap doInBackground(View... cvi) {
						// The row and its views are kept in fields so that onPostExecute and the
						// posted runnables can reach them after doInBackground returns.
						_convertView = cvi[0];
						_progressBar = (ProgressBar) cvi[0].findViewById(R.id.sr_progressBar);
						_imgIcon = (ImageView) cvi[0].findViewById(R.id.sr_imgIcon);
	
						// doInBackground runs on a pool thread, so the spinner and icon changes
						// are posted to the main looper, and the tag check skips them if the row
						// now shows another item.
						new Handler(Looper.getMainLooper()).post(new Runnable(){
							@Override
							public void run() {
								if (_convertView.getTag() != item) return;
								_progressBar.setVisibility(View.VISIBLE);
								_imgIcon.setVisibility(View.INVISIBLE);
							}
						});
						// Decoding happens on the pool thread; a null result leaves the icon
						// hidden by the posted runnable above.
						return BitmapHelper.getBitmap(imagePath, 64, 64, BitmapHelper.COMPRESS_TYPE.HIGH_COMPRESS);
					}
					@Override
					protected void onPostExecute(final Bitmap result) {
						// When the row now belongs to another item, this returns before hiding the
						// spinner, leaving the spinner to that item's own task.
						if (_convertView.getTag() != item) return;
						if ( result!=null && !result.isRecycled() ){
							new Handler(Looper.getMainLooper()).post(new Runnable(){
								@Override
								public void run() {
									if (_convertView.getTag() != item) return;
									_imgIcon.setVisibility(View.VISIBLE);
									_imgIcon.setImageBitmap(result);
								}
							});
						}
						// The spinner is hidden even when decoding failed; for example, a null
						// result leaves the row with neither spinner nor icon, since the icon was
						// set INVISIBLE at the start.
						if (_progressBar != null){
							_progressBar.setVisibility(View.INVISIBLE);
						}
					}
				}.executeOnExecutor(_bmpExecutor, convertView);
			} else{
				// This decode runs on the calling thread, which for getView is the UI thread.
				Bitmap tmp = BitmapHelper.getBitmap(imagePath, 64, 64, BitmapHelper.COMPRESS_TYPE.HIGH_COMPRESS);
				if (tmp!=null && !tmp.isRecycled()){
					((ImageView) convertView.findViewById(R.id.sr_imgIcon)).setImageBitmap(tmp);
					convertView.findViewById(R.id.sr_imgIcon).setVisibility(View.VISIBLE);
				}
				convertView.findViewById(R.id.sr_progressBar).setVisibility(View.INVISIBLE);
			}
		} else {
			// Without a path there is no decode, so the spinner a recycled row may still show is
			// hidden here.
			convertView.findViewById(R.id.sr_progressBar).setVisibility(View.INVISIBLE);
		}
		
     	((TextView) convertView.findViewById(R.id.sr_textTitle)).setText(item.getTitle());
     	
     	// TextUtils.isEmpty treats null and "" alike, so either hides the info line.
     	TextView tvInfo1 = (TextView) convertView.findViewById(R.id.sr_textInfo1);
		// 表示文字の設定
		if (TextUtils.isEmpty(item.getInfo())) {
			tvInfo1.setVisibility(View.GONE);
		} else {
			tvInfo1.setText(item.getInfo());
			tvInfo1.setVisibility(View.VISIBLE);
		}

		RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.sr_layout);
		if (item.isSelected()) {
			rl.setBackgroundResource(R.drawable.bg_blue01_small_repeat);
		} else {
			// Resource id 0 removes the background a previously selected item may have left on a
			// reused row.
			rl.setBackgroundResource(0);
		}

		RelativeLayout layoutDone = (RelativeLayout) convertView.findViewById(R.id.sr_layoutDone);
		if (item.isComplted()) {
			layoutDone.setVisibility(View.VISIBLE);
		} else {
			layoutDone.setVisibility(View.GONE);
		}

		TextView tvDoneCnt = (TextView) convertView.findViewById(R.id.sr_textDoneCount);
		// A count of 3 shows "x3"; zero or a negative count hides the view.
		if (item.getCompletedCount() > 0) {
			tvDoneCnt.setText("x" + item.getCompletedCount());
			tvDoneCnt.setVisibility(View.VISIBLE);
		} else {
			tvDoneCnt.setVisibility(View.GONE);
		}
		
		return convertView;
	}

}
