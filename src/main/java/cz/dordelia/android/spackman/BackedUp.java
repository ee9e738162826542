/*
 * Runs the tab that lists backed-up packages, each a map with keys such as name, icon, package and
 * id. bindList reads the saved sort field and direction from the default shared preferences, sorts
 * the given list in place and attaches a BackAdapter to the list view. In single mode, tapping a
 * row stores its map in the parent's shared fields and opens dialog 2, which the parent builds
 * with getActionDialog. In multi mode, the restore and delete buttons act on all checked rows. The
 * sort dialog changes mSortBy and mAsc, saves them and re-sorts. bindList must run before
 * refreshListView or the row actions, because those read the adapter it installs.
 */
package cz.dordelia.android.spackman;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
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

class BackedUp {

    private ActTabs mParent;
    /**
     * Sort field: 1 is date, 2 is size, and any other value, 0 included, falls back to name in
     * sortList.
     */
    private int mSortBy;
    /**
     * True for ascending order; when false, sortList reverses the chosen comparator.
     */
    private boolean mAsc;

    BackedUp(ActTabs parent) { mParent = parent; }

    private ListView getListView() { return mParent.findViewById(R.id.tabs_backedup_list); }

    /**
     * Re-sorts the storage's backed-up list with the current settings, then asks the adapter to
     * redraw. It returns quietly if the list view or its adapter does not exist yet.
     */
    void refreshListView() {
        sortList(null);
        ListView lv = getListView();
        if (lv == null) return;
        SimpleAdapter a = (SimpleAdapter) lv.getAdapter();
        if (a == null) return;
        a.notifyDataSetChanged();
    }

