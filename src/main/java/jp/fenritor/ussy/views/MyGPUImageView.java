/*
 * Replaces GPUImageView's picture save with an AsyncTask that captures the filtered image off the
 * main thread, writes it as a JPEG to the given folder and file name, and runs a media scan so the
 * image appears in the gallery. Once the scan finishes, the caller's listener gets the scanned Uri
 * on the thread that started the save.
 */
package jp.fenritor.ussy.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class MyGPUImageView extends GPUImageView {

	public MyGPUImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGPUImageView(Context context) {
		super(context);
	}
	
	@Override
	public void saveToPictures(final String folderName, final String fileName,
			final OnPictureSavedListener listener) {
		// Uses the constructor without size, so width 0 makes the task capture at the view's own
		// size.
		new SaveTask(folderName, fileName, listener).execute();
	}

	private class SaveTask extends AsyncTask<Void, Void, Void>{

		private final String mFolderName;
		private final String mFileName;
		private final int mWidth;
		private final int mHeight;
		private final OnPictureSavedListener mListener;
		private final Handler mHandler;

		public SaveTask(String folderName, String fileName, OnPictureSavedListener listener) {
			this(folderName, fileName, 0, 0, listener);
		}

		public SaveTask(String folderName, String fileName, int width, int height,
				OnPictureSavedListener listener) {
			mFolderName = folderName;
			mFileName = fileName;
			mWidth = width;
			mHeight = height;
			mListener = listener;
			// A Handler made this way binds to the constructing thread's looper, so that thread
			// must have one; callbacks then run on the thread that called saveToPictures.
			mHandler = new Handler();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				Bitmap result;
				// A nonzero width selects the sized capture; 0 captures at the view's size.
				if (mWidth != 0) {
					result = capture(mWidth, mHeight);
				} else {
					result = capture();
				}
				saveImage(mFolderName, mFileName, result);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		private void saveImage(String folderName, String fileName, Bitmap image) { 
			// The path is folderName and fileName joined with a slash, used as given.
			File file = new File(folderName + "/" + fileName); 
			try { 
				file.getParentFile().mkdirs(); 
				FileOutputStream out = new FileOutputStream(file);
				// Written as JPEG at quality 80.
				image.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();

				// ギャラリーに表示されるようにメディアスキャンを行う
				MediaScannerConnection.scanFile( 
						getContext(), 
						new String[] { file.toString() }, null, 
						new MediaScannerConnection.OnScanCompletedListener() { 
							@Override 
							public void onScanCompleted(final String path, final Uri uri) { 
								if (mListener != null) {
									// The scan callback can arrive on another thread, so the
									// listener call is posted to mHandler.
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											mListener.onPictureSaved(uri);
										}
									});
								}
							} 
						}); 

			} catch (IOException e) { 
				// On a write failure the error is only printed and the listener is not called.
				e.printStackTrace(); 
			} 
		} 

	}
}
