/*
 * Screen shown after a picture is chosen, where the user adds a caption, a place and the accounts
 * to share to, and then posts. Posting resizes the image on one background thread according to the
 * upload-quality setting. It can also save a filtered or edited copy to the device gallery, then
 * passes the image path and a PicInfoData to servicePlz and finishes. postHandler chains these
 * steps on the UI thread, and any failure re-enables the post button. The list header also offers
 * sign-in, account creation and account linking. Broadcast receivers rebuild the share list when
 * the service reports changes.
 */
package com.jalbevia.rangefinder;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.jalbevia.clientplz.data.AssistedSignupData;
import com.jalbevia.clientplz.data.FacebookAppInfoData;
import com.jalbevia.clientplz.data.FilterData;
import com.jalbevia.clientplz.data.IShareableAccountItem;
import com.jalbevia.clientplz.data.LinkedAccountData;
import com.jalbevia.clientplz.data.PicInfoData;
import com.jalbevia.clientplz.data.PlaceData;
import com.jalbevia.clientplz.data.ShareInfoData;
import com.jalbevia.clientplz.data.SharingServicesData;
import com.jalbevia.clientplz.prefs.PrefsPlz;
import com.jalbevia.clientplz.provider.ProviderPlz;
import com.jalbevia.clientplz.util.DCFHelper;
import com.jalbevia.clientplz.util.FBUtil;
import com.jalbevia.magickplz.MagickUtil;
import com.jalbevia.rangefinder.adapters.ShareInfoArrayAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One onClick dispatches every button and header control by view id, and onItemClick handles taps
 * on the share list rows.
 */
