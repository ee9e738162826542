/*
 * Checks the ad-consent flow through PrivacyHelper and the consent form. The first start asks, the
 * answer is stored in _prefAdsPersonalized and later starts skip the question. The revoke dialog
 * keeps the answer on its negative button and removes it on its positive one, so the question
 * returns on the next resume.
 */
package cz.dordelia.android.spackman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import cz.dordelia.android.library.privacy.PrivacyHelper;

import org.junit.Test;

public class PrivacyTest extends AppTestBase
{
	private String banner()
	{
		return ((TextView) act.findViewById(R.id.adView)).getText().toString();
	}

	private void restart()
	{
		// A full teardown makes the following start a new activity that must read the stored
		// answer.
		controller.pause().stop().destroy();
		start();
	}

	@Test
	public void personalizedChoiceIsStoredAndUsedByTheNextStart()
	{
		start();
		assertEquals("Ad consent", shadowOf(dialog()).getTitle());
		assertTrue(dialog().isShowing());
		shadowOf(dialog()).clickOnItem(0);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		assertTrue(prefs.getBoolean("_prefAdsPersonalized", false));
		restart();
		assertFalse(dialog().isShowing());
		assertEquals("Ad: personalized", banner());
	}

	@Test
	public void nonPersonalizedChoiceIsKeptUntilRevokedThenAskedAgain()
	{
		start();
		shadowOf(dialog()).clickOnItem(1);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		assertFalse(prefs.getBoolean("_prefAdsPersonalized", true));
		// Pause and resume alone must not ask again once an answer is stored.
		controller.pause().resume();
		assertFalse(dialog().isShowing());

		PrivacyHelper.showRevokeDialog(act);
		assertEquals("Revoke ad consent", shadowOf(dialog()).getTitle());
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		runTasks();
		assertFalse(prefs.getBoolean("_prefAdsPersonalized", true));

		PrivacyHelper.showRevokeDialog(act).show();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		// Revoking removes the key rather than writing false.
		assertFalse(prefs.contains("_prefAdsPersonalized"));

		controller.pause().resume();
		assertEquals("Ad consent", shadowOf(dialog()).getTitle());
		assertTrue(dialog().isShowing());
	}
}
