/*
 * Shows two tabs, one listing installed packages and one listing backed-up packages, with an ad
 * banner below them. The activity also handles the results of package installs. State that must
 * outlive a configuration change sits in Fields, which onRetainNonConfigurationInstance returns
 * and onCreate picks up, so already loaded lists are rebound instead of reloaded. LoadTask fills
 * Storage off the main thread and then binds both lists; until it sets loaded, menu actions only
 * show a wait message. Preference changes come back through onSharedPreferenceChanged, which
 * reloads, rebinds or redraws the lists, and onResume refreshes storage and runs the ad consent
 * check.
 */
package cz.dordelia.android.spackman;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import cz.dordelia.android.library.privacy.PrivacyHelper;

import java.text.Collator;
import java.util.Comparator;
import java.util.Map;

public class ActTabs extends TabActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback
{
	
    private PrivacyHelper mPrivacyHelper;
    private AdView mAdView;
	public Fields mFields;
	/**
	 * Retained whole across configuration changes; multiselect and showPkgName start from
	 * preferences and are then kept current by onSharedPreferenceChanged.
	 */
	public class Fields
	{
		Storage storage;
		Installed installed;
		BackedUp backedUp;
		boolean multiselect;
		boolean showPkgName;
		
		Map<String, Object> curInstalled, curBackedUp;
		/**
		 * False until a LoadTask finishes or again after reloadLists; onCreate uses it to choose
		 * between loading and just rebinding.
		 */
		boolean loaded = false;
		/**
		 * The running load, or null once it has finished, kept so a newer load can cancel it.
		 */
		LoadTask loadTask = null;
		
