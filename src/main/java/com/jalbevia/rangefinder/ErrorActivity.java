/*
 * Shows an error message over a blurred background, with a banner logo and an OK button that
 * simply finishes. The text comes from the EXTRA_MESSAGE extra of the launching intent. If there
 * are no extras or the key is missing, a generic message is shown instead.
 */
package com.jalbevia.rangefinder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class ErrorActivity extends Activity implements View.OnClickListener {
	
	// Extras for the intent.
	static public final String EXTRA_MESSAGE = "com.jalbevia.rangefinder.ErrorActivity.message";
	
	private TextView messageTextView;
	private Button okButton;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Blur what's behind.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        
        // Show view. 
        setContentView(R.layout.error);
        
        // Set the banner logo.
        ImageView imageview = (ImageView) findViewById(R.id.ErrorBannerLogo);
        // The raw stream is decoded into the drawable before it is closed, so a failure to close
        // is ignored.
        InputStream logo = getResources().openRawResource(R.drawable.banner_logo);
        BitmapDrawable d = new BitmapDrawable(logo);
        try {
        	logo.close();
        } catch (IOException e) {
        	// the logo is already read
        }
        imageview.setImageBitmap(d.getBitmap());
        
        // Find view references.
        messageTextView = (TextView) findViewById(R.id.ErrorMessageTextView);
        okButton = (Button) findViewById(R.id.ErrorOkButton);
        
        // Listen for the OK button.
        okButton.setOnClickListener(this);
        
        // Load error message.
        loadErrorMessage();
	}
    
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    		case R.id.ErrorOkButton:
    			finish();
    			break;
    	}
    }
    
    /**
     * Must run after messageTextView is assigned in onCreate. A null extras bundle and an absent
     * key both fall through to the generic message.
     */
    private void loadErrorMessage() {
    	// Load the intent.
    	Intent i = getIntent();
    	Bundle extras = i.getExtras();
    	String message = null;
    	
    	// Look for extra data.
    	if (extras != null) {
    		message = extras.getString(EXTRA_MESSAGE);
    	}
    	
    	// Set the message.
    	if (message != null) {
    		messageTextView.setText(message);
    	}
    	else {
    		messageTextView.setText(R.string.error_generic_message);
    	}
    }
}
