/*
 * Shows user search results as rows with an avatar, names and a follow or unfollow button, plus
 * placeholder rows for empty or failed searches that ask for a retry when tapped. Avatars are
 * downloaded on a pool of four threads. Each finished download is handed back to the handler's
 * thread, stored in a cache keyed by URL and followed by notifyDataSetChanged, which redraws rows
 * from the cache. Follow taps are only reported through the listener; the caller then calls
 * updateButtonForUser with the new state, which finds the user in a map that getView fills as rows
 * are drawn.
 */
package com.jalbevia.rangefinder.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalbevia.clientplz.data.UserSearchResultData;
import com.jalbevia.rangefinder.R;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class UserSearchResultArrayAdapter extends ArrayAdapter<UserSearchResultData> implements View.OnClickListener
{
	public static final String TAG = "UserSearchResultArrayAdapter";

    private LayoutInflater inflater;
    private int resourceID;
    /**
     * When true, rows get the list-item background and text colors; otherwise the layout's own
     * colors stay.
     */
    private boolean isSignupFlow;
    
    private static final String FOLLOW_LABEL = "Follow";
    private static final String UNFOLLOW_LABEL = "Unfollow";
    
    private UserSearchResultArrayAdapterListener listener;
    /**
     * Icon cache keyed by URL. It is written only from runnables posted to msgHandler, and read
     * from the download threads too, so every access is synchronized.
     */
    private Map<String, Bitmap> userBitmaps;
    /**
     * Results by person ID, filled by getView so that updateButtonForUser can find an item by ID;
     * only items already drawn are present.
     */
    private HashMap<Long, UserSearchResultData> usersResults;
    
    final private ExecutorService executorService;
    /**
     * Created on the constructing thread, so posted runnables run on that thread's looper,
     * normally the UI thread.
     */
    private final Handler msgHandler = new Handler();
	
	public UserSearchResultArrayAdapter(Context context, int itemResourceId, UserSearchResultData[] objects, boolean isSignupFlow)
	{
		super(context, itemResourceId, objects);
		this.isSignupFlow = isSignupFlow;
		resourceID = itemResourceId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userBitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		usersResults = new HashMap<Long, UserSearchResultData>();
		listener = null;
		
		// Up to four avatar downloads run at once; further ones wait in the queue.
		executorService = Executors.newFixedThreadPool(4);
	}
	
	/**
	 * The userID must belong to a row drawn at least once; otherwise get returns null and the next
	 * line throws. Passing isTogglingFollowingStatus true makes the next draw show the progress
	 * bar in place of the button.
	 */
	public void updateButtonForUser(long userID, boolean isFollowing, boolean isTogglingFollowingStatus)
	{
		UserSearchResultData userSearchResultData = usersResults.get(userID);
		userSearchResultData.setTogglingFollowStatus(isTogglingFollowingStatus);
		userSearchResultData.setFollowing(isFollowing);
		
		notifyDataSetChanged();
	}
	
	/**
	 * Runs on a pool thread. A URL already in the cache is skipped. A failed download caches null,
	 * which still counts as present, so that URL is not requested again and its row shows no
	 * image.
	 */
	public void getIconBitmap(String url)
	{
		if (!userBitmaps.containsKey(url))
		{
	        Bitmap bmp =  loadIconBitmap(url);
	        
	        final String tmpURL = url;
	        final Bitmap bmpFinal = bmp;
	        
			// The cache write and notifyDataSetChanged go through msgHandler, so the adapter is
			// changed on the handler's thread rather than on the download thread.
			this.msgHandler.post(new Runnable()
			{
	            public void run() 
	            {
	            	// Place the loaded URL and bitmap in a hash map for later use
					userBitmaps.put(tmpURL, bmpFinal);
					
					// Notify the array adapter of changes
					notifyDataSetChanged();
	            }
	        });
		}
	}
	
	/**
	 * Blocking HTTP GET; the body is buffered fully in memory before decoding. Any exception, or a
	 * body that is not a decodable image, yields null.
	 */
	public Bitmap loadIconBitmap(String url)
	{
		Bitmap bm = null;
        try
        {
        	HttpGet httpRequest = new HttpGet(url);
        	HttpClient httpclient = new DefaultHttpClient();
        	HttpResponse response = httpclient.execute(httpRequest);
        	HttpEntity entity = response.getEntity();
        	BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
        	InputStream instream = bufHttpEntity.getContent();
        	bm = BitmapFactory.decodeStream(instream);
        }
        catch (Exception e)
        {
        	Log.e(TAG, "loadImageBitmap", e);
        }

        return bm;
	}
	
	private void setColors(View v, TextView contactText, TextView usernameText)
	{
		// Outside the signup flow nothing is set here.
		if (isSignupFlow)
		{
			v.setBackgroundColor(getContext().getResources().getColor(R.color.listitem_background));
			contactText.setTextColor(getContext().getResources().getColor(R.color.listitem_main_text));
			usernameText.setTextColor(getContext().getResources().getColor(R.color.listitem_subtext));
		}
	}
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
    	if (convertView == null)
    	{
    		convertView = inflater.inflate(resourceID, parent, false);
    	}

    	// Find the widgets to manipulate
    	ImageView friendListImageView = (ImageView)convertView.findViewById(R.id.FriendListUserIcon);
    	Button followButton = (Button)convertView.findViewById(R.id.FriendListFollowButton);
    	ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.FriendListFollowProgress);
    	TextView friendListUsernameText = (TextView)convertView.findViewById(R.id.FriendListUsernameText);
    	TextView friendListContactNameText = (TextView)convertView.findViewById(R.id.FriendListContactNameText);
    	
    	// Set colors
    	setColors(convertView, friendListContactNameText, friendListUsernameText);

    	// Get the user data for this item in the list
    	final UserSearchResultData userSearchResultData = this.getItem(position);
    	// Placeholder rows hide the avatar and button and make the whole row a retry target
    	// through onClick.
    	if (userSearchResultData.getAndroidContactID() == UserSearchResultData.EMPTY_ID)
    	{
    		friendListImageView.setVisibility(View.GONE);
    		friendListContactNameText.setText(getContext().getString(R.string.friendsitem_empty_text));
    		friendListUsernameText.setText(getContext().getString(R.string.friendsitem_try_again_text));
    		followButton.setVisibility(View.GONE);
    		convertView.setOnClickListener(this);
    	}
    	else if (userSearchResultData.getAndroidContactID() == UserSearchResultData.ERROR_ID)
    	{
    		friendListImageView.setVisibility(View.GONE);
    		friendListContactNameText.setText(getContext().getString(R.string.friendsitem_error_text));
    		friendListUsernameText.setText(getContext().getString(R.string.friendsitem_try_again_text));
    		followButton.setVisibility(View.GONE);
    		convertView.setOnClickListener(this);
    	}
    	else
    	{
    		// A row recycled from a placeholder drops its retry target.
    		convertView.setOnClickListener(null);
    		// setClickable(false) comes after, because setOnClickListener marks the view clickable
    		// even when given null.
    		convertView.setClickable(false);
    		
    		// Set the user's avatar
        	friendListImageView.setVisibility(View.VISIBLE);
        	// Reads only the cache; until the download finishes this gives null and clears the
        	// image, so a recycled row does not keep the previous user's avatar.
        	friendListImageView.setImageBitmap(userBitmaps.get(userSearchResultData.getIconURL()));
        	
    		// Set up the text
    	    friendListContactNameText.setText(userSearchResultData.getUserVisibleName());
    	    friendListUsernameText.setText(userSearchResultData.getUsername());
    		
        	// Set up the button
        	updateButton(followButton, userSearchResultData.isFollowing());
        	
        	// Handle button clicks
        	followButton.setOnClickListener(new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				// Reports the state before the tap, e.g. isFollowing true for an Unfollow tap;
    				// the button itself is not changed here.
    				if (listener != null)
    					listener.onFollowingChanged(userSearchResultData.getPersonID(), userSearchResultData.isFollowing());
    			}
    		});
        	
        	// Determine whether to show the button or progress bar
        	if (userSearchResultData.isTogglingFollowStatus() == true)
        	{
        		followButton.setVisibility(View.INVISIBLE);
        		progress.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		followButton.setVisibility(View.VISIBLE);
        		progress.setVisibility(View.INVISIBLE);
        	}
    		
        	// Load the image on a worker thread
        	loadUserIconInThread(userSearchResultData.getIconURL());
    	}

    	// Store the UserSearchResultData for later use
    	usersResults.put(userSearchResultData.getPersonID(), userSearchResultData);

    	return convertView;
    }
    
    /**
     * Triggers, from outside the row, the same callback as tapping the button of the item at the
     * given position.
     */
    public void invokeFollowButtonClick(int position)
    {
    	final UserSearchResultData userSearchResultData = this.getItem(position);
    	
    	if (listener != null)
			listener.onFollowingChanged(userSearchResultData.getPersonID(), userSearchResultData.isFollowing());
    }
    
    private void loadUserIconInThread(String url)
	{
    	final String finalUrl = url;
    	
		Runnable imageLoadRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				getIconBitmap(finalUrl);
			}
		};
		
		executorService.execute(imageLoadRunnable);
	}
    
    private void updateButton(Button followButton, boolean isFollowing)
    {
    	if (isFollowing)
    	{
    		followButton.setText(UNFOLLOW_LABEL);
    		followButton.setTextColor(getContext().getResources().getColor(R.color.btn_text_settings_unfollow));
    		followButton.setBackgroundResource(R.drawable.btn_settings_unfollow);
    	}
    	else
    	{
    		followButton.setText(FOLLOW_LABEL);
    		followButton.setTextColor(getContext().getResources().getColor(R.color.btn_text_settings_follow));
    		followButton.setBackgroundResource(R.drawable.btn_settings_follow);
    	}
    }
    
    public UserSearchResultArrayAdapterListener getListener()
	{
		return this.listener;
	}
    
    public void setListener(UserSearchResultArrayAdapterListener listener)
	{
		this.listener = listener;
	}
    
    public interface UserSearchResultArrayAdapterListener
    {
    	public void onRetryRequested();
    	public void onFollowingChanged(long userID, boolean isFollowing);
    }

	/**
	 * Row click handler set only on placeholder rows; the clicked view is ignored.
	 */
	@Override
	public void onClick(View v)
	{
		if (listener != null)
		{
			listener.onRetryRequested();
		}
	}
}
