/*
 * Signs the user in. The login button shows the DIALOG_AUTH progress dialog and passes the typed
 * email and password to the inherited servicePlz. The outcome comes back as broadcasts to
 * receiver, which is registered only between onResume and onPause. A failure broadcast opens
 * ErrorActivity and drops the dialog. A linked-accounts-changed broadcast counts as signed in, so
 * the activity returns RESULT_OK and finishes. A RESULT_OK on the sign-up request code also
 * finishes with RESULT_OK, and the forgot-password link opens its address in a viewer.
 */
package com.jalbevia.rangefinder;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AuthPlzActivity extends TitleBarActivityPlz implements View.OnClickListener {

	/**
	 * Id passed to showDialog and dismissDialogSafely; onCreateDialog builds the matching progress
	 * dialog for it.
	 */
	private static final int DIALOG_AUTH = 1;
	
	/**
	 * Only this code has a case in onActivityResult, so coming back from the error screen
	 * (REQ_SHOW_ERROR) leaves this screen open for another try.
	 */
	private static final int REQ_SIGNUP = 10;
	private static final int REQ_SHOW_ERROR = 11;

	private static final String FORGOT_PASSWORD_URL = "http://app.example/forgot";
	
	private EditText emailEditText;
	private EditText passwordEditText;
	private Button loginButton;
	
	private TextView forgotPasswordTextView;
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Received a broadcast from the service, update the listeners.
			String action = intent.getAction();
			Bundle extras = intent.getExtras();

			if ("com.jalbevia.clientplz.service.ServicePlzAuthComplete".equals(action)) {
				// A successful auth broadcast does nothing here; the screen closes only when the
				// linked-accounts broadcast follows.
				if (!extras.getBoolean("com.jalbevia.clientplz.service.success")) {
					// Authentication failed, show the error.
					Intent i = new Intent(AuthPlzActivity.this, ErrorActivity.class);
					i.putExtra(ErrorActivity.EXTRA_MESSAGE, getString(R.string.error_auth_failed));
					startActivityForResult(i, REQ_SHOW_ERROR);
					
					dismissDialogSafely(DIALOG_AUTH);
				}
			}
			
			else if ("com.jalbevia.clientplz.service.ServicePlzLinkedAccountsChanged".equals(action)) {
				// The linked accounts changed, so we're signed in.
				// Close everything and just go to the main view.
				dismissDialogSafely(DIALOG_AUTH);
				// The result must be set before finish() so the caller receives RESULT_OK instead
				// of RESULT_CANCELED.
				AuthPlzActivity.this.setResult(RESULT_OK);
				finish();
			}

		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authplz);
        
        // Set up the window flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        
        // Find view references.
        emailEditText = (EditText) findViewById(R.id.AuthPlzEmailEditText);
        passwordEditText = (EditText) findViewById(R.id.AuthPlzPasswordEditText);
        loginButton = (Button) findViewById(R.id.AuthLoginButton);
        
        forgotPasswordTextView = (TextView) findViewById(R.id.AuthPlzForgotPasswordTextView);
        // Wraps the label's current text in an anchor so it renders as a link; the click itself is
        // handled in onClick with the same address.
        forgotPasswordTextView.setText(Html.fromHtml("<a href='" + FORGOT_PASSWORD_URL + "'>" + forgotPasswordTextView.getText() + "</a>"));
        
        // Listen for clicks.
        loginButton.setOnClickListener(this);
        forgotPasswordTextView.setOnClickListener(this);
        
        // Set up the nav button in empty state.
        setNavButtonState("empty");
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Register service broadcast receivers when we're resuming.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzAuthComplete");
		intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzLinkedAccountsChanged");
		intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzFacebookAppInfo");
		// Paired with unregisterReceiver in onPause, so broadcasts sent while this screen is
		// paused are never seen.
		registerReceiver(receiver, intentFilter);
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(receiver);
		
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQ_SIGNUP: {
				// If the user signs up from here, then just return success to the initial
				// caller of auth.
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK);
					finish();
				}
				break;
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// Stays null for any id other than DIALOG_AUTH.
		Dialog d = null;
		
		switch(id) {
			case DIALOG_AUTH: {
				ProgressDialog pd = new ProgressDialog(AuthPlzActivity.this);
				pd.setMessage(getResources().getString(R.string.authenticating_status));
				pd.setIndeterminate(true);
				d = pd;
				break;
			}
		}
		
		return d;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.AuthLoginButton: {
				try {
					showDialog(DIALOG_AUTH);
					
					String email = emailEditText.getText().toString();
					String password = passwordEditText.getText().toString();
					
					// Returns no outcome; success or failure arrives later through receiver, which
					// also dismisses the dialog shown above.
					servicePlz.authenticateUser(email, password);
				} catch (Exception e) {
					Log.e("JalbeVia", "AuthPlzActivity", e);
				}
				break;
			}
			
			case R.id.AuthPlzForgotPasswordTextView: {
				try {
					Uri uri = Uri.parse(FORGOT_PASSWORD_URL);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
				} catch (Exception e) {
					Log.e("JalbeVia", "AuthPlzActivity", e);
				}
				break;
			}
			
			case R.id.TitleBarLogoButton: {
				// The caller sees RESULT_TITLEBAR_LOGO rather than RESULT_OK or RESULT_CANCELED.
				setResult(RESULT_TITLEBAR_LOGO);
				finish();
				break;
			}

		}
	}
}
