/*
 * Stores bookmarks in an SQLite database named "browser" at version 1, with one table, "bookmark".
 * In that table, url is the primary key, name is required, and lut holds the time of adding in
 * epoch milliseconds. The table is created in onCreate the first time the database is opened.
 * onUpgrade only logs. addBookMark inserts a row stamped with the current time, getBookmarks reads
 * every row into Data objects, and deleteBookmark removes a row by URL and then closes the
 * database.
 */
package jp.fenritor.ussy.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.fenritor.ussy.common.MyLog;

/**
 * ブラウザ用データ 
 */
public class BrowserData extends SQLiteOpenHelper {
	/**
	 * コンストラクタ
	 * @param context
	 */
	public BrowserData(Context context) {
		// DB_NAME and DB_VERSION are static constants, so they can be used in the super call even
		// though they are declared at the end of the class.
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/* (非 Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 主キーがないとデータが重複して登録されるので注意
		String table_create = "create table " +
			TABLE_NAME_BOOKMARK + " (" +
			"url text primary key, " +
			"name text not null, " +
			"lut integer not null" +
			");";
		// Runs only when the open helper finds no database yet, that is, on the first
		// getWritableDatabase or getReadableDatabase call.
		db.execSQL(table_create);
	}
	
	/* (非 Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs, so raising DB_VERSION would leave the table as it is.
		MyLog.i(new Throwable(), "browser Upgrade start");
	}
	
	/**
	 * ブックマークの追加
	 * @param name サイト名
	 * @param url アドレス
	 */
	public void addBookMark(String name, String url) {
		// lut is epoch milliseconds taken at the moment of adding.
		long lut = System.currentTimeMillis();
        // 書き込み/読み込み
		SQLiteDatabase db = getWritableDatabase();
        
        // 書き込みデータ設定
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("url", url);
		// Because url is the primary key, inserting a URL that already exists makes insert return
		// -1 instead of throwing, and the earlier name and lut stay.
		values.put("lut", lut);
		
		// 取得したデータを書き込み
		db.insert(TABLE_NAME_BOOKMARK, null, values);		
	}
	
	/**
	 * ブックマーク情報
	 */
	public class Data {
		/**
		 * サイト
		 */
		public String name = "";
		/**
		 * URL
		 */
		public String url = "";
		/**
		 * 最終更新日
		 */
		public long lut = 0;
	}
	
	/**
	 * ブックマーク取得
	 * @return ブックマーク情報
	 */
	public List<Data> getBookmarks() {
		// Stays empty when the table has no rows; no ORDER BY is given, so the rows come in
		// whatever order SQLite returns.
		List<Data> bookmarks = new ArrayList<Data>();
		
		SQLiteDatabase db = getReadableDatabase();
		// 全件取得
		Cursor cursor = db.query(TABLE_NAME_BOOKMARK, 
				new String[]{"url", "name", "lut"}, null, null,
				null, null, null);

		while (cursor.moveToNext()) {
			Data data = new Data();
			// Columns are found by name, so the order of the projection array does not matter.
			data.name = cursor.getString(cursor.getColumnIndex("name"));
			data.url = cursor.getString(cursor.getColumnIndex("url"));
			data.lut = cursor.getLong(cursor.getColumnIndex("lut"));

			bookmarks.add(data);
		}
		cursor.moveToFirst();
		cursor.close();		

		return bookmarks;
	}

	/**
	 * ブックマークの削除
	 * @param url
	 */
	public void deleteBookmark(String url) {

        // 書き込み/読み込み
		SQLiteDatabase db = getWritableDatabase();

		try {
			// The URL is bound as a query argument, so quotes in it need no escaping; a URL that
			// is not stored deletes nothing.
			db.delete(TABLE_NAME_BOOKMARK, "url = ?", new String[]{url});
		} catch (SQLException ex) {
			MyLog.e(new Throwable(), ex.toString());
		}
		
		// Closes the shared database; the next getWritableDatabase or getReadableDatabase call
		// opens it again.
		db.close();
	}
	
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	private static final String DB_NAME = "browser";
	private static final int DB_VERSION = 1;

	private static final String TABLE_NAME_BOOKMARK = "bookmark";
}
