/*
 * Shows the settings screen built from the pref_ut XML and reports taps and value changes to
 * analytics. Taps are routed in onPreferenceTreeClick: the delete-all key opens a confirmation
 * dialog that clears all text markers through TextManager, and a fixed set of other keys closes
 * the screen, handing the tapped key back to the caller as the "setup_selected" extra with
 * RESULT_OK. Any tap also reaches the default PreferenceActivity handling.
 */
package jp.fenritor.ussy.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.common.SendLog;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.managers.TextManager;
import jp.fenritor.ussy.utsuserundesu.R;

public class SetupActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private final String DBG_TAG = "MySetupActivity";
	/**
	 * Extra name carrying the tapped preference key in the result Intent.
	 */
	private final String KEY_SETUP_SELECTED = "setup_selected";
	
	private final boolean _result = false;
	private TextManager _markerMgr;	
	
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views built from then on.
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		SendLog.showScreen(this, "setup");
		// TextManager is a shared singleton; its removeAll is what the delete confirmation
		// triggers.
		this._markerMgr = TextManager.getInstance();
		GoogleAnalyticsHelper.getInstance(this).trackScreen("Setup");
        // Uses the deprecated activity-level preference API, hence the suppression annotations on
        // these methods.
        addPreferencesFromResource(R.xml.pref_ut);
	}

	@SuppressWarnings("deprecation")
	private void setSummaryFromSP(SharedPreferences sharedPref, int resId){
		ListPreference listPreference = (ListPreference)findPreference(getText(resId));
		listPreference.setOnPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		MyLog.d(DBG_TAG, "onPreferenceChange key=" + preference.getKey());
		if(newValue != null){
			GoogleAnalyticsHelper.getInstance(this).trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_setting_change, preference.getKey() + "-" + newValue.toString());
			return true;			
		}
		return false;
	}	
	
	@Override
    protected void onSaveInstanceState (Bundle outState){
    	super.onSaveInstanceState(outState);
	}
	  
	@SuppressWarnings("deprecation")
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference){
    	MyLog.d(DBG_TAG, "onPreferenceTreeClick key=" + preference.getKey());
    	GoogleAnalyticsHelper.getInstance(this).trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_setting_tap, preference.getKey());
    	// The dialog is shown without waiting for an answer, so the method goes on to the checks
    	// below. OK clears all markers and closes the screen without setting a result; Cancel only
    	// dismisses the dialog.
    	if(preference.getKey().equals(getString(R.string.key_mkr_setting_delete_all))){
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setMessage(getString(R.string.marker_setting_dialog_delete))
    		.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				_markerMgr.removeAll();
    				finish();
    			}
    		})
    		.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    			}
    		});

    		AlertDialog alertDialog = builder.create();
    		alertDialog.show();
    	}

    	// Each listed key closes the screen and returns its key under setup_selected with
    	// RESULT_OK; a key not listed here leaves the screen open.
    	if(preference.getKey().equals(getString(R.string.key_setup_page_jump))
    	   || preference.getKey().equals(getString(R.string.key_setup_tutorial))
    	   || preference.getKey().equals(getString(R.string.key_setup_acceleration))
    	   || preference.getKey().equals(getString(R.string.key_setup_reset_settings))
    	   || preference.getKey().equals(getString(R.string.key_setup_reset_all))
			|| preference.getKey().equals(getString(R.string.key_setup_reset_bookmark_history))
    	   || preference.getKey().equals(getString(R.string.key_setup_rate_this_app))
    	   || preference.getKey().equals(getString(R.string.key_setup_license))
    	   || preference.getKey().equals(getString(R.string.key_setup_terms_of_service))
    	   || preference.getKey().equals(getString(R.string.key_mkr_setting_adjust))){
    		// 編集終了
    		Intent intent = new Intent();
    		intent.putExtra(KEY_SETUP_SELECTED, preference.getKey());
    		setResult(RESULT_OK, intent);
    		finish();
    	} 
    	// Called even after finish(), so the default handling, such as opening a nested screen,
    	// still runs for every key.
    	return super.onPreferenceTreeClick(preferenceScreen, preference);		  
    }
	
	public boolean getResult(){
		return this._result;
    }
}
