package jp.fenritor.ussy.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.firebase.crash.FirebaseCrash;

import java.util.Arrays;

import jp.fenritor.ussy.utsuserundesu.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * value, sharedpreference周りのヘルパークラス
 */
public class ResourceHelper {
    /**
     * 最後に生成されたインスタンスを保持します。
     */
    private static ResourceHelper instance;

    /**
     * アプリがアクティベートされているかどうかのフラグ
     */
    protected static boolean _isKeyAuthed = false;

    protected Context _context;
    protected SharedPreferences _sp;
    protected SharedPreferences _spForSettings;
    protected SharedPreferences.Editor _editor;
    protected SharedPreferences.Editor _editorForSettings;

    /**
     * Keeps a context and opens two preference files: the common one named by key_sp_common and
     * the default settings file. Each file gets one editor for the life of this object, so every
     * put is only staged until the matching commit method runs.
     */
    public ResourceHelper(Context context) {
        this._context = context;
        // _context has to be assigned before this line, because getSPKey() reads it to name the
        // file.
        this._sp = _context.getSharedPreferences(getSPKey(), Context.MODE_PRIVATE);
        this._spForSettings = PreferenceManager.getDefaultSharedPreferences(_context);
        this._editor = _sp.edit();
        this._editorForSettings = _spForSettings.edit();

        // Every construction replaces the shared instance, so getInstance hands out the most
        // recently built helper.
        instance = this;
    }

    /**
     * ResourceHelperのインスタンスを返す
     *
     * @return インスタンス
     */
    public static ResourceHelper getInstance() {
        // Returns null until some constructor has run.
        return instance;
    }

    /**
     * アプリがアクティベートされているかどうかのセットメソッド
     */
    public void setIsKeyAuthed(boolean b) {
        // The flag is static, so setting it through any instance changes it for all of them.
        _isKeyAuthed = b;
    }

    /**
     * Contextからリソースを返す
     *
     */
    public Resources getResource() { return this._context.getResources(); }

    /**
     * Contextからej_modeを返す(static版)
     * @param context Context
     * @return ej_modeの値
     */
    public static boolean isEJMode(Context context) {
        // The static variants take a Context so callers can read these values before any helper
        // has been built.
        return context.getResources().getBoolean(R.bool.ej_mode);
    }

    /**
     * 自身のコンテキストからmemory_modeを返す
     * @return memory_modeの値
     */
    public boolean isMemoryMode() {
        return this._context.getResources().getBoolean(R.bool.memory_mode);
    }

    /**
     * Contextからis_advertisementを返す(static版)
     * @param context Context
     * @return true: 広告あり false: 広告なし
     */
    public static boolean isAdvertisement(Context context) {
        return context.getResources().getBoolean(R.bool.advertisement);
    }

    /**
     * 自身のコンテキストからis_advertisementを返す
     * @return true: 広告あり false: 広告なし
     */
    public boolean isAdvertisement() { return this._context.getResources().getBoolean(R.bool.advertisement); }

    /**
     * 共通のシェアードプリファレンスキーの取得（static版)
     * @param context Context
     * @return シェアードプリファレンスキー
     */
    public static String getSPKey(Context context) { return context.getString(R.string.key_sp_common); }

    /**
     * 共通のシェアードプリファレンスキーの取得
     * @return シェアードプリファレンスキー
     */
    public String getSPKey() { return this._context.getString(R.string.key_sp_common); }

    /**
     * app_nameを取得
     * @param context Context
     * @return アプリ名
     */
    public static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    /**
     * app_nameを取得
     * @return アプリ名
     */
    public  String getAppName() {
        return this._context.getString(R.string.app_name);
    }

    /**
     * valuesのstringを取得
     * @param context Context
     * @param id valueId
     * @return stringの値
     */
    public static String getString(Context context, int id) {
        return context.getString(id);
    }

    /**
     * 自身のコンテキストを使ってvaluesのstringを取得
     * @param id valueId
     * @return stringの値
     */
    public  String getString(int id) {
        return this._context.getString(id);
    }

