/*
 * Checks the device brand and helps the user reach package com.kddi.photoair from the web page.
 * launchPhotoAir tests whether that package is installed: if it is, a dialog offers to open it and
 * starts the launcher activity that findPackage locates; if not, a dialog offers a market address
 * and shows a toast when nothing can open it.
 */
package com.jalbevia.rangefinder;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

public class KDDIAuOnePhotoAir {
	/**
	 * Case-insensitive match on Build.BRAND only; no other device property is checked.
	 */
	public static boolean isKDDIPhone() {
		return (Build.BRAND.equalsIgnoreCase("kddi"));
	}
	
	/**
	 * Returns the first launcher activity of packageName, or null when the package has none.
	 */
	private static ComponentName findPackage(Context context, String packageName) {
		PackageManager pmgr = context.getPackageManager();

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// Only activities that answer ACTION_MAIN with CATEGORY_LAUNCHER are listed, so a package
		// with no launcher entry yields null.
		List<ResolveInfo> pkgAppsList = pmgr.queryIntentActivities(mainIntent, 0);

		for (ResolveInfo rinfo : pkgAppsList) {
		    ActivityInfo ainfo = rinfo.activityInfo;        
		    String pname = ainfo.packageName;
		    if (pname.equals(packageName)) {
		    	Log.v("findPackage", "found package: "+packageName);
		    	return new ComponentName(ainfo.packageName, ainfo.name);
		    }   
		}
		
		return null;
	}
	
	public static void launchPhotoAir(Context context) {
		// Final copy so the dialog click listeners can use the context after this method returns.
		final Context storedContext = context;
		final PackageManager packageManager = context.getPackageManager();

		try {
			// Used only as an install check: it throws NameNotFoundException when the package is
			// absent, which leads to the download dialog in the catch block.
			packageManager.getApplicationInfo("com.kddi.photoair", 0);
			
			new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.launch_au_one_photo_air_dialog_title))
		    .setMessage(context.getResources().getString(R.string.launch_au_one_photo_air_dialog_message))
		    .setCancelable(false)
		    .setPositiveButton(context.getResources().getString(R.string.general_yes_button), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog,int id){
		        	ComponentName cname = findPackage(storedContext, "com.kddi.photoair");
		        	// When no launcher activity is found, the dialog just closes without launching
		        	// anything.
		        	if (cname != null) {
				        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
				        launchIntent.setComponent(cname);
				        // FLAG_ACTIVITY_NEW_TASK lets the launch work even when context is not an
				        // Activity.
				        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        storedContext.startActivity(launchIntent);
		        	}
		        	dialog.dismiss();
		        }
		    })
		    .setNegativeButton(context.getResources().getString(R.string.general_no_button), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id){
		        	dialog.cancel();
		        }
		    }).show();
		} catch (PackageManager.NameNotFoundException noAuOnePhotoAirException) {
			new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.download_au_one_photo_air_dialog_title))
		    .setMessage(context.getResources().getString(R.string.download_au_one_photo_air_dialog_message))
		    .setCancelable(false)
		    .setPositiveButton(context.getResources().getString(R.string.general_yes_button), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog,int id){
		        	Uri marketUri = Uri.parse("auonemkt://details?id=8101200000001&referer=2619");
		        	Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			        // Any failure to start the market address, such as no app handling it, shows a
			        // toast instead.
			        try {
			       		storedContext.startActivity(marketIntent);
			        } catch(Exception e) {
			        	Toast.makeText(storedContext, "Unable to find au one Market", Toast.LENGTH_SHORT).show();
			        }
		        	dialog.dismiss();
		        }
		    })
		    .setNegativeButton(context.getResources().getString(R.string.general_no_button), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id){
		        	dialog.cancel();
		        }
		    }).show();
		}			
	}
}
