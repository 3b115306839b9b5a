/*
 * Stores search words in the SQLite table search_history, one row per call to insert, so the same
 * word can occupy several rows. read walks the query result from its last row back to its first
 * and skips words that are already in the caller's list. delete removes rows by exact word, and
 * deleteTable empties the table by recreating it. Each public method opens its own database handle
 * and closes it before returning.
 */
package jp.fenritor.ussy.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.firebase.crash.FirebaseCrash;

import java.util.List;

import jp.fenritor.ussy.common.MyLog;

/**
 * 検索履歴DB Helper
 */
public class SearchHistoryHelper extends SQLiteOpenHelper {
    /**
     * One name serves as both the database file name passed to the superclass and the table name
     * in every SQL statement.
     */
    private static final String TABLE_NAME = "search_history";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on the next open, and onUpgrade
     * drops every stored word.
     */
    private static final int DB_VERSION = 1;

    public SearchHistoryHelper(Context context) {
        //親クラスのコンストラクタ(ファイル名、バージョン)
        super(context, TABLE_NAME, null, DB_VERSION);
    }

    /**
     * 新規テーブル作成
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table "+ TABLE_NAME +" (_id integer primary key autoincrement, sword text not null);");
        MyLog.i(new Throwable(), TABLE_NAME + " is created");
    }

    /**
     * DBバージョンアップ時に呼ばれる処理
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MyLog.i(new Throwable(), TABLE_NAME + " Upgrade start");

        //とりあえずDBを削除後に新規作成
        db.execSQL("drop table if exists " + TABLE_NAME);
        // The version numbers are ignored, so any upgrade discards the history and leaves an empty
        // table.
        onCreate(db);
    }

    /**
     * 検索ワードを登録
     */
    public boolean insert(String sword) {
        MyLog.d(new Throwable(), "sword = " + sword);
        SQLiteDatabase db = this.getWritableDatabase();

        // If execSQL throws, setTransactionSuccessful is skipped, so endTransaction in the finally
        // block rolls the insert back.
        db.beginTransaction();
        try {
            db.execSQL("insert into "+ TABLE_NAME +"(sword) values (?);", new Object[]{sword});

            // 成功
            db.setTransactionSuccessful();
        } catch (Exception e) {
            FirebaseCrash.report(e);
            MyLog.e(new Throwable(), "保存中に例外が発生しました");
            e.printStackTrace();
            // The finally block still runs after this return, so the database is closed on both
            // the success and the failure path.
            return false;
        } finally {
            //DB終了
            db.endTransaction();
            db.close();
        }
        return true;
    }

    /**
     * 検索ワードを読み出す
     *
     * @param ids List<Integer>
     * @param swords List<String>
     * @return 登録件数
     */
    public int read(List<Integer> ids, List<String> swords) {
        //DB読み出し
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        try {
            Cursor c = db.query(TABLE_NAME, new String[]{"_id", "sword"},
                    null, null, null, null, null);

            //データ件数が0の場合、0を返して処理を抜ける
            if (c.getCount() == 0) {
                c.close();
                db.close();
                return 0;
            }

            // Starting at the last row and using moveToPrevious gives the reverse of the cursor
            // order; with rows a, b, a and empty lists, the lists become a, b, the ids 3 and 2,
            // and count is 2.
            c.moveToLast();
            do {
                // The check also covers words the caller put in swords beforehand, so those are
                // skipped and not counted.
                if(!swords.contains(c.getString(1))) {
                    ids.add(c.getInt(0));
                    swords.add(c.getString(1));
                    MyLog.d(new Throwable(), " history = " + c.getString(0));
                    count++;
                }
            } while (c.moveToPrevious());
            c.close();
        } catch (SQLException e) {
            FirebaseCrash.report(e);
            MyLog.e(new Throwable(), e.toString());
        }

        db.close();
        // 読み出し成功
        return count;
    }

    /**
     * 検索ワードを削除
     *
     */
    public void delete(String sword) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Removes every row whose word matches exactly, because repeated inserts of one word
            // leave several rows.
            db.delete(TABLE_NAME, "sword = ?", new String[]{sword});

        } catch (SQLException e) {
            FirebaseCrash.report(e);
            MyLog.e(new Throwable(), e.toString());
        }

        db.close();
    }

    /**
     * historyテーブルを初期化する
     */
    public void deleteTable() {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.execSQL("drop table if exists " + TABLE_NAME);
            // Recreating through onCreate leaves the table empty but still usable, with no need to
            // reopen the helper.
            onCreate(db);
        } catch (SQLException e) {
            FirebaseCrash.report(e);
            MyLog.e(new Throwable(), e.toString());
        }
        db.close();
    }
}
