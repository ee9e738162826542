/*
 * Launches the app the way the launcher does and prints the loaded screen. main runs this class
 * through JUnitCore, prints each failure's trace and exits with 0 only on success. The test
 * resolves the launch intent to its activity class and waits for mFields.loaded. It then prints
 * each tab's label and rows, the status line, the banner and the title of any dialog still
 * showing.
 */
package cz.dordelia.android.spackman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/**
 * The app's start (README): ActTabs launched under Robolectric as the launcher launches it, then
 * what the screen holds once the lists are loaded. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	public static void main(String[] args)
	{
		// JUnitCore lets a plain java command run the class, outside the test task.
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		// The launcher intent's component names the entry activity, so the test starts whatever
		// the manifest declares. The cast below fails if that is not ActTabs.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Activity act = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		ActTabs tabs = (ActTabs) act;
		// This class does not extend AppTestBase, so the load is not held on a paused executor.
		// The loop idles the main looper every 10 ms, giving up after 1000 rounds, about 10
		// seconds.
		for (int i = 0; i < 1000 && !tabs.mFields.loaded; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}

		// Robolectric's TabHost keeps the tabs in its shadow, not in the TabWidget
		TabHost host = tabs.getTabHost();
		int[] lists = {R.id.tabs_installed_list, R.id.tabs_backedup_list};
		for (int t = 0; t < lists.length; t++)
		{
			host.setCurrentTab(t);
			System.out.println("[" + shadowOf(shadowOf(host).getCurrentTabSpec()).getIndicatorLabel() + "]");
			ListAdapter adapter = ((ListView) act.findViewById(lists[t])).getAdapter();
			// adapter != null skips a list that has no adapter.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			{
				Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
				System.out.println("  " + row.get("name") + " | " + row.get("verstr") + " | "
						+ row.get("datestr") + " | " + row.get("sizestr"));
			}
		}
		host.setCurrentTab(0);
		System.out.println(((TextView) act.findViewById(R.id.tabs_status)).getText());
		System.out.println(((TextView) act.findViewById(R.id.adView)).getText());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog was ever shown.
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
	}
}
