/*
 * Shows a settings screen whose entries are inflated from the preferences XML resource when
 * created.
 */
package it.dranovik.superdownload_lite;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);
		

	}

}
