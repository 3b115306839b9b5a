/*
 * Keeps the dictionary search sites in the SQLite table search_site. When the table is created,
 * three built-in sites are inserted with editable '0'; sites added through insert get editable '1'
 * and the given offset. Both readAt and read walk the cursor from its last row backward. As a
 * result, position i in readAt matches index i of the lists that read fills, when those lists
 * start empty. Each public method opens and closes its own database handle.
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
import jp.fenritor.ussy.utsuserundesu.R;

/**
 * 辞書リスト
 * (     _id       |    site_name    |    site_url    | site_offset | editable )
 * Primary Key | text not null | text not null | text         | text
 */
public class SearchSiteListHelper extends SQLiteOpenHelper {
    /**
     * Used both as the database file name for the superclass and as the table name in the SQL.
     */
    private static final String TABLE_NAME = "search_site";
    private static final int DB_VERSION = 1;
    /**
     * Kept so that onCreate, which runs on the first database open and not in the constructor, can
     * reach string resources.
     */
    private final Context _parent;


    /**
     * readAt writes all five fields only when it succeeds, so on a false return the caller's
     * object keeps its previous values.
     */
    public static class Data {
        public int id = 0;
        public String name = "";
        public String url = "";
        public int offset = 0;
        /**
         * 0 marks a built-in row inserted by onCreate, and 1 marks a row added through insert.
         */
        public int editable = 1;
    }

    public SearchSiteListHelper(Context context) {
        //親クラスのコンストラクタ(ファイル名、バージョン)
        super(context, TABLE_NAME, null, DB_VERSION);
        this._parent = context;
    }

    /**
     * 新規テーブル作成
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // site_offset and editable are text columns, so values are stored as text such as '0', and
        // getInt in readAt and read turns them back into numbers.
        db.execSQL("create table "+ TABLE_NAME +" " +
                "(_id integer primary key autoincrement, site_name text not null, site_url text not null, site_offset text, editable text);");
        MyLog.i(new Throwable(), TABLE_NAME + " is created");

        this._parent.getString(R.string.web_search_site_add);

        // Each built-in site is stored with offset '0' and editable '0', which separates it from
        // rows added by users.
        String site_name = "SPACE ALC";
        String site_url = "http://eow.alc.co.jp/sp/search.html?q=";
        db.execSQL("insert into "+ TABLE_NAME +"(site_name, site_url, site_offset, editable) values ('"+site_name+"','"+site_url+"','0','0');");
        site_name = "Yahoo辞書";
        site_url = "http://dic.yahoo.co.jp/dsearch?enc=UTF-8&p=";
        db.execSQL("insert into "+ TABLE_NAME +"(site_name, site_url, site_offset, editable) values ('"+site_name+"','"+site_url+"','0','0');");
        site_name = "goo辞書";
        site_url = "http://dictionary.goo.ne.jp/smp/srch/ej3/@/m0u/";
        db.execSQL("insert into "+ TABLE_NAME +"(site_name, site_url, site_offset, editable) values ('"+site_name+"','"+site_url+"','0','0');");
    }

    /**
     * DBバージョンアップ時に呼ばれる処理
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MyLog.i(new Throwable(), TABLE_NAME + " Upgrade start");

        //とりあえずDBを削除後に新規作成
        db.execSQL("drop table if exists " + TABLE_NAME);
        // Dropping the table discards user-added sites, and onCreate then puts the three built-in
        // sites back.
        onCreate(db);
    }

    /**
     * 検索サイトを登録
     */
    public boolean insert(String site_name, String site_url, int offset) {
        MyLog.d(new Throwable(), "site_name = " + site_name);
        SQLiteDatabase db = this.getWritableDatabase();

        boolean success;

        // If execSQL throws, the transaction is not marked successful, so endTransaction rolls the
        // insert back.
        db.beginTransaction();
        try {
            // The int offset is bound into a text column, and editable is fixed at '1', so every
            // site added this way is marked user-added.
            db.execSQL("insert into "+ TABLE_NAME +"(site_name, site_url, site_offset, editable) values (?,?,?,'1');",
                    new Object[]{site_name, site_url, offset});

            // 成功
            db.setTransactionSuccessful();
            success = true;
        } catch (Exception e) {
            FirebaseCrash.report(e);
            MyLog.e(new Throwable(), "保存中に例外が発生しました");
            e.printStackTrace();
            // The finally block closes the database on this path as well before success is
            // returned.
            success = false;
        } finally {
            //DB終了
            db.endTransaction();
            db.close();
        }

        return success;
    }

