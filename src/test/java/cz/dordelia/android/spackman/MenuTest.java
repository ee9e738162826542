/*
 * Drives the ActTabs options menu. It covers the per-tab sort dialog and the sort it stores,
 * multi-select on both lists, and the Preferences screen feeding its switches back into the lists.
 * It also checks the privacy dialog's link and, below API 29, waiting for storage permission
 * before loading. names flattens a list into its row names, so the order can be compared as one
 * string.
 */
package cz.dordelia.android.spackman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class MenuTest extends AppTestBase
{
	private String names(int listId)
	{
		// Joins row names in adapter order, e.g. "Alpha <app> Zed".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list(listId).getCount(); i++)
			sb.append(item(listId, i).get("name")).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void sortIsChosenPerTabSavedAndUsedOnTheNextBind() throws Exception
	{
		install("com.example.alpha", "Alpha", 10, false);
		// Sizes of 10 and 100000 bytes bracket the app's own apk, as the expected descending order
		// shows.
		install("com.example.zed", "Zed", 100000, false);
		start();
		assertEquals("Alpha Spackman Zed", names(R.id.tabs_installed_list));
		shadowOf(act).clickMenuItem(R.id.tabs_opts_sort);
		shadowOf(dialog()).clickOnItem(2);
		// The negative button gives descending order: installed_sort_asc is saved as false.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		runTasks();
		assertEquals("Zed Spackman Alpha", names(R.id.tabs_installed_list));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		assertEquals(2, prefs.getInt("installed_sort_by", 0));
		assertFalse(prefs.getBoolean("installed_sort_asc", true));

		// On tab 1 the choice goes to backedup_sort_by, and the installed sort is left as it was.
		act.getTabHost().setCurrentTab(1);
		shadowOf(act).clickMenuItem(R.id.tabs_opts_sort);
		shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		assertEquals(1, prefs.getInt("backedup_sort_by", 0));
		assertEquals(2, prefs.getInt("installed_sort_by", 0));

		controller.destroy();
		// A fresh activity reads the saved sort, so the descending order returns without any menu
		// choice.
		start();
		assertEquals("Zed Spackman Alpha", names(R.id.tabs_installed_list));
	}

	@Test
	public void multiSelectTogglesBothLists()
	{
		start();
		shadowOf(act).clickMenuItem(R.id.tabs_opts_multiselect);
		runTasks();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(act).getBoolean("prefMultiSelect", false));
		assertEquals(ListView.CHOICE_MODE_MULTIPLE, list(R.id.tabs_installed_list).getChoiceMode());
		assertEquals(ListView.CHOICE_MODE_MULTIPLE, list(R.id.tabs_backedup_list).getChoiceMode());
		assertEquals(View.VISIBLE, act.findViewById(R.id.tabs_installed_actions).getVisibility());
		assertEquals(View.VISIBLE, act.findViewById(R.id.tabs_backedup_actions).getVisibility());
		// Toggling again gives single choice and hides the bars.
		shadowOf(act).clickMenuItem(R.id.tabs_opts_multiselect);
		runTasks();
		assertEquals(ListView.CHOICE_MODE_SINGLE, list(R.id.tabs_installed_list).getChoiceMode());
		assertEquals(View.GONE, act.findViewById(R.id.tabs_backedup_actions).getVisibility());
	}

	@Test
	public void preferencesScreenChangesTheLists() throws Exception
	{
		install("com.example.sys", "Sys", 10, true);
		start();
		shadowOf(act).clickMenuItem(R.id.tabs_opts_preferences);
		assertEquals(new ComponentName(ctx, Preferences.class), shadowOf(act).getNextStartedActivity().getComponent());
		// Robolectric does not launch activities that are only started, so the test builds
		// Preferences itself. Both activities share the default preferences.
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		ListView screen = prefs.getListView();
		runTasks();

		// Item 0 lets the system package in, and "Sys" sorts after the app's own label.
		shadowOf(screen).performItemClick(0);
		runTasks();
		assertEquals("Spackman Sys", names(R.id.tabs_installed_list));

		// Item 2 turns on package names in installed rows.
		shadowOf(screen).performItemClick(2);
		runTasks();
		View row = list(R.id.tabs_installed_list).getAdapter().getView(0, null, list(R.id.tabs_installed_list));
		assertEquals(PKG, ((TextView) row.findViewById(R.id.installed_row_pkgname)).getText().toString());

		// Item 1 turns on multi-select.
		shadowOf(screen).performItemClick(1);
		runTasks();
		assertEquals(ListView.CHOICE_MODE_MULTIPLE, list(R.id.tabs_installed_list).getChoiceMode());

		shadowOf(screen).performItemClick(3);
		// Item 3 is prefRevokeConsent, whose click listener shows PrivacyHelper's revoke dialog.
		assertEquals("Revoke ad consent", shadowOf(dialog()).getTitle());
	}

	@Test
	public void privacyPolicyHasWorkingLinks()
	{
		start();
		shadowOf(act).clickMenuItem(R.id.tabs_opts_privacy);
		assertEquals("Privacy policy", shadowOf(dialog()).getTitle());
		TextView message = dialog().findViewById(android.R.id.message);
		// LinkMovementMethod is what makes the URLSpan in the message respond to taps.
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
		assertEquals(1, links.length);
	}

	@Test
	public void belowApi29TheLoadWaitsForStoragePermission()
	{
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced to 28 to take the pre-29 path and restored in finally, because tests
		// share the process.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		try
		{
			start();
			assertFalse(act.mFields.loaded);
			ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

			// The test answers with request code 1 and a denial, which brings up the explanation
			// dialog.
			act.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
			assertEquals("Without storage access no backups can be made or read.", shadowOf(dialog()).getMessage());
			// The positive button finishes this activity and starts ActTabs again.
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			runTasks();
			assertTrue(act.isFinishing());
			assertEquals(new ComponentName(ctx, ActTabs.class), shadowOf(act).getNextStartedActivity().getComponent());

			act.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
			runTasks();
			assertTrue(act.mFields.loaded);
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
