// Stand-in for the Google consent SDK, which no registry here serves: told when the ConsentForm
// stand-in has loaded and when the user has chosen.
package com.google.ads.consent;

public abstract class ConsentFormListener
{
	public void onConsentFormLoaded() {}

	public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {}
}
