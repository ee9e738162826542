// Stand-in for the Google consent SDK, which no registry here serves: one instance per app that
// keeps the consent status in the app's shared preferences. No consent server can tell the
// location here, so it always counts as in the EEA or unknown.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation
{
	private static ConsentInformation sInstance;
	private final SharedPreferences mPrefs;

	private ConsentInformation(Context context)
	{
		mPrefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
	}

	public static synchronized ConsentInformation getInstance(Context context)
	{
		if (sInstance == null)
			sInstance = new ConsentInformation(context.getApplicationContext());
		return sInstance;
	}

	public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener)
	{
		listener.onConsentInfoUpdated(
				ConsentStatus.valueOf(mPrefs.getString("status", ConsentStatus.UNKNOWN.name())));
	}

	public void setConsentStatus(ConsentStatus status)
	{
		mPrefs.edit().putString("status", status.name()).apply();
	}

	public boolean isRequestLocationInEeaOrUnknown()
	{
		return true;
	}
}
