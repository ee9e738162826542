/*
 * Runs the installed-applications tab of ActTabs. It sorts the installed-app list, binds it to a
 * ListView through a SimpleAdapter subclass, and wires up one of two modes: tapping a row opens an
 * action dialog, or the user checks rows and presses the backup and uninstall buttons. The sort
 * field and direction live in mSortBy and mAsc; bindList loads them from default shared
 * preferences, and the sort dialog saves them before refreshListView re-sorts and redraws. Most
 * actions hand off to system activities through intents, while backups run in BackupTask off the
 * UI thread and refresh both this tab and the backed-up tab after each app.
 */
package cz.dordelia.android.spackman;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class Installed {
	private ActTabs mParent;
	/**
	 * Sort field: 0 name, 1 date, 2 size; any other value is treated as name by both sortList and
	 * getSortDialog.
	 */
	private int mSortBy;
	/**
	 * When false, sortList wraps the comparator in reverseOrder.
	 */
	private boolean mAsc;
	
	Installed(ActTabs parent) {
		mParent = parent;
	}
	
	private ListView getListView() {
		return mParent.findViewById(R.id.tabs_installed_list);
	}
	
	void refreshListView() {
		// A null argument makes sortList sort, in place, the list returned by
		// storage.getInstalled().
		sortList(null);
		ListView list = getListView();
		// Returns quietly when the tab's views or adapter have not been created yet.
		if(list == null) return;
		SimpleAdapter adapter = (SimpleAdapter)list.getAdapter();
		if(adapter == null) return;
		adapter.notifyDataSetChanged();
	}
	
	void bindList(ActTabs parent, boolean isMulti, List<Map<String, Object>> data) {
		mParent = parent;
		
		// set previous sort
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mParent);
		// The defaults 0 and true give name ascending until the user saves a sort.
		mSortBy = settings.getInt("installed_sort_by", 0);
		mAsc = settings.getBoolean("installed_sort_asc", true);
		// Sorting before the adapter is created makes the first drawing already ordered.
		sortList(data);
		
		// Bind installed applications to list
		ListView list = getListView();
		// The from and to arrays pair map keys with row view ids by index, so "verstr" fills
		// installed_row_version; icon, lock and package name are set in AppAdapter.getView.
		AppAdapter adapter = new AppAdapter(
				mParent, data, isMulti ?
						R.layout.installed_row_multi : R.layout.installed_row, 
				new String[] { "name", "verstr", "datestr", "sizestr" },
				new int[] { R.id.installed_row_appname, R.id.installed_row_version, 
					R.id.installed_row_date, R.id.installed_row_size });
		list.setAdapter(adapter);
		// Single mode hides the action buttons, and a tap opens dialog 1 for that row instead of
		// checking it.
		if(!isMulti) {
			mParent.findViewById(R.id.tabs_installed_actions).setVisibility(View.GONE);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setOnItemClickListener(new ListView.OnItemClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
					Map<String, Object> map = (Map<String, Object>)av.getItemAtPosition(pos);
					// Stores the tapped row where getActionDialog reads it, before showDialog asks
					// for the dialog.
					mParent.mFields.curInstalled = map;
					mParent.showDialog(1);
				}
			});
		} else {
			mParent.findViewById(R.id.tabs_installed_actions).setVisibility(View.VISIBLE);
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			// In multi mode a tap only toggles the row's check, and the buttons act on the checked
			// rows.
			list.setOnItemClickListener(null);
			mParent.findViewById(R.id.tabs_backup).setOnClickListener(
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					packageBackup();
				}
			});
			mParent.findViewById(R.id.tabs_uninstall).setOnClickListener(
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					packageUninstall();		
				}
			});
		}
	}
	
	/*
	 * App Action dialog in the Installed tab
	 * 
	 * Fields: mFields.curInstalled
	 */
	Dialog getActionDialog() {
		final Map<String, Object> cur = mParent.mFields.curInstalled;
		// Returns no dialog when no row has been chosen.
		if(cur == null) return null;
		// The item order must match the switch cases below, 0 through 5.
		final CharSequence[] items = new CharSequence[] {
				mParent.getString(R.string.app_action_backup),
				mParent.getString(R.string.app_action_uninstall),
				mParent.getString(R.string.app_action_showmarket),
				mParent.getString(R.string.app_action_open),
				mParent.getString(R.string.app_action_send),
				mParent.getString(R.string.app_action_info)
		};
		
		Dialog dialog = new AlertDialog.Builder(mParent)
		.setIcon(resizeIcon((Drawable)cur.get("icon")))
		.setTitle((String)cur.get("name"))
		.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					// Backup and uninstall work on the list's checked positions rather than on
					// cur.
					packageBackup();
					break;
				case 1:
					packageUninstall();
					break;
				case 2:
					packageShowMarket((String)cur.get("package"));
					break;
				case 3:
					packageOpen((String)cur.get("package"));
					break;
				case 4:
					packageSend(cur);
					break;
				case 5:
					packageInfo((String)cur.get("package"));
				}
			}
		}).create();
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Removing dialog 1 on dismiss makes the next showDialog(1) rebuild it for the
				// newly tapped row instead of reusing this one.
				mParent.removeDialog(1);
			}
		});
		
		return dialog;
	}
	
	// resize drawable to match about three text rows
	private Drawable resizeIcon(Drawable icon) {
		// Icon edge is 3.5 times the default text size, which is already in pixels, e.g. 28 px
		// text at density 2.0 gives 98 px.
		int size = (int)(3.5 * new TextView(mParent).getTextSize());
		// Only bitmap-backed icons are scaled; any other drawable is returned at its own size.
		if(icon instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable)icon).getBitmap();
			icon = new BitmapDrawable(Bitmap.createScaledBitmap(
					bitmap, size, size, true));
		}
		return icon;
	}
	
	Dialog getSortDialog() {
		// Maps mSortBy to the preselected radio item, so an out-of-range value preselects name.
		final int idx;
		switch(mSortBy) {
		case 0:
			idx = 0;
			break;
		case 1:
			idx = 1;
			break;
		case 2:
			idx = 2;
			break;
		default:
			idx = 0;
		}
		
		return new AlertDialog.Builder(mParent)
		.setTitle(mParent.getString(R.string.tabs_sort_by))
		.setIcon(android.R.drawable.ic_menu_sort_by_size)
		.setPositiveButton(mParent.getString(R.string.tabs_sort_asc),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Picking a radio item only changes mSortBy in memory; the sort is saved
						// and applied only when one of these two buttons is pressed.
						mAsc = true;
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mParent);
						SharedPreferences.Editor edit = settings.edit();
						edit.putInt("installed_sort_by", mSortBy);
						edit.putBoolean("installed_sort_asc", mAsc);
						edit.apply();
						refreshListView();
					}
				}
				)
		.setNegativeButton(mParent.getString(R.string.tabs_sort_desc),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAsc = false;
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mParent);
						SharedPreferences.Editor edit = settings.edit();
						edit.putInt("installed_sort_by", mSortBy);
						edit.putBoolean("installed_sort_asc", mAsc);
						edit.apply();
						refreshListView();
					}
				}
				)
		.setSingleChoiceItems(new CharSequence[] {
				mParent.getString(R.string.tabs_sort_name),
				mParent.getString(R.string.tabs_sort_date),
				mParent.getString(R.string.tabs_sort_size)
				}, idx,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any unexpected index falls back to sorting by name.
						switch(which) {
						default: case 0:
							mSortBy = 0;
							break;
						case 1:
							mSortBy = 1;
							break;
						case 2:
							mSortBy = 2;
						}
					}
				}
				).create();
	}
	
	private void sortList(List<Map<String, Object>> data) {
        Comparator<Map<String, Object>> comparator;
		switch(mSortBy) {
		default: case 0:
			comparator = ActTabs.sNameComparator;
			break;
		case 1:
			comparator = ActTabs.sDateComparator;
			break;
		case 2:
			comparator = ActTabs.sSizeComparator;
		}
		// Descending order is the exact reverse of the ascending comparator.
		if(!mAsc) comparator = Collections.reverseOrder(comparator);
        if(data == null) data = mParent.mFields.storage
        		.getInstalled();
		Collections.sort(data, comparator);
	}

	/*
	 * Action: App backup
	 * Backs up selected applications
	 */
	@SuppressWarnings("unchecked")
	private void packageBackup() {
		ListView listView = getListView();
		SimpleAdapter adapter = (SimpleAdapter)listView.getAdapter();
		// The array is sparse: keyAt gives a list position, and valueAt tells whether that
		// position is still checked, since unchecked rows can remain with false.
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		if(checked == null) return;
		int length = checked.size();
		List<Map<String, Object>> backup = new ArrayList<Map<String, Object>>();
		boolean selected = false;
		// The key < getCount test skips positions left over after the list shrank. For example,
		// with checks at 2 and 5 in a 4-row list, only row 2 is backed up.
		for(int i = length - 1; i >= 0; i--) {
			int key = checked.keyAt(i);
			if(checked.valueAt(i) && key < adapter.getCount()) {
				backup.add((Map<String, Object>)adapter.getItem(key));
				// Unchecking queued rows stops a second press from backing them up again.
				listView.setItemChecked(key, false);
				selected = true;
			}
		}
		if(!selected) Toast.makeText(mParent,
				mParent.getString(R.string.tabs_nothing_selected),
				Toast.LENGTH_SHORT).show();
		else new Installed.BackupTask().execute(backup);
	}

	/*
	 * Action: App deletion
	 * Deletes selected applications through the system installer
	 */
	@SuppressWarnings("unchecked")
	private void packageUninstall() {
		ListView listView = getListView();
		SimpleAdapter adapter = (SimpleAdapter)listView.getAdapter();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		if(checked == null) return;
		int length = checked.size();
		boolean selected = false;
		boolean failed = false;
		for(int i = length - 1; i >= 0; i--) {
			int key = checked.keyAt(i);
			if(checked.valueAt(i) && key < adapter.getCount()) {
				Map<String, Object> item = (Map<String, Object>)adapter.getItem(key);
				selected = true;
				try {
					// Starts one system uninstall screen per checked app; a row whose intent fails
					// stays checked and only sets failed.
					mParent.startActivity(new Intent(Intent.ACTION_DELETE,
							Uri.parse("package:" + item.get("package"))));
					listView.setItemChecked(key, false);
				} catch(Exception e) {
					failed = true;
				}
			}
		}
		// With nothing checked the user is told so; otherwise a toast appears only if some start
		// failed.
		if(!selected) Toast.makeText(mParent,
				mParent.getString(R.string.tabs_nothing_selected),
				Toast.LENGTH_SHORT).show();
		else if(failed) Toast.makeText(mParent,
				mParent.getString(R.string.tabs_uninstall_failed),
				Toast.LENGTH_SHORT).show();
	}

	/*
	 * Action: Open app in Android Market
	 */
	private void packageShowMarket(String packageName) {
		try {
			// Any exception, such as no app handling market links, ends in an error toast.
			mParent.startActivity(new Intent(Intent.ACTION_VIEW, 
					Uri.parse("market://details?id=" + packageName)));
		} catch (Exception e) {
			Toast.makeText(mParent, mParent.getString(R.string.app_market_error),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
	 * Action: Open installed app 
	 */
	private void packageOpen(String packageName) {
		// A null result means the package has no launchable activity.
		Intent intent = mParent.getPackageManager().getLaunchIntentForPackage(packageName);
		if(intent == null) {
			Toast.makeText(mParent, mParent.getString(R.string.app_open_error),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// intent is right, lets try it
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// These flags bring an existing task of the app forward instead of stacking a new copy
		// onto this one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		try {
			mParent.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mParent, mParent.getString(R.string.app_open_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * Action: Send the app's APK files.
	 */
	private void packageSend(Map<String, Object> cur) {
		ArrayList<File> files = new ArrayList<File>();
		// The base APK path is always sent, plus any split APK paths stored under "splits".
		files.add(new File((String)cur.get("apk")));
		String[] splits = (String[])cur.get("splits");
		if(splits != null) for(String split: splits) files.add(
				new File(split));
		for(File file: files) {
			// One missing or unreadable file cancels the whole send.
			if(!file.exists() || !file.canRead()) {
				Toast.makeText(mParent, mParent.getString(R.string.app_send_error),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for(File file: files) uris.add(Uri.fromFile(file));

		// A single file uses ACTION_SEND with one stream extra. A base plus two splits gives three
		// URIs, which go as an ArrayList under ACTION_SEND_MULTIPLE.
		String action = (uris.size() == 1 ? Intent.ACTION_SEND
				: Intent.ACTION_SEND_MULTIPLE);
		Intent intent = new Intent(action);
		intent.setType("application/octet-stream");
		if(uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		try {
			// The chooser makes the user pick the receiving app each time.
			mParent.startActivity(Intent.createChooser(intent,
					mParent.getString(R.string.app_send_via)));
		} catch(ActivityNotFoundException e) {
			Toast.makeText(mParent, mParent.getString(R.string.app_send_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * Action: Jump to application info
	 */
	private void packageInfo(String packageName) {
		// Opens the system details screen for the package named in the package: URI.
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse("package:" + packageName));
		try {
			mParent.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mParent, mParent.getString(R.string.app_info_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	
	/**
	 * The task takes one list of app maps, publishes a placeholder progress value per app, and
	 * returns whether any backup failed.
	 */
	class BackupTask extends AsyncTask<List<Map<String, Object>>, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(List<Map<String, Object>>... backups) {
			boolean err = false;
			for(Map<String, Object> map: backups[0]) {
				// The OR keeps a single failure reported while the remaining apps are still backed
				// up.
				err |= !mParent.mFields.storage.backup(map);
				// Each publish makes onProgressUpdate refresh both tabs on the UI thread, so the
				// lists change as each app finishes.
				publishProgress(0);
			}
			return err;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			mParent.mFields.installed.refreshListView();
			mParent.mFields.backedUp.refreshListView();
		}
		
		@Override
		protected void onPreExecute() {
			((TextView)mParent.findViewById(R.id.tabs_loading_text))
				.setText(R.string.tabs_backingup);
			// Shows the loading overlay with the backing-up text until onPostExecute hides it.
			mParent.findViewById(R.id.tabs_loading_layout).setVisibility(
					View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Boolean err) {
			mParent.findViewById(R.id.tabs_loading_layout).setVisibility(
					View.GONE);
			// Shows one summary toast for the whole batch: failed if any app failed, otherwise
			// successful.
			if(err) Toast.makeText(mParent,
					mParent.getString(R.string.tabs_backup_failed),
					Toast.LENGTH_SHORT).show();
			else Toast.makeText(mParent,
							mParent.getString(R.string.tabs_backup_successful),
							Toast.LENGTH_SHORT).show();
		}
	}
	
	class AppAdapter extends SimpleAdapter {
		AppAdapter(Context context,
				List<Map<String, Object>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public View getView(int pos, View convert, ViewGroup parent) {
			// The superclass binds the four text columns; the extra views are looked up only once
			// per row view and cached in its tag.
			View v = super.getView(pos, convert, parent);
			ViewHolder holder = (ViewHolder)v.getTag();
			if(holder == null) {
				holder = new ViewHolder();
				holder.iconView =
					v.findViewById(R.id.installed_row_icon);
				holder.lockView = v.findViewById(R.id.installed_row_lock);
				holder.nameView =
					v.findViewById(R.id.installed_row_appname);
				holder.pkgView =
					v.findViewById(R.id.installed_row_pkgname);
				v.setTag(holder);
			}
			Map<String, Object> map = (Map<String, Object>)getItem(pos);
			holder.iconView.setImageDrawable((Drawable)map.get("icon"));
			Boolean locked = (Boolean)map.get("locked");
			// The lock icon shows only for an explicit true; a missing value counts as not locked.
			holder.lockView.setVisibility(locked != null && locked ?
					View.VISIBLE : View.GONE);
			Boolean both = (Boolean)map.get("both");
			// Resetting the appearance in the else branch matters because a recycled row may still
			// carry yellow text from an earlier item.
			if(both != null && both) {
				holder.nameView.setTextColor(Color.YELLOW);
			} else {
				holder.nameView.setTextAppearance(mParent, android.R.style.TextAppearance_Theme);	
			}
			String pkgname;
			// Clearing the text when the setting is off keeps recycled rows from showing a stale
			// package name.
			if(mParent.mFields.showPkgName) {
				pkgname = (String)map.get("package");
			} else {
				pkgname = "";
			}
			holder.pkgView.setText(pkgname);
			
			return v;
		}
		
		/**
		 * Holds the row's views found once in getView, so recycled rows skip repeated lookups.
		 */
		private class ViewHolder {
			ImageView iconView;
			ImageView lockView;
			TextView nameView;
			TextView pkgView;
		}
	}
}
