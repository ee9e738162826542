// Stand-in for the Google Mobile Ads SDK's ad request, which no registry here serves: it keeps the
// network extras that the app adds, so the AdView stand-in can show what was asked for.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest
{
	private final Map<Class<?>, Bundle> mExtras;

	private AdRequest(Map<Class<?>, Bundle> extras)
	{
		mExtras = extras;
	}

	public Bundle getNetworkExtrasBundle(Class<?> adapterClass)
	{
		return mExtras.get(adapterClass);
	}

	public static class Builder
	{
		private final Map<Class<?>, Bundle> mExtras = new HashMap<Class<?>, Bundle>();

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras)
		{
			mExtras.put(adapterClass, networkExtras);
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(new HashMap<Class<?>, Bundle>(mExtras));
		}
	}
}
