package cz.dordelia.android.spackman;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import cz.dordelia.android.library.privacy.PrivacyHelper;

/**
 * The settings that ActTabs and Storage read (prefNoSystem, prefMultiSelect, prefShowPkgName), and
 * the entry that withdraws the ad-consent choice.
 */
public class Preferences extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		findPreference("prefRevokeConsent").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				PrivacyHelper.showRevokeDialog(Preferences.this);
				return true;
			}});
	}
}