    /**
     * valuesのintegerを取得
     * @param context Context
     * @param id valueId
     * @return intの値
     */
    public static int getInt(Context context, int id) {
        return context.getResources().getInteger(id);
    }

    /**
     * 自身のコンテキストを使ってvaluesのintegerを取得
     * @param id valueId
     * @return intの値
     */
    public  int getInt(int id) {
        return this._context.getResources().getInteger(id);
    }

    /**
     * SharedPreferenceの値を取得(static版)
     * @param context Context
     * @param sp SharedPreferences
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return Stringの値
     */
    public static String getStringFromSp(Context context, SharedPreferences sp, int id, String defaultValue) {
        // The id is a string resource whose text becomes the preference key, so the same id always
        // reaches the same entry for reading and writing.
        return sp.getString(context.getString(id), defaultValue);
    }

    /**
     * SharedPreferenceの値を取得
     * @param key SharedPreferenceのキー
     * @param defaultValue デフォルトの値
     * @return Stringの値
     */
    public String getStringFromSp(String key, String defaultValue) {
        // Overloads taking a key use the literal string, which must equal the resource text if the
        // same entry is also reached by id.
        return this._sp.getString(key, defaultValue);
    }

    /**
     * 自身のインスタンスのSharedPreferenceの値を取得
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return Stringの値
     */
    public String getStringFromSp(int id, String defaultValue) {
        return this._sp.getString(_context.getString(id), defaultValue);
    }

    /**
     * 自身のインスタンスのsettingsのSharedPreferenceの値を取得
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return Stringの値
     */
    public String getStringFromSpForSettings(int id, String defaultValue) {
        // Settings reads go to the default preferences file, a separate store from _sp, so a value
        // written with putToSp is not seen here.
        return this._spForSettings.getString(_context.getString(id), defaultValue);
    }

    /**
     * SharedPreferenceの値を取得(static版)
     * @param context Context
     * @param sp SharedPreferences
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return intの値
     */
    public static int getIntFromSp(Context context, SharedPreferences sp, int id, int defaultValue) {
        return sp.getInt(context.getString(id), defaultValue);
    }

    /**
     * SharedPreferenceの値を取得
     * @param key SharedPreferenceのキー
     * @param defaultValue デフォルトの値
     * @return Intの値
     */
    public int getIntFromSp(String key, int defaultValue) {
        return this._sp.getInt(key, defaultValue);
    }

    /**
     * 自身のインスタンスのSharedPreferenceの値を取得
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return intの値
     */
    public int getIntFromSp(int id, int defaultValue) {
        return this._sp.getInt(_context.getString(id), defaultValue);
    }

    /**
     * 自身のインスタンスのsettingsのSharedPreferenceの値を取得
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return intの値
     */
    public int getIntFromSpForSettings(int id, int defaultValue) {
        return this._spForSettings.getInt(_context.getString(id), defaultValue);
    }

    /**
     * SharedPreferenceの値を取得(static版)
     * @param context Context
     * @param sp SharedPreferences
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return longの値
     */
    public static long getLongFromSp(Context context, SharedPreferences sp,int id, long defaultValue) {
        return sp.getLong(context.getString(id), defaultValue);
    }

    /**
     * SharedPreferenceの値を取得
     * @param key SharedPreferenceのキー
     * @param defaultValue デフォルトの値
     * @return longの値
     */
    public  long getLongFromSp(String key, long defaultValue) {
        return this._sp.getLong(key, defaultValue);
    }

    /**
     * 自身のインスタンスのSharedPreferenceの値を取得
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return longの値
     */
    public long getLongFromSp(int id, long defaultValue) {
        return this._sp.getLong(_context.getString(id), defaultValue);
    }

    /**
     * 自身のインスタンスのsettingsのSharedPreferenceの値を取得
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return longの値
     */
    public long getLongFromSpForSettings(int id, long defaultValue) {
        return this._spForSettings.getLong(_context.getString(id), defaultValue);
    }

