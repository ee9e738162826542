/*
 * Checks what ActTabs shows once loaded: the tab labels and icons, the installed and backed-up
 * rows, and the row views built from them. It also checks the free-space line, the ad banner,
 * updates on package broadcasts, moving backups out of an older folder, the menu guard while
 * loading, and the loaded data kept across recreation.
 */
package cz.dordelia.android.spackman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class ListsTest extends AppTestBase
{
	@Test
	public void startShowsTabsListsStatusAndBanner()
	{
		// Registers 1000 blocks in all, with 250 free and 250 available, for the data directory
		// the status line is expected to read.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250);
		start();
		TabHost host = act.getTabHost();
		assertEquals("Installed", shadowOf(shadowOf(host).getSpecByTag("Installed")).getIndicatorLabel());
		assertNotNull(shadowOf(shadowOf(host).getSpecByTag("Installed")).getIndicatorIcon());
		assertNotNull(shadowOf(shadowOf(host).getSpecByTag("Backed up")).getIndicatorIcon());
		// The loading overlay is hidden once both lists are loaded.
		assertEquals(View.GONE, act.findViewById(R.id.tabs_loading_layout).getVisibility());
		assertEquals(1, list(R.id.tabs_installed_list).getAdapter().getCount());
		assertEquals(0, list(R.id.tabs_backedup_list).getAdapter().getCount());
		// 250 blocks of 4096 bytes stay at 1000 kB, 1000 blocks pass 1000 kB and turn into MB
		assertEquals("1000.00 kB of 3.91 MB free", ((TextView) act.findViewById(R.id.tabs_status)).getText().toString());
		// In tests the banner is a TextView naming the ad mode. Without a consent answer it reads
		// non-personalized.
		assertEquals("Ad: non-personalized", ((TextView) act.findViewById(R.id.adView)).getText().toString());
	}

	@Test
	public void installedRowsLeaveOutSystemApps() throws Exception
	{
		install("com.example.sys", "Sys", 10, true);
		start();
		// The system package is left out under the default settings, so only the app's own row
		// remains.
		assertEquals(1, list(R.id.tabs_installed_list).getCount());
		Map<String, Object> self = item(R.id.tabs_installed_list, 0);
		assertEquals("Spackman", self.get("name"));
		assertEquals("1.0", self.get("verstr"));
		assertNotNull(self.get("datestr"));
		assertEquals(Boolean.FALSE, self.get("locked"));
		View row = list(R.id.tabs_installed_list).getAdapter().getView(0, null, list(R.id.tabs_installed_list));
		assertEquals(View.GONE, row.findViewById(R.id.installed_row_lock).getVisibility());
		// The package name stays empty until prefShowPkgName is turned on, which MenuTest does.
		assertEquals("", ((TextView) row.findViewById(R.id.installed_row_pkgname)).getText().toString());
		// With no backup, "both" is absent rather than FALSE.
		assertNull(self.get("both"));
	}

	@Test
	public void backupsAreReadAndPairedWithInstalledApps() throws Exception
	{
		backupSelf();
		// A backup folder without an apk inside is skipped, so only one backup row results.
		new File(ctx.getExternalFilesDir(null), "empty-1").mkdirs();
		start();
		assertEquals(1, list(R.id.tabs_backedup_list).getCount());
		Map<String, Object> backup = item(R.id.tabs_backedup_list, 0);
		assertEquals(SELF_ID, backup.get("id"));
		assertEquals("Spackman", backup.get("name"));
		assertEquals(Boolean.TRUE, backup.get("both"));
		View row = list(R.id.tabs_backedup_list).getAdapter().getView(0, null, list(R.id.tabs_backedup_list));
		// 0xffffff00 is opaque yellow in ARGB, the colour this paired backup's name is drawn in.
		assertEquals(0xffffff00, ((TextView) row.findViewById(R.id.backedup_row_appname)).getCurrentTextColor());
		assertEquals(Boolean.TRUE, item(R.id.tabs_installed_list, 0).get("both"));
	}

	@Test
	public void packageBroadcastsUpdateTheLists() throws Exception
	{
		start();
		install("com.example.app", "App", 10, false);
		// The package is installed before the broadcast, so the reload can find it.
		act.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
		runTasks();
		assertEquals(2, list(R.id.tabs_installed_list).getCount());
		act.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.app")));
		runTasks();
		assertEquals(1, list(R.id.tabs_installed_list).getCount());
		assertEquals("Spackman", item(R.id.tabs_installed_list, 0).get("name"));
	}

	@Test
	public void oldBackupsAreMovedOnStart() throws Exception
	{
		// The older layout keeps apks flat in a "spackman" folder. Start is expected to move each
		// into its own folder, named without ".apk", and then remove the old folder.
		File old = new File(Environment.getExternalStorageDirectory(), "spackman");
		old.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(old, "foo.bar-1.apk"))) { out.write(7); }
		start();
		assertTrue(new File(ctx.getExternalFilesDir(null), "foo.bar-1/foo.bar-1.apk").isFile());
		assertFalse(old.exists());
	}

	@Test
	public void menuWaitsForTheLoad()
	{
		// Without start's runTasks the load stays held, so the loading overlay is still up.
		controller = org.robolectric.Robolectric.buildActivity(ActTabs.class).setup();
		act = controller.get();
		assertEquals(View.VISIBLE, act.findViewById(R.id.tabs_loading_layout).getVisibility());
		shadowOf(act).clickMenuItem(R.id.tabs_opts_multiselect);
		assertEquals("Please wait until the lists are loaded.", ShadowToast.getTextOfLatestToast());
		// The guarded menu item writes no preference.
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(act).contains("prefMultiSelect"));
	}

	@Test
	public void rotationKeepsTheLoadedLists()
	{
		start();
		ActTabs.Fields fields = act.mFields;
		controller.recreate();
		act = controller.get();
		// The same Fields object survives recreate, and runAll finding no task shows nothing was
		// loaded again.
		assertSame(fields, act.mFields);
		assertEquals(0, tasks.runAll());
		assertEquals(1, list(R.id.tabs_installed_list).getCount());
	}
}
