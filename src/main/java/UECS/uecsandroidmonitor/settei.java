/*
 * Shows the preference screen built from R.xml.settings, whose keys are the ones the monitor reads
 * back as allrecv, room, region, order and scale.
 */
package UECS.uecsandroidmonitor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen opened from the 設定 menu. The preferences in R.xml.settings are stored in the
 * default SharedPreferences, which MainActivity reads on resume.
 */
public class settei extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
