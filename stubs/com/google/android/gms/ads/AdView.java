// Stand-in for the Google Mobile Ads SDK's banner, which no registry here serves and which is not
// rebuilt: a plain line of text that says whether the loaded request asked for non-personalized ads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

public class AdView extends TextView
{
	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void loadAd(AdRequest request)
	{
		Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
		boolean npa = extras != null && "1".equals(extras.getString("npa"));
		setText(npa ? "Ad: non-personalized" : "Ad: personalized");
	}

	public void resume() {}

	public void pause() {}

	public void destroy() {}
}
