// Stand-in for the Google consent SDK's form, which no registry here serves: a plain dialog that
// offers the options the builder was given, keeps the choice in ConsentInformation and tells the
// listener.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm
{
	private final Context mContext;
	private final List<ConsentStatus> mOptions;
	private final ConsentFormListener mListener;
	private AlertDialog mDialog;

	private ConsentForm(Builder builder)
	{
		mContext = builder.mContext;
		mOptions = builder.mOptions;
		mListener = builder.mListener;
	}

	/**
	 * Reports loaded at once, unlike the Google consent SDK, which loads its form in a web view
	 * first.
	 */
	public void load()
	{
		if (mListener != null)
			mListener.onConsentFormLoaded();
	}

	public void show()
	{
		CharSequence[] items = new CharSequence[mOptions.size()];
		for (int i = 0; i < items.length; i++)
			items[i] = mOptions.get(i) == ConsentStatus.PERSONALIZED
					? "Personalized ads" : "Non-personalized ads";
		mDialog = new AlertDialog.Builder(mContext)
				.setTitle("Ad consent")
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ConsentStatus status = mOptions.get(which);
						ConsentInformation.getInstance(mContext).setConsentStatus(status);
						if (mListener != null)
							mListener.onConsentFormClosed(status, false);
					}})
				.show();
	}

	public boolean isShowing()
	{
		return mDialog != null && mDialog.isShowing();
	}

	public static class Builder
	{
		private final Context mContext;
		private final List<ConsentStatus> mOptions = new ArrayList<ConsentStatus>();
		private ConsentFormListener mListener;

		/**
		 * The privacy URL is ignored here; the SDK's form links to it.
		 */
		public Builder(Context context, URL privacyUrl)
		{
			mContext = context;
		}

		public Builder withPersonalizedAdsOption()
		{
			mOptions.add(ConsentStatus.PERSONALIZED);
			return this;
		}

		public Builder withNonPersonalizedAdsOption()
		{
			mOptions.add(ConsentStatus.NON_PERSONALIZED);
			return this;
		}

		public Builder withListener(ConsentFormListener listener)
		{
			mListener = listener;
			return this;
		}

		public ConsentForm build()
		{
			return new ConsentForm(this);
		}
	}
}
