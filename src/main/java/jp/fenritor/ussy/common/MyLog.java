/*
 * A static wrapper over android.util.Log offering five levels, v, d, i, w and e, each with the
 * same set of overloads. The Throwable overloads expect a Throwable created at the call site. They
 * read its first stack frame, build the tag from that frame's class name, and append the method
 * name and source line to the message. The Context and View overloads build the tag from the
 * argument's runtime class. The String overloads pass the tag through unchanged, or use the fixed
 * tag "MyLog". Every path checks the compile-time flag _valid before writing anything.
 */
package jp.fenritor.ussy.common;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class MyLog {
	/**
	 * Tag used only by the message-only overloads, which route through the (tag, msg) overload.
	 */
	private static final String TAG = "MyLog";

	/**
	 * デバッグ用
	 */
	private final static boolean _valid = true;
	
	/**
	 * VERBOSE出力
	 * @param tr Throwable
	 * @param msg ログ
	 */
	public static void v(Throwable tr, String msg) {
		// _valid is a static final constant, so setting it to false turns every overload into an
		// immediate return.
		if (!_valid)
			return;

		// elements[0] is the frame in which tr was constructed, so callers pass new Throwable() to
		// have their own class, method and line logged.
		StackTraceElement[] elements = tr.getStackTrace();
		// For example, new Throwable() in BrowserData.onUpgrade logs the tag "MyBrowserData" and
		// the message "browser Upgrade start[onUpgrade:N]", where N is the source line of that new
		// Throwable().
		Log.v(MyLog.createTag(elements[0]),
				MyLog.createMessage(elements[0], msg));
	}

	public static void v(Throwable tr) {
		// With an empty message, only the "[method:line]" suffix is logged.
		v(tr, "");
	}

	public static void v(Context ctx, String msg) {
		if (!_valid)
			return;

		// The tag comes from the runtime class of ctx, so a subclass is logged under its own short
		// name with "My" in front.
		Log.v(MyLog.createTag(ctx.getClass().getName()), msg);
	}

	public static void v(View view, String msg) {
		if (!_valid)
			return;

		// Same tag rule as the Context overload, applied to the View's runtime class.
		Log.v(MyLog.createTag(view.getClass().getName()), msg);
	}

	public static void v(String tag, String msg) {
		if (!_valid)
			return;

		// The tag is used exactly as given, with no "My" prefix.
		Log.v(tag, msg);
	}

	public static void v(String msg) {
		if (!_valid)
			return;

		// Goes through v(String, String), so _valid is checked a second time; the output tag is
		// always "MyLog".
		MyLog.v(TAG, msg);
	}

	/**
	 * DEBUG出力
	 * @param tr Throwable
	 * @param msg ログ
	 */
	public static void d(Throwable tr, String msg) {
		// The d, i, w and e overloads repeat the v overloads one for one; only the Log priority
		// differs.
		if (!_valid)
			return;

		StackTraceElement[] elements = tr.getStackTrace();
		Log.d(MyLog.createTag(elements[0]),
				MyLog.createMessage(elements[0], msg));
	}

	public static void d(Throwable tr) {
		d(tr, "");
	}

	public static void d(Context ctx, String msg) {
		if (!_valid)
			return;

		Log.d(MyLog.createTag(ctx.getClass().getName()), msg);
	}

	public static void d(View view, String msg) {
		if (!_valid)
			return;

		Log.d(MyLog.createTag(view.getClass().getName()), msg);
	}

	public static void d(String tag, String msg) {
		if (!_valid)
			return;

		Log.d(tag, msg);
	}

	public static void d(String msg) {
		if (!_valid)
			return;

		MyLog.d(TAG, msg);
	}

	/**
	 * INFO出力
	 * @param tr Throwable
	 * @param msg ログ
	 */
	public static void i(Throwable tr, String msg) {
		if (!_valid)
			return;

		StackTraceElement[] elements = tr.getStackTrace();
		Log.i(MyLog.createTag(elements[0]),
				MyLog.createMessage(elements[0], msg));
	}

	public static void i(Throwable tr) {
		i(tr, "");
	}

	public static void i(Context ctx, String msg) {
		if (!_valid)
			return;

		Log.i(MyLog.createTag(ctx.getClass().getName()), msg);
	}

	public static void i(View view, String msg) {
		if (!_valid)
			return;

		Log.i(MyLog.createTag(view.getClass().getName()), msg);
	}

	public static void i(String tag, String msg) {
		if (!_valid)
			return;

		Log.i(tag, msg);
	}

	public static void i(String msg) {
		if (!_valid)
			return;

		MyLog.i(TAG, msg);
	}

	/**
	 * WARNING出力
	 * @param tr Throwable
	 * @param msg ログ
	 */
	public static void w(Throwable tr, String msg) {
		if (!_valid)
			return;

		StackTraceElement[] elements = tr.getStackTrace();
		Log.w(MyLog.createTag(elements[0]),
				MyLog.createMessage(elements[0], msg));
	}

	public static void w(Throwable tr) {
		w(tr, "");
	}

	public static void w(Context ctx, String msg) {
		if (!_valid)
			return;

		Log.w(MyLog.createTag(ctx.getClass().getName()), msg);
	}

	public static void w(View view, String msg) {
		if (!_valid)
			return;

		Log.w(MyLog.createTag(view.getClass().getName()), msg);
	}

	public static void w(String tag, String msg) {
		if (!_valid)
			return;

		Log.w(tag, msg);
	}

	public static void w(String msg) {
		if (!_valid)
			return;

		MyLog.w(TAG, msg);
	}

	/**
	 * ERROR出力
	 * @param tr Throwable
	 * @param msg ログ
	 */
	public static void e(Throwable tr, String msg) {
		if (!_valid)
			return;

		StackTraceElement[] elements = tr.getStackTrace();
		Log.e(MyLog.createTag(elements[0]),
				MyLog.createMessage(elements[0], msg));
	}

	public static void e(Throwable tr) {
		e(tr, "");
	}

	public static void e(Context ctx, String msg) {
		if (!_valid)
			return;

		Log.e(MyLog.createTag(ctx.getClass().getName()), msg);
	}

	public static void e(View view, String msg) {
		if (!_valid)
			return;

		Log.e(MyLog.createTag(view.getClass().getName()), msg);
	}

	public static void e(String tag, String msg) {
		if (!_valid)
			return;

		Log.e(tag, msg);
	}

	public static void e(String msg) {
		if (!_valid)
			return;

		MyLog.e(TAG, msg);
	}

	private static String createTag(StackTraceElement element) {
		// getClassName gives the fully qualified name, so a tag from a stack frame matches the tag
		// the Context or View overloads give for the same class.
		return createTag(element.getClassName());
	}

	/**
	 * Drops the package and prefixes "My". For example, "jp.fenritor.ussy.data.BrowserData" becomes
	 * "MyBrowserData". A name with no dot stays whole, and a nested "A$B" becomes "MyA$B".
	 */
	private static String createTag(String name) {
		int index = name.lastIndexOf(".");
		// The test is index > 0, not >= 0, so a name that starts with its only dot keeps it:
		// ".Foo" becomes "My.Foo".
		if (index > 0)
			name = name.substring(index + 1);
		return "My" + name;
	}

	private static String createMessage(StackTraceElement element, String msg) {
		// The suffix comes after the caller's text; for example, msg "OK" logged from onClick
		// becomes "OK[onClick:N]".
		return msg + "[" + element.getMethodName() + ":" + element.getLineNumber()
				+ "]";
	}
}
