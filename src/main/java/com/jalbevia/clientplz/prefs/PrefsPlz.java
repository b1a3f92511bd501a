/*
 * Reads and writes this app's settings and bookkeeping values in one private SharedPreferences
 * file, using string keys declared as constants here. Callers get the file from getSharedPrefs and
 * pass it to the static getters and setters, so every helper works on whatever preferences object
 * it is given. Each setter opens an Editor, writes one key and calls commit, which writes to disk
 * before returning. Each getter supplies its own default for a missing key, and those defaults
 * decide the first-launch behaviour.
 */
package com.jalbevia.clientplz.prefs;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Date;

public class PrefsPlz {

    public static final String PREF_CAMERA_BUTTON = "camera_button";
    public static final String PREF_FRONT_FACING_CAMERA_MODE = "front_facing_camera_mode";
    public static final String PREF_FLASH_MODE = "flash_mode";
    public static final String PREF_SAVE_FILTERED_PIC = "saveFilteredPic"; 
    
    public static final String PREF_DISABLE_LOCATION = "disable_location";
    public static final String PREF_UPLOAD_QUALITY = "upload_quality";
    public static final String PREF_UPLOAD_QUALITY_HIGHEST = "highest";
    public static final String PREF_UPLOAD_QUALITY_FASTER = "faster";
    public static final String PREF_UPLOAD_QUALITY_DEFAULT = "default";

    /**
     * Private, so other classes reach this file only through getSharedPrefs.
     */
    private static final String PREFS_FILENAME = "blargle.prefs";
    private static final String PREF_DEVICE_UUID = "device_uuid";
    public static final String PREF_C2DM_IDENTIFIER = "c2dm_identifier";
    public static final String PREF_C2DM_IS_SYNCED = "c2dm_is_synced";
    public static final String PREF_LAST_GET_FRIEND_INFO_TIMESTAMP = "last_get_friend_info_timestamp";
    public static final String PREF_LAST_ACCOUNT_LINKED_TIMESTAMP = "last_account_linked_timestamp";
    public static final String PREF_IS_FIRST_RUN = "is_first_run";
    
    /**
     * Compared against ActivityManager.getMemoryClass, which reports the per-app heap limit in
     * megabytes.
     */
    public static final int MIN_MEMORY_CLASS_FOR_SAVE_FILTERED_PIC = 24;
    public static final String PREF_LAST_KNOWN_LANGUAGE_CODE = "lastKnownLanguageCode";
    public static final String PREF_AD_POST_PIC_COUNT = "ad_post_pic_count";
    public static final String PREF_AD_POS_COUNT = "ad_pos_count";
    
    public static final String PREF_LAST_APP_OPENED_TIMESTAMP = "last_app_opened_timestamp";
    
    public static final String PREF_LAST_KNOWN_APP_VERSION = "last_known_app_version";
    
    /**
     * MODE_PRIVATE keeps the file readable only by this app; repeated calls with the same name
     * return the same shared instance.
     */
    public static SharedPreferences getSharedPrefs(final Context context) {
        return context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * True when the stored time lies more than millis away from now in either direction. A missing
     * key reads as 0, so an untouched timestamp is always expired. With millis 60000, a value
     * stored 30 seconds ago gives false, and one stored 90 seconds ago gives true.
     */
    public static boolean hasTimestampExpired(
            final SharedPreferences prefs, 
            final String prefName,
            final long millis) {

        long now = new Date().getTime();
        long storedTime = prefs.getLong(prefName, 0);

        // Math.abs also treats a stored time far in the future, as after a clock change, as
        // expired rather than leaving it valid.
        return (Math.abs(now - storedTime) > millis);
    }
    
    /**
     * Records the current wall-clock time in milliseconds under prefName, resetting the window
     * checked by hasTimestampExpired.
     */
    public static void touchTimestamp(final SharedPreferences prefs, final String prefName) {
        Editor editor = prefs.edit();
        editor.putLong(prefName, new Date().getTime());
        editor.commit();
    }
    
    public static void setC2DMIdentifier(final SharedPreferences prefs, final String identifier) {
        Editor editor = prefs.edit();
        editor.putString(PREF_C2DM_IDENTIFIER, identifier);
        editor.commit();
    }
    
    public static String getC2DMIdentifier(final SharedPreferences prefs) {
        // Null means no identifier has been stored yet.
        return prefs.getString(PREF_C2DM_IDENTIFIER, null);
    }
    
    public static boolean getIsC2DMSynced(final SharedPreferences prefs) {
        return prefs.getBoolean(PREF_C2DM_IS_SYNCED, false);
    }
    
    public static boolean getSaveFilteredPic(final SharedPreferences prefs) {
        
       // Defaults to false; canSaveFilteredPic separately tells whether the device has enough
       // memory for the feature.
       return prefs.getBoolean(PREF_SAVE_FILTERED_PIC, false);
    }
   
    public static void setIsC2DMSynced(final SharedPreferences prefs, final boolean isC2DMSynced) {
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_C2DM_IS_SYNCED, isC2DMSynced);
        editor.commit();
    }
    
