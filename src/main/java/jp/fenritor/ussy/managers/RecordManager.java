package jp.fenritor.ussy.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

import jp.fenritor.ussy.common.CommonUtil;
import jp.fenritor.ussy.common.MyLog;

/**
 * Keeps one row per day in each of two tables in record.db, keyed by the date text in DATE_FORMAT.
 * Reads return maps keyed by that same text.
 */
public class RecordManager {
    /**
     * The date is zero-padded text, so its text order matches calendar order. The "date ASC" query
     * and the "between" ranges depend on this.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Created by the first getInstance call. Every later call returns that same object and ignores
     * its context.
     */
    private static RecordManager _instance = null;
    
    public class ActivityData {
        public String date = "";
        public int draw_num = 0;
        public int ok_num = 0;
        public int ng_num = 0;
    }
    
    public class StudyTimeData {
        public String date = "";
        public long study_time = 0;
    }
    
    /**
     * The unique date column allows at most one row per day. Each add method first looks up
     * today's row, then either updates it or inserts a new one.
     */
    private class RecordSQLiteHelper extends SQLiteOpenHelper {
        private static final String DB_NAME = "record.db";
        private static final int DB_VERSION = 2;
        private static final String TABLE_NAME_ACTIVITY = "activity_record";
        private static final String TABLE_NAME_STUDY_TIME = "studytime_record";

