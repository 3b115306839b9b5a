/*
 * getPath first asks whether the URI is a document URI and then sorts it by provider authority.
 * Only primary external-storage ids and "raw:" download ids become paths without a query. Other
 * download ids, media ids and plain content URIs go through getDataColumn, which asks the content
 * resolver for the single DATA column. File URIs give their own path, and anything else falls
 * through to null.
 */
package jp.fenritor.ussy.common;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file behind a content:// or file:// URI: documents of external storage, downloads
 * and media, and MediaStore rows. Gives null when the URI names no file on this device.
 */
public class ImageFilePathUtil {

	public static String getPath(final Context context, final Uri uri) {
		if (DocumentsContract.isDocumentUri(context, uri)) {
			final String docId = DocumentsContract.getDocumentId(uri);
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				// An external-storage document id has the form "volume:relative/path". For
				// "primary:Pictures/a.png" the result is the external storage directory plus
				// "/Pictures/a.png". Any other volume leaves this branch and reaches the null
				// return after the authority checks.
				final String[] split = docId.split(":");
				if ("primary".equalsIgnoreCase(split[0])) {
					return Environment.getExternalStorageDirectory() + "/" + (split.length > 1 ? split[1] : "");
				}
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				// A "raw:" id already holds the path, so the prefix is stripped and no query is
				// made.
				if (docId.startsWith("raw:")) {
					return docId.substring("raw:".length());
				}
				final Uri contentUri = ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
				return getDataColumn(context, contentUri, null, null);
			} else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				// A media id has the form "type:rowId". For example, "image:42" selects the row
				// with _ID 42 in the external images table. A type other than image, video or
				// audio gives null.
				final String[] split = docId.split(":");
				Uri contentUri = null;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				if (contentUri == null) {
					return null;
				}
				return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
			}
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	/**
	 * The MediaStore DATA column of the first row that the query gives, or null.
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		final String column = MediaStore.MediaColumns.DATA;
		Cursor cursor = null;
		try {
			// Only the DATA column is requested. A RuntimeException from the query is logged and
			// turned into null, so it never reaches getPath's caller.
			cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				final int index = cursor.getColumnIndex(column);
				return index < 0 ? null : cursor.getString(index);
			}
		} catch (RuntimeException e) {
			MyLog.e(new Throwable(), "cannot read " + uri + ": " + e);
		} finally {
			// This runs on every path, including the early return of the found value, so the
			// cursor is never left open.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
