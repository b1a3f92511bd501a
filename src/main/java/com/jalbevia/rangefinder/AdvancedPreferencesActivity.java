/*
 * Settings screen built from the preferences XML whose widget keys differ from the storage keys
 * the rest of the app reads ("camera_button", "saveFilteredPic", "disable_location",
 * "upload_quality"). On each resume stored values are copied into the four widgets, and the change
 * listener copies widget values back under the storage keys. The screen binds to the client
 * service to remove the account and people categories for unauthenticated users and to build the
 * logout dialog, which may have to wait for the binding. Account items open in-app web pages or
 * the friends screen, and the terms and privacy items open external links.
 */
package com.jalbevia.rangefinder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.jalbevia.clientplz.prefs.PrefsPlz;
import com.jalbevia.clientplz.service.IServicePlz;
import com.jalbevia.clientplz.service.ServicePlz;

public class AdvancedPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	/**
	 * Logging
	 */
	private static final String TAG = "AdvancedPreferencesActivity";
	
	public static final String KEY_VERSION_PREFERENCE = "version_preference";
	public static final String KEY_TOS_PREFERENCE = "tos_preference";
	public static final String KEY_PRIVACY_PREFERENCE = "privacy_preference";
	
	/**
	 * Widget keys from the preferences XML; each is mapped to its storage key in the load runnable
	 * and in onSharedPreferenceChanged.
	 */
	public static final String KEY_LAUNCH_CAMERA_CHECKBOX_PREFERENCE = "launch_camera_preference";
	public static final String KEY_SAVE_FILTERED_PIC_CHECKBOX_PREFERENCE = "save_filtered_preference";
	public static final String KEY_DISABLE_LOCATION_CHECKBOX_PREFERENCE = "disable_location_preference";
	public static final String KEY_UPLOAD_QUALITY_PREFERENCE = "preference_pic_quality";
	public static final String KEY_ACCOUNT_SETTINGS = "preference_account_settings";
	public static final String KEY_ACCOUNT_FRIENDS = "preference_account_friends";
	public static final String KEY_ACCOUNT_LOGOUT = "preference_account_logout";
	public static final String KEY_ACCOUNT_SERVICES = "preference_account_services";
	public static final String KEY_ACCOUNT_NOTIFICATIONS = "preference_account_notifications";
	public static final String KEY_ACCOUNT_CATEGORY = "account_category";
	public static final String KEY_PEOPLE_CATEGORY = "people_category";
	public static final String KEY_CAMERA_CATEGORY = "camera_category";
	
	private SharedPreferences prefs;
	private IServicePlz servicePlz;
	private CheckBoxPreference launchCameraCheckBoxPreference;
	private CheckBoxPreference saveFilteredCheckBoxPreference;
	private CheckBoxPreference disableLocationCheckBoxPreference;
	private ListPreference uploadQualityPreference;
	private Preference tosPreference;
	private Preference privacyPreference;
	private Preference versionPreference;
	private PreferenceCategory accountCategory;
	private PreferenceCategory peopleCategory;
	
	private static final int DIALOG_LOGOUT = 1;
	private static final int DIALOG_VERSION = 2;
	/**
	 * Set when a logout dialog was requested before the service was bound, so onServiceConnected
	 * can show it once the binding is made.
	 */
	private boolean waitingForServiceToShowDialog;
	
	// Loads the stored values into the preference widgets
	private Handler mHandler = new Handler();
	/**
	 * Defaults: camera button off, saving filtered pictures off, location disabled, upload quality
	 * "default". Null checks cover widgets absent from the XML.
	 */
	private Runnable mAdvancedPreferencesRunnable = new Runnable() {
		public void run() {
			if (launchCameraCheckBoxPreference != null) {
				launchCameraCheckBoxPreference.setChecked(prefs.getBoolean("camera_button", false));
			}
			if (saveFilteredCheckBoxPreference != null) {
				saveFilteredCheckBoxPreference.setChecked(prefs.getBoolean("saveFilteredPic", false));
			}
			if (disableLocationCheckBoxPreference != null) {
				disableLocationCheckBoxPreference.setChecked(prefs.getBoolean("disable_location", true));
			}
			if (uploadQualityPreference != null) {
				uploadQualityPreference.setValue(prefs.getString("upload_quality", "default"));
			}
		}
	};
    
    @Override
	public void onDestroy() {
		unbindService(plzConn);
		super.onDestroy();
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Storage keys are read and written through this object, not through the screen's own
        // preference storage.
        prefs = PrefsPlz.getSharedPrefs(this);    
        
        addPreferencesFromResource(R.xml.preferences);
        
     	PreferenceScreen ps = getPreferenceScreen();
        launchCameraCheckBoxPreference = (CheckBoxPreference)ps.findPreference(KEY_LAUNCH_CAMERA_CHECKBOX_PREFERENCE);        
        saveFilteredCheckBoxPreference = (CheckBoxPreference)ps.findPreference(KEY_SAVE_FILTERED_PIC_CHECKBOX_PREFERENCE);
        disableLocationCheckBoxPreference = (CheckBoxPreference)ps.findPreference(KEY_DISABLE_LOCATION_CHECKBOX_PREFERENCE);
    	versionPreference = ps.findPreference(KEY_VERSION_PREFERENCE);
    	uploadQualityPreference = (ListPreference)ps.findPreference(KEY_UPLOAD_QUALITY_PREFERENCE);
    	tosPreference = ps.findPreference(KEY_TOS_PREFERENCE);
    	privacyPreference = ps.findPreference(KEY_PRIVACY_PREFERENCE);
    	accountCategory = (PreferenceCategory)findPreference(KEY_ACCOUNT_CATEGORY);
    	peopleCategory = (PreferenceCategory)findPreference(KEY_PEOPLE_CATEGORY);
    	
    	// The checkbox leaves the screen, but the field still points to it, so the loader and
    	// listener keep working on the detached widget.
    	if (!PrefsPlz.canSaveFilteredPic(this)) {
    		PreferenceCategory camCategory = (PreferenceCategory)findPreference(KEY_CAMERA_CATEGORY);
    		camCategory.removePreference(saveFilteredCheckBoxPreference);
    	}
    	if (versionPreference != null) {
    		// The version summary is filled once at creation.
    		versionPreference.setSummary(AppUtils.getAppVersionNumber(this));
    	}
    	if (tosPreference != null) {
    		tosPreference.setOnPreferenceClickListener(this);
    	}
    	if (privacyPreference != null) {
    		privacyPreference.setOnPreferenceClickListener(this);
    	}
    	
    	Intent serviceIntent = new Intent(this, ServicePlz.class);
        // onServiceConnected may prune the account and people categories after the screen is
        // already shown.
        bindService(serviceIntent, plzConn, BIND_AUTO_CREATE);
        
        getListView().setDivider(new ColorDrawable(this.getResources().getColor(R.color.listitem_separator)));
        getListView().setDividerHeight(1);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Run directly on the main thread so each return to the screen shows the current stored
        // values.
        mAdvancedPreferencesRunnable.run();
        
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        
        mHandler.removeCallbacks(mAdvancedPreferencesRunnable);
    }
    
	/**
	 * Copies the changed widget's value to its storage key. A key that matches none of the four
	 * widget keys, including a storage key this method writes itself, leads to a commit with no
	 * changes. Errors are logged.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
            SharedPreferences.Editor editor = prefs.edit();
            
            if (key.equals(KEY_LAUNCH_CAMERA_CHECKBOX_PREFERENCE)) {
            	editor.putBoolean("camera_button", launchCameraCheckBoxPreference.isChecked());
            } else if (key.equals(KEY_SAVE_FILTERED_PIC_CHECKBOX_PREFERENCE)) {
            	editor.putBoolean("saveFilteredPic", saveFilteredCheckBoxPreference.isChecked());
            } else if (key.equals(KEY_DISABLE_LOCATION_CHECKBOX_PREFERENCE)) {
            	editor.putBoolean("disable_location", disableLocationCheckBoxPreference.isChecked());
            } else if (key.equals(KEY_UPLOAD_QUALITY_PREFERENCE)) {
            	editor.putString("upload_quality", uploadQualityPreference.getValue());
            }
            
            editor.commit();
        } catch (Exception e) {
        	Log.e(TAG, "savePrefsData", e);
        }
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {		
		// Dispatches on the preference key, then always defers to the superclass so default
		// handling, such as toggling checkboxes or opening nested screens, still happens.
		String prefKey = preference.getKey();
		if (KEY_ACCOUNT_SETTINGS.equals(prefKey)) {
			Intent webIntent = new Intent(this, InAppWebActivity.class);
			// The extra carries a path only, not a full address.
			webIntent.putExtra("com.jalbevia.rangefinder.InAppWebActivity.uri", "/mobile/inapp/settings/");
			startActivity(webIntent);
		} else if (KEY_ACCOUNT_FRIENDS.equals(prefKey)) {
			Intent friendIntent = new Intent(this, FriendsFromContactsActivity.class);
			startActivity(friendIntent);
		} else if (KEY_ACCOUNT_LOGOUT.equals(prefKey)) {
			// showDialog calls onCreateDialog only the first time for an id, then onPrepareDialog
			// before every display.
			showDialog(DIALOG_LOGOUT);
		} else if (KEY_VERSION_PREFERENCE.equals(prefKey)) {
			showDialog(DIALOG_VERSION);
		} else if (KEY_ACCOUNT_SERVICES.equals(prefKey)) {
			Intent webIntent = new Intent(this, InAppWebActivity.class);
			webIntent.putExtra("com.jalbevia.rangefinder.InAppWebActivity.uri", "/mobile/inapp/settings/connections/");
			startActivity(webIntent);
		} else if (KEY_ACCOUNT_NOTIFICATIONS.equals(prefKey)) {
			Intent webIntent = new Intent(this, InAppWebActivity.class);
			webIntent.putExtra("com.jalbevia.rangefinder.InAppWebActivity.uri", "/mobile/inapp/settings/notifications/");
			startActivity(webIntent);
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	private final ServiceConnection plzConn = new ServiceConnection() {
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		try {
    			servicePlz = (IServicePlz)service;
    			// Unauthenticated users lose both account-related categories for this screen's
    			// lifetime.
    			if (!servicePlz.isAuthenticated()) {
    				getPreferenceScreen().removePreference(accountCategory);
    				getPreferenceScreen().removePreference(peopleCategory);
    			}
    			// Retries a logout request that arrived before binding; onCreateDialog now has a
    			// service and builds the dialog.
    			if (waitingForServiceToShowDialog) {
    				showDialog(DIALOG_LOGOUT);
    			}
    		} catch (RemoteException e) {
    			Log.e(this.getClass().getSimpleName(), "onServiceConnected", e);
    		}
    	}
    	public void onServiceDisconnected(ComponentName className) {
    		servicePlz = null;
    	}
	};
	
	/**
	 * The message depends on whether uploads are pending. It is set at creation and again before
	 * each display, so it reflects the state at that moment.
	 */
	private void setLogoutDialogMessage(AlertDialog dialog) {
		try {
			String message;
			if (servicePlz.hasPendingUploads()) {
				message = getString(R.string.logout_confirmation_pending_uploads_message);
			} else {
				message = getString(R.string.logout_confirmation_message);
			}
			dialog.setMessage(message);
		} catch (RemoteException e) {
			Log.d(TAG, "onPreferenceTreeClick");
		}
	}
	
	private void setVersionDialogMessage(AlertDialog dialog) {
		String message = AppUtils.getAppVersionNumber(this) + ", build " + AppUtils.getAppVersionCode(this);
		dialog.setMessage(message);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Refreshes the cached dialog's text each time it is shown, since onCreateDialog runs only
		// once per id.
		if (id == DIALOG_LOGOUT) {
			setLogoutDialogMessage((AlertDialog)dialog);
		} else if (id == DIALOG_VERSION) {
			setVersionDialogMessage((AlertDialog)dialog);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		if (id == DIALOG_LOGOUT) {	
			// Without a service no dialog is built and null is returned, so nothing appears; the
			// flag lets onServiceConnected request it again.
			if (servicePlz != null) {
				waitingForServiceToShowDialog = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert));
				builder.setTitle(getString(R.string.logout_confirmation_title));
				builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// This activity only reports the confirmation through RESULT_OK to its
						// caller and closes.
						setResult(RESULT_OK);
						finish();
					}
				});
				// A null listener makes "no" just close the dialog.
				builder.setNegativeButton(getString(android.R.string.no), null);
				dialog = builder.create();
				setLogoutDialogMessage(dialog);
			} else {
				waitingForServiceToShowDialog = true;
			}
		} else if (id == DIALOG_VERSION) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.preference_category_version));
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			setVersionDialogMessage(dialog);
		}
		// Null for an unknown id or for a logout request made before binding.
		return dialog;
	}
	
	public boolean onPreferenceClick(Preference preference) {
		// True marks the click as handled; false lets other handling of the click proceed.
		boolean result = true;
		
		if (preference.equals(tosPreference)) {
			// ACTION_VIEW hands the link to whatever app handles it, outside the in-app web
			// screen.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://photoapp.example/terms"));
			startActivity(intent);
		} else if (preference.equals(privacyPreference)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://photoapp.example/privacy"));
			startActivity(intent);
		} else {
			result = false;
		}
		
		return result;
	}
}
