/*
 * Base for the Robolectric tests. Before each test it routes AsyncTask work to a paused executor,
 * so background loads run only when runTasks drains them, and it clears the consent singleton.
 * start builds ActTabs and drains the first load. list, item, action and dialog reach the lists,
 * their row maps and the latest dialog. backupSelf and install put files and packages in place,
 * and tests call them before start so the first load sees them.
 */
package cz.dordelia.android.spackman;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ListView;

import com.google.ads.consent.ConsentInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

/** Starts ActTabs with its background tasks held until runTasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	static final String PKG = "cz.dordelia.android.spackman";
	/**
	 * Package plus version name; ListsTest reads the app's version name as "1.0".
	 */
	static final String SELF_ID = PKG + "-1.0";

	Context ctx;
	PausedExecutorService tasks;
	ActivityController<ActTabs> controller;
	ActTabs act;

	@Before
	public void holdTasks()
	{
		ctx = RuntimeEnvironment.getApplication();
		tasks = new PausedExecutorService();
		// Every AsyncTask now queues on tasks and waits for runAll.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// the consent stand-in keeps one instance per process, and tests share the process
		ReflectionHelpers.setStaticField(ConsentInformation.class, "sInstance", null);
	}

	@After
	public void dropTasks()
	{
		// shutdownNow drops still-queued tasks so none outlive the test.
		tasks.shutdownNow();
	}

	ActTabs start()
	{
		// setup runs create, start, postCreate, resume and makes the activity visible.
		controller = Robolectric.buildActivity(ActTabs.class).setup();
		act = controller.get();
		runTasks();
		return act;
	}

	void runTasks()
	{
		// Idling runs results posted to the main thread, which may queue further tasks. The loop
		// ends after a pass in which runAll found no task.
		do shadowOf(Looper.getMainLooper()).idle();
		while (tasks.runAll() > 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	ListView list(int id)
	{
		return act.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> item(int listId, int pos)
	{
		// Each adapter row is a map with keys such as "name", "apk" and "both".
		return (Map<String, Object>) list(listId).getAdapter().getItem(pos);
	}

	/** Taps a row and picks an entry of the action dialog that opens. */
	void action(int listId, int pos, int which)
	{
		shadowOf(list(listId)).performItemClick(pos);
		shadowOf(dialog()).clickOnItem(which);
		runTasks();
	}

	static AlertDialog dialog()
	{
		// Null until any AlertDialog has been shown; otherwise it is the most recent one, which
		// may be an older dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A backup of the app itself, as Storage.backup lays it out. */
	File backupSelf() throws Exception
	{
		File dir = new File(ctx.getExternalFilesDir(null), SELF_ID);
		dir.mkdirs();
		File apk = new File(dir, SELF_ID + ".apk");
		// Files.copy without REPLACE_EXISTING throws if the apk exists, so this is called once per
		// test.
		Files.copy(new File(ctx.getApplicationInfo().sourceDir).toPath(), apk.toPath());
		return dir;
	}

	/** Installs a package on the Robolectric device, with an apk file of the given size. */
	void install(String pkg, String label, long size, boolean system) throws Exception
	{
		File apk = File.createTempFile(pkg, ".apk");
		// setLength gives the apk the requested size, which the size sort in MenuTest relies on.
		try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) { f.setLength(size); }
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = "2.0";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.nonLocalizedLabel = label;
		pi.applicationInfo.sourceDir = apk.getAbsolutePath();
		// FLAG_SYSTEM marks the package for the system-app filter.
		pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(ctx.getPackageManager()).installPackage(pi);
	}
}