        public RecordSQLiteHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + TABLE_NAME_ACTIVITY + " ("
                    + "_id integer primary key autoincrement, "
                    + "date text  unique not null , "
                    + "draw_num integer, "
                    + "ok_num integer, "
                    + "ng_num integer"
                    + ");");
            db.execSQL("create table " + TABLE_NAME_STUDY_TIME + " ("
                    + "_id integer primary key autoincrement, "
                    + "date text unique not null , "
                    + "study_time integer not null"
                    + ");");
        }

        /**
         * This only logs. An existing record.db keeps its tables and rows unchanged when
         * DB_VERSION changes.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            MyLog.i(new Throwable(), "record.db Upgrade start");
        }

        public void addDrawNum() {
            addActivity("draw_num");
        }
        public void addAnswerOk() {
            addActivity("ok_num");
        }
        public void addAnswerNg() {
            addActivity("ng_num");
        }
        
        /**
         * Adds diff milliseconds to today's row, or creates that row with diff as its value. The
         * date is read at call time, so a session running past midnight is booked entirely to the
         * day it ends.
         */
        public void addStudyTime(long diff) {
            String date = CommonUtil.getCurrentTimeStr(DATE_FORMAT);
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = readStudyTime(db, date, null);
            if (cursor.moveToNext()) {
                // レコードの加算
                int idxStudyTime = cursor.getColumnIndex("study_time");
                int study_time = (int)(cursor.getInt(idxStudyTime) + diff);
                ContentValues values = new ContentValues();
                values.put("study_time", study_time);
                String whereClause = "date = ?";
                String[] whereArgs = new String[] { date };
                db.update(
                        TABLE_NAME_STUDY_TIME,
                        values,
                        whereClause,
                        whereArgs);
            } else {
                // レコードの追加
                ContentValues values = new ContentValues();
                values.put("date", date);
                values.put("study_time", diff);
                db.insert(TABLE_NAME_STUDY_TIME, null, values);
            }
            cursor.moveToFirst();
            cursor.close();
        }
        
        /**
         * Only days that have a row appear in the result. A day with no activity is absent rather
         * than zero, and an empty table gives an empty map.
         */
        public Map<String, ActivityData> getActivities(String startDate, String endDate) {
            Map<String, ActivityData> dataMap = new HashMap<String, ActivityData>();
            
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = readActivity(db, startDate, endDate);
            while (cursor.moveToNext()) {
                ActivityData data = new ActivityData();
                int idxDate = 0;
                int idxDrawNum = 0;
                int idxOkNum = 0;
                int idxNgNum = 0;
                idxDate = cursor.getColumnIndex("date");
                idxDrawNum = cursor.getColumnIndex("draw_num");
                idxOkNum = cursor.getColumnIndex("ok_num");
                idxNgNum = cursor.getColumnIndex("ng_num");
                data.date = cursor.getString(idxDate);
                data.draw_num = cursor.getInt(idxDrawNum);
                data.ok_num = cursor.getInt(idxOkNum);
                data.ng_num = cursor.getInt(idxNgNum);
                
                // データの追加
                dataMap.put(data.date, data);
            }
            cursor.moveToFirst();
            cursor.close();
            
            return dataMap;
        }
        
        public String getStudyTimeFirstDate() {
            return getFirstDate(TABLE_NAME_STUDY_TIME);
        }

        public String getActivityFirstDate() {
            return getFirstDate(TABLE_NAME_ACTIVITY);
        }

        public Map<String, StudyTimeData> getStudyTime(String startDate, String endDate) {
            Map<String, StudyTimeData> dataMap = new HashMap<String, StudyTimeData>();
            
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = readStudyTime(db, startDate, endDate);
            while (cursor.moveToNext()) {
                StudyTimeData data = new StudyTimeData();
                int idxDate = 0;
                int idxStudyTime = 0;
                idxDate = cursor.getColumnIndex("date");
                idxStudyTime = cursor.getColumnIndex("study_time");
                data.date = cursor.getString(idxDate);
                data.study_time = cursor.getInt(idxStudyTime);
                
                // データの追加
                dataMap.put(data.date, data);
            }
            cursor.moveToFirst();
            cursor.close();
            
            return dataMap;
        }
        
        /**
         * ダミーデータをせっと
         */
        public void setDummyData() {
            SQLiteDatabase db = this.getWritableDatabase();
            // Goes back up to 99 days from today and skips every i divisible by 3, so today (i =
            // 0) is never filled. A day that already has a row keeps its values.
            for (int i=0;i<100;i++) {
                if (i % 3 != 0) {
                    String date = CommonUtil.getTimeStr(DATE_FORMAT, 0, 0, -i);
                    // 既存のレコードを確認
                    Cursor cursor = readActivity(db, date, null);
                    if (cursor.moveToNext()) {
                        cursor.close();
                    } else {
                        ContentValues values = new ContentValues();
                        values.put("date", date);
                        values.put("draw_num", (int)(Math.random()*100));
                        values.put("ok_num", (int)(Math.random()*100));
                        values.put("ng_num", (int)(Math.random()*100));
                        db.insert(TABLE_NAME_ACTIVITY, null, values);
                        cursor.close();
                    }
                }
            }
            db.close();
        }

        public void clearActivities() {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_NAME_ACTIVITY, null, null);
        }
        
        public void clearStudyTime() {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete(TABLE_NAME_STUDY_TIME, null, null);
        }
        
        /**
         * Returns the earliest date in the table, or an empty string when the table has no rows.
         */
        private String getFirstDate(String tableName) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.query(
                    tableName,
                    new String[]{"date"},
                    null,
                    null,
                    null, null, 
                    "date ASC",
                    "1"
            );
            String first = "";
            if (cursor.moveToNext()) {
                int idxStudyTime = cursor.getColumnIndex("date");
                first = cursor.getString(idxStudyTime);
            }
            cursor.moveToFirst();
            cursor.close();
            return first;
        }
        
        /**
         * 勉強時間を読み取る
         * @param startDate 無し=null
         * @param endDate 無し=null
         */
        private Cursor readStudyTime(SQLiteDatabase db, String startDate, String endDate) {
            final String[] COLUMNS = new String[]{
                    "date", "study_time",
            };
            // With startDate null, every row is returned. With endDate null or equal to startDate,
            // only that one day is returned. Otherwise both ends are included, and a start later
            // than the end matches nothing.
            if (startDate == null) {
                // すべて
                return db.query(
                        TABLE_NAME_STUDY_TIME,
                        COLUMNS,
                        null,
                        null,
                        null,
                        null, null);
            } else if (endDate == null || startDate.equals(endDate)) {
                // 一日だけ
                String whereClause = "date = ?";
                String[] whereArgs = new String[] { startDate };
                return db.query(
                        TABLE_NAME_STUDY_TIME,
                        COLUMNS,
                        whereClause,
                        whereArgs,
                        null,
                        null, null);
            } else {
                // 指定期間
                String whereClause = "date between ? and ?";
                String[] whereArgs = new String[] { startDate, endDate };
                return db.query(
                        TABLE_NAME_STUDY_TIME,
                        COLUMNS,
                        whereClause,
                        whereArgs,
                        null,
                        null, null);
            }
        }

        /**
         * Uses the same three cases as readStudyTime, applied to activity_record.
         */
        private Cursor readActivity(SQLiteDatabase db, String startDate, String endDate) {
            final String[] COLUMNS = new String[]{
                    "date", "draw_num", "ok_num", "ng_num"
            };
            if (startDate == null) {
                // すべて
                return db.query(
                        TABLE_NAME_ACTIVITY,
                        COLUMNS,
                        null,
                        null,
                        null,
                        null, null);
            } else if (endDate == null || startDate.equals(endDate)) {
                // 一日だけ
                String whereClause = "date = ?";
                String[] whereArgs = new String[] { startDate };
                return db.query(
                        TABLE_NAME_ACTIVITY,
                        COLUMNS,
                        whereClause,
                        whereArgs,
                        null,
                        null, null);
            } else {
                // 指定期間
                String whereClause = "date between ? and ?";
                String[] whereArgs = new String[] { startDate, endDate };
                return db.query(
                        TABLE_NAME_ACTIVITY,
                        COLUMNS,
                        whereClause,
                        whereArgs,
                        null,
                        null, null);
            }
        }
        
        /**
         * 行動の数をアップ
         * @param strColumn
         */
        private void addActivity(String strColumn) {
            // Rows are looked up by today's date text, so the counts start again from a new row
            // each day.
            String date = CommonUtil.getCurrentTimeStr(DATE_FORMAT);
            SQLiteDatabase db = this.getWritableDatabase();
            // 既存のレコードを確認
            Cursor cursor = readActivity(db, date, null);
            if (cursor.moveToNext()) {
                // レコードの加算
                int idxCardNum = cursor.getColumnIndex(strColumn);
                int draw_num = cursor.getInt(idxCardNum);
                draw_num += 1;
                ContentValues values = new ContentValues();
                values.put(strColumn, draw_num);
                String whereClause = "date = ?";
                String[] whereArgs = new String[] { date };
                db.update(
                        TABLE_NAME_ACTIVITY,
                        values,
                        whereClause,
                        whereArgs);
            } else {
                // レコードの追加
                ContentValues values = new ContentValues();
                // A new row starts all three counts at 0 and sets only the requested one to 1.
                // Later increments therefore always read a stored number.
                values.put("date", date);
                values.put("draw_num", 0);
                values.put("ok_num", 0);
                values.put("ng_num", 0);
                if (strColumn.equals("draw_num")) {
                    values.put("draw_num", 1);
                } else if (strColumn.equals("ok_num")) {
                    values.put("ok_num", 1);
                } else if (strColumn.equals("ng_num")) {
                    values.put("ng_num", 1);
                }
                db.insert(TABLE_NAME_ACTIVITY, null, values);
            }
            cursor.moveToFirst();
            cursor.close();
        }
    }
    
    

    RecordSQLiteHelper _sql;
    
    public RecordManager(Context context) {
        _sql = new RecordSQLiteHelper(context);
    }

    /**
     * インスタンスを返す。
     * @param context
     * @return
     */
    public static RecordManager getInstance(Context context) {
        // Only the context from the first call reaches the helper.
        if (_instance == null) {
            _instance = new RecordManager(context);
        }
        return _instance;
    }

    public void addDrawNum() {
        _sql.addDrawNum();
    }

    public void addOkNum() {
        _sql.addAnswerOk();
    }

    public void addNgNum() {
        _sql.addAnswerNg();
    }

    /**
     * endStudy measures from this value. Without an earlier startStudy, the added diff is the
     * whole current epoch time in milliseconds.
     */
    private long studyStartTime = 0;
    public void startStudy() {
        MyLog.i(new Throwable(), "start study");
        studyStartTime = System.currentTimeMillis();
    }
    public void endStudy() {
        MyLog.i(new Throwable(), "end study");
        // Measured from the most recent startStudy. A second endStudy with no new start adds the
        // time again, counted from the same start.
        long diff = System.currentTimeMillis() - studyStartTime;
        _sql.addStudyTime(diff);
    }

    /**
     * 
     * @param startIndex 開始日（今日から何日前か）
     * @param num 開始日からの日数
     */
    public Map<String, ActivityData> getActivities(int startIndex, int num) {
        // startDate <= DBの条件 <= endDate
        final int from = -startIndex;
        // The range is inclusive and spans num + 1 dates. For example, startIndex 6 and num 6 give
        // from -6 and to 0: the seven dates from six days ago through today.
        final int to = num + from;
        final String endDate = CommonUtil.getTimeStr(DATE_FORMAT, 0, 0, to);
        final String startDate = CommonUtil.getTimeStr(DATE_FORMAT, 0, 0, from);
        Map<String, ActivityData> activities = _sql.getActivities(startDate, endDate);
        return activities;
    }
    

    /**
     * 
     * @param startIndex 開始日（今日から何日前か）
     * @param num 開始日からの日数
     */
    public Map<String, StudyTimeData> getStudyTime(int startIndex, int num) {
        // startDate <= DBの条件 <= endDate
        final int from = -startIndex;
        // Same day arithmetic as getActivities: startIndex 6 and num 6 cover the seven dates
        // ending today.
        final int to = num + from;
        final String endDate = CommonUtil.getTimeStr(DATE_FORMAT, 0, 0, to);
        final String startDate = CommonUtil.getTimeStr(DATE_FORMAT, 0, 0, from);
        return _sql.getStudyTime(startDate, endDate);
    }
    
    /**
     * デバッグ用のダミーデータ
     */
    public void setDummyData() {
        _sql.setDummyData();
    }
    
    public String getStudyTimeFirstDate() {
        return _sql.getStudyTimeFirstDate();
    }

    public String getActivityFirstDate() {
        return _sql.getActivityFirstDate();
    }
    
    /**
     * Deletes every row from both tables. The tables themselves and the singleton remain.
     */
    public void clearAll() {
        _sql.clearActivities();
        _sql.clearStudyTime();
    }

}
