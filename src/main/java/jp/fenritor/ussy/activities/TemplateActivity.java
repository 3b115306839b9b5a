/*
 * Shows the template settings screen from XML, keeps the summaries of three slider list
 * preferences readable, and enables or disables dependent items from the chosen slider modes.
 * onCreate reads the saved values from the default SharedPreferences once to set summaries and
 * enabled states; afterwards onPreferenceChange repeats the same steps with each new value before
 * it is stored. The _keys table maps stored list values to the labels shown in summaries. Taps are
 * handled as on the setup screen: a confirmed delete-all clears text markers and a fixed set of
 * keys closes the screen returning the key.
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
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import jp.fenritor.ussy.common.MyLog;
import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.managers.TextManager;
import jp.fenritor.ussy.utsuserundesu.R;

public class TemplateActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	/**
	 * Same tag as the setup screen, so log lines from both screens look alike.
	 */
	private final String DBG_TAG = "MySetupActivity";
	private final String KEY_SETUP_SELECTED = "setup_selected";
	private final boolean _result = false;
	private TextManager _markerMgr;
	/**
	 * Each row pairs a stored value resource with its label resource; setSummary scans rows in
	 * order and takes the first match.
	 */
	private final int _keys[][] = {
		{R.string.val_slider_zoom, R.string.setup_slider_zoom},
		{R.string.val_slider_flip, R.string.setup_slider_flip},
		{R.string.val_slider_scroll, R.string.setup_slider_scroll},
		{R.string.val_slider_not_use, R.string.setup_slider_not_use},
		{R.string.val_image_format_jpeg, R.string.setup_image_format_jpeg},
		{R.string.val_image_format_png, R.string.setup_image_format_png},
		{R.string.val_image_format_org, R.string.setup_image_format_org},
	};
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);
		this._markerMgr = TextManager.getInstance();
		GoogleAnalyticsHelper.getInstance(this).trackScreen("Template");
		
        // Must run before the lookups below, since findPreference returns null for any key not
        // present in this XML.
        addPreferencesFromResource(R.xml.template);

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		setSummaryFromSP(sharedPref, R.string.key_setup_slider_r);
		setSummaryFromSP(sharedPref, R.string.key_setup_slider_l);
		setSummaryFromSP(sharedPref, R.string.key_setup_slider_b);
		
		// Enable or Disable
		setSliderBEnable(sharedPref.getString(getString(R.string.key_setup_slider_b), ""));

		// R and L display items are enabled unless their slider is set to not-use.
		setSliderREnable(!sharedPref.getString(getString(R.string.key_setup_slider_r), "").equals(getString(R.string.val_slider_not_use)));
		setSliderLEnable(!sharedPref.getString(getString(R.string.key_setup_slider_l), "").equals(getString(R.string.val_slider_not_use)));
	}

	@SuppressWarnings("deprecation")
	private void setSummaryFromSP(SharedPreferences sharedPref, int resId){
		ListPreference listPreference = (ListPreference)findPreference(getText(resId));
		listPreference.setOnPreferenceChangeListener(this);
		// Shows the stored value's label right away, before any change is made.
		setSummary(listPreference, sharedPref.getString(getString(resId), ""));
	}

	@SuppressWarnings("deprecation")
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		MyLog.d(DBG_TAG, "onPreferenceChange key=" + preference.getKey());
		if(newValue != null){
			// The listener is attached only in setSummaryFromSP, to list preferences, whose values
			// are strings.
			String newValueString = (String)newValue;
			// Uses newValue because this callback runs before the framework stores the new value.
			setSummary(preference, newValueString);
			GoogleAnalyticsHelper.getInstance(this).trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_setting_change, preference.getKey() + "-" + newValue.toString());
			if(preference.getKey().equals(getString(R.string.key_setup_slider_b))){
				setSliderBEnable(newValueString);
			}else if(preference.getKey().equals(getString(R.string.key_setup_slider_r))){
				setSliderREnable(!newValueString.equals(getString(R.string.val_slider_not_use)));
			}else if(preference.getKey().equals(getString(R.string.key_setup_slider_l))){
				setSliderLEnable(!newValueString.equals(getString(R.string.val_slider_not_use)));
			}else if(preference.getKey().equals(getString(R.string.key_setup_page_btn_pos))){
				// Sets the page-button-position-changed flag through ResourceHelper, then commitSp
				// is called on the same helper.
				ResourceHelper.getInstance().putToSp(R.string.key_sp_page_btn_pos_changed, true);
				ResourceHelper.getInstance().commitSp();
			}
			// Returning true lets the framework save the new value.
			return true;			
		}
		return false;
	}
	
	@SuppressWarnings("deprecation")
	private void setSliderBEnable(String newValue){
		Preference pref_display = findPreference(getText(R.string.key_setup_slider_b_display));
		Preference cat_edit = findPreference(getText(R.string.key_setup_cont_scroll));
		// Example: not-use disables both the display item and the cont-scroll item; scroll enables
		// display but disables cont-scroll; any other value enables both.
		if(newValue.equals(getString(R.string.val_slider_not_use))){
			pref_display.setEnabled(false);
			cat_edit.setEnabled(false);
		}else{
			pref_display.setEnabled(true);
			if(newValue.equals(getString(R.string.val_slider_scroll))){
				cat_edit.setEnabled(false);
			}else cat_edit.setEnabled(true);
		}
	}

	@SuppressWarnings("deprecation")
	private void setSliderREnable(Boolean isOk){
		Preference pref = findPreference(getText(R.string.key_setup_slider_r_display));
		pref.setEnabled(isOk);
	}

	@SuppressWarnings("deprecation")
	private void setSliderLEnable(Boolean isOk){
		Preference pref = findPreference(getText(R.string.key_setup_slider_l_display));
		pref.setEnabled(isOk);
	}

	@SuppressWarnings("deprecation")
	private void setSummary(Preference preference, String newValue){
		// A value found in no _keys row leaves the summary empty instead of showing the raw value.
		String summary = "";
		for(int i=0;i<_keys.length;i++){
			if(newValue.equals(getString(_keys[i][0]))){
				// For example, the stored zoom value yields the zoom label in square brackets.
				summary = "[" + getText(_keys[i][1]) + "]";
				break;
			}
		}
		preference.setSummary(summary);
	}
	
	@Override
    protected void onSaveInstanceState (Bundle outState){
    	super.onSaveInstanceState(outState);
	}
	  
	@SuppressWarnings("deprecation")
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference){
    	MyLog.d(DBG_TAG, "onPreferenceTreeClick key=" + preference.getKey());
    	GoogleAnalyticsHelper.getInstance(this).trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_setting_tap, preference.getKey());
    	// Same as on the setup screen: OK clears all markers via TextManager and finishes without
    	// a result, and this method does not wait for the answer.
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

    	// Listed keys close the screen and return the key under setup_selected with RESULT_OK.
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
    	// Runs for every key, including after finish(), so default handling such as nested screens
    	// still applies.
    	return super.onPreferenceTreeClick(preferenceScreen, preference);		  
    }
	
	public boolean getResult(){
		return this._result;
    }
}
