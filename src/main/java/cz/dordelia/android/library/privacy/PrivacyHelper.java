/*
 * Records in the default shared preferences, under _prefAdsPersonalized, whether personalized ads
 * may be requested, and offers static dialogs to read the privacy text or reset that choice.
 * handleConsent asks the consent SDK for the current status, and ConsentUpdatedListener gets the
 * answer. It writes the preference directly when the request is outside the EEA or the status is
 * already known; otherwise it loads a consent form whose listener shows it and stores the status
 * chosen on close. The two instance flags, shared by the nested listeners, stop repeated checks
 * after a success and stop a loaded form from being shown twice.
 */
package cz.dordelia.android.library.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.URL;

public class PrivacyHelper
{
	private Activity mActivity;
	private SharedPreferences mPrefs;
	/**
	 * mConsentUpdated is set once a consent update succeeds for this instance. mConsentShown stops
	 * the form from being shown twice while it is open.
	 */
	private boolean mConsentUpdated = false, mConsentShown = false;
	
	/**
	 * Preferences come from the default store, the same one the static helpers read, so the
	 * instance and static paths always see one value.
	 */
	public PrivacyHelper(Activity act)
	{
		mActivity = act;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
	}

	/**
	 * Setting the SDK status to UNKNOWN and removing the key makes personalizedAdsAllowed return
	 * false and makes the next handleConsent query the SDK again, because its early returns need
	 * the key to exist.
	 */
	public static Dialog showRevokeDialog(final Context ctx)
	{
		return new AlertDialog.Builder(ctx)
				.setTitle(R.string.consent_revoke_dlg_title)
				.setMessage(R.string.consent_revoke_dlg_text)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ConsentInformation.getInstance(ctx).setConsentStatus(ConsentStatus.UNKNOWN);
						PreferenceManager.getDefaultSharedPreferences(ctx)
							.edit().remove("_prefAdsPersonalized").apply();
					}})
				.setNegativeButton(R.string.btn_cancel, null)
				.show();
	}
	
	public static Dialog showPolicyDialog(final Context ctx)
	{
		// The message view is looked up after show(), when the dialog has built its views, so that
		// links in the HTML text can be clicked.
		AlertDialog dlg = new AlertDialog.Builder(ctx)
			.setTitle(R.string.privacy_title)
			.setMessage(Html.fromHtml(ctx.getString(R.string.privacy_text)))
			.setNeutralButton(R.string.btn_ok, null)
			.show();
		((TextView)dlg.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
		
		return dlg;
	}
	
	/**
	 * A missing key reads as false, so ads count as non-personalized until a choice is stored or
	 * after it is revoked.
	 */
	public static boolean personalizedAdsAllowed(final Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("_prefAdsPersonalized", false);
	}
	
	public void handleConsent()
	{
		// A stored false always skips the request, and a stored true skips it only after this
		// instance has had a successful update; with the key absent the SDK is queried every time.
		if (mPrefs.contains("_prefAdsPersonalized"))
		{
			if (!mPrefs.getBoolean("_prefAdsPersonalized", false)) 	// Personalized ads disabled, nothing to do
				return;
			else if (mConsentUpdated) 										// Personalized ads enabled and checked, nothing to do
				return;
		}
		
		try
		{
			String[] publisherIds = {"pub-0000000000000000"};
			// The answer arrives later in ConsentUpdatedListener; on failure
			// onFailedToUpdateConsentInfo does nothing, so the preferences stay as they were.
			ConsentInformation.getInstance(mActivity)
				.requestConsentInfoUpdate(publisherIds, new ConsentUpdatedListener());
		}
		catch(Throwable t) {}
	}
	
	private class ConsentUpdatedListener implements ConsentInfoUpdateListener
	{
		private ConsentForm mForm;
		
		@Override
		public void onConsentInfoUpdated(ConsentStatus consentStatus)
		{
			// Set before any branch, so any successful update counts, including one that goes on
			// to show a form.
			mConsentUpdated = true;
			try
			{
				ConsentInformation cinfo = ConsentInformation.getInstance(mActivity);
				
				// Example: outside the EEA, true is stored whatever consentStatus is; inside it,
				// PERSONALIZED stores true, NON_PERSONALIZED stores false, and UNKNOWN falls
				// through to the form.
				if (!cinfo.isRequestLocationInEeaOrUnknown())
				{
					// User not in EEA, allow personalized ads
					mPrefs.edit().putBoolean("_prefAdsPersonalized", true).apply();
					return;
				}
				else if (consentStatus != ConsentStatus.UNKNOWN)
				{
					mPrefs.edit().putBoolean("_prefAdsPersonalized", (consentStatus == ConsentStatus.PERSONALIZED)).apply();
					return;
				}
				
				// User is in EEA and did not yet specify personalization status
				ConsentForm.Builder builder = new ConsentForm.Builder(mActivity, new URL("http://policy.example/android_policy.html"));
				builder.withPersonalizedAdsOption();
				builder.withNonPersonalizedAdsOption();
				builder.withListener(new ConsentFormListenerImpl());
				// Kept in mForm because onConsentFormLoaded, called once load() completes, must
				// show this same instance.
				mForm = builder.build();
				mForm.load();
			}
			catch(Throwable t) {}
		}

		@Override
		public void onFailedToUpdateConsentInfo(String errorDescription) {}
		
		private class ConsentFormListenerImpl extends ConsentFormListener
		{
			@Override
			public void onConsentFormLoaded()
			{
				if (mConsentShown) return;
				
				try { mForm.show(); }
				catch (Throwable t) {}
				
				// The flag is set only when the form is really on screen, so a failed show() lets
				// a later load try again.
				if (mForm.isShowing()) mConsentShown = true;
			}

			@Override
			public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree)
			{
				// The form is gone, so a later handleConsent may show one again.
				mConsentShown = false;
				SharedPreferences.Editor e = mPrefs.edit();
				// Closing with UNKNOWN removes the key, so the next handleConsent asks the SDK
				// again; any other status stores true only for PERSONALIZED.
				if (consentStatus == ConsentStatus.UNKNOWN)
					e.remove("_prefAdsPersonalized");
				else e.putBoolean("_prefAdsPersonalized", (consentStatus == ConsentStatus.PERSONALIZED));
				e.apply();
			}
		}
	}
	
}