    /**
     * SharedPreferenceの値を取得(static版)
     * @param context Context
     * @param sp SharedPreferences
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return floatの値
     */
    public static float getFloatFromSp(Context context, SharedPreferences sp,int id, float defaultValue) {
        return sp.getFloat(context.getString(id), defaultValue);
    }

    /**
     * 自身のインスタンスのSharedPreferenceの値を取得
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return floatの値
     */
    public  float getFloatFromSp(int id, float defaultValue) {
        return this._sp.getFloat(_context.getString(id), defaultValue);
    }

    /**
     * 自身のインスタンスのSharedPreferenceの値を取得
     * @param key SharedPreferenceのキー
     * @param defaultValue デフォルトの値
     * @return floatの値
     */
    public  float getFloatFromSp(String key, float defaultValue) {
        return this._sp.getFloat(key, defaultValue);
    }

    /**
     * 自身のインスタンスのsettingsのSharedPreferenceの値を取得
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return floatの値
     */
    public float getFloatFromSpForSettings(int id, float defaultValue) {
        return this._spForSettings.getFloat(_context.getString(id), defaultValue);
    }

    /**
     * 自身のインスタンスのsettingsのSharedPreferenceの値を取得
     * @param key SharedPreferenceのキー
     * @param defaultValue デフォルトの値
     * @return floatの値
     */
    public float getFloatFromSpForSettings(String key, float defaultValue) {
        return this._spForSettings.getFloat(key, defaultValue);
    }

    /**
     * SharedPreferenceの値を取得(static版)
     * @param context Context
     * @param sp SharedPreferences
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return booleanの値
     */
    public static boolean getBooleanFromSp(Context context, SharedPreferences sp, int id, boolean defaultValue) {
        return sp.getBoolean(context.getString(id), defaultValue);
    }

    /**
     * 自身のインスタンスのSharedPreferenceの値を取得
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return booleanの値
     */
    public boolean getBooleanFromSp(int id, boolean defaultValue) {
        return this._sp.getBoolean(this._context.getString(id), defaultValue);
    }

    /**
     * 自身のインスタンスのSharedPreferenceの値を取得
     * @param key SharedPreferenceのキー
     * @param defaultValue デフォルトの値
     * @return booleanの値
     */
    public boolean getBooleanFromSp(String key, boolean defaultValue) {
        return this._sp.getBoolean(key, defaultValue);
    }

    /**
     * 自身のインスタンスのsettingsのSharedPreferenceの値を取得
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return booleanの値
     */
    public boolean getBooleanFromSpForSettings(int id, boolean defaultValue) {
        return this._spForSettings.getBoolean(this._context.getString(id), defaultValue);
    }

    /**
     * 自身のインスタンスのSharedPreferenceからboolean配列を取得
     * @param id valueId
     * @param defaultValue デフォルトの値
     * @return boolean配列
     */
    public boolean[] getBooleanArrayFromSp(int id, boolean[] defaultValue) {
        // A missing key and a stored empty string both fall back to defaultValue.
        String str = _sp.getString(_context.getString(id), "");
        if(!str.isEmpty()) {
            try {
                JSONArray jArray = new JSONArray(str);
                // An empty JSON array is treated like a missing value and also returns
                // defaultValue.
                if(jArray.length() > 0) {
                    boolean[] b = new boolean[jArray.length()];
                    for(int i = 0; i < jArray.length(); i++) {
                        // getBoolean throws on any element it cannot read as a boolean, which
                        // abandons the whole array rather than a single slot.
                        b[i] = jArray.getBoolean(i);
                    }
                    // For example, stored text "[true,false]" gives a two-element array {true,
                    // false}.
                    return b;
                }
            } catch (JSONException e) {
                // Malformed text is reported, and then the method falls through to defaultValue
                // instead of propagating the exception.
                FirebaseCrash.report(e);
            }
        }
        return defaultValue;
    }
    
    /**
     * SharedPreferenceに値を入れる
     * @param id valueId
     * @param value 結果
     */
    public void putToSp(int id, String value) {
        // This is only staged on the shared editor; nothing reaches disk until commitSp() is
        // called.
        this._editor.putString(getString(id), value);
    }

