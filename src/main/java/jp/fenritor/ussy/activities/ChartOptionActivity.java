/*
 * Shows the chart settings screen from an XML preference resource and keeps the summaries of the
 * chart-kind and date-format list preferences showing the label of the chosen value. onCreate
 * loads the screen, reads each stored value from the default SharedPreferences and registers this
 * activity as change listener. onPreferenceChange then refreshes the summary on each edit, and
 * both paths map value to label through setSummary and the _keys table.
 */
package jp.fenritor.ussy.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import jp.fenritor.ussy.helpers.GoogleAnalyticsHelper;
import jp.fenritor.ussy.utsuserundesu.R;

public class ChartOptionActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoogleAnalyticsHelper.getInstance(this).trackScreen("Chart option");

		this.addPreferencesFromResource(R.xml.chart_option);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		setSummaryFromSP(sp, R.string.key_chart_kind);
		setSummaryFromSP(sp, R.string.key_chart_date_format);
	}

	private void setSummaryFromSP(SharedPreferences sp, int key) {
		// The cast requires the preference under this key to be a ListPreference; the same key
		// string reads its stored value, and an unset value becomes "", which matches no row and
		// leaves the summary blank.
		ListPreference preference = (ListPreference)findPreference(this.getText(key));
		preference.setOnPreferenceChangeListener(this);
		String valKey = this.getString(key);
		String value = sp.getString(valKey, "");
		setSummary(preference, value);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (newValue != null) {
			GoogleAnalyticsHelper.getInstance(this).trackEvent(R.string.tr_cate_ui_event, R.string.tr_action_chart_option_change, preference.getKey() + "-" + newValue.toString());
			// Uses newValue rather than SharedPreferences because the listener runs before the new
			// value is stored; returning true lets it be saved, while a null value is rejected.
			setSummary(preference, (String)newValue);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each row pairs a stored value with its display label, and one table serves both preferences,
	 * so a value listed twice always resolves to the earlier row.
	 */
	private final int[][] _keys = {
			{R.string.val_chart_kind_3d_rate, R.string.chart_kind_3d_rate}
			,{R.string.val_chart_kind_3d_num, R.string.chart_kind_3d_num}
			,{R.string.val_chart_kind_2d_rate, R.string.chart_kind_2d_rate}
			,{R.string.val_chart_kind_2d_num, R.string.chart_kind_2d_num}

			,{R.string.val_chart_date_format_YY_MM_DD_hh_mm, R.string.chart_date_format_YY_MM_DD_hh_mm}
			,{R.string.val_chart_date_format_YY_MM_DD_hh, R.string.chart_date_format_YY_MM_DD_hh}
			,{R.string.val_chart_date_format_YY_MM_DD, R.string.chart_date_format_YY_MM_DD}
			,{R.string.val_chart_date_format_MM_DD_hh_mm, R.string.chart_date_format_MM_DD_hh_mm}
			,{R.string.val_chart_date_format_MM_DD_hh, R.string.chart_date_format_MM_DD_hh}
			,{R.string.val_chart_date_format_MM_DD, R.string.chart_date_format_MM_DD}
			,{R.string.val_chart_date_format_DD_hh_mm, R.string.chart_date_format_DD_hh_mm}
			,{R.string.val_chart_date_format_DD_hh, R.string.chart_date_format_DD_hh}
			,{R.string.val_chart_date_format_DD, R.string.chart_date_format_DD}

	};

	private void setSummary(Preference preference, String value) {
		String summary = "";

		for (int i = 0; i < _keys.length; i++) {
			// First match wins: a value equal to the text of val_chart_kind_2d_rate yields "["
			// plus the text of chart_kind_2d_rate plus "]".
			if (value.equals(this.getString(_keys[i][0]))) {
				summary = "[" + this.getText(_keys[i][1]) + "]";
				break;
			}
		}

		preference.setSummary(summary);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

	}
}
