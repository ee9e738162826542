// Stand-in for the Google consent SDK, which no registry here serves: told the status that
// ConsentInformation.requestConsentInfoUpdate found.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener
{
	void onConsentInfoUpdated(ConsentStatus consentStatus);

	void onFailedToUpdateConsentInfo(String errorDescription);
}