    /**
     * 指定検索サイトを取得
     * @param pos リストの位置
     * @param data 受け取るクラス
     */
    public boolean readAt(int pos, Data data) {
        boolean ret = false;

        //DB読み出し
        SQLiteDatabase db = this.getReadableDatabase();

        try {
            Cursor c = db.query(TABLE_NAME, new String[]{"_id", "site_name", "site_url", "site_offset", "editable"},
                    null, null, null, null, null, null);

            //データ件数が0の場合、falseを返して処理を抜ける
            if (c.getCount() == 0) {
                c.close();
                db.close();
                return false;
            }

            MyLog.d(new Throwable(), " pos = " + pos);

            // pos counts backward from the last row. With 3 rows, pos 0 gives the last row and pos
            // 2 gives the first. With pos 3, the third moveToPrevious fails, so the method returns
            // false. A negative pos skips the loop and gives the last row.
            c.moveToLast();
            for(int i = 0; i < pos; i++){
                if(c.moveToPrevious()){}
                else { c.close(); db.close(); return false; }
            }

            // The column indexes follow the projection order given to the query: _id, site_name,
            // site_url, site_offset, editable.
            data.id = c.getInt(0);
            data.name = c.getString(1);
            data.url = c.getString(2);
            data.offset = c.getInt(3);
            data.editable = c.getInt(4);
            c.close();

            MyLog.d(new Throwable(), "id = " + data.id + " site_name = " + data.name + " site_url = " + data.url + " offset = " + data.offset);

            ret = true;
        } catch (SQLException e) {
            FirebaseCrash.report(e);
            MyLog.e(new Throwable(), e.toString());
        }

        db.close();
        //読み出し成功
        return ret;

    }

    /**
     * 登録された検索サイトを読み出す
     *
     * @param ids List<Integer>
     * @param site_names List<String>
     * @param site_urls List<String>
     * @param site_offsets List<Integer>
     * @return 登録件数
     */
    public int read(List<Integer> ids, List<String> site_names, List<String> site_urls, List<Integer> site_offsets) {
        //DB読み出し
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        try {
            Cursor c = db.query(TABLE_NAME, new String[]{"_id", "site_name", "site_url", "site_offset"},
                    null, null, null, null, null);

            //データ件数が0の場合、0を返して処理を抜ける
            if (c.getCount() == 0) {
                c.close();
                db.close();
                return 0;
            }

            // Uses the same backward order as readAt so that list indexes line up with readAt
            // positions; the editable column is not projected here.
            c.moveToLast();
            do {
                ids.add(c.getInt(0));
                site_names.add(c.getString(1));
                site_urls.add(c.getString(2));
                site_offsets.add(c.getInt(3));

                MyLog.d(new Throwable(), " site_name = " + c.getString(0) + " site_url = " + c.getString(1));
                count++;
            } while (c.moveToPrevious());
            c.close();
        } catch (SQLException e) {
            MyLog.e(new Throwable(), e.toString());
        }

        db.close();
        // 読み出し成功
        return count;
    }

    /**
     * 選択した辞書サイトを削除
     * @param site_name 辞書名
     */
    public void delete(String site_name) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Removes every row with that name, built-in sites included, because nothing checks
            // editable.
            db.delete(TABLE_NAME, "site_name = ?", new String[]{site_name});

        } catch (SQLException e) {
            MyLog.e(new Throwable(), e.toString());
        }

        db.close();
    }

    /**
     * 指定IDの辞書サイトを削除
     * @param id _id
     */
    public void delete(int id) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            // Because _id is the primary key, this removes at most one row.
            db.delete(TABLE_NAME, "_id = ?", new String[]{String.valueOf(id)});

        } catch (SQLException e) {
            MyLog.e(new Throwable(), e.toString());
        }

        db.close();
    }

    /**
     * Search Site Listを初期化する
     */
    public void deleteTable() {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.execSQL("drop table if exists " + TABLE_NAME);
            // Recreating through onCreate removes user-added sites and restores the three built-in
            // ones, the same result as onUpgrade.
            onCreate(db);
        } catch (SQLException e) {
            MyLog.e(new Throwable(), e.toString());
        }
        db.close();
    }

}
