/*
 * Shows the preference screen inflated from R.xml.pref2, with values saved through the platform
 * preference framework.
 */
package nu.welriza.moonstrike.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import nu.welriza.moonstrike.sub.R;
import nu.welriza.moonstrike.util.ThreadPolicy;

public class SecretSettingActivity extends PreferenceActivity {
	static final ThreadPolicy threadPolicy = new ThreadPolicy();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref2);
	}
}