		Fields()
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActTabs.this);
			multiselect 	= prefs.getBoolean("prefMultiSelect", false);
			showPkgName 	= prefs.getBoolean("prefShowPkgName", false);
		}
	}
	
    /** Sorts item names in locale order */
    public static final Comparator<Map<String, Object>> sNameComparator = 
    	new Comparator<Map<String, Object>>()
    {
    	// Collator.getInstance() uses the default locale as it is when this static field is first
    	// initialized.
    	private final Collator collator = Collator.getInstance();
    	
        public int compare(Map<String, Object> p1, Map<String, Object> p2)
        {
            // Collator.compare(Object, Object) casts both values to String, so every map must hold
            // a String under name.
            return collator.compare(p1.get("name"), p2.get("name"));
        }
    };

    /**
     * Orders oldest first by the Long under date; every map must hold a non-null Long there, or
     * the cast or compareTo throws.
     */
    public static final Comparator<Map<String, Object>> sDateComparator = 
    	new Comparator<Map<String, Object>>()
    {
		@Override
		public int compare(Map<String, Object> p1, Map<String, Object> p2)
		{
			return ((Long) p1.get("date")).compareTo((Long) p2.get("date"));
		}
    };
    
    /**
     * Orders smallest first by the Long under size, with the same requirement of a non-null Long
     * in every map.
     */
    public static final Comparator<Map<String, Object>> sSizeComparator = 
    	new Comparator<Map<String, Object>>()
    {
		@Override
		public int compare(Map<String, Object> p1, Map<String, Object> p2)
		{
			return ((Long) p1.get("size")).compareTo((Long) p2.get("size"));
		}
    };
  
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// An empty VmPolicy replaces any VM-level StrictMode policy with one that checks nothing,
		// for the whole process.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		Resources res = getResources(); 
		TabHost tabs = getTabHost();	

		tabs.addTab(tabs.newTabSpec(getString(R.string.tabs_installed))
				.setIndicator(getString(R.string.tabs_installed), res.getDrawable(R.drawable.tabs_installed))
				.setContent(R.id.tabs_installed_layout));
		tabs.addTab(tabs.newTabSpec(getString(R.string.tabs_backedup))
				.setIndicator(getString(R.string.tabs_backedup), res.getDrawable(R.drawable.tabs_backedup))
				.setContent(R.id.tabs_backedup_layout));
		tabs.setCurrentTab(0);
		
		Storage.moveStorage(this);
		
		// Non-null only when a previous instance of this activity returned its Fields; otherwise
		// new Storage, Installed and BackedUp objects are built.
		if ((mFields = (Fields) getLastNonConfigurationInstance()) == null)
		{
			mFields = new Fields();
			mFields.storage 	= new Storage();
			mFields.installed 	= new Installed(this);
			mFields.backedUp 	= new BackedUp(this);
		}
		// Paired with storage.onDestroy in onDestroy, so each activity instance opens and closes
		// the shared Storage once.
		mFields.storage.onCreate(this);
		
		if (!mFields.loaded)
		{
			// Before Android 10, writing external storage needs the runtime permission, so the
			// first load waits for onRequestPermissionsResult, which matches request code 1.
			if (    (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				&&  (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED))
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
						1);
			}
			else
			{
				// A load still running from before a configuration change would bind the old
				// activity, so it is cancelled and this one replaces it.
				if (mFields.loadTask != null)
					mFields.loadTask.cancel(true);
				mFields.loadTask = new LoadTask();
				mFields.loadTask.execute();
			}
		}
		else
		{
			// Data loaded by an earlier instance are bound to this instance's views without a
			// reload.
			mFields.installed.bindList(this, mFields.multiselect, mFields.storage.getInstalled());
			mFields.backedUp.bindList(this, mFields.multiselect, mFields.storage.getBackedUp());
		}
		
		// set handler for preference change
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		
        mAdView = findViewById(R.id.adView);
		AdRequest.Builder reqBuilder = new AdRequest.Builder();
		
		// The npa extra set to "1" asks AdMob for non-personalized ads whenever the preference is
		// false or missing. It is read here before this instance's consent check, so a new choice
		// reaches ads only at the next onCreate.
		if (!PrivacyHelper.personalizedAdsAllowed(this))
		{
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			reqBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		
		mAdView.loadAd(reqBuilder.build());
		// onResume runs after onCreate and calls handleConsent on this object, so the consent
		// check repeats on every resume.
		mPrivacyHelper = new PrivacyHelper(this);
	}
	
	@Override
	protected void onDestroy()
	{
		mFields.storage.onDestroy();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        mAdView.destroy();
		super.onDestroy();
	}
	
    @Override
    public Object onRetainNonConfigurationInstance()
    {
    	// This object comes back from getLastNonConfigurationInstance in the next onCreate.
    	return mFields;
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
		
		mAdView.resume();
		mFields.storage.memRefresh();
        mPrivacyHelper.handleConsent();
	}
	
	@Override
	protected void onPause()
	{
		mAdView.pause();
		super.onPause();
	}
    
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults)
	{
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 1 is handled; if it is granted, the load that onCreate held back
		// starts here.
		switch (requestCode)
		{
			case 1:
	            // First and only requested permission is the storage write access
	            if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
	            {
	    			mFields.loadTask = new LoadTask();
	    			mFields.loadTask.execute();            	
	            }
	        	else
	        	{
	        		// On denial, the restart button finishes this activity and starts it again
	        		// with the same intent, so onCreate asks for the permission again.
	        		new AlertDialog.Builder(this)
    				.setMessage(R.string.perm_message)
    				.setPositiveButton(R.string.perm_restart, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        final Intent launchIntent = getIntent();
	                        finish();
	                        startActivity(launchIntent);
	                    }})
                    .setNegativeButton(R.string.perm_ok, null)
                    .show();
	        	}
	            break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			// Ids 1 and 3 belong to the installed tab and ids 2 and 4 to the backed-up tab; the
			// sort case of onOptionsItemSelected relies on 3 and 4.
			case 1: return mFields.installed.getActionDialog();
			case 2: return mFields.backedUp.getActionDialog();
			case 3: return mFields.installed.getSortDialog();
			case 4: return mFields.backedUp.getSortDialog();
		}
		
		return null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.tabs_opts, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Until the first load finishes, every menu item only shows a toast, since the lists and
		// storage are not ready.
		if (!mFields.loaded)
		{
			Toast.makeText(this, R.string.tabs_wait, Toast.LENGTH_SHORT).show();
			return true;
		}

		switch(item.getItemId())
		{
			case R.id.tabs_opts_multiselect:
				// Only the inverted preference is written; the change comes back through
				// onSharedPreferenceChanged, which calls enableMultiselect.
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("prefMultiSelect", !mFields.multiselect).apply();
				return true;
				
			case R.id.tabs_opts_preferences:
				startActivity(new Intent(getBaseContext(), Preferences.class));
				return true;
				
			case R.id.tabs_opts_privacy:
				PrivacyHelper.showPolicyDialog(this);
				return true;
				
			case R.id.tabs_opts_sort:
				// sort dialog of the current tab
				if (getTabHost().getCurrentTab() == 0)
					showDialog(3);
				else
					showDialog(4);
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		Bundle extras = intent.getExtras();
		// Install results arrive as a new intent with this action, and its extras are read only
		// inside this branch.
		if ("cz.dordelia.android.spackman.PACKAGE_INSTALLED_ACTION".equals(intent.getAction()))
		{
			int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
			String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
			
			switch(status)
			{
				case PackageInstaller.STATUS_PENDING_USER_ACTION:
				{
					Intent confirmIntent = (Intent)extras.get(Intent.EXTRA_INTENT);
					ComponentName confirmComponent = confirmIntent.resolveActivity(getPackageManager());
					int intentFlags = confirmIntent.getFlags();
					
					// The confirmation intent is started only if it resolves to exactly the
					// installer package and class named here and carries neither URI grant flag. A
					// missing target, any other target, or either flag shows a failure message
					// instead.
					if ((confirmComponent == null) ||
						(	(!"com.google.android.packageinstaller".equals(confirmComponent.getPackageName())) ||
							(!"com.android.packageinstaller.InstallStart".equals(confirmComponent.getClassName())) ) ||
						((intentFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) ||
						((intentFlags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) )
					{
						// target package/activity not found or we do not trust it. Inform user and abort
						new AlertDialog.Builder(this)
							.setTitle(R.string.tabs_install_fail)
							.setMessage(R.string.tabs_install_redirect)
							.setNeutralButton(R.string.perm_ok, null)
							.show();
					}
					else
					{
						// Intent resolved to Android's installer without URI grants, let it confirm the install
						startActivity(confirmIntent); 
					}
					
					break;
				}
				 
				case PackageInstaller.STATUS_SUCCESS:
				{
					Toast.makeText(this, R.string.tabs_install_success, Toast.LENGTH_SHORT).show();
					break;
				}
				// All of these failure codes show the status message the installer sent.
				case PackageInstaller.STATUS_FAILURE:
				case PackageInstaller.STATUS_FAILURE_ABORTED:
				case PackageInstaller.STATUS_FAILURE_BLOCKED:
				case PackageInstaller.STATUS_FAILURE_CONFLICT:
				case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
				case PackageInstaller.STATUS_FAILURE_INVALID:
				case PackageInstaller.STATUS_FAILURE_STORAGE:
				{
					new AlertDialog.Builder(this)
						.setTitle(R.string.tabs_install_fail)
						.setMessage(message)
						.setNeutralButton(R.string.perm_ok, null)
						.show();
					break;
				}
				// Any status not listed above gets a generic message.
				default:
				{
					new AlertDialog.Builder(this)
						.setMessage(R.string.tabs_install_unknown) // Erm... unexpected
						.setNeutralButton(R.string.perm_ok, null)
						.show();
					break;
				}
			}
		}
	}
	
    /**
     * Rebinds both lists in the new mode; the stored data are left as they are.
     */
    private void enableMultiselect(boolean enable)
    {
    	mFields.multiselect = enable;
		mFields.installed.bindList(this, enable, mFields.storage.getInstalled());
		mFields.backedUp.bindList(this, enable, mFields.storage.getBackedUp());
    }
		
	/**
	 * The visible lists are emptied first, and any earlier load is cancelled. loaded is reset so
	 * that menus wait for the new result.
	 */
	private void reloadLists()
	{
		// clear lists
		mFields.storage.getInstalled().clear();
		mFields.installed.refreshListView();
		mFields.storage.getBackedUp().clear();
		mFields.backedUp.refreshListView();
		if (mFields.loadTask != null)
			mFields.loadTask.cancel(true);
		mFields.loaded = false;
		// reload lists
		mFields.loadTask = new LoadTask();
		mFields.loadTask.execute();
	}
	
    /** On shared preference changed - update lists */
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
		// Only prefNoSystem triggers a full reload; the other two keys just rebind or redraw the
		// data already in storage.
		if (key.equals("prefNoSystem"))
		{
			reloadLists();
		}
		else if (key.equals("prefMultiSelect"))
		{
			// just toggle multiselect
			enableMultiselect(sharedPreferences.getBoolean("prefMultiSelect", false));
		}
		else if (key.equals("prefShowPkgName"))
		{
			mFields.showPkgName = sharedPreferences.getBoolean("prefShowPkgName", false);
			mFields.installed.refreshListView();
			mFields.backedUp.refreshListView();
		}
    }
	
	class LoadTask extends AsyncTask<Void, Integer, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// Runs off the main thread and touches only storage; views change only in onPreExecute
			// and onPostExecute, on the main thread.
			mFields.storage.refresh();
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			((TextView)findViewById(R.id.tabs_loading_text)).setText(R.string.tabs_loading);
			findViewById(R.id.tabs_loading_layout).setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onPostExecute(Void unused)
		{
			// A cancelled AsyncTask never reaches onPostExecute, so a replaced load cannot bind
			// over the lists of the load that replaced it.
			mFields.installed.bindList(ActTabs.this, mFields.multiselect, mFields.storage.getInstalled());
			mFields.backedUp.bindList(ActTabs.this, mFields.multiselect, mFields.storage.getBackedUp());
			findViewById(R.id.tabs_loading_layout).setVisibility(View.GONE);
			// Set last, after binding, so that menus and the rebind path of a later onCreate see
			// the lists as ready.
			mFields.loaded = true;
			mFields.loadTask = null;
		}
	}
}
