package com.jalbevia.rangefinder;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jalbevia.clientplz.data.UserSearchResultData;
import com.jalbevia.rangefinder.adapters.UserSearchResultArrayAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists contacts found through the service, with follow toggles. From sign-up it shows a toolbar
 * and welcome text and waits for Search. Otherwise it searches at once.
 */
public class FriendsFromContactsActivity extends ActivityPlz implements View.OnClickListener, UserSearchResultArrayAdapter.UserSearchResultArrayAdapterListener {
	
	public static final String EXTRA_URI = "com.jalbevia.rangefinder.FriendsFromContactsActivity.uri";
	public static final String EXTRA_FROM_SIGN_UP = "com.jalbevia.rangefinder.FriendsFromContactsActivity.fromSignUp";
	
	private static final String TAG = "FriendsFromContactsActivity";
	
	private ListView friendsListView;
	/**
	 * Sorted results, or a single placeholder entry on empty or failed searches.
	 */
	private UserSearchResultData[] userSearchResultData;
	
	/**
	 * ID of the newest search. Replies with any other ID are dropped so an older reply cannot
	 * overwrite a newer one.
	 */
	private long lastSearchRequestID;
	/**
	 * Set when a search is asked for before the service is bound.
	 */
	private boolean waitingForServicePlzBeforeSearching;
	
	private ProgressDialog progressDialog;
	
	private LinearLayout friendsListToolbar;
	private LinearLayout friendsListWelcomeLayout;
	
	private Button friendsListSearchButton;
	private Button friendsListDoneButton;
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Received a broadcast from the service, update the listeners.
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
						
			if ("com.jalbevia.clientplz.service.ServicePlzReceivedFriendsFromContacts".equals(action)) {
				long requestID = extras.getLong("com.jalbevia.clientplz.service.requestID");
				
				if (requestID == lastSearchRequestID) {
					if (extras.getBoolean("com.jalbevia.clientplz.service.success")) {
						// Sorts in place through the list view of the array, then copies into a
						// typed array.
						List<Parcelable> data = Arrays.asList(extras.getParcelableArray("com.jalbevia.clientplz.service.friends"));
						Collections.sort(data, new UserSearchResultDataComparator());
						FriendsFromContactsActivity.this.userSearchResultData = data.toArray(new UserSearchResultData[0]);
						
						// An empty result becomes one EMPTY_ID entry, so the
						// adapter always gets at least one row.
						if(FriendsFromContactsActivity.this.userSearchResultData.length == 0 || FriendsFromContactsActivity.this.userSearchResultData == null) {
							FriendsFromContactsActivity.this.userSearchResultData = new UserSearchResultData[] { new UserSearchResultData(UserSearchResultData.EMPTY_ID, null, null) };
						}
					}
					else {
						// A failed search becomes one ERROR_ID entry. A retry
						// arrives through onRetryRequested.
						FriendsFromContactsActivity.this.userSearchResultData = new UserSearchResultData[] { new UserSearchResultData(UserSearchResultData.ERROR_ID, null, null) };
					}
					

					updateFriendsListView();
				}
			}
			
			else if ("com.jalbevia.clientplz.service.ServicePlzFollowComplete".equals(action)) {
				long userID = extras.getLong("com.jalbevia.clientplz.service.followfriendid");
				// Completion updates the row with its final state. The last argument is false here
				// and true on the immediate update in onFollowingChanged.
				followToggleFinished(userID, true);
				
			} else if ("com.jalbevia.clientplz.service.ServicePlzUnfollowComplete".equals(action)) {
				long userID = extras.getLong("com.jalbevia.clientplz.service.followfriendid");
				followToggleFinished(userID, false);
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.friendsfromcontacts);
        
        friendsListView = (ListView) findViewById(R.id.FriendsListView);
        friendsListView.setItemsCanFocus(true);
        
        // Get the intent so we can see the extras.
        Intent i = getIntent();
        Bundle extras = i.getExtras();
        
        // No extras means not from sign-up.
        boolean fromSignUp = (extras == null) ? false : extras.getBoolean(EXTRA_FROM_SIGN_UP);
    
        // If we are coming from sign-up, then make the toolbar and welcome message visible.
        if (fromSignUp) {
        	// Set up the toolbar now that it's actually visible.
        	friendsListToolbar = (LinearLayout) findViewById(R.id.FriendsListToolbar);
        	friendsListToolbar.setVisibility(View.VISIBLE);
        	friendsListWelcomeLayout = (LinearLayout) findViewById(R.id.FriendsListWelcome);
        	friendsListWelcomeLayout.setVisibility(View.VISIBLE);
        
			// Listen for the search button click.
        	friendsListSearchButton = (Button) findViewById(R.id.FriendsListSearchButton);
        	friendsListSearchButton.setOnClickListener(this);
        
        	// Listen for the done button click.
        	friendsListDoneButton = (Button) findViewById(R.id.FriendsListDoneButton);
        	friendsListDoneButton.setOnClickListener(this);
        }
        
