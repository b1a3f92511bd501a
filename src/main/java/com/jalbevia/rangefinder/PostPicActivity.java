/*
 * Shows an image taken from the launching intent, lets the user preview effect filters on it,
 * optionally sends it to the FeatherActivity editor, and then passes the image path and chosen
 * filter to PostPicDetailsActivity. The image path comes from an "imagepath" extra or from an
 * ACTION_SEND stream. The chosen filter is kept in filterData, which is set by onEffectSelected,
 * saved across recreation and sent on posting. The editor's output path lives in the intent extra
 * "editpath". Both buttons are disabled when a child activity is launched and are enabled again in
 * onResume.
 */
package com.jalbevia.rangefinder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.jalbevia.clientplz.data.FilterData;
import com.jalbevia.clientplz.prefs.PrefsPlz;
import com.jalbevia.magickplz.views.MagickImageView;
import com.jalbevia.rangefinder.views.EffectsSelectionView;

import java.io.File;
import java.io.IOException;

public class PostPicActivity extends ActivityPlz
	implements View.OnClickListener, MagickImageView.FilterActivityListener, EffectsSelectionView.EffectsSelectionListener
{
	/**
	 * Request codes that let onActivityResult tell the details screen's result apart from the
	 * editor's result.
	 */
	private static final int REQ_DETAILS = 1;
	private static final int REQ_FEATHER = 100;
	
	/**
	 * Bundle keys used to restore the chosen filter and its list position after the activity is
	 * recreated.
	 */
	private static final String SAVE_FILTER = "filterdata";
	private static final String SAVE_FILTERINDEX = "filterindex";

	private SharedPreferences prefs;
	
	private MagickImageView imageView;
	private TextView effectsTextView;
	private EffectsSelectionView effectsSelectionView;
	private View effectsProgressContainer;
	private ProgressBar effectsProgressBar;
	
	private Button editButton;
	private Button nextButton;
	
	private String imagePath;
	
	/**
	 * Filter last reported by onEffectSelected, or null when none is chosen; it is sent to the
	 * details screen and saved in onSaveInstanceState.
	 */
	private FilterData filterData;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postpic);
		
		prefs = PrefsPlz.getSharedPrefs(this);
		
		imageView = (MagickImageView) findViewById(R.id.PostImageView);
		effectsTextView = (TextView) findViewById(R.id.PostEffectsTextView);
		effectsSelectionView = (EffectsSelectionView) findViewById(R.id.PostEffectsSelectionView);
		effectsProgressContainer = findViewById(R.id.PostEffectsProgressContainer);
		effectsProgressBar = (ProgressBar) findViewById(R.id.PostEffectsProgressBar);
		nextButton = (Button) findViewById(R.id.PostPostButton);
		editButton = (Button) findViewById(R.id.PostEditButton);
		// Below API level 8 the edit button is hidden, so the editor can only be launched on level
		// 8 and above.
		if (Build.VERSION.SDK_INT < 8)
		{
			editButton.setVisibility(View.GONE);
		}
		
		imageView.setActivityListener(this);

		nextButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		
		Configuration config = getResources().getConfiguration();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// In landscape the effects strip runs vertically and in portrait horizontally.
		effectsSelectionView.setOrientation((config.orientation == Configuration.ORIENTATION_LANDSCAPE) ? EffectsSelectionView.Orientation.VERTICAL : EffectsSelectionView.Orientation.HORIZONTAL);
		effectsSelectionView.setDisplayMetrics(displayMetrics);
		effectsSelectionView.setListener(this);
		
		// This may call finish() when no path is found; onCreate still runs to the end, because
		// finish only takes effect later.
		loadImageFromIntent();
		
		filterData = null;
		if (savedInstanceState != null)
		{
			// The filter string is put back on the image view directly; the index is restored
			// separately so the selection view marks the same entry.
			filterData = savedInstanceState.getParcelable(SAVE_FILTER);
			if (filterData != null)
			{
				imageView.setFilterString(filterData.filterString);
			}
			effectsSelectionView.setSelectedIndex(savedInstanceState.getInt(SAVE_FILTERINDEX, 0));
		}
		
		updateFilterText();
	}

	@Override
	protected boolean wantsLocationTracker()
	{
		return !PrefsPlz.getIsLocationSharingDisabled(prefs);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQ_DETAILS:
			{
				// An OK result from the details screen ends this screen with OK as well; any other
				// result restarts the effect previews that were cancelled before launch.
				if (resultCode == RESULT_OK)
				{
					setResult(RESULT_OK);
					finish();
				}
				else
				{
					effectsSelectionView.restart();
				}
				break;
			}
			
			case REQ_FEATHER:
			{
		    	if (resultCode == RESULT_OK)
		    	{
		    		// The editor wrote to the edit path, and that file becomes the working image.
		    		// It is also stored as "imagepath", so loadImageFromIntent on recreation loads
		    		// the edited file instead of the original.
		    		imagePath = getEditPath();
		    		if (imagePath != null)
		    		{
		    			getIntent().putExtra("imagepath", imagePath);
		    			imageView.setImageFile(imagePath);
		    			effectsSelectionView.setSourcePath(imagePath);
		    		}
		    	}
		    	else if (resultCode == RESULT_CANCELED)
		    	{
		    		effectsSelectionView.restart();
		    	}
		    	break;
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Previews are cancelled before the image view's bitmaps are recycled.
		effectsSelectionView.cancel();
		
		imageView.recycleBitmaps();
		
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// The null checks cover onResume running when onCreate did not set the buttons.
		if (nextButton != null)
		{
			nextButton.setEnabled(true);
		}
		
		if (editButton != null)
		{
			editButton.setEnabled(true);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putParcelable(SAVE_FILTER, filterData);
		outState.putInt(SAVE_FILTERINDEX, effectsSelectionView.getSelectedIndex());
	}
	
	@Override
	public void onBackPressed()
	{
		// The edit path is tried first, then the current image. Only a path ending in ".aviary" is
		// deleted, so an image that never went through the editor stays on disk.
		String cleanupPath = getEditPath();
		if (cleanupPath == null)
		{
			cleanupPath = imagePath;
		}
		if (cleanupPath != null)
		{
			if (cleanupPath.endsWith(".aviary"))
			{
				File editFile = new File(cleanupPath);
				editFile.delete();
			}
		}
		
		effectsSelectionView.cancel();

		super.onBackPressed();
	}
	
	private String loadImageFromIntent()
	{
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		
		// An explicit path extra takes precedence; the ACTION_SEND stream is read only when that
		// extra is absent.
		imagePath = extras.getString("imagepath");
		if (imagePath == null)
		{
			if (Intent.ACTION_SEND.equals(action) && extras.containsKey(Intent.EXTRA_STREAM))
			{
				Uri imageURI = extras.getParcelable(Intent.EXTRA_STREAM);
				String scheme = imageURI.getScheme();
				// A file URI gives its path directly. A content URI is resolved through the DATA
				// column of the first row of the query. Any other scheme leaves the path null.
				if ("file".equals(scheme))
				{
					imagePath = imageURI.getPath();
				}
				else if ("content".equals(scheme))
				{
					Cursor c = managedQuery(imageURI, null, null, null, null);
					if (c != null && c.moveToFirst())
					{
						final int dataIndex = c.getColumnIndex(ImageColumns.DATA);
						if (dataIndex >= 0)
						{
							imagePath = c.getString(dataIndex);
						}
					}
				}
			}
		}

		if (imagePath != null)
		{
			imageView.setImageFile(imagePath);
			effectsSelectionView.setSourcePath(imagePath);
		}
		else
		{
			finish();
		}
		
		return imagePath;
	}
	
	/**
	 * Null until the edit button is first pressed, and after that reused by every later edit.
	 */
	private String getEditPath()
	{
		return getIntent().getExtras().getString("editpath");
	}
	
	private void setEditPath(String path)
	{
		getIntent().putExtra("editpath", path);
	}
	
	private void updateFilterText()
	{
		FilterData fd = effectsSelectionView.getSelectedFilterData();
		// With no filter chosen, the label shows an empty name.
		String filterName = "";
		if (fd != null)
		{
			filterName = fd.getName(getResources());
		}
		effectsTextView.setText(filterName);
	}

	@Override
	public void onEffectSelected(FilterData filterData)
	{
		this.filterData = filterData;
		
		// A null filter clears the filter string on the image view.
		String s = (filterData != null) ? filterData.filterString : null;
		imageView.setFilterString(s);
		
		updateFilterText();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.PostEditButton:
			{
				if (getEditPath() == null)
				{
					// An image that is already a ".aviary" file, such as an earlier editor result,
					// is reused as the output so the next edit overwrites it. Otherwise a new
					// "edit*.aviary" file is created in the cache directory.
					if (imagePath.endsWith(".aviary"))
					{
						setEditPath(imagePath);
					}
					else
					{
						try
						{
							File editFile = File.createTempFile("edit", ".aviary", getCacheDir());
							setEditPath(editFile.getAbsolutePath());
						}
						catch (IOException e)
						{
							Toast.makeText(this, R.string.error_generic_message, Toast.LENGTH_LONG).show();
							// If the temp file cannot be created, a toast is shown and the editor
							// is never launched.
							break;
						}
					}
				}

				// Both buttons are disabled so a second tap cannot launch a second child activity
				// before onResume enables them again.
				effectsSelectionView.cancel();
				
				nextButton.setEnabled(false);
				editButton.setEnabled(false);

		    	Intent editIntent = new Intent(this, FeatherActivity.class);
		    	// The input is the current image and the output is the edit path; the result is
		    	// written as JPEG at quality 90.
		    	editIntent.setData(Uri.fromFile(new File(imagePath)));
		    	editIntent.putExtra("output", Uri.fromFile(new File(getEditPath())));
		    	editIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
		    	editIntent.putExtra("API_SECRET", "YOUR_AVIARY_API_SECRET");
		    	editIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
		    	editIntent.putExtra("output-quality", 90);
				editIntent.putExtra("tools-list", new String[] { "CROP", "ROTATE", "STICKERS", "MEME", "BRIGHTNESS", "CONTRAST", "SATURATION", "COLORS", "FLIP", "RED_EYE", "BLEMISH", "WHITEN", "DRAWING", "TEXT", "BLUR", "SHARPEN" });
				editIntent.putExtra("enable-more-stickers", true);
		    	startActivityForResult(editIntent, REQ_FEATHER);
				
				break;
			}
			
			case R.id.PostPostButton:
			{
				effectsSelectionView.cancel();

				nextButton.setEnabled(false);
				editButton.setEnabled(false);

				Intent intent = new Intent(this, PostPicDetailsActivity.class);
				// The launching intent's action is passed on along with the filter and image path.
				intent.setAction(getIntent().getAction());
				intent.putExtra(PostPicDetailsActivity.EXTRA_FILTER_DATA, filterData);
				intent.putExtra(PostPicDetailsActivity.EXTRA_IMAGEPATH, imagePath);
				startActivityForResult(intent, REQ_DETAILS);
				
				break;
			}
		}
	}

	@Override
	public void onFilterActivityStarted()
	{
		// The progress container fades in over 300 ms.
		effectsProgressContainer.setVisibility(View.VISIBLE);
		effectsProgressBar.setVisibility(View.VISIBLE);
		
		AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
		aa.setDuration(300);
		effectsProgressContainer.startAnimation(aa);
	}

	@Override
	public void onFilterActivityStopped()
	{
		// The views are made visible first so the fade-out can be seen. They become INVISIBLE,
		// still keeping their layout space, only when the animation ends.
		effectsProgressContainer.setVisibility(View.VISIBLE);
		effectsProgressBar.setVisibility(View.VISIBLE);
		
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
		aa.setDuration(300);
		aa.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				effectsProgressContainer.setVisibility(View.INVISIBLE);
				effectsProgressBar.setVisibility(View.INVISIBLE);						
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationStart(Animation animation)
			{
			}
		});
		effectsProgressContainer.startAnimation(aa);
	}
}
