/*
 * Settings screen built entirely from the preferences resource; it holds no fields and leaves
 * saving each change to the preference framework.
 */
package com.raldania.downloadcalc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {

	// Changes go to the default preferences, where Calc's preferenceListener picks them up.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