    /**
     * SharedPreferenceに値を入れる
     * @param key SharedPreferenceのキー
     * @param value 結果
     */
    public void putToSp(String key, String value) {
        this._editor.putString(key, value);
    }

    /**
     * SharedPreferenceに値を入れる
     * @param id valueId
     * @param value 結果
     */
    public void putToSp(int id, int value) {
        this._editor.putInt(getString(id), value);
    }

    /**
     * SharedPreferenceに値を入れる
     * @param key SharedPreferenceのキー
     * @param value 結果
     */
    public void putToSp(String key, int value) {
        this._editor.putInt(key, value);
    }

    /**
     * SharedPreferenceに値を入れる
     * @param id valueId
     * @param value 結果
     */
    public void putToSp(int id, float value) {
        this._editor.putFloat(getString(id), value);
    }

    /**
     * SharedPreferenceに値を入れる
     * @param id valueId
     * @param value 結果
     */
    public void putToSp(int id, long value) {
        this._editor.putLong(getString(id), value);
    }
    /**
     * SharedPreferenceに値を入れる
     * @param key SharedPreferenceのキー
     * @param value 結果
     */
    public void putToSp(String key, float value) {
        this._editor.putFloat(key, value);
    }

    /**
     * SharedPreferenceに値を入れる
     * @param id valueId
     * @param value 結果
     */
    public void putToSp(int id, boolean value) {
        this._editor.putBoolean(getString(id), value);
    }

    /**
     * SharedPreferenceに値を入れる
     * @param key SharedPreferenceのキー
     * @param value 結果
     */
    public void putToSp(String key, boolean value) {
        this._editor.putBoolean(key, value);
    }

    /**
     * SharedPreferenceに値を入れる
     * @param id valueId
     * @param value 結果
     */
    public void putToSp(int id, boolean[] value) {
        // 配列を1要素として包んだJSONの外側の括弧を外して保存する
        String saveString = new JSONArray(Arrays.asList(value)).toString();
        // Drops the first and last character. For example "[[true,false]]" becomes "[true,false]",
        // which is the form getBooleanArrayFromSp parses.
        saveString = saveString.substring(1, saveString.length() - 1);
        this._editor.putString(getString(id), saveString);
    }

    /**
     * SharedPreferenceにcommitする
     */
    public void commitSp() { this._editor.commit(); }

    /**
     * SharedPreferenceを初期化する
     */
    public void resetSp() {
        //記憶していた値を削除
        this._editor.clear();
        // Android applies clear before any puts in the same commit, so values staged on this
        // editor but not yet committed are still written after the wipe.
        this._editor.commit();
    }

    /**
     * Settingsの値をSharedPreferenceに入れる
     * @param id valueId
     * @param value 結果
     */
    public void putToSpForSettings(int id, String value) {
        // This is staged on the settings editor; only commitSpForSettings() persists it, and
        // commitSp() does not.
        this._editorForSettings.putString(getString(id), value);
    }

    /**
     * Settingsの値をSharedPreferenceに入れる
     * @param id valueId
     * @param value 結果
     */
    public void putToSpForSettings(int id, int value) {
        this._editorForSettings.putInt(getString(id), value);
    }

    /**
     * Settingsの値をSharedPreferenceに入れる
     * @param id valueId
     * @param value 結果
     */
    public void putToSpForSettings(int id, float value) {
        this._editorForSettings.putFloat(getString(id), value);
    }

    /**
     * Settingsの値をSharedPreferenceに入れる
     * @param id valueId
     * @param value 結果
     */
    public void putToSpForSettings(int id, boolean value) {
        this._editorForSettings.putBoolean(getString(id), value);
    }

    /**
     * Settingsにcommitする
     */
    public void commitSpForSettings() {
        // commit writes synchronously on the calling thread.
        this._editorForSettings.commit();
    }

    /**
     * SharedPreferenceを初期化する
     */
    public void resetSpOfSettings() {
        //記憶していた値を削除
        this._editorForSettings.clear();
        this._editorForSettings.commit();
    }

    public boolean isKeyAuthed() {
        return false;
    }
}
