/*
 * Tests the actions offered when a row of either ActTabs list is tapped. Each test prepares
 * packages or backup folders, starts the activity, taps a row, picks an entry of the action dialog
 * and drains the held tasks. It then checks toasts, started intents, files under the external
 * files folder and both list adapters. Installed rows offer backup, uninstall, market, open, share
 * and app details as entries 0 to 5. Backed-up rows offer restore, delete, market and share as
 * entries 0 to 3. Install outcomes arrive as new intents built by result.
 */
package cz.dordelia.android.spackman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class ActionsTest extends AppTestBase
{
	private Intent nextStarted()
	{
		// Robolectric removes the intent it returns, so each call yields the next one, and null
		// once none is left. Tests use that null to prove nothing was started.
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void backupCopiesTheApkAndRefreshesBothLists()
	{
		start();
		// With no extra packages the device lists only the app itself, so row 0 is its own row.
		action(R.id.tabs_installed_list, 0, 0);
		assertEquals("Backup finished.", ShadowToast.getTextOfLatestToast());
		// The expected layout is one folder per backup, named by the package, "-" and the version
		// name, holding an apk of the same name.
		File apk = new File(ctx.getExternalFilesDir(null), SELF_ID + "/" + SELF_ID + ".apk");
		// Equal lengths show the whole apk was copied.
		assertEquals(new File(ctx.getApplicationInfo().sourceDir).length(), apk.length());
		assertEquals(1, list(R.id.tabs_backedup_list).getCount());
		assertEquals(Boolean.TRUE, item(R.id.tabs_installed_list, 0).get("both"));
	}

	@Test
	public void backupOfAMissingApkFails() throws Exception
	{
		// The label "Gone" sorts before the app's own label under the default name order, so this
		// package is row 0 and the app is row 1.
		install("com.example.gone", "Gone", 10, false);
		start();
		// The row's "apk" path now points at nothing, so the copy has no source.
		new File((String) item(R.id.tabs_installed_list, 0).get("apk")).delete();
		action(R.id.tabs_installed_list, 0, 0);
		assertEquals("Backup failed.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(R.id.tabs_backedup_list).getCount());
		// a split that cannot be copied fails the backup as well
		item(R.id.tabs_installed_list, 1).put("splits", new String[] {"/missing/split_a.apk"});
		// Row 1's base apk still exists, so only the missing split path from the edited row map
		// can fail this backup.
		action(R.id.tabs_installed_list, 1, 0);
		assertEquals("Backup failed.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(R.id.tabs_backedup_list).getCount());
	}

	@Test
	public void uninstallStartsTheSystemScreen()
	{
		start();
		action(R.id.tabs_installed_list, 0, 1);
		Intent i = nextStarted();
		assertEquals(Intent.ACTION_DELETE, i.getAction());
		assertEquals("package:" + PKG, i.getDataString());
	}

	@Test
	public void installedActionsStartTheirIntents()
	{
		start();
		action(R.id.tabs_installed_list, 0, 2);
		assertEquals("market://details?id=" + PKG, nextStarted().getDataString());
		action(R.id.tabs_installed_list, 0, 3);
		// Opening the app itself is expected to resolve to its launcher activity, ActTabs.
		assertEquals(new ComponentName(ctx, ActTabs.class), nextStarted().getComponent());
		action(R.id.tabs_installed_list, 0, 4);
		// The started intent carries the send intent under EXTRA_INTENT, as a chooser does.
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// An installed app is shared by a file URI of its sourceDir, while a backup goes through
		// the FileProvider.
		assertEquals(Uri.fromFile(new File(ctx.getApplicationInfo().sourceDir)), send.getParcelableExtra(Intent.EXTRA_STREAM));
		action(R.id.tabs_installed_list, 0, 5);
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());
	}

	@Test
	public void openWithoutLauncherShowsAToast() throws Exception
	{
		// No launcher activity is registered for this package, so open has nothing to start.
		install("com.example.nolaunch", "A", 10, false);
		start();
		action(R.id.tabs_installed_list, 0, 3);
		assertNull(nextStarted());
		assertEquals("This app cannot be opened.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreCommitsOneSessionThatReportsBack() throws Exception
	{
		backupSelf();
		start();
		action(R.id.tabs_backedup_list, 0, 0);
		PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
		List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
		assertEquals(1, sessions.size());
		// Marking the session a success makes the shadow installer fire the status receiver given
		// at commit. That receiver reaches the test as a started activity aimed at ActTabs.
		shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
		Intent result = nextStarted();
		assertEquals(PKG + ".PACKAGE_INSTALLED_ACTION", result.getAction());
		assertEquals(new ComponentName(ctx, ActTabs.class), result.getComponent());
	}

	@Test
	public void restoreOfAVanishedBackupFails() throws Exception
	{
		File dir = backupSelf();
		start();
		// The files are removed after start, so the row stays in the list while its folder is
		// gone.
		new File(dir, SELF_ID + ".apk").delete();
		dir.delete();
		action(R.id.tabs_backedup_list, 0, 0);
		assertEquals("Restore failed.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ctx.getPackageManager().getPackageInstaller().getAllSessions().size());
		assertNull(nextStarted());
	}

	@Test
	public void installResultsAreShown()
	{
		start();
		// newIntent delivers each status through the activity's onNewIntent. Success gives a
		// toast, a failure gives a dialog with the installer's message, and an unknown code gives
		// a generic message.
		controller.newIntent(result(PackageInstaller.STATUS_SUCCESS, null));
		assertEquals("Package installed.", ShadowToast.getTextOfLatestToast());

		controller.newIntent(result(PackageInstaller.STATUS_FAILURE_STORAGE, "disk full"));
		assertEquals("Install failed", shadowOf(dialog()).getTitle());
		assertEquals("disk full", shadowOf(dialog()).getMessage());

		// 12345 matches none of the PackageInstaller status constants.
		controller.newIntent(result(12345, null));
		assertEquals("The installer returned an unknown result.", shadowOf(dialog()).getMessage());
	}

	@Test
	public void onlyTheTrustedInstallerMayConfirm()
	{
		ComponentName trusted = new ComponentName("com.google.android.packageinstaller",
				"com.android.packageinstaller.InstallStart");
		// Registering the installer component lets the confirm intent resolve on the Robolectric
		// device.
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(trusted);
		start();
		Intent confirm = new Intent().setComponent(trusted);
		controller.newIntent(result(PackageInstaller.STATUS_PENDING_USER_ACTION, null)
				.putExtra(Intent.EXTRA_INTENT, confirm));
		assertEquals(trusted, nextStarted().getComponent());

		// This mutates the same confirm object, so the next result carries the read-URI grant
		// flag, and the test expects it to be refused.
		confirm.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		controller.newIntent(result(PackageInstaller.STATUS_PENDING_USER_ACTION, null)
				.putExtra(Intent.EXTRA_INTENT, confirm));
		assertNull(nextStarted());
		assertEquals("The installer asked to open an app that is not trusted, so the install was stopped.",
				shadowOf(dialog()).getMessage());

		// A confirm intent aimed at the app's own ActTabs is not started either.
		controller.newIntent(result(PackageInstaller.STATUS_PENDING_USER_ACTION, null)
				.putExtra(Intent.EXTRA_INTENT, new Intent().setComponent(new ComponentName(PKG, ActTabs.class.getName()))));
		assertNull(nextStarted());
	}

	private static Intent result(int status, String message)
	{
		// The message may be null, as in the success case.
		return new Intent(PKG + ".PACKAGE_INSTALLED_ACTION")
				.putExtra(PackageInstaller.EXTRA_STATUS, status)
				.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
	}

	@Test
	public void deleteAsksThenRemovesTheBackup() throws Exception
	{
		File dir = backupSelf();
		start();
		action(R.id.tabs_backedup_list, 0, 1);
		assertEquals("Delete backup", shadowOf(dialog()).getTitle());
		// Nothing is deleted until the positive button is pressed and the delete task is drained.
		dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		assertFalse(dir.exists());
		assertEquals(0, list(R.id.tabs_backedup_list).getCount());
		// The installed row's "both" becomes FALSE here, not null as before any pairing.
		assertEquals(Boolean.FALSE, item(R.id.tabs_installed_list, 0).get("both"));
	}

	@Test
	public void deleteOfAVanishedBackupFails() throws Exception
	{
		File dir = backupSelf();
		start();
		action(R.id.tabs_backedup_list, 0, 1);
		// The folder vanishes between opening the dialog and confirming it, so the delete finds
		// nothing and the row stays.
		new File(dir, SELF_ID + ".apk").delete();
		dir.delete();
		dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		assertEquals("Could not delete the backup.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(R.id.tabs_backedup_list).getCount());
	}

	@Test
	public void backupIsSentThroughTheFileProvider() throws Exception
	{
		backupSelf();
		start();
		action(R.id.tabs_backedup_list, 0, 2);
		assertEquals("market://details?id=" + PKG, nextStarted().getDataString());
		action(R.id.tabs_backedup_list, 0, 3);
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Unlike installed apps, a backup is shared as a content URI of the app's FileProvider
		// with a read grant.
		assertEquals("content", uri.getScheme());
		assertEquals(PKG + ".fileprovider", uri.getAuthority());
		assertTrue(uri.getPath().endsWith(SELF_ID + "/" + SELF_ID + ".apk"));
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void multiSelectButtonsActOnCheckedRows() throws Exception
	{
		backupSelf();
		start();
		// runTasks lets the lists rebind in multi-choice mode with their button bars.
		shadowOf(act).clickMenuItem(R.id.tabs_opts_multiselect);
		runTasks();
		act.findViewById(R.id.tabs_backup).performClick();
		assertEquals("Nothing selected.", ShadowToast.getTextOfLatestToast());
		ListView installed = list(R.id.tabs_installed_list);
		installed.setItemChecked(0, true);
		act.findViewById(R.id.tabs_uninstall).performClick();
		assertEquals(Intent.ACTION_DELETE, nextStarted().getAction());
		// The check is cleared once the uninstall has been started.
		assertFalse(installed.isItemChecked(0));
		list(R.id.tabs_backedup_list).setItemChecked(0, true);
		act.findViewById(R.id.tabs_restore).performClick();
		assertEquals(1, ctx.getPackageManager().getPackageInstaller().getAllSessions().size());
	}
}