public class PostPicDetailsActivity extends ActivityPlz implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "PostPicDetailsActivity";

	// intent extra keys
	public static final String EXTRA_FILTER_DATA = "filterdata";
	public static final String EXTRA_EDITPATH = "editpath";
	/**
	 * Read by getPathFromIntent; when this extra is absent and the intent is ACTION_SEND, the path
	 * is looked up from the EXTRA_STREAM content URI instead.
	 */
	public static final String EXTRA_IMAGEPATH = "imagepath";
	
	/**
	 * Keys for onSaveInstanceState; finding them in a restored bundle also sets needsPlace to
	 * false.
	 */
	private static final String SAVE_PLACE = "placedata";
	private static final String SAVE_SHARECHOICES = "sharechoices";
	
	private ActivityManager actMan;
	/**
	 * Connected in onCreate and disconnected in onDestroy; saveFiltered only reports success when
	 * this connection is up at the moment of the scan.
	 */
	private MediaScannerConnection mediaScannerConnection;
	/**
	 * Null until restored from state, fetched from the service or picked in PlacePickerActivity;
	 * it goes into PicInfoData when posting.
	 */
	private PlaceData placeData;
	private FilterData filterData;
	/**
	 * True only on a fresh start, so that onServicePlzConnected fetches the service's last place
	 * without overwriting a restored one.
	 */
	private boolean needsPlace;
	/**
	 * A single worker thread, so resize and saveFiltered never overlap and run in the order they
	 * were submitted, off the UI thread.
	 */
	private ExecutorService imageOperationExecutor;
	/**
	 * Shown only while the sign-in header is hidden; see setListHeaderVisible.
	 */
	private View bottomBar;
	private Button postButton;
	private CheckBox saveFilteredCheckBox;
	/**
	 * The whole row is clickable and toggles the checkbox in onClick.
	 */
	private LinearLayout saveFilteredLayout;
	private Button whereButton;
	private EditText captionEditText;
	
	private ListView shareAccountsListView;
	/**
	 * Holds ShareInfoData rows for linked accounts and SharingServicesData rows for services not
	 * yet linked; makeResultMessage and onItemClick tell them apart with instanceof.
	 */
	private ShareInfoArrayAdapter shareAdapter;
	
	private TextView sharingOptionsDescriptionText;
	/**
	 * Visible only while the user is not authenticated.
	 */
	private View createAccountLayout;
	private View loginButton;
	private Button facebookButton;
	private Button twitterButton;
	private TextView signupLink;
	
	/**
	 * Created once in onCreate; onActivityResult forwards the sign-on result to this same
	 * instance, and its access token decides which sign-in path the Facebook button takes.
	 */
	private Facebook facebook;
	/**
	 * True when sign-on starts from an "fb_dialog" list row and false when it starts from the
	 * create-account Facebook button; onComplete reads it to choose between linking and assisted
	 * authentication.
	 */
	private boolean linkFacebookIntent;
	/**
	 * Tracks whether the assisted-signup receiver is registered, because unregisterReceiver throws
	 * for a receiver that is not registered.
	 */
	private boolean registeredForFacebookAssistedSignup;
	
	private SharedPreferences prefs;

	// activity results
	private static final int REQ_PICKPLACE = 1;
	/**
	 * Only REQ_PICKPLACE, REQ_LOGIN and REQ_TWITTER_ASSISTED have branches in onActivityResult, so
	 * results for the two link requests fall through the switch.
	 */
	private static final int REQ_LINK_ACCOUNT = 2;
	private static final int REQ_LINK_VIA_WEB = 3;
	private static final int REQ_LOGIN = 4;
	private static final int REQ_TWITTER_ASSISTED = 5;

	// Handler messages
	private static final int MSG_SAVEFILTERED = 1; // start saving the filtered image
	/**
	 * The post flow goes MSG_SAVEFILTERED, then MSG_SAVEFILTERED_SUCCESS or
	 * MSG_SAVEFILTERED_ERROR, then MSG_POST; MSG_ERROR can end it at any step.
	 */
	private static final int MSG_SAVEFILTERED_SUCCESS = 2;
	private static final int MSG_SAVEFILTERED_ERROR = 3;
	private static final int MSG_POST = 4;
	private static final int MSG_ERROR = 5;
	
	// Dialogs
	private static final int DIALOG_SAVEFILTERED = 1;
	/**
	 * Ids for the managed showDialog, dismissDialog and onCreateDialog calls.
	 */
	private static final int DIALOG_ERRORFILTERED = 2;
	private static final int DIALOG_FACEBOOK_AUTH_FAILED = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postpicdetails);
		
		actMan = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Created before any post can start, because post and postHandler submit work to it.
		imageOperationExecutor = Executors.newSingleThreadExecutor();
		
		bottomBar = findViewById(R.id.PostControlsView);
		postButton = (Button)findViewById(R.id.PostPostButton);
		postButton.setOnClickListener(this);
		
		// Cleared here; setupShareAccountsListView may restore it from the saved state.
		placeData = null;
		prefs = PrefsPlz.getSharedPrefs(this);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			// With no extras, filterData stays null, and hasFilterData treats that as "no filter".
			filterData = (FilterData)extras.get(EXTRA_FILTER_DATA);
		}
		
		shareAccountsListView = (ListView)findViewById(R.id.PostShareAccountsListView);
		// onActivityResult passes the sign-on result back to this instance, so it must not be
		// replaced while an authorization is running.
		facebook = FBUtil.getNewFacebook(isProductionBuild(this));
		linkFacebookIntent = false;
		
		// This must run after the list view and prefs are set, because it reads both and builds
		// the header the other methods use.
		setupShareAccountsListView(savedInstanceState);
		
		// Registered for the whole activity lifetime and unregistered in onDestroy, so service
		// broadcasts can refresh the list at any time.
		registerReceivers();
		setupMediaScanner();
	}
	
	/**
	 * Both the FilterData and its filterString must be non-null, so a FilterData with a null
	 * filterString counts as no filter.
	 */
	private boolean hasFilterData() {
		return (filterData != null && filterData.filterString != null);
	}
	
	/**
	 * Re-reads the intent on each call, which for ACTION_SEND means another content query. For
	 * example, a path ending in "x.jpg.aviary" returns true.
	 */
	private boolean wasEdited() {
		String inPath = getPathFromIntent();
		return inPath != null && inPath.endsWith(".aviary");
	}
	
	@Override
	protected boolean wantsLocationTracker() {
		return !PrefsPlz.getIsLocationSharingDisabled(prefs);
	}
	
	/**
	 * On recreation, the share choices and place come from the bundle and the place is not fetched
	 * again. Otherwise the list starts empty and is filled by updateShareInfo once the service is
	 * connected and authenticated.
	 */
	private void setupShareAccountsListView(Bundle savedInstanceState) {
		ArrayList<IShareableAccountItem> shareList;
		if(savedInstanceState != null) {
			placeData = savedInstanceState.getParcelable(SAVE_PLACE);
			needsPlace = false;
			shareList = savedInstanceState.getParcelableArrayList(SAVE_SHARECHOICES);
		} else {
			needsPlace = true;
			shareList = new ArrayList<IShareableAccountItem>();
		}

		shareAdapter = new ShareInfoArrayAdapter(this, R.layout.sharelistitem, shareList);
		
		// When the service is not bound yet, updateShareInfo does nothing here, and
		// onServicePlzConnected rebuilds the list later.
		if(shareList.size() == 0) {
			updateShareInfo();
		}
		
		LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated against the list view without attaching, so it gets list layout params while
		// addHeaderView does the actual adding.
		View headerLayout = layoutInflater.inflate(R.layout.sharelistheader, shareAccountsListView, false);
		
		sharingOptionsDescriptionText = (TextView)headerLayout.findViewById(R.id.PostSharingOptionsDescriptionTextView);
		createAccountLayout = headerLayout.findViewById(R.id.PostCreateAccountControlsLayout);
		loginButton = createAccountLayout.findViewById(R.id.PostCreateAccountLoginButton);
		facebookButton = (Button)headerLayout.findViewById(R.id.PostCreateAccountFacebookButton);
		twitterButton = (Button)headerLayout.findViewById(R.id.PostCreateAccountTwitterButton);
		signupLink = (TextView)headerLayout.findViewById(R.id.PostCreateSignupLink);
		// The HTML only styles the text as a link; the click is handled by onClick, not by the
		// href.
		signupLink.setText(Html.fromHtml("<a href='meh'>" + getString(R.string.post_signin_signup_manually) + "</a>"));
		signupLink.setOnClickListener(this);	
		loginButton.setOnClickListener(this);
		facebookButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);
		whereButton = (Button)headerLayout.findViewById(R.id.PostWhereButton);
		captionEditText = (EditText)headerLayout.findViewById(R.id.PostCaptionEditText);
		whereButton.setOnClickListener(this);
		// Needs whereButton to be assigned first, since it sets that button's text.
		updateWhereButtonText();
		saveFilteredLayout = (LinearLayout)headerLayout.findViewById(R.id.PostSaveFilteredLayout);
		saveFilteredCheckBox = (CheckBox)headerLayout.findViewById(R.id.PostSaveFilteredCheckBox);
		saveFilteredLayout.setOnClickListener(this);
		// The save row appears only when saving is allowed and there is a filter or an edit, that
		// is, something that differs from the original.
		if(PrefsPlz.canSaveFilteredPic(this) && (hasFilterData() || wasEdited())) {
			saveFilteredCheckBox.setChecked(PrefsPlz.getSaveFilteredPic(prefs));
		} else {
			saveFilteredLayout.setVisibility(View.GONE);
		}
		
		// Lets the row checkboxes take focus and clicks inside list items.
		shareAccountsListView.setItemsCanFocus(true);
		// The header is added before setAdapter, which older ListView versions require.
		shareAccountsListView.addHeaderView(headerLayout);
		shareAccountsListView.setAdapter(shareAdapter);
		// Click positions count the header as position 0, so onItemClick uses getItemAtPosition
		// rather than an adapter index.
		shareAccountsListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// store the list of share choices so they survive the orientation change
		outState.putParcelableArrayList(SAVE_SHARECHOICES, shareAdapter.getShareInfoList());
		outState.putParcelable(SAVE_PLACE, placeData);
	}
	
	private void setupMediaScanner() {
		mediaScannerConnection = new MediaScannerConnection(this, mediaScannerClient);
		// Connecting is asynchronous, which is why saveFiltered checks isConnected before
		// scanning.
		mediaScannerConnection.connect();
	}
	
	/**
	 * Rebuilds the list with linked accounts first and then the services not yet linked. For a
	 * linked facebook account and services facebook and twitter, the result is one facebook
	 * ShareInfoData row and one twitter service row. Existing ShareInfoData objects are reused by
	 * serviceID so the user's share choices survive a refresh. Nothing changes when the service is
	 * unbound or not authenticated, and a RemoteException leaves the current list in place.
	 */
	private void updateShareInfo() {
		try {
			if(servicePlz != null && servicePlz.isAuthenticated()) {
				
				// query the linked accounts and sharing services
				Uri linkedAccountsURI = ProviderPlz.CONTENT_URI.buildUpon().fragment("linked_accounts").build();
				// managedQuery ties the cursor's lifecycle to the activity, so it is not closed
				// here.
				Cursor accountCursor = managedQuery(linkedAccountsURI, null, null, null, null);
				ArrayList<LinkedAccountData> linkedAccountsList = LinkedAccountData.getLinkedAccountListFromCursor(accountCursor);
				Uri servicesURI = ProviderPlz.CONTENT_URI.buildUpon().fragment("services").build();
				Cursor sharingServicesCursor = managedQuery(servicesURI, null, null, null, null);
				List<SharingServicesData> sharingServicesList = SharingServicesData.getSharingServicesListFromCursor(sharingServicesCursor, KDDIAuOnePhotoAir.isKDDIPhone());
				
				// The snapshot is taken before clear, otherwise the reuse lookup below would
				// always search an empty list.
				ArrayList<ShareInfoData> existingShareInfoList = shareAdapter.getShareInfoList();
				shareAdapter.clear();
				
				// first add the account list
				Set<String> linkedServiceTypes = new HashSet<String>();
				for(LinkedAccountData d : linkedAccountsList) {
					ShareInfoData shareInfoData = getShareInfoForService(existingShareInfoList, d.serviceID);
					if(shareInfoData == null) {
						shareInfoData = new ShareInfoData(d);
					}

					shareAdapter.add(shareInfoData);
					// Recorded so the second loop can skip services that already have a linked
					// account.
					linkedServiceTypes.add(d.serviceID);
				}
				
				// then add the sharing services
				// ignore if the services is already linked
				for(SharingServicesData d : sharingServicesList) {
					String serviceType = d.getServiceType();
					// The linked account's serviceID is compared with the service's type string,
					// so both must use the same naming.
					if(!linkedServiceTypes.contains(serviceType)) {
						shareAdapter.add(d);
					}
				}

				Log.d(getClass().getSimpleName(), "updateShareInfo, shareAdapter length: " + shareAdapter.getCount());
				
				// Called once after all the adds so the list redraws in one pass.
				shareAdapter.notifyDataSetChanged();
			}
		} catch (RemoteException e) {
			Log.e(TAG, "updateShareInfo", e);
		}
	}
	
	/**
	 * Linear scan that returns the first entry whose linked account has the given serviceID, or
	 * null if none matches. Each entry must have a non-null linkedAccount.
	 */
	private ShareInfoData getShareInfoForService(List<ShareInfoData> existingShareInfoList, String serviceType) {
		ShareInfoData shareInfoData = null;
		
		for(ShareInfoData d : existingShareInfoList) {
			if(d.linkedAccount.serviceID.equals(serviceType)) {
				shareInfoData = d;
				break;
			}
		}
		
		return shareInfoData;
	}
	
	/**
	 * Expects the intent to carry extras. The EXTRA_IMAGEPATH extra wins; a shared content URI is
	 * resolved through its "_data" column, which holds the file path for media store entries. The
	 * result is null when no path can be found.
	 */
	private String getPathFromIntent() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		String inPath = extras.getString(EXTRA_IMAGEPATH);
		if(inPath == null && Intent.ACTION_SEND.equals(action)) {
			Uri imageURI = extras.getParcelable(Intent.EXTRA_STREAM);
			Cursor cursor=managedQuery(imageURI, null, null, null, null);
			// When the cursor is null, empty or has no "_data" column, inPath stays null and post
			// sends MSG_ERROR.
			if (cursor != null && cursor.moveToFirst()) { 
				int field=cursor.getColumnIndex("_data"); 
				if (field >= 0) inPath = cursor.getString(field);
			} 
		}
		return inPath;
	}
	
	/**
	 * The upload quality chosen in Settings: with "highest", resizeMax stays 0 and the original
	 * path goes straight to MSG_SAVEFILTERED; "default" resizes within 1536x1536 and "faster"
	 * within 1024x1024, at JPEG quality 85.
	 */
	private void post() {
		// Runs on the UI thread; the resize is handed to the executor, and on any exception
		// MSG_ERROR re-enables the post button that onClick disabled.
		try {
			String inPath = getPathFromIntent();
			if(inPath != null) {
				// resize image as necessary
				int resizeMax = 0;
				int resizeQ = 85;
				String uploadQuality = prefs.getString(PrefsPlz.PREF_UPLOAD_QUALITY, PrefsPlz.PREF_UPLOAD_QUALITY_DEFAULT);
				if(uploadQuality.equals("highest")) { // full size 1 to 1 image
					resizeMax = 0; 
				} else if(uploadQuality.equals("default")) { // 1536 x 1536
					resizeMax = 1536;	
				} else if(uploadQuality.equals("faster")) { // 1024 x 1024
					resizeMax = 1024;
				}

				if(resizeMax > 0) {
					resize(inPath, resizeMax, resizeQ);
				} else {
					// uploadQuality == "highest"
					Message msg = postHandler.obtainMessage(MSG_SAVEFILTERED, inPath);
					postHandler.sendMessage(msg);
				}
			} else {
				postHandler.sendEmptyMessage(MSG_ERROR);
			}
		} catch (Exception e) {
			Log.e(TAG, "post", e);
			postHandler.sendEmptyMessage(MSG_ERROR);
		}
	}
	
	/**
	 * Runs on the executor thread. It returns true only when the JPEG was written and a media scan
	 * was requested, so a file written while the scanner is still disconnected still counts as
	 * failure. Catching Throwable turns errors, including out-of-memory, into
	 * MSG_SAVEFILTERED_ERROR instead of a crash.
	 */
	private boolean saveFiltered(String inPath, int boundsLimit, int saveQuality) { 
		/*
		 * Use MediaScanner to notify the media databases about what we've got
		 */
		try {
			if(hasFilterData() || wasEdited()) {
				// resize the original
				Bitmap scaledOriginal = null;
				Bitmap filtered = null;
				
				Log.d(TAG, "Resizing image for filtering...");
				scaledOriginal = MagickUtil.getBitmapFitToAspect(
						boundsLimit, boundsLimit, inPath, true);

				if(scaledOriginal != null) {
					filtered = scaledOriginal;
					// With only an edit and no filter, the scaled original itself is saved; it is
					// recycled here only when a filtered bitmap replaces it.
					if(hasFilterData()) {
						filtered = MagickUtil.getFilteredBitmap(scaledOriginal, filterData.filterString, false);
						scaledOriginal.recycle();
					}
					DCFHelper dcfHelper = new DCFHelper(this);
					// If the destination directory cannot be prepared, nothing is written and the
					// method returns false.
					if(dcfHelper.prepareDestinationDirectory()) {
						File filteredFile = dcfHelper.getNextFile();

						FileOutputStream fOut = new FileOutputStream(filteredFile);
						BufferedOutputStream bufOut = new BufferedOutputStream(fOut, 8192);

						boolean filteredJpegSuccess;
						try {
							// save it to the DCF so the user can manage saved pics
							filteredJpegSuccess = filtered.compress(Bitmap.CompressFormat.JPEG, saveQuality, bufOut);
							filtered.recycle();
						} finally {
							bufOut.close();
						}

						if(filteredJpegSuccess && mediaScannerConnection.isConnected()) {
							Log.d(TAG, "notifying media scanner...");	
							mediaScannerConnection.scanFile(filteredFile.getAbsolutePath(), null);
							return true;
						} else {
							Log.d(TAG, "filtered jpeg success: " + filteredJpegSuccess);
						}
					}
				} 
			} 
		} catch (Throwable e) {
			Log.e(TAG, "Failed to save filtered image", e);
		}
		return false;
	}
	
	/**
	 * Writes the resized JPEG next to the app's files as the source name plus ".upload", for
	 * example IMG_1.jpg becomes IMG_1.jpg.upload. It then sends MSG_SAVEFILTERED with that new
	 * path. postHandler was created on the UI thread, so the message is handled there.
	 */
	private void resize(final String resizePath, final int resizeBounds, final int resizeQ) {
		Runnable r = new Runnable() {

			public void run() {
				File sourceFile = new File(resizePath);
				String destFilename = sourceFile.getName();

				File destPath = null;

				try {
					// Looked up by reflection, and the argument array holds one null element, so
					// it is called with a null type. Any failure in the lookup or the call falls
					// back to the manual external path below.
					Method m = PostPicActivity.class.getMethod("getExternalFilesDir", String.class);
					destPath = (File)m.invoke(PostPicDetailsActivity.this, new Object[1]);
				} catch(Exception e) {
					Log.e(TAG, "failed to find external path method", e);
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						// We can read and write the media
						File externalStorageDir = Environment.getExternalStorageDirectory();
						File androidDir = new File(externalStorageDir, "Android");
						File dataDir = new File(androidDir, "data");
						File appDir = new File(dataDir, getPackageName());
						destPath = new File(appDir, "files");

						if(!destPath.exists()) {
							// If the directory cannot be created, destPath becomes null and the
							// internal data directory is used instead.
							if(!destPath.mkdirs()) {
								destPath = null;
							}
						}
					} 
					if(destPath == null) {
						destPath = Environment.getDataDirectory();
					}
				}


				try {
					// A null destPath, for example when the reflective call returns null, throws
					// here and ends in MSG_ERROR through the catch below.
					Log.d(TAG, "destPath: " + destPath.getAbsolutePath());
					File jpegFile = new File(destPath, destFilename+".upload");
					FileOutputStream fOut = new FileOutputStream(jpegFile);
					BufferedOutputStream bufOut = new BufferedOutputStream(fOut, 8192);


					boolean jpegSuccess;
					try {
						Bitmap scaledBitmap = MagickUtil.getBitmapFitToAspect(
								resizeBounds, resizeBounds, resizePath, true);
						// A null bitmap from MagickUtil throws here and is reported as MSG_ERROR.
						jpegSuccess = scaledBitmap.compress(Bitmap.CompressFormat.JPEG, resizeQ, bufOut);
						scaledBitmap.recycle();
					} finally {
						bufOut.close();
					}

					if(jpegSuccess) {
						// remove the old temporary file (if application)
						if(resizePath.endsWith(".aviary")) {
							File inFile = new File(resizePath);
							inFile.delete();
						}
						Log.d(TAG, "compressed image. sending to post handler");
						Message msg = postHandler.obtainMessage(MSG_SAVEFILTERED, jpegFile.getAbsolutePath());
						postHandler.sendMessage(msg);
					} else {
						Log.d(TAG, "failed to compress image");
						postHandler.sendEmptyMessage(MSG_ERROR);
					}
				} catch(Exception e) {
					Log.e(TAG, "failed to resize image: ", e);
					postHandler.sendEmptyMessage(MSG_ERROR);
				}
			}
		};
		imageOperationExecutor.execute(r);
	}
	
	/**
	 * Handles three service broadcasts. A linked-accounts change rebuilds the list and shows the
	 * sharing view. A logo update redraws the rows. Facebook app info starts single sign-on with
	 * the permissions the service supplies.
	 */
	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			
			if("com.jalbevia.clientplz.service.ServicePlzLinkedAccountsChanged".equals(action)) {
				Log.d(TAG, "ServicePlz.INTENT_LINKED_ACCOUNTS_CHANGED received");
				hideProgress();
				updateShareInfo();
				setListHeaderVisible(false);
			} else if("com.jalbevia.clientplz.service.ServicePlzServiceLogoUpdated".equals(action)) {
				shareAdapter.notifyDataSetChanged();
				Log.d(getClass().getSimpleName(), "logoReceived");
			} else if("com.jalbevia.clientplz.service.ServicePlzFacebookAppInfo".equals(action)) {
				hideProgress();
				Log.d(TAG, "ServicePlz.INTENT_RECEIVED_FACEBOOK_APP_INFO received");
				FacebookAppInfoData fbAppInfo = extras.getParcelable("com.jalbevia.clientplz.service.fbappinfo");
				// Without app info nothing else happens; the progress indicator is already hidden
				// above.
				if(fbAppInfo != null) {
					authorizeWithFacebookSingleSignon(fbAppInfo.getPermissions());
				}
			}
		}
	};
	
	/**
	 * Works once per registration: it unregisters itself on the first completion broadcast. On
	 * failure it shows the auth-failed dialog. A success that is not yet authenticated opens
	 * SignupActivity prefilled with the result. A full success waits for the linked-accounts
	 * broadcast to refresh the list.
	 */
	private final BroadcastReceiver facebookAssistedAuthenticationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			
			if("com.jalbevia.clientplz.service.ServicePlzAssistedSignupComplete".equals(action)) {
				Log.d(TAG, "ServicePlz.INTENT_ASSISTED_AUTHENTICATION_COMPLETE received");
				unregisterForFacebookAssistedAuthenticationComplete();
				
				AssistedSignupData assData = extras.getParcelable("com.jalbevia.clientplz.service.resultData");
				if(extras.getBoolean("com.jalbevia.clientplz.service.success") && assData != null) {
					Log.d(TAG, "ServicePlz.INTENT_ASSISTED_AUTHENTICATION_COMPLETE SUCCESS and assData not nil");
					if(!assData.isAuthenticated()) {
						Log.d(TAG, "ServicePlz.INTENT_ASSISTED_AUTHENTICATION_COMPLETE !assData.isAuthenticated()");
						hideProgress();
						Intent si = new Intent(PostPicDetailsActivity.this, SignupActivity.class);
						si.putExtra("com.jalbevia.rangefinder.SignupActivity", assData);
						startActivity(si);
					} else {
						// Assisted authentication was successful. Wait for
						// ServicePlz.INTENT_LINKED_ACCOUNTS_CHANGED to refresh the listview
						Log.d(TAG, "ServicePlz.INTENT_ASSISTED_AUTHENTICATION_COMPLETE waiting for INTENT_LINKED_ACCOUNTS_CHANGED");
						// Progress is hidden early only when the list already has rows; otherwise
						// it stays until serviceReceiver handles the linked-accounts change.
						if(shareAdapter.getCount() > 0) {
							hideProgress();
						}
					}
				} else {
					Log.d(TAG, "ServicePlz.INTENT_ASSISTED_AUTHENTICATION_COMPLETE FAILED");
					hideProgress();
					showDialog(DIALOG_FACEBOOK_AUTH_FAILED);
				}
			}
		}
	};
	
	private void registerForFacebookAssistedAuthenticationComplete() {
		// Set before registering so that both receivers and onDestroy can unregister through the
		// guarded method.
		registeredForFacebookAssistedSignup = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jalbevia.clientplz.service.ServicePlzAssistedSignupComplete");
		
		registerReceiver(facebookAssistedAuthenticationReceiver, filter);
	}
	
	private void unregisterForFacebookAssistedAuthenticationComplete() {
		if(registeredForFacebookAssistedSignup) {
			registeredForFacebookAssistedSignup = false;
			unregisterReceiver(facebookAssistedAuthenticationReceiver);
		}
	}
	
	/**
	 * Created on the UI thread, so messages sent from the executor are handled there and may touch
	 * views. Each post moves through MSG_SAVEFILTERED, an optional background save, and MSG_POST.
	 * MSG_ERROR ends the flow and re-enables the post button.
	 */
	private final Handler postHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_SAVEFILTERED:
					{
						final String path = (String)msg.obj;
						// The copy is saved only when the box is checked and there is a filter or
						// an edit; otherwise posting continues at once.
						if(saveFilteredCheckBox.isChecked() && (hasFilterData() || wasEdited())) {
							// start up a saving filter progressdialog, then next handler should be called post-save
							showDialog(DIALOG_SAVEFILTERED);
							
							Runnable r = new Runnable() {
								public void run() {
									// Saves at a bound of 1024 and JPEG quality 95, which is
									// separate from the upload resize.
									boolean success = saveFiltered(path, 1024, 95);
									int nextMsg = (success) ? MSG_SAVEFILTERED_SUCCESS : MSG_SAVEFILTERED_ERROR;
									Message newMsg = obtainMessage(nextMsg, path);
									sendMessage(newMsg);
								}
							};
							imageOperationExecutor.execute(r);
						} else {
							Message newMsg = obtainMessage(MSG_POST, path);
							// Calling handleMessage directly runs MSG_POST right away inside this
							// dispatch instead of queueing it.
							handleMessage(newMsg);
						}
					}
					break; 
				case MSG_SAVEFILTERED_ERROR:
					{
						// show dialog, then allow user to click 'ok' to proceed with upload (postHandler.postMsg) or cancel dismiss to proceed
						dismissDialog(DIALOG_SAVEFILTERED);
						showDialog(DIALOG_ERRORFILTERED);
						
					}
					break;
				case MSG_SAVEFILTERED_SUCCESS:
					{
						dismissDialog(DIALOG_SAVEFILTERED);
						final String path = (String)msg.obj;
						Message newMsg = obtainMessage(MSG_POST, path);
						handleMessage(newMsg);
					}
					break;
				case MSG_POST:
					{
						try {
							Location location = null;
							// Location is asked from the service only when the picture did not
							// arrive through a share intent.
							if(!Intent.ACTION_SEND.equals(getIntent().getAction())) {
								location = servicePlz.getLocation();
							}
							
							// only send location if tracking is allowed
							if(PrefsPlz.getIsLocationSharingDisabled(prefs)) {
								location = null;
							}
							
							String imagePath = (String)msg.obj;
														

							// combine the caption text, place, and location
							final PicInfoData picInfoData = new PicInfoData(captionEditText.getText().toString(), placeData, location, filterData, shareAdapter.getShareInfoList());							
							// acceptPic needs the id that addPic returns, so the two calls must
							// stay in this order.
							long dbID = servicePlz.addPic(imagePath);
							servicePlz.acceptPic(dbID, picInfoData);
							
							// The toast is built before finish so it still shows after the
							// activity closes.
							String resultMessage = makeResultMessage();
							Toast toast = Toast.makeText(PostPicDetailsActivity.this, resultMessage, Toast.LENGTH_LONG);
							toast.show();
							
							Intent result = new Intent();
							setResult(RESULT_OK, result);
							finish();
						} catch (Exception e) {
							Log.e(TAG, "postHandler.handleMessage", e);
							// Any service or data failure is queued as MSG_ERROR rather than
							// handled inline.
							sendEmptyMessage(MSG_ERROR);
						}
					}
					break;
				case MSG_ERROR:
					// Re-enables the button that onClick disabled, so the user can try again.
					postButton.setEnabled(true);
					Toast toast = Toast.makeText(PostPicDetailsActivity.this, "An error occurred while trying to post. Sorry :(", Toast.LENGTH_LONG);
					toast.show();
					break;
			}
		}
	};
	
	/**
	 * Only logs connection and scan completion; nothing waits on these callbacks.
	 */
	private final MediaScannerConnection.MediaScannerConnectionClient mediaScannerClient = new MediaScannerConnection.MediaScannerConnectionClient() {

		public void onMediaScannerConnected() {
			Log.d(TAG, "Media Scanner connected.");
		}

		public void onScanCompleted(String path, Uri uri) {
			Log.d(TAG, "Media Scanner completed on " + path);
		}
		
	};
	
	@Override
	public void onDestroy() {
		// Unregisters both receivers through their helpers; the assisted-signup receiver is only
		// removed if it is still registered.
		unregisterReceivers();
		if(mediaScannerConnection.isConnected()) {
			mediaScannerConnection.disconnect();
		}
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQ_PICKPLACE stores the place, sends it to the service and updates the button. Login
		// and twitter results either show the sharing view or re-enable the login button. The
		// sign-on result goes to facebook.authorizeCallback, which then calls the listener given
		// in authorizeWithFacebookSingleSignon.
		switch(requestCode) {
			case REQ_PICKPLACE:
				if(resultCode == RESULT_OK) {
					Bundle extras = data.getExtras();
					if(extras != null) {
						placeData = extras.getParcelable(PlacePickerActivity.RESULT_PLACEJSON);
						try {
							// If the service call fails, the error is only logged and the place is
							// still kept locally for the post.
							servicePlz.setPlace(placeData);
						} catch (Exception e) {
							Log.e("TagPhotoActivity", "onActivityResult", e);
						}
						updateWhereButtonText();
					}
				}
				break;
			case REQ_LOGIN:
			case REQ_TWITTER_ASSISTED:
				if(resultCode == RESULT_OK) {
					setListHeaderVisible(false);			
				} else {
					loginButton.setEnabled(true);
				}
				break;
			case FBUtil.REQ_FACEBOOK_DEFAULT_AUTH_ACTIVITY_CODE: // Facebook single sign-on result
				facebook.authorizeCallback(requestCode, resultCode, data);
				break;
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_SAVEFILTERED:
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pDialog.setTitle(R.string.post_dialog_filter_progress_title);
				pDialog.setMessage(getResources().getText(R.string.post_dialog_filter_progress_message));
				pDialog.setCancelable(false);
				break;
			case DIALOG_ERRORFILTERED:
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.post_dialog_filter_error_title);
				alert.setMessage(getResources().getText(R.string.post_dialog_filter_error_message));
				// Continuing here posts the path from the intent, without the saved copy.
				alert.setPositiveButton(R.string.post_dialog_filter_error_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String path = getPathFromIntent();
						Message hmsg = postHandler.obtainMessage(MSG_POST, path);
						postHandler.handleMessage(hmsg);
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {
						String path = getPathFromIntent();
						Message hmsg = postHandler.obtainMessage(MSG_POST, path);
						postHandler.handleMessage(hmsg);
					}
				});
				
				dialog = alert.create();
				break;
			case DIALOG_FACEBOOK_AUTH_FAILED:			
				AlertDialog.Builder facebookErrorAlert = new AlertDialog.Builder(this);
				facebookErrorAlert.setTitle(R.string.post_dialog_facebook_error_title);
				facebookErrorAlert.setMessage(getResources().getText(R.string.post_dialog_facebook_error_message));
				// A negative button with null text and no listener is set on this dialog.
				facebookErrorAlert.setNegativeButton(null, null);
				dialog = facebookErrorAlert.create();
				break;
		}
		return dialog;
	}
	
	/**
	 * Both targets share REQ_LOGIN, so onActivityResult handles sign-up and sign-in the same way;
	 * the login button stays disabled until a result arrives.
	 */
	private void startSignIn(boolean signup) {
		loginButton.setEnabled(false);
		Intent loginIntent;
		if(signup) {
			loginIntent = new Intent(this, SignupActivity.class);
		} else {
			loginIntent = new Intent(this, AuthPlzActivity.class);
		}
		startActivityForResult(loginIntent, REQ_LOGIN);
	}

	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.PostPostButton:
				// Disabled first so the image cannot be posted twice; MSG_ERROR enables it again.
				postButton.setEnabled(false);
				post();
				break;
			case R.id.PostWhereButton:
				{
					Intent pickPlaceIntent = new Intent(this, PlacePickerActivity.class);
					startActivityForResult(pickPlaceIntent, REQ_PICKPLACE);
				}
				break;
			case R.id.PostSaveFilteredLayout:
				saveFilteredCheckBox.toggle();
				break;
			case R.id.PostCreateAccountFacebookButton:
				try {
					showProgress();
					
					// if there is an access token, assist auth with token (account creation)
					// if not, do service SSO 			
					String accessToken = facebook.getAccessToken();
					// With a stored token, the service is asked for assisted authentication
					// directly. Without one, the service first sends Facebook app info,
					// serviceReceiver gets it, and single sign-on then starts with
					// linkFacebookIntent false, so a success creates an account instead of linking
					// one.
					if(accessToken != null) {
						Log.d(TAG, "PostCreateAccountFacebookButton: Calling servicePlz.assistAuthenticationWithToken");
						registerForFacebookAssistedAuthenticationComplete();
						servicePlz.assistAuthenticationWithToken("facebook", accessToken);
					} else {
						Log.d(TAG, "PostCreateAccountFacebookButton: Calling servicePlz.getFacebookAppInfo");
						linkFacebookIntent = false;
						// We are not authenticated with facebook
						servicePlz.getFacebookAppInfo();
					}
				} catch(RemoteException e) {
					Log.e(getClass().getSimpleName(), e.getMessage(), e);
				}
				break;
			case R.id.PostCreateAccountTwitterButton:
				Uri servicesURI = ProviderPlz.CONTENT_URI.buildUpon().fragment("services").build();
				Cursor c = managedQuery(servicesURI, null, null, null, null);
				// The "twitter" service row is passed to the link screen in assisted-signup mode,
				// and its result comes back under REQ_TWITTER_ASSISTED.
				SharingServicesData twitterService = SharingServicesData.getSharingService(c, "twitter");
				Intent intent = new Intent(this, PostPicLinkAccountActivity.class);
				intent.putExtra("com.jalbevia.rangefinder.PostPicLinkAccountActivityExtraSharingService", twitterService);
				intent.putExtra("com.jalbevia.rangefinder.PostPicLinkAccountActivityExtraAssistedSignup", true);
				startActivityForResult(intent, REQ_TWITTER_ASSISTED);
				break;
			case R.id.PostCreateAccountLoginButton:
				// Posting stays disabled until setListHeaderVisible(false) runs after a successful
				// login.
				postButton.setEnabled(false);
				startSignIn(false);
				break;
			case R.id.PostCreateSignupLink:
				Intent si = new Intent(this, SignupActivity.class);
				// Started without a request code, so no result comes back to this activity.
				startActivity(si);
				break;
		}	
	}
	
	/**
	 * Whitespace-only names fall back to the prompt. For example, "  Cafe " shows "Cafe", and "
	 * " shows "Where are you?".
	 */
	private void updateWhereButtonText() {
		String placeName = "";
		if(placeData != null && placeData.name != null) {
			placeName = placeData.name.trim();
		}
		whereButton.setText(placeName.length() > 0 ? placeName : "Where are you?");
	}
	
	private void registerReceivers() {
		IntentFilter serviceFilter = new IntentFilter();
		// dynamic linked accounts change reception in order to clear listitems and rebuild them dynamically
		serviceFilter.addAction("com.jalbevia.clientplz.service.ServicePlzLinkedAccountsChanged");
		serviceFilter.addAction("com.jalbevia.clientplz.service.ServicePlzServiceLogoUpdated");
		serviceFilter.addAction("com.jalbevia.clientplz.service.ServicePlzFacebookAppInfo");
		registerReceiver(serviceReceiver, serviceFilter);
	}
	
	private void unregisterReceivers() {
		unregisterReceiver(serviceReceiver);
		unregisterForFacebookAssistedAuthenticationComplete();
	}

	@Override
	public void onServicePlzConnected() {
		try {
			// query the linked accounts
			try {
				if(servicePlz.isAuthenticated()) {

					updateShareInfo();
					
					servicePlz.synchAccountInfo();
					postButton.setEnabled(true);
				} else {
					setListHeaderVisible(true);
					loginButton.setEnabled(true);
					loginButton.setOnClickListener(this);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			if(needsPlace) {
				placeData = servicePlz.getPlace();
				// A null place leaves the prompt text on the button.
				if(placeData != null) {
					updateWhereButtonText();
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "onServicePlzConnected", e);
		}
	}	
	
	/**
	 * Appends each shared service once. For example, two shared facebook accounts and one twitter
	 * account give the thanks text followed by " + facebook + twitter". Rows with share equal to 0
	 * and unlinked service rows are left out.
	 */
	private String makeResultMessage() {
		StringBuilder resultMessage = new StringBuilder(getResources().getString(R.string.post_thanks_status));
		
		int accountCount = shareAdapter.getCount();
		HashSet<String> alreadyShowed = new HashSet<String>();
		for(int i=0; i < accountCount; i++) {
			IShareableAccountItem listItem = shareAdapter.getItem(i);
			if(listItem instanceof ShareInfoData) {
				ShareInfoData shareInfo = (ShareInfoData)listItem;
				if(shareInfo.share != 0) {
					String service = shareInfo.linkedAccount.serviceID;
					if(!alreadyShowed.contains(service)) {
						alreadyShowed.add(service);
						resultMessage.append(" + ").append(service);
					}
				}	
			}
		}
		return resultMessage.toString();
	}

	/**
	 * Header clicks return null from getItemAtPosition and do nothing. Unlinked service rows start
	 * linking according to their link action, and any action value not listed is ignored. Linked
	 * account rows toggle their share checkbox.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object listItem = shareAccountsListView.getItemAtPosition(position);
		if(listItem instanceof SharingServicesData) {
			SharingServicesData data = (SharingServicesData)listItem;
			
			if("native".equals(data.getLinkAction())) {
				// linkservice intent
				Intent i = new Intent(this, PostPicLinkAccountActivity.class);
				i.putExtra("com.jalbevia.rangefinder.PostPicLinkAccountActivityExtraSharingService", data);
				startActivityForResult(i, REQ_LINK_ACCOUNT);	
			} else if("launch_web".equals(data.getLinkAction())) {
				Intent i = new Intent(this, PostPicLinkAccountViaWebActivity.class);
				i.putExtra("url", data.getLinkWebURL());
				startActivityForResult(i, REQ_LINK_VIA_WEB);
				
			} else if("fb_dialog".equals(data.getLinkAction())) {
				try {
					Log.d(TAG, "SharingServicesData.LINK_ACTION_FB_DIALOG.equals(data.getLinkAction())");
					showProgress();
					// A true flag makes a successful sign-on link the Facebook account instead of
					// creating a jalbevia account.
					linkFacebookIntent = true;
					servicePlz.getFacebookAppInfo();
				} catch (RemoteException e) {
					Log.e(TAG, "onItemClick – getFacebookAppInfo()", e);
				}
				
			} else if("photo_air".equals(data.getLinkAction())) {
				KDDIAuOnePhotoAir.launchPhotoAir(this);
			}
			
		} else if(listItem != null) {
			// Only the row view's checkbox is toggled here.
			CheckBox box = (CheckBox)view.findViewById(R.id.ShareListItemCheckBox);
			box.setChecked(!box.isChecked());
			Log.d(TAG, "Clicky click");
		}
	}
	
	/**
	 * Switches between two modes. The sign-in mode shows the create-account controls with no
	 * dividers and hides the bottom bar and post button. The sharing mode shows one-pixel
	 * dividers, the bottom bar and an enabled post button.
	 */
	private void setListHeaderVisible(boolean visible) {
		if(!visible) {
			createAccountLayout.setVisibility(View.GONE);
			shareAccountsListView.setDivider(new ColorDrawable(getResources().getColor(R.color.listitem_separator)));
			shareAccountsListView.setDividerHeight(1);
			postButton.setEnabled(true);
			bottomBar.setVisibility(View.VISIBLE);
			sharingOptionsDescriptionText.setText(getString(R.string.sharelist_separator_sharing));
		} else {
			createAccountLayout.setVisibility(View.VISIBLE);
			shareAccountsListView.setDivider(null);
			postButton.setEnabled(false);
			bottomBar.setVisibility(View.GONE);
			sharingOptionsDescriptionText.setText(getString(R.string.sharelist_separator_almost_done));
		}
	}
	
	/**
	 * The result arrives through onActivityResult and authorizeCallback. On success the token
	 * either links an account or starts assisted authentication, and progress stays shown until
	 * the service's broadcasts arrive. Errors and cancellation only hide progress.
	 */
	private void authorizeWithFacebookSingleSignon(String[] permissions) {
		facebook.authorize(this, permissions, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				try {
					Log.d(TAG, "authorizeWithFacebookSingleSignon onComplete called");
					String accessToken = facebook.getAccessToken();
					if(linkFacebookIntent) {
						Log.d(TAG, "authorizeWithFacebookSingleSignon: Calling linkAccountForServiceWithToken");
						servicePlz.linkAccountForServiceWithToken("facebook", accessToken);
					} else {
						Log.d(TAG, "authorizeWithFacebookSingleSignon: Calling assistAuthenticationWithToken");
						registerForFacebookAssistedAuthenticationComplete();
						servicePlz.assistAuthenticationWithToken("facebook", accessToken);
					}
					

				} catch (RemoteException e) {
					Log.e(getClass().getSimpleName(), "facebook.authorize: onComplete", e);
				}
			}
			
			@Override
			public void onFacebookError(FacebookError e) {
				hideProgress();
				Log.e(getClass().getSimpleName(), "facebook authorize onFacebookError: " + e.getMessage());
			}
			
			@Override
			public void onError(DialogError e) {
				hideProgress();
				Log.e(getClass().getSimpleName(), "facebook authorize onError: " + e.getMessage());
			}
			
			@Override
			public void onCancel() {
				hideProgress();
				Log.d(getClass().getSimpleName(), "facebook authorize onCancel");
			}
		});
	}
}
