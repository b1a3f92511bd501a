/*
 * Picks, and if needed creates, a folder under the external storage DCIM root for new JPEG files,
 * then names files there by the current time. prepareDestinationDirectory tries the cached folder,
 * then a path saved in preferences, then scans DCIM for a folder named three digits plus PICPZ.
 * Failing all that, it creates one with the lowest unused number from 100 to 999. getNextFile
 * builds on the chosen folder, so it should follow a true return.
 */
package com.jalbevia.clientplz.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.jalbevia.clientplz.prefs.PrefsPlz;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helps writing files to 'DCF' structured locations on external storage.
 * 
 *
 */
public class DCFHelper {

    private static final String DCF_IMAGEROOTDIR = "DCIM";
    private static final String DCF_DIRFREECHARS = "PICPZ";
    /**
     * Matches DCF folder names: group 1 is the three-digit number, group 2 the five uppercase
     * letters, as in 100ABCDE.
     */
    private static final String REGEX_DCFDIR = "^(\\d{3})(\\p{Upper}{5})$";
    
    private SharedPreferences prefs;
    private File destDir;
    private Pattern dcfDirPattern;
    
    public DCFHelper(Context ctxt) {
        prefs = PrefsPlz.getSharedPrefs(ctxt);
        destDir = null;
        dcfDirPattern = Pattern.compile(REGEX_DCFDIR);
    }
    
    /**
     * Returns false when neither the cache nor the saved preference gives a folder and storage is
     * not mounted, or when every number from 100 to 999 is held by another folder.
     */
    public boolean prepareDestinationDirectory() {
        // Look first in cache.
        if (destDir != null && destDir.exists()) return true;
        
        // Look second in preferences.
        String savedImageDir = prefs.getString("PREF_IMAGEDIR", null);
        if (savedImageDir != null) {
            File dirLoc = new File(savedImageDir);
            if (dirLoc.exists() && dirLoc.isDirectory()) {
                destDir = dirLoc;
                return true;
            }
        }
        
        // ...no cache or preferences? 
        // Start looking through disk based on DCF directory structure rules.
        String extStorState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorState)) {
            HashSet<Integer> usedDirs = new HashSet<Integer>();
            File imgRootDir = null;
            File extStor = Environment.getExternalStorageDirectory();
            imgRootDir = new File(extStor, DCF_IMAGEROOTDIR);
            if (imgRootDir.exists() && imgRootDir.isDirectory()) {
                File[] listFiles = imgRootDir.listFiles();
                for (File file : listFiles) {
                    if (file.isDirectory()) {
                        String dirFilename = file.getName();
                        Matcher matcher = dcfDirPattern.matcher(dirFilename);
                        if (matcher.matches()) {
                            // A folder already ending in PICPZ is reused whatever its number;
                            // other matching folders only reserve their number.
                            if (matcher.group(2).equals(DCF_DIRFREECHARS)) {
                                Log.d("DCFHelper", "Found directory: " + dirFilename);
                                destDir = file;
                                return true;
                            } else {
                                usedDirs.add(Integer.valueOf(matcher.group(1)));
                            }
                        }
                    }
                }
            }
            
            // We haven't found any yet, so let's bootstrap one.
            for (int i=100; i<=999; i++) {
                if (!usedDirs.contains(i)) {
                    destDir = new File(imgRootDir, i + DCF_DIRFREECHARS);
                    Log.d("DCFHelper", "Creating directory: " + destDir.getAbsolutePath());
                    // True is returned whatever mkdirs reports.
                    destDir.mkdirs();
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public File getNextFile() {
        Date now = new Date();
        // Quoted parts are literal, so the name is the word jalbevia, a space, the date, the time
        // with dots between fields, and .jpg; two calls within the same second give the same file.
        SimpleDateFormat fmt = new SimpleDateFormat("'jalbevia' yyyy-MM-dd HH.mm.ss.'jpg'");
        return new File(destDir, fmt.format(now));
    }
}