    /**
     * Builds a new adapter on every call. Sort settings default to name ascending when nothing has
     * been saved, and the list passed in is sorted in place before binding.
     */
    void bindList(ActTabs parent, boolean multi, List<Map<String, Object>> list) {
        mParent = parent;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(parent);
        mSortBy = sp.getInt("backedup_sort_by", 0);
        mAsc = sp.getBoolean("backedup_sort_asc", true);
        sortList(list);

        ListView lv = getListView();
        BackAdapter a = new BackAdapter(
                 mParent
                , list
                , multi ? R.layout.backedup_row_multi : R.layout.backedup_row
                , new String[] { "name", "verstr", "datestr", "sizestr" }
                , new int[] { R.id.backedup_row_appname, R.id.backedup_row_version, R.id.backedup_row_date, R.id.backedup_row_size }
        );
        lv.setAdapter(a);
        // Single mode hides the restore/delete bar, so each row is handled only through the
        // per-row action dialog.
        if (!multi) {
            mParent.findViewById(R.id.tabs_backedup_actions).setVisibility(View.GONE);
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                    Map m = (Map) av.getItemAtPosition(pos);
                    // The parent reads this map when it asks getActionDialog for dialog 2, so it
                    // must be set before showDialog.
                    mParent.mFields.curBackedUp = m;
                    mParent.showDialog(2);
                }
            });
        } else {
            mParent.findViewById(R.id.tabs_backedup_actions).setVisibility(View.VISIBLE);
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            // In multi mode, taps only toggle check marks, so any row listener left from an
            // earlier single-mode bind is cleared.
            lv.setOnItemClickListener(null);
            mParent.findViewById(R.id.tabs_restore).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { packageRestore(); }
            });
            mParent.findViewById(R.id.tabs_delete).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { packageDelete(); }
            });
        }
    }

    /**
     * Returns null when no row has been stored. The item order fixes the switch cases below: 0
     * restore, 1 delete, 2 store page, 3 send.
     */
    Dialog getActionDialog() {
        final Map cur = mParent.mFields.curBackedUp;
        if (cur == null) return null;
        CharSequence[] items = {
                mParent.getString(R.string.app_action_restore)
                , mParent.getString(R.string.app_action_delete)
                , mParent.getString(R.string.app_action_showmarket)
                , mParent.getString(R.string.app_action_send)
        };
        AlertDialog.Builder ab = new AlertDialog.Builder(mParent)
            .setIcon(resizeIcon((Drawable) cur.get("icon")))
            .setTitle((String) cur.get("name"))
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0 :
                            // Restore and delete work on the list view's checked positions, not on
                            // cur directly; in single-choice mode the tapped row is the checked
                            // one.
                            packageRestore();
                            break;
                        case 1 :
                            packageDelete();
                            break;
                        case 2 :
                            packageShowMarket((String) cur.get("package"));
                            break;
                        case 3 :
                            packageSend((String) cur.get("id"));
                            break;
                        default :
                            return;
                    }
                }
            });
        Dialog d = ab.create();
        // Removing dialog 2 on dismiss stops the parent from reusing the cached dialog, so the
        // next row tapped gets its own title and icon.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                mParent.removeDialog(2);
            }
        });
        return d;
    }

    /**
     * Returns null for a null icon. A drawable that is not a bitmap is first drawn onto an ARGB
     * bitmap at its intrinsic size, then scaled.
     */
    private Drawable resizeIcon(Drawable icon) {
        if (icon == null) return null;
        Bitmap b;
        if (icon instanceof BitmapDrawable) {
            b = ((BitmapDrawable) icon).getBitmap();
        } else {
            b = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        // Target edge in pixels is 3.5 × default text size, already in pixels, for example 3.5 × 28 =
        // 98, giving a 98×98 square.
        int newsize = (int) (3.5 * new TextView(mParent).getTextSize());
        b = Bitmap.createScaledBitmap(b, newsize, newsize, true);
        return new BitmapDrawable(b);
    }

    /**
     * Picking a list item only sets mSortBy. The Ascending or Descending button sets the
     * direction, saves both values and refreshes the list.
     */
    Dialog getSortDialog() {
        int checkedItem;
        final CharSequence[] items = {
                  mParent.getString(R.string.tabs_sort_name)
                , mParent.getString(R.string.tabs_sort_date)
                , mParent.getString(R.string.tabs_sort_size)
        };
        // Maps any saved value other than 1 or 2 to the first item, matching the name fallback in
        // sortList.
        switch (mSortBy) {
            case 1  : checkedItem = 1; break;
            case 2  : checkedItem = 2; break;
            default : checkedItem = 0; break;
        }
        return new AlertDialog.Builder(mParent)
                .setTitle(mParent.getString(R.string.tabs_sort_by))
                .setIcon(android.R.drawable.ic_menu_sort_by_size)
                .setPositiveButton(mParent.getString(R.string.tabs_sort_asc), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        mAsc = true;
                        PreferenceManager.getDefaultSharedPreferences(mParent).edit().putInt("backedup_sort_by", mSortBy).putBoolean("backedup_sort_asc", mAsc).apply();
                        refreshListView();
                    }
                })
                .setNegativeButton(mParent.getString(R.string.tabs_sort_desc), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        mAsc = false;
                        PreferenceManager.getDefaultSharedPreferences(mParent).edit().putInt("backedup_sort_by", mSortBy).putBoolean("backedup_sort_asc", mAsc).apply();
                        refreshListView();
                    }
                })
                .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 1  : mSortBy = 1; break;
                            case 2  : mSortBy = 2; break;
                            default : mSortBy = 0; break;
                        }
                    }
                })
                .create();
    }

    /**
     * Sorts in place. With a null argument it sorts the storage's own backed-up list. For example,
     * mSortBy 2 with mAsc false sorts by the reversed size comparator, so the largest entries come
     * first.
     */
    private void sortList(List<Map<String, Object>> data) {
        Comparator<Map<String, Object>> c;
        switch (mSortBy) {
            case 1  : c = ActTabs.sDateComparator; break;
            case 2  : c = ActTabs.sSizeComparator; break;
            default : c = ActTabs.sNameComparator; break;
        }
        if (!mAsc) c = Collections.reverseOrder(c);
        if (data == null) {
            data = mParent.mFields.storage.getBackedUp();
        }
        Collections.sort(data, c);
    }


    /**
     * Walks checked positions from last to first and skips positions past the adapter's count.
     * Each restored row is unchecked, so a row that failed stays checked for another try. For
     * example, with rows 0 and 3 checked and row 3 failing, row 0 is unchecked and the failure
     * toast shows.
     */
    private void packageRestore() {
        boolean nochecked = true;
        boolean error = false;
        ListView lv = getListView();
        SimpleAdapter a = (SimpleAdapter) lv.getAdapter();
        SparseBooleanArray sa = getListView().getCheckedItemPositions();
        // getCheckedItemPositions returns null when the list has no choice mode set.
        if (sa == null) return;
        for (int i = sa.size() - 1; i >= 0; i--) {
            int pos = sa.keyAt(i);
            // Unchecked rows can stay in the array with a false value, so the value is tested as
            // well as the key.
            if (sa.valueAt(i) && pos < a.getCount()) {
                nochecked = false;
                Map pkg = (Map) a.getItem(pos);
                if (!mParent.mFields.storage.restore(pkg)) {
                    error = true;
                } else {
                    lv.setItemChecked(pos, false);
                }
            }
        }
        if (nochecked) {
            Toast.makeText(mParent, mParent.getString(R.string.tabs_nothing_selected), Toast.LENGTH_SHORT).show();
        } else if (error) {
            Toast.makeText(mParent, mParent.getString(R.string.tabs_restore_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Nothing is deleted unless the user picks Yes; No just closes the dialog.
     */
    private void packageDelete() {
        new AlertDialog.Builder(mParent)
                .setTitle(R.string.delete_title)
                .setIcon(R.drawable.launcher)
                .setMessage(R.string.delete_text)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int whichButton) {
                        packageDeleteConfirmed();
                    }
                })
                .setNegativeButton(R.string.button_no, null)
                .show();
    }

    /**
     * Same walk over checked positions as packageRestore, but it deletes. Afterwards both the
     * installed and backed-up tabs are refreshed, even when nothing was selected or a delete
     * failed.
     */
    private void packageDeleteConfirmed() {
        boolean nochecked = true;
        boolean error = false;
        ListView lv = getListView();
        SimpleAdapter a = (SimpleAdapter) lv.getAdapter();
        SparseBooleanArray sa = getListView().getCheckedItemPositions();
        if (sa == null) return;
        for (int i = sa.size() - 1; i >= 0; i--) {
            int pos = sa.keyAt(i);
            if (sa.valueAt(i) && pos < a.getCount()) {
                nochecked = false;
                Map pkg = (Map) a.getItem(pos);
                if (!mParent.mFields.storage.delete(pkg)) {
                    error = true;
                } else {
                    lv.setItemChecked(pos, false);
                }
            }
        }
        if (nochecked) {
            Toast.makeText(mParent, mParent.getString(R.string.tabs_nothing_selected), Toast.LENGTH_SHORT).show();
        } else if (error) {
            Toast.makeText(mParent, mParent.getString(R.string.tabs_delete_failed), Toast.LENGTH_SHORT).show();
        }
        mParent.mFields.installed.refreshListView();
        mParent.mFields.backedUp.refreshListView();
    }

    /**
     * Any exception from starting the view intent, such as no app handling market links, becomes a
     * toast.
     */
    private void packageShowMarket(String pname) {
        try {
            mParent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pname)));
        } catch (Exception e) {
            Toast.makeText(mParent, mParent.getString(R.string.app_market_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends every file in the backup folder named by id under the storage directory. If the folder
     * is missing or empty, or any file in it can't be read, it shows the error toast before any
     * URI is built.
     */
    private void packageSend(String id) {
        File dir = new File(mParent.mFields.storage.getStorageDir(), id);
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            Toast.makeText(mParent, mParent.getString(R.string.app_send_error), Toast.LENGTH_SHORT).show();
            return;
        }
        for (File file : files) {
            if (!file.exists() || !file.canRead()) {
                Toast.makeText(mParent, mParent.getString(R.string.app_send_error), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            // FileProvider.getUriForFile throws IllegalArgumentException if the authority, package
            // name plus ".fileprovider", has no matching provider or if the file lies outside that
            // provider's configured paths.
            uris.add(FileProvider.getUriForFile(mParent,mParent.getPackageName() + ".fileprovider", file));
        }

        Intent intent;
        // One file uses ACTION_SEND and several use ACTION_SEND_MULTIPLE, which expects a list in
        // EXTRA_STREAM.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        }
        intent.setType("application/octet-stream");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (uris.size() == 1) {
            // Setting the data URI puts the single file under the read-permission grant flag added
            // above.
            intent.setDataAndType(uris.get(0), intent.getType());
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            // The grant flag covers URIs in the intent's clip data, so every URI goes into the
            // ClipData: the first creates it and the rest are added as items.
            ClipData data = ClipData.newRawUri(null, uris.get(0));
            for (int i = 1; i < uris.size(); i++) data.addItem(new ClipData.Item(uris.get(i)));
            intent.setClipData(data);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        try {
            mParent.startActivity(Intent.createChooser(intent, mParent.getString(R.string.app_send_via)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mParent, mParent.getString(R.string.app_send_error), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Inner class so it can reach mParent for text appearance and the show-package-name setting.
     */
    class  BackAdapter extends SimpleAdapter {

        BackAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass fills in the four text columns from the from/to arrays; the icon and
            // package name are set by hand below.
            View v = super.getView(position, convertView, parent);
            Map m = (Map) getItem(position);
            ((ImageView) v.findViewById(R.id.backedup_row_icon)).setImageDrawable((Drawable) m.get("icon"));
            TextView tv = v.findViewById(R.id.backedup_row_appname);
            // When "both" is true the name is shown in yellow. Otherwise the appearance is reset,
            // because a recycled row may still be yellow from its last use.
            Boolean both = (Boolean) m.get("both");
            if (both != null && both) {
                tv.setTextColor(Color.YELLOW);
            } else {
                tv.setTextAppearance(mParent, android.R.style.TextAppearance_Theme);
            }
            // An empty string clears the package-name view when the setting is off, so a recycled
            // row does not keep an old name.
            String pkgname = mParent.mFields.showPkgName ? (String) m.get("package") : "";
            ((TextView) v.findViewById(R.id.backedup_row_pkgname)).setText(pkgname);
            return v;
        }
    }

}
