/*
 * Keeps an in-memory catalog of installed packages and of APK backups kept in per-id folders under
 * the app's external files directory, pairing the two by a package-version id so each entry knows
 * whether it exists in both places. refresh rebuilds everything from the package manager and the
 * backup folders. backup, restore and delete act on one item map each and keep the lists in step.
 * A receiver registered in onCreate patches the lists when packages are added or removed, so
 * onCreate must run before anything else and onDestroy must follow it. moveStorage migrates flat
 * APK files from the prefBackupDir directory into the per-id folder layout.
 */
package cz.dordelia.android.spackman;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Storage {
  /**
   * Keyed by id. The lists below hold the very same map objects, so a "both" mark put through a
   * MapItem shows up in the list entry too.
   */
  private HashMap<String, MapItem> mMap = new HashMap<String, MapItem>();
  private ArrayList<Map<String, Object>> mInstalled =
    new ArrayList<Map<String, Object>>();
  private ArrayList<Map<String, Object>> mBackedUp =
    new ArrayList<Map<String, Object>>();

  private ActTabs mParent = null;
  private PackageManager mPM = null;
  /**
   * Stays null until refresh runs, and createItem leaves out "datestr" while it is null.
   */
  private DateFormat mDateFormat = null;

  void onCreate(ActTabs parent) {
    mParent = parent;
    mPM = parent.getPackageManager();

    // Package broadcasts carry a "package:" URI as data, so the filter needs this scheme or it
    // would never match them.
    IntentFilter il = new IntentFilter();
    il.addDataScheme("package");
    il.addAction(Intent.ACTION_PACKAGE_ADDED);
    il.addAction(Intent.ACTION_PACKAGE_REMOVED);
    mParent.registerReceiver(mInstallReceiver, il);
  }

  void onDestroy() {
    mParent.unregisterReceiver(mInstallReceiver);
  }

  /**
   * Pairs the installed item and the backed-up item that share one id. Either side may be null,
   * but the entry is removed from mMap once both are null.
   */
  private class MapItem {
    Map<String, Object> installed, backedUp;
    MapItem(Map<String, Object> installed, Map<String, Object> backedUp) {
      this.installed = installed;
      this.backedUp = backedUp;
    }
  }

  private void loadInstalled() {
    SharedPreferences pref =
      PreferenceManager.getDefaultSharedPreferences(mParent);
    // Unless the preference is turned off, system apps are left out of the installed list.
    boolean noSystem = pref.getBoolean("prefNoSystem", true);

    List<PackageInfo> lp = mPM.getInstalledPackages(0);
    if (lp == null)
      return;

    for (PackageInfo pi : lp) {
      if (noSystem && (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
        continue;

      addInstalled(pi);
    }
  }

  private void loadBackedUp() {
    // Each entry of the storage directory is treated as a backup folder whose name is the id.
    File files[] = new File(getStorageDir()).listFiles();
    if (files == null)
      return;

    for (File fi : files)
      addBackedUp(fi);
  }

  // Identifies an item by package name and version.
  private String getId(String pkg, String verstr) {
    // For example, package "com.example" with version "1.2" gives "com.example-1.2", which is also
    // the backup folder name.
    return pkg + "-" + verstr;
  }

  private static final String units[] = {"B", "kB", "MB", "GB", "TB"};

  /**
   * Divides by 1024 while the value is above 1000. For example, 1500 gives "1.46 kB", and 1048576
   * goes 1024 then 1.0, giving "1.00 MB". A value of 999 stays "999.00 B".
   */
  private String getSizeStr(Long size) {
    double sz = size.doubleValue();
    int i = 0;
    while (sz > 1000 && i < units.length) {
      sz /= 1024;
      ++i;
    }

    return String.format(Locale.ENGLISH, "%.2f %s", sz, units[i]);
  }

  /**
   * Returns null when the label or icon lookup throws, and callers then skip the package. Without
   * a sourceDir, the map lacks "apk", "size" and "date".
   */
  private Map<String, Object> createItem(PackageInfo pi) {
    Map<String, Object> item = new HashMap<String, Object>();
    try {
      item.put("name", mPM.getApplicationLabel(pi.applicationInfo));
      item.put("package", pi.packageName);
      item.put("icon", mPM.getApplicationIcon(pi.applicationInfo));
      item.put("verstr", pi.versionName);
      item.put("system", (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    } catch (Throwable e) {
      return null;
    }

    if (pi.applicationInfo.sourceDir != null) {
      try {
        // read the forward-lock flag from privateFlags via reflection,
        // fall back to the flags field when privateFlags does not exist
        try {
          Field privateFlags = pi.applicationInfo.getClass().getDeclaredField("privateFlags");
          privateFlags.setAccessible(true);

          // Any failure in the reflection is swallowed by the outer catch and leaves "locked"
          // unset rather than false.
          final int PRIVATE_FLAG_FORWARD_LOCK = 1 << 2;
          item.put("locked", (privateFlags.getInt(pi.applicationInfo) & PRIVATE_FLAG_FORWARD_LOCK) != 0);
        } catch (NoSuchFieldException e) {
          final int FLAG_FORWARD_LOCK = 1 << 29;
          item.put("locked", (pi.applicationInfo.flags & FLAG_FORWARD_LOCK) != 0);
        }
      } catch (Throwable e) {}

      File fi = new File(pi.applicationInfo.sourceDir);
      item.put("apk", fi.getAbsolutePath());
      // with split applications (Android L) the splits MUST be installed
      // if any are present. we save them to backup and move them to install.
      item.put("splits", Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
          pi.applicationInfo.splitSourceDirs : null);

      // The size and date come from the base APK only, so splits are not counted.
      long sz = fi.length();
      item.put("size", sz);
      item.put("sizestr", getSizeStr(sz));

      long dt = fi.lastModified();
      item.put("date", dt);
      if (mDateFormat != null)
        item.put("datestr", mDateFormat.format(new Date(dt)));
    }

    return item;
  }

  private void addInstalled(PackageInfo pi) {
    Map<String, Object> item = createItem(pi);
    if (item == null)
      return;

    // The installed id is built from the running version, so it pairs only with a backup folder of
    // that exact version.
    String id = getId(pi.packageName, pi.versionName);
    item.put("id", id);

    MapItem it = mMap.get(id);
    if (it == null) {
      mMap.put(id, new MapItem(item, null));
      mInstalled.add(item);

    } else if (it.installed == null) {
      mInstalled.add(item);
      it.installed = item;
      if (it.backedUp != null) {
        item.put("both", true);
        it.backedUp.put("both", true);
      }

    } else {
      // we are overwriting an item, which is something that is unlikely to
      // occur.
      mInstalled.remove(it.installed);
      mInstalled.add(item);
      it.installed = item;
      if (it.backedUp != null) {
        item.put("both", true);
        it.backedUp.put("both", true);
      }
    }
  }

  /**
   * Expects the layout <id>/<id>.apk. The id is taken from the folder name, not recomputed from
   * the archive's version.
   */
  private void addBackedUp(File dir) {
    String apk = new File(dir.getAbsolutePath(), dir.getName() + ".apk").getAbsolutePath();
    PackageInfo pi;

    try {
      pi = mPM.getPackageArchiveInfo(apk, 0);
    } catch (Throwable e) {
      return;
    }

    if (pi == null)
      return;

    // The archive's PackageInfo has no source paths set. Setting them lets createItem fill "apk",
    // size and date from the archive file and load its label and icon.
    pi.applicationInfo.sourceDir = apk;
    pi.applicationInfo.publicSourceDir = apk;

    Map<String, Object> item = createItem(pi);
    if (item == null)
      return;

    String id = dir.getName();
    item.put("id", id);
    addBackedUp(item, id);
  }

  /**
   * backup passes the installed item map itself here, so until the next refresh the same map
   * object sits in both lists and carries both marks.
   */
  private void addBackedUp(Map<String, Object> item, String id) {
    MapItem it = mMap.get(id);
    if (it == null) {
      mMap.put(id, new MapItem(null, item));
      mBackedUp.add(item);

    } else if (it.backedUp == null) {
      mBackedUp.add(item);
      it.backedUp = item;
      if (it.installed != null) {
        it.installed.put("both", true);
        item.put("both", true);
      }

    } else {
      mBackedUp.remove(it.backedUp);
      mBackedUp.add(item);
      it.backedUp = item;
      if (it.installed != null) {
        it.installed.put("both", true);
        item.put("both", true);
      }
    }
  }

  /**
   * Only the first installed item with this package name is removed. If none matches, id stays
   * null and the backup loop below changes nothing.
   */
  private void removeInstalled(String pkg) {
    String id = null;
    for (Map<String, Object> item : mInstalled)
      if (pkg.equals(item.get("package"))) {
        id = getId((String)item.get("package"), (String)item.get("verstr"));
        MapItem it = mMap.get(id);
        if (it != null) {
          it.installed = null;
          if (it.backedUp == null)
            mMap.remove(id);
        }

        mInstalled.remove(item);
        break;
      }

    for (Map<String, Object> item : mBackedUp)
      if (item.get("id").equals(id)) {
        // Only the backup of the removed version loses its "both" mark.
        item.put("both", false);
        break;
      }
  }

  /**
   * The installed side survives a deleted backup and only loses its "both" mark.
   */
  private void removeBackedUp(String id) {
    MapItem it = mMap.get(id);
    if (it == null)
      return;

    if (it.backedUp != null) {
      mBackedUp.remove(it.backedUp);
      it.backedUp = null;
    }

    if (it.installed == null)
      mMap.remove(id);
    else
      it.installed.put("both", false);
  }

  String getStorageDir() {
    return mParent.getExternalFilesDir(null).getAbsolutePath();
  }

  private String createStorageDir(String name) {
    String ds = getStorageDir();
    File f = new File(ds, name);
    f.mkdirs();
    return f.getAbsolutePath();
  }

  /**
   * Returns false on any exception, and a partly written destination file may remain.
   */
  private boolean copyApk(String apk, String name, String dir) {
    File destFile = new File(dir, name + ".apk");
    try (FileChannel src = new FileInputStream(apk).getChannel();
        FileChannel dst = new FileOutputStream(destFile).getChannel()) {
      dst.transferFrom(src, 0, src.size());
      return true;

    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  // writes every file of the backup into the install session
  private void addApksToInstallSession(String id, PackageInstaller.Session target) throws IOException {
    // Every file in the folder, base and splits, is written under its own name with its length as
    // the declared size.
    File dir = new File(getStorageDir(), id);

    File[] toInstall = dir.listFiles();
    for (File f : toInstall) {
      try (OutputStream destination = target.openWrite(f.getName(), 0, f.length());
          InputStream in = new FileInputStream(f)) {
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) >= 0)
          destination.write(buf, 0, n);
      }
    }
  }

  List<Map<String, Object>> getInstalled() { return mInstalled; }
  List<Map<String, Object>> getBackedUp() { return mBackedUp; }

  /**
   * Measures the data partition, not the backup storage. The free bytes are the available blocks
   * times the block size.
   */
  private String memUsage() {
    final StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
    long sz = stats.getBlockSize();
    return getSizeStr(stats.getAvailableBlocks() * sz) + " of " +
      getSizeStr(stats.getBlockCount() * sz) + " free";
  }

  // --------------------------------------------------- public interface -- //

  void refresh() {
    mDateFormat = android.text.format.DateFormat.getDateFormat(mParent);
    mMap = new HashMap<String, MapItem>();
    mInstalled = new ArrayList<Map<String, Object>>();
    mBackedUp = new ArrayList<Map<String, Object>>();

    loadInstalled();
    loadBackedUp();
  }

  /**
   * Copies the base APK as <id>.apk into folder <id>, then each split. It stops at the first
   * failed copy and returns false, leaving what was copied in place and the lists unchanged.
   */
  boolean backup(Map<String, Object> item) {
    String apk = (String)item.get("apk");
    String[] splits = (String[])item.get("splits");
    String id = (String)item.get("id");
    String dir = createStorageDir(id);
    if (!copyApk(apk, id, dir))
      return false;
    if (splits != null)
      for (String split : splits) {
        // copyApk appends ".apk" itself, so "split_a.apk" becomes "split_a" here and is stored
        // again as "split_a.apk".
        String name = new File(split).getName();
        // store the split under its file name without the extension; without it the backup fails
        if (!copyApk(split, name.substring(0, name.lastIndexOf('.')), dir))
          return false;
      }
    addBackedUp(item, id);
    return true;
  }

  @SuppressWarnings("ConstantConditions")
  boolean restore(Map<String, Object> item) {
    // Before Lollipop, only the base APK is handed to the system installer through a VIEW intent,
    // and any splits are ignored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      String id = (String)item.get("id");
      File f = new File(getStorageDir(), id);
      f = new File(f, id + ".apk");

      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
      mParent.startActivity(i);
      // we do not wait for the result and assume success
      return true;

    } else {
      PackageInstaller.Session session = null;
      try {
        // Commits a full-install session holding every file of the folder. The result is delivered
        // later to ActTabs through the custom action, so true only means the commit was sent.
        PackageInstaller pi = mParent.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams spar = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int id = pi.createSession(spar);

        session = pi.openSession(id);
        addApksToInstallSession((String)item.get("id"), session);

        Intent i = new Intent(mParent, ActTabs.class);
        i.setAction("cz.dordelia.android.spackman.PACKAGE_INSTALLED_ACTION");
        PendingIntent pendingIntent = PendingIntent.getActivity(mParent, 0, i, 0);
        session.commit(pendingIntent.getIntentSender());
        return true;

      } catch (IOException | RuntimeException e) {
        // A failed restore is reported to the caller, which tells the user.
        e.printStackTrace();
        // Abandoning releases the session so a half-written install is not left open.
        if (session != null)
          session.abandon();
        return false;
      }
    }
  }

  /**
   * The lists change only if the whole folder was deleted.
   */
  boolean delete(Map<String, Object> item) {
    String id = (String)item.get("id");
    if (!removeDir(new File(getStorageDir(), id)))
      return false;

    removeBackedUp(id);
    return true;
  }

  /**
   * Deletes depth-first. A child that fails to delete is ignored, but it then leaves the parent
   * non-empty, so the final delete returns false.
   */
  private boolean removeDir(File fi) {
    if (fi.isDirectory()) {
      for (File f : fi.listFiles())
        removeDir(f);
    }
    return fi.delete();
  }

  /**
   * Needs the tabs_status view to be present in the parent's layout.
   */
  void memRefresh() {
    ((TextView)mParent.findViewById(R.id.tabs_status)).setText(memUsage());
  }

  private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action == null)
        return;

      String data = intent.getDataString();
      if (data == null)
        return;

      if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
        try {
          // substring(8) drops the "package:" prefix, so "package:com.example" gives
          // "com.example". A package that can no longer be found is ignored.
          PackageInfo pi = mPM.getPackageInfo(data.substring(8), 0);
          addInstalled(pi);
          mParent.mFields.installed.refreshListView();
          mParent.mFields.backedUp.refreshListView();
        } catch (PackageManager.NameNotFoundException e) {}

      } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
        // Both lists are redrawn because the backup of the removed version may lose its "both"
        // mark.
        removeInstalled(data.substring(8));
        mParent.mFields.installed.refreshListView();
        mParent.mFields.backedUp.refreshListView();
      }
    }
  };

  /**
   * Reads the preference with the context passed in, so it does not need onCreate.
   */
  static void moveStorage(Context context) {
    SharedPreferences pref =
      PreferenceManager.getDefaultSharedPreferences(context);
    String backupDir = pref.getString("prefBackupDir",
        Environment.getExternalStorageDirectory() + "/spackman");

    try {
      File dir = new File(backupDir);
      if (!dir.exists())
        return;

      File files[] = dir.listFiles();
      if (files == null)
        return;

      File externalDir = context.getExternalFilesDir(null);
      for (File fi : files)
        try {
          // the file is named: foo.bar.baz-1.apk
          String name = fi.getName();
          // The file name without its extension becomes the folder name, so "foo.bar.baz-1.apk"
          // lands in foo.bar.baz-1/foo.bar.baz-1.apk, the layout addBackedUp reads. A name without
          // a dot makes substring throw, and that file is skipped by the catch.
          name = name.substring(0, name.lastIndexOf('.'));

          File destDir = new File(externalDir.getPath(), name);
          destDir.mkdirs();
          File destFile = new File(destDir, fi.getName());
          try (FileChannel src = new FileInputStream(fi).getChannel();
              FileChannel dst = new FileOutputStream(destFile).getChannel()) {
            dst.transferFrom(src, 0, src.size());
          }
          // The source is deleted only after the copy completed without an exception.
          fi.delete();

        } catch (Exception e) {
          e.printStackTrace();
        }

      // Succeeds only if every file was moved out and the directory is empty.
      dir.delete();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
