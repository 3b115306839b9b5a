/*
 * Declares an activity that adds nothing to the platform Activity.
 */
package jp.fenritor.ussy.activities;

import android.app.Activity;

public class DropBoxActivity extends Activity {
}
