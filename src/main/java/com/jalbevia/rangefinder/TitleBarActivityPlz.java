/*
 * Hosts a shared title bar (logo, nav and camera buttons) above subclass content and runs the
 * picture flow behind the camera button. Subclasses call setContentView after onCreate, and their
 * layout is inflated into the frame under the bar. A camera tap or the hardware camera key gets a
 * new file from DCFHelper and launches the capture intent with that file as output.
 * onActivityResult then hands the file, or the returned Uri, to PostPicActivity. A successful post
 * starts an ASVAdManager ad and bumps a post counter kept in shared preferences, and a RESULT_OK
 * from the settings screen logs out through the inherited service.
 */
package com.jalbevia.rangefinder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.appssavvy.sdk.manager.ASVAdManager;
import com.appssavvy.sdk.utils.ASVAdListener;
import com.jalbevia.clientplz.prefs.PrefsPlz;
import com.jalbevia.clientplz.util.DCFHelper;

import java.io.File;

public class TitleBarActivityPlz extends ActivityPlz implements View.OnClickListener,ASVAdListener {
	
	// Activity Advertisement constants
	/**
	 * Intents or Activity Advertisement type for ALL ASV ad banners.
	 */
	public static final int ACTIVITY_AD_ALL = 4;
	/**
	 * Intents or Activity Advertisement type for standard banners 300 X 250.
	 */
	public static final int ACTIVITY_AD_300X250 = 5;
	/**
	 * Intents or Activity Advertisement type for fullscreen banners.
	 */
	public static final int ACTIVITY_AD_FULLSCREEN = 6;
	/**
	 * Intents or Activity Advertisement type for video ads.
	 */
	public static final int ACTIVITY_AD_VIDEO = 7;
	
	private static final String TAG = "TitleBarActivityPlz";
	
	/**
	 * Request codes for startActivityForResult; they must stay distinct because onActivityResult
	 * routes on the code alone.
	 */
	private static final int REQ_TAKEPIC = 1;
	private static final int REQ_CHOOSEPIC = 2;
	private static final int REQ_LOGOUT = 3;
	private static final int REQ_POSTPIC = 4;
	
	public static final int RESULT_TITLEBAR_LOGO = 10;

	/**
	 * Bundle key for the pending capture file path, so the path survives the activity being
	 * recreated while the camera app runs.
	 */
	private static final String SAVE_DCF = "dcf";
	
	protected static final int MENU_EDIT_SETTINGS = Menu.FIRST + 0;
	/**
	 * Order value passed to Menu.add; it places the settings item relative to other items in the
	 * same menu.
	 */
	protected static final int MENU_EDIT_SETTINGS_POSITION = 30;
	
	private FrameLayout contentFrame = null;
	private ImageButton logoButton = null;
	private View navDividerView = null;
	private ImageButton navButton = null;
	private View cameraDividerView = null;
	private ImageButton cameraButton = null;
	
	private DCFHelper dcfHelper = null;
	/**
	 * Target file of the capture in progress; set in startTakePicActivity and cleared once the
	 * REQ_TAKEPIC result arrives.
	 */
	private File dcfFile = null;
	
	
	/**
	 * True from the moment an ad is requested until the ad listener reports a failure or a close.
	 */
	protected Boolean showingActivityAd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls the superclass version directly, because this class's setContentView inflates into
		// contentFrame, which is not looked up until the lines below.
		super.setContentView(R.layout.titlebarplz);
		
		// first ensure the existence of our destination picture directory
		dcfHelper = new DCFHelper(this);
		dcfHelper.prepareDestinationDirectory();

		
		// Initialize
		dcfFile = null;
		contentFrame = (FrameLayout)findViewById(R.id.TitleBarContentFrame);
		logoButton = (ImageButton)findViewById(R.id.TitleBarLogoButton);
		navDividerView = findViewById(R.id.TitleBarNavDivider);
		navButton = (ImageButton)findViewById(R.id.TitleBarNavButton);
		cameraButton = (ImageButton)findViewById(R.id.TitleBarCameraButton);
		cameraDividerView = findViewById(R.id.TitleBarCameraDivider);
		
