// Stand-in for the Google consent SDK, which no registry here serves: the user's ad-consent status.
package com.google.ads.consent;

public enum ConsentStatus
{
	UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