    // only stores the UUID if none has been stored yet
    public static void setDeviceUUID(final SharedPreferences prefs, final String uuid) {
        // Later calls never replace the first stored value.
        if(!prefs.contains(PREF_DEVICE_UUID)) {
            Editor editor = prefs.edit();
            editor.putString(PREF_DEVICE_UUID, uuid);
            editor.commit();
        }        
    }
    
    public static String getDeviceUUID(final SharedPreferences prefs) {
        // Returns the literal "unknown" until setDeviceUUID has run once.
        return prefs.getString(PREF_DEVICE_UUID, "unknown");
    }
    
    /**
     * The flag stores "disabled", so passing true turns sharing off.
     */
    public static void setLocationSharing(final SharedPreferences prefs, boolean disableLocation) {
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_DISABLE_LOCATION, disableLocation);
        editor.commit();
    }
    
    public static boolean getIsLocationSharingDisabled(final SharedPreferences prefs) {
        // Defaults to true, so location stays off until a value is written.
        return prefs.getBoolean(PREF_DISABLE_LOCATION, true);
    }
    
    public static void setFirstRun(final SharedPreferences prefs, final boolean isFirstRun) {
        Editor editor = prefs.edit();
        editor.putBoolean(PREF_IS_FIRST_RUN, isFirstRun);
        editor.commit();
    }
    
    public static boolean isFirstRun(final SharedPreferences prefs) {
        // Defaults to true, so a fresh install counts as a first run until setFirstRun(prefs,
        // false) is written.
        return prefs.getBoolean(PREF_IS_FIRST_RUN, true);
    }
    
    // check to make sure the device is capable of generating filtered pics. 
    public static boolean canSaveFilteredPic(Context context) {
        // check to ensure that memory class is large enough,
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Uses >=, so a memory class of exactly 24 passes and 16 fails.
        return (am.getMemoryClass() >= MIN_MEMORY_CLASS_FOR_SAVE_FILTERED_PIC);
    }
    
    public static String getLastKnownLanguageCode(final SharedPreferences prefs) {
        // Returns an empty string rather than null when nothing is stored.
        return prefs.getString(PREF_LAST_KNOWN_LANGUAGE_CODE, "");
    }
    
    public static void setLastKnownLanguageCode(final SharedPreferences prefs, final String languageCode) {
    	Editor editor = prefs.edit();
    	editor.putString(PREF_LAST_KNOWN_LANGUAGE_CODE, languageCode);
    	editor.commit();
    }

    public static int getAdPostPicCount(final SharedPreferences prefs) {
        return prefs.getInt(PREF_AD_POST_PIC_COUNT, 0);
    }
    
    public static void setAdPostPicCount(final SharedPreferences prefs, final int count) {
    	Editor editor = prefs.edit();
    	editor.putInt(PREF_AD_POST_PIC_COUNT, count);
    	editor.commit();
    }
    
    public static int getAdPosCount(final SharedPreferences prefs) {
        return prefs.getInt(PREF_AD_POS_COUNT, 0);
    }
    
    public static void setAdPosCount(final SharedPreferences prefs, final int count) {
    	Editor editor = prefs.edit();
    	editor.putInt(PREF_AD_POS_COUNT, count);
    	editor.commit();
    }

    public static int getLastKnownAppVersion(final SharedPreferences prefs) {
        // A missing key reads as 0.
        return prefs.getInt(PREF_LAST_KNOWN_APP_VERSION, 0);
    }
    
    public static void setLastKnownAppVersion(final SharedPreferences prefs, final int versionCode) {
    	Editor editor = prefs.edit();
    	editor.putInt(PREF_LAST_KNOWN_APP_VERSION, versionCode);
    	editor.commit();
    }
    
}
