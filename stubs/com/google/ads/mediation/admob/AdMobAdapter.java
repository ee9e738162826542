// Stand-in for the AdMob mediation adapter of the Google Mobile Ads SDK, which no registry here
// serves: only the class that keys an ad request's network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter
{
}