		logoButton.setOnClickListener(this);
		navButton.setOnClickListener(this);
		cameraButton.setOnClickListener(this);
		
		// Restores a capture target saved by onSaveInstanceState; without it the REQ_TAKEPIC
		// result would find dcfFile null and the picture would be dropped.
		if (savedInstanceState != null) {
			String dcfString = savedInstanceState.getString(SAVE_DCF);
			if (dcfString != null) {
				dcfFile = new File(dcfString);
			}
		}
		
		showingActivityAd = false;
		
	}		
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (dcfFile != null) {
			outState.putString(SAVE_DCF, dcfFile.getAbsolutePath());
		}
	}
	
	@Override 
	public void setContentView(int layoutResID) {
		// Adds the given layout as a child of contentFrame instead of replacing the window
		// content, so the title bar stays; a call made before this class's onCreate has run would
		// find contentFrame still null.
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutResID, contentFrame, true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_TAKEPIC:
			// A cancelled or failed capture, or a lost target file, skips straight to clearing
			// dcfFile below.
			if (resultCode == RESULT_OK && dcfFile != null) {
				// foundPic records whether either branch below passed a picture on; if neither
				// did, the user gets a toast.
				boolean foundPic = false;
				
				// Prefers the file written at the EXTRA_OUTPUT path, and falls back to a Uri in
				// the result intent when nothing was written there.
				if (dcfFile != null && dcfFile.length() > 0) {
					Intent postIntent = new Intent(this, PostPicActivity.class);
					postIntent.putExtra("imagepath", dcfFile.getAbsolutePath());
					startActivityForResult(postIntent, REQ_POSTPIC);
					foundPic = true;
				} else if (data != null) {
					Uri dataURI = data.getData();
					if (dataURI != null) {
						Intent sendIntent = new Intent(this, PostPicActivity.class);
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_STREAM, dataURI);
						startActivityForResult(sendIntent, REQ_POSTPIC);
						foundPic = true;
					}
				}
				if (!foundPic) {
					Toast toast = Toast.makeText(this, "Unable to find picture.", Toast.LENGTH_LONG);
					toast.show();
				}
				
			}
			// Cleared for every REQ_TAKEPIC result, so a later capture never reuses an old target.
			dcfFile = null;
			break;
		case REQ_CHOOSEPIC:
			if (resultCode == RESULT_OK) {
				// ACTION_GET_CONTENT returns the chosen image as the intent's data Uri, which is
				// forwarded as EXTRA_STREAM with ACTION_SEND.
				Uri contentURI = data.getData();
				if (contentURI != null) {
					Intent postIntent = new Intent(this, PostPicActivity.class);
					postIntent.setAction(Intent.ACTION_SEND);
					postIntent.putExtra(Intent.EXTRA_STREAM, contentURI);
					startActivityForResult(postIntent, REQ_POSTPIC);
				}
			}
			break;
		case REQ_LOGOUT:
			if (resultCode == RESULT_OK) {
				// A RESULT_OK from the settings screen started under REQ_LOGOUT is what triggers
				// logout.
				logout();
			}
			break;
		case REQ_POSTPIC:
			if (resultCode == RESULT_OK) {
				// Only a successful post shows an ad.
				showPostPicActivityAd();
			}
			break;
		}
		
		// Passed on for every request code, including the ones this switch handles.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_EDIT_SETTINGS, MENU_EDIT_SETTINGS_POSITION, R.string.menu_settings).
				setIcon(android.R.drawable.ic_menu_preferences);
		
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
            case MENU_EDIT_SETTINGS:
	            Intent preferencesIntent = new Intent(this, AdvancedPreferencesActivity.class);
	    		// Started for a result so that onActivityResult can act on REQ_LOGOUT.
	    		startActivityForResult(preferencesIntent, REQ_LOGOUT);
            	break;
            }
        } catch (Exception e) {
            Log.e("DashboardActivity", "onOptionsItemSelected", e);
        }
        // Returns the superclass result for every item, the settings item included.
        return super.onOptionsItemSelected(item);
    }
	
    /**
     * Asks the inherited servicePlz to log out; a RemoteException from that call is only logged,
     * and the activity stays open.
     */
    protected void logout() {
    	try {
    		// logout
    		servicePlz.logout();
    	} catch (RemoteException e) {
    		Log.d(TAG, "logout", e);
    	}
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_CAMERA:
			// The hardware camera key goes through the camera button's click listener, so it
			// starts the same capture flow as a tap; every other key goes to the superclass.
			cameraButton.performClick();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override 
    public void onClick(View v) { 
        switch (v.getId()) { 
        case R.id.TitleBarLogoButton:
        	onLogoClicked();
            break;
        case R.id.TitleBarCameraButton: 
        	startTakePicActivity();
            break; 
        } 
    }
    
    protected void onLogoClicked() {
    	finish();
    }
	
	protected void startChoosePicActivity() {
		// attempt to get a picture from the gallery
		Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
		imageIntent.setType("image/*");
		// Wrapped in a chooser so the user picks the app that supplies the image.
		imageIntent = Intent.createChooser(imageIntent, "Choose a pic");
		startActivityForResult(imageIntent, REQ_CHOOSEPIC);
	}
	
	protected void startTakePicActivity() {
		// generate a temporary file to hold the picture
		dcfFile = dcfHelper.getNextFile();
		
		// start our camera application
		Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT asks the camera app to write the full image to this file.
		imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(dcfFile));
		startActivityForResult(imageIntent, REQ_TAKEPIC);
	}

	protected void startPrintsActivity() {
		Intent printsIntent = new Intent(this, OrderPrintsActivity.class);
		startActivity(printsIntent);
	}

	/**
	 * Sets nav and camera visibility from a NAVSTATE_* string. null hides the nav button and its
	 * divider and shows the camera; "empty" hides all four views; "progress" shows the spinner
	 * image, hides the nav divider, disables the button and spins it; "refresh", "list" and "grid"
	 * show the button with the matching image. Any other string shows the button enabled with
	 * whatever image it already had.
	 */
	protected void setNavButtonState(String state) {
		int buttonVis = View.INVISIBLE;
		int divVis = View.INVISIBLE;
		int cameraDivVis = View.VISIBLE;
		int cameraVis = View.VISIBLE;
		boolean spinning = false;
		boolean enabled = true;
		
		if (state != null) {
			if (state.equals(NAVSTATE_EMPTY)) {
				cameraVis = View.INVISIBLE;
				cameraDivVis = View.INVISIBLE;
			} else {
				buttonVis = View.VISIBLE;
				divVis = View.VISIBLE;
				
				if (state.equals(NAVSTATE_REFRESH)) {
					navButton.setImageResource(R.drawable.titlebar_nav_refresh);
				} else if (state.equals(NAVSTATE_LIST)) {
					navButton.setImageResource(R.drawable.titlebar_nav_list);
				} else if (state.equals(NAVSTATE_GRID)) {
					navButton.setImageResource(R.drawable.titlebar_nav_grid);
				} else if (state.equals(NAVSTATE_PROGRESS)) {
					navButton.setImageResource(R.drawable.titlebar_nav_spinner);
					divVis = View.INVISIBLE;
					spinning = true;
					enabled = false;
				}
			}
		}
			
		cameraDividerView.setVisibility(cameraDivVis);
		cameraButton.setVisibility(cameraVis);
		
		navButton.setEnabled(enabled);
		navButton.setVisibility(buttonVis);
		navDividerView.setVisibility(divVis);

		// Cleared in every non-progress state so a spinner left over from an earlier call stops.
		if (spinning) {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.spin);
			anim.setInterpolator(new LinearInterpolator());
			navButton.startAnimation(anim);
		} else {
			navButton.clearAnimation();
		}
	}
	
	protected static final String NAVSTATE_LIST = "list";
	protected static final String NAVSTATE_GRID = "grid";
	protected static final String NAVSTATE_EMPTY = "empty";
	protected static final String NAVSTATE_PROGRESS = "progress";
	protected static final String NAVSTATE_REFRESH = "refresh";

	// methods for Activity Advertisement
	private void showPostPicActivityAd() {
		// The count is read before the request and written back plus one afterwards, so every post
		// is counted whether or not an ad arrives.
		int postPicCount = getAdPostPicCount();
		
		showingActivityAd = true;

		// use activity frame 1
		String postPicAdConfigJson = "{'act':'ugc/photo/share','pos':5,'frame':1, 'siteId':'YOUR_SITE_ID'}";
				
		// This activity is set as listener before init, so failedToReceiveAd and userClosedAd can
		// reset showingActivityAd.
		ASVAdManager adm = new ASVAdManager(getBaseContext(), TitleBarActivityPlz.this);
		adm.setAdListener(this);  
		adm.init(postPicAdConfigJson);
		
		// Increment count
		setAdPostPicCount(postPicCount + 1);
	}
	
	/**
	 * Picks the ad type from a persisted counter and advances it: count 0 gives
	 * ACTIVITY_AD_300X250 (5), 1 gives ACTIVITY_AD_FULLSCREEN (6), 2 gives 5 again. Because the
	 * counter lives in shared preferences, the alternation carries over between launches.
	 */
	private int getNextAdPos()
	{
		int next_ad_pos = ACTIVITY_AD_300X250;
		int ad_pos_count = getAdPosCount(); // Get the current count

		// alternate between standard 5 and fullscreen 6 ads
		if (ad_pos_count % 2 == 1) { next_ad_pos = ACTIVITY_AD_FULLSCREEN; }

		// Increment count
		setAdPosCount(ad_pos_count + 1);
		
		return next_ad_pos;
	}
	
	private int getAdPosCount()
	{
		// The counters are read and written through PrefsPlz on each call; the activity keeps no
		// copy of its own.
		SharedPreferences sharedPrefs = PrefsPlz.getSharedPrefs(this);
		return PrefsPlz.getAdPosCount(sharedPrefs);
	}

	private void setAdPosCount(int ad_pos_count)
	{
		SharedPreferences sharedPrefs = PrefsPlz.getSharedPrefs(this);
		PrefsPlz.setAdPosCount(sharedPrefs, ad_pos_count);
	}
	
	private int getAdPostPicCount()
	{
		SharedPreferences sharedPrefs = PrefsPlz.getSharedPrefs(this);
		return PrefsPlz.getAdPostPicCount(sharedPrefs);
	}

	private void setAdPostPicCount(int count)
	{
		SharedPreferences sharedPrefs = PrefsPlz.getSharedPrefs(this);
		PrefsPlz.setAdPostPicCount(sharedPrefs, count);
	}
	
	// implement the ASVAdListener methods
	public void attemptingToFetchAd(String theAsvClientId) {
		Log.d(TAG + " (ASVAdListener)", "attemptingToFetchAd " + theAsvClientId);		
	}
	public void adOpened(boolean status) {
		Log.d(TAG + " (ASVAdListener)", "adOpened " + status);		
	}
	public void failedToReceiveAd(String status) {
		Log.d(TAG + " (ASVAdListener)", "failedToReceiveAd " + status);
		// A failed fetch ends the ad state so showingActivityAd does not stay true.
		showingActivityAd = false;
	}
	public void userClickedThrough(boolean status) {
		Log.d(TAG + " (ASVAdListener)", "userClickedThrough " + status);
	}
	public void userClosedAd(boolean status) {
		Log.d(TAG + " (ASVAdListener)", "userClosedAd " + status);
		// Closing the ad ends the ad state as well.
		showingActivityAd = false;
	}
}