        // If not, just search for friends now.
        else {
        	searchForFriends();
        }

	}
	
	private void followToggleFinished(long userID, boolean follow) {
		UserSearchResultArrayAdapter adapter = (UserSearchResultArrayAdapter)friendsListView.getAdapter();
		adapter.updateButtonForUser(userID, follow, false);
	}
	
	@Override
	protected void onServicePlzConnected() {
		super.onServicePlzConnected();
		
		// Runs the deferred search once, only if one was requested and no results are held yet.
		if (userSearchResultData == null && waitingForServicePlzBeforeSearching) {
			queryAPIForFriends();
			waitingForServicePlzBeforeSearching = false;
		}
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(receiver);
		
		super.onPause();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Register receivers when we're resuming.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzReceivedFriendsFromContacts");
		intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzFollowComplete");
		intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzUnfollowComplete");
		registerReceiver(receiver, intentFilter);
	}
	
	private void updateFriendsListView() {
		// A new adapter is built for every result set. The last argument is true only in sign-up
		// mode.
		UserSearchResultArrayAdapter adapter = new UserSearchResultArrayAdapter(FriendsFromContactsActivity.this, R.layout.friendslistitem, userSearchResultData, friendsListToolbar != null);
		adapter.setListener(this);
		friendsListView.setAdapter(adapter);
		
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		//Remove the welcome screen with messaging
		
		if (friendsListWelcomeLayout != null){
		friendsListWelcomeLayout.setVisibility(View.GONE);
		}
	}
	
	private void searchForFriends() {
		// A new dialog is made for each search. It is dismissed when results arrive.
		progressDialog = new ProgressDialog(FriendsFromContactsActivity.this);
		progressDialog.setTitle(getString(R.string.text_find_friends_dialog_title));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// If the user cancels the progress dialog without the sign-up
				// toolbar, then just finish out.
				if (friendsListToolbar == null) {
					finish();
				}
				// Otherwise, go ahead and allow search to be pressed again
				// or continue with done.
				else {
					// Restores the listener that onClick removed while searching.
					friendsListSearchButton.setOnClickListener(FriendsFromContactsActivity.this);
				}
			}
			
		});
		progressDialog.setMessage(getString(R.string.text_find_friends_dialog_body));
		progressDialog.show();
		
		// If we have the service, grab the friends. If not...
		if (servicePlz != null) {
			queryAPIForFriends();
		}
		
		// Make sure we know we're trying to search. Once the service is ready
		// we'll get the friends incase we weren't ready.
		else {
			waitingForServicePlzBeforeSearching = true;
		}
	}
	
	private void queryAPIForFriends() {
		try {
			// On RemoteException lastSearchRequestID keeps its old value.
			lastSearchRequestID = servicePlz.searchFriends();
		} catch (RemoteException e) {
			Log.d(TAG, "searchForFriends", e);
			// No reply will come, so the search ends here with the error row.
			userSearchResultData = new UserSearchResultData[] { new UserSearchResultData(UserSearchResultData.ERROR_ID, null, null) };
			updateFriendsListView();
		}
	}
	
	private class UserSearchResultDataComparator implements Comparator<Parcelable> {
		@Override
		public int compare(Parcelable arg0, Parcelable arg1) {

			// Compares lowercased names, so "bob" sorts before "Carol".
			String u1 = ((UserSearchResultData)arg0).getUserVisibleName().toLowerCase();
			String u2 = ((UserSearchResultData)arg1).getUserVisibleName().toLowerCase();
			
			return u1.compareTo(u2);
		}		
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onFollowingChanged(long userIDToToggle, boolean currentlyFollowing) {
		// Change the button right away.

		try {
			UserSearchResultArrayAdapter adapter = (UserSearchResultArrayAdapter)friendsListView.getAdapter();
			// The button changes before the service call so the tap shows at once.
			// currentlyFollowing is the state before the tap: false means follow.
			adapter.updateButtonForUser(userIDToToggle, currentlyFollowing, true);
			
			// Now make the call to the service to (un)follow the user.
			if (!currentlyFollowing) {
				servicePlz.followUser(userIDToToggle);
			}
			else {
				servicePlz.unfollowUser(userIDToToggle);
			}
		}
		catch (RemoteException e) {
			Log.d(TAG, "onFollowingChanged", e);
		}
	}

	@Override
	public void onClick(View v) {
		// Both buttons exist only in sign-up mode. Otherwise they are null and neither branch
		// matches.
		if (v == friendsListDoneButton) {
			finish();
		}
		
		else if (v == friendsListSearchButton) {
			// Don't let them press search again while searching; it is
			// re-enabled if they cancel the progress dialog.
			friendsListSearchButton.setOnClickListener(null);
        
			// Change the done button text.
			friendsListDoneButton.setText(getString(R.string.friends_done_btn));
        
			// Search.
			searchForFriends();
		}
	}

	@Override
	public void onRetryRequested() {
		// Clears the old list, including the error placeholder, before searching again.
		friendsListView.setAdapter(null);
		searchForFriends();
	}
}
