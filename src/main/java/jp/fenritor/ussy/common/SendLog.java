/*
 * Sends Firebase Analytics events. Each call gets the FirebaseAnalytics instance for the given
 * context, puts one or two parameters into a fresh Bundle and logs the event under its name. The
 * named helpers fix the event name, and all but clickDialogBtn and selectList also fix the
 * parameter key to "name". No state is kept between calls.
 */
package jp.fenritor.ussy.common;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SendLog {
	public static final String INITIAL_STATE = "initial_state";
	public static final String SHOW_SCREEN = "show_screen";
	public static final String SHOW_DIALOG = "show_dialog";

	/**
	 *  送信処理
	 * @param context
	 * @param event
	 * @param key
	 * @param val
	 */
	public static void sendLog(Context context, String event, String key, String val) {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		Bundle bundle = new Bundle();
		bundle.putString(key, val);
		analytics.logEvent(event, bundle);
	}

	/**
	 * If key1 equals key2, the second putString replaces the first, so only val2 is sent.
	 */
	public static void sendLog(Context context, String event, String key1, String val1, String key2, String val2) {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		Bundle bundle = new Bundle();
		bundle.putString(key1, val1);
		bundle.putString(key2, val2);
		analytics.logEvent(event, bundle);
	}

	public static void sendLog(Context context, String event, String key, boolean val) {
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
		Bundle bundle = new Bundle();
		// Stored with putBoolean, so the parameter carries a boolean rather than the text "true"
		// or "false".
		bundle.putBoolean(key, val);
		analytics.logEvent(event, bundle);
	}

	/**
	 * 画面表示
	 * @param context
	 * @param val
	 */
	public static void showScreen(Context context, String val) {
		sendLog(context, SHOW_SCREEN, "name", val);
	}

	/**
	 * ダイアログ表示
	 * @param context
	 * @param val
	 */
	public static void showDialog(Context context, String val) {
		sendLog(context, SHOW_DIALOG, "name", val);
	}

	/**
	 * 広告読み込み
	 * @param context
	 * @param val
	 */
	public static void loadAd(Context context, String val) {
		sendLog(context, "load_ad", "name", val);
	}

	/**
	 * アプリ内ボタンクリック
	 * @param context
	 * @param val
	 */
	public static void clickControlBtn(Context context, String val) {
		sendLog(context, "click_control_btn", "name", val);
	}

	/**
	 * ダイアログボタンクリック
	 * @param context
	 * @param key
	 * @param val
	 */
	public static void clickDialogBtn(Context context, String key, String val) {
		// Unlike the screen, dialog, ad and control-button helpers, the caller chooses the
		// parameter key here.
		sendLog(context, "click_dialog_btn", key, val);
	}

	public static void selectList(Context context, String key, String val) {
		sendLog(context, "select_list", key, val);
	}
}
