/*
 * Collects a username and password for the sharing service passed in the intent, and asks
 * servicePlz either to link the account or to start an assisted signup. It then waits for
 * broadcasts. serviceReceiver stays registered for the activity's whole life and reports whether
 * the request finished. linkedAccountChangedReceiver is registered only when the user submits, and
 * its broadcast ends the activity with RESULT_OK. The failure paths unregister it and open
 * ErrorActivity.
 */
package com.jalbevia.rangefinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalbevia.clientplz.data.AssistedSignupData;
import com.jalbevia.clientplz.data.SharingServicesData;

public class PostPicLinkAccountActivity extends ActivityPlz implements View.OnClickListener, View.OnKeyListener
{
	private static final String TAG = "PostPicLinkAccountActivity";
	
	/**
	 * Intent extra keys. If EXTRA_ASSISTED_SIGNUP is present with any non-null value, the screen
	 * switches to assisted-signup mode.
	 */
	public static final String EXTRA_SHARING_SERVICE = "com.jalbevia.rangefinder.PostPicLinkAccountActivityExtraSharingService";
	public static final String EXTRA_ASSISTED_SIGNUP = "com.jalbevia.rangefinder.PostPicLinkAccountActivityExtraAssistedSignup";
	
	private static final int REQ_SHOW_ERROR = 1;
	
	private static final int DIALOG_AUTH = 1;

	/**
	 * Hint used when the service data supplies no username field text.
	 */
	private CharSequence DEFAULT_USERNAME_HINT = "Username";

	private SharingServicesData serviceData;
	private boolean isAssistedSignup;
	
	private EditText usernameText;
	private EditText passwordText;
	private Button submitButton;
	private ImageView logoImageView;
	
	/**
	 * Tracks whether linkedAccountChangedReceiver is registered, so repeated submits register it
	 * only once and it is unregistered only once. Android throws if a receiver is unregistered
	 * when it is not registered.
	 */
	private boolean isRegisteredForLinkedAccountChanges;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postpiclinkaccount);
		
		usernameText = (EditText) findViewById(R.id.PostPicLinkAccountUsernameEditText);
		passwordText = (EditText) findViewById(R.id.PostPicLinkAccountPasswordEditText);
		submitButton = (Button) findViewById(R.id.PostPicLinkAccountSubmitButton);
		logoImageView = (ImageView) findViewById(R.id.PostPicLinkAccountLogo);
		
		usernameText.setOnKeyListener(this);
		passwordText.setOnKeyListener(this);
		submitButton.setOnClickListener(this);

		// extractServiceData sets serviceData and isAssistedSignup, which the submit handlers read
		// later.
		extractServiceData();
		setupTextFields();
		
		registerReceivers();
	}

	@Override
	public void onDestroy()
	{
		unregisterReceivers();
		super.onDestroy();
	}

	private void extractServiceData()
	{
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			serviceData = (SharingServicesData) extras.get(EXTRA_SHARING_SERVICE); 
			if (serviceData != null)
			{	
				logoImageView.setImageBitmap(serviceData.getLogo(this));
			}
			
			isAssistedSignup = (extras.get(EXTRA_ASSISTED_SIGNUP) != null);

			if (isAssistedSignup)
			{
				submitButton.setText(getString(R.string.post_link_button_authorize));
			}
		}
	}
	
	private void setupTextFields()
	{
		SharingServicesData accountData = (SharingServicesData) getIntent().getExtras().get(EXTRA_SHARING_SERVICE);
		
		if (accountData != null && accountData.getUsernameFieldText() != null)
		{
			String usernameHint = accountData.getUsernameFieldText();
			usernameText.setHint(usernameHint);
			// A hint of "email", in any letter case, switches the field to an email keyboard;
			// other hints keep the layout's input type.
			if (usernameHint.equalsIgnoreCase("email"))
			{
				usernameText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
			}
		}
		else
		{
			usernameText.setHint(DEFAULT_USERNAME_HINT);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.PostPicLinkAccountSubmitButton:
			{
				// The linked-accounts receiver is registered before the request is sent, so a
				// quick reply broadcast is not missed.
				registerForLinkedAccountChanged();
				
				if (isAssistedSignup)
					assistedSignup();
				else
					link();
				break;
			}
		}
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Only the key-up of Enter in the password field submits. The method returns false, so the
		// field still handles the key itself.
		if (event.getAction() == KeyEvent.ACTION_UP)
		{
			switch (v.getId())
			{
				case R.id.PostPicLinkAccountPasswordEditText:
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						registerForLinkedAccountChanged();

						if (isAssistedSignup)
							assistedSignup();
						else
							link();
					}
					break;
			}
		}				
		return false;
	}
	
	private void assistedSignup()
	{
		try
		{
			// When servicePlz is null, nothing happens here beyond the receiver registration done
			// by the caller.
			if (servicePlz != null)
			{
				// The button stays disabled until showLinkingError enables it again.
				submitButton.setEnabled(false);
				servicePlz.assistAuthentication(serviceData.getServiceType(), usernameText.getText().toString(), passwordText.getText().toString());
				showProgress();
			}
		}
		catch (RemoteException e)
		{
			// A remote failure drops the linked-accounts receiver and opens the error screen.
			Log.e(TAG, "onClick", e);
			unregisterForLinkedAccountChanged();
			showLinkingError();
		}

	}
	
	private void link()
	{
		try
		{
			if (servicePlz != null)
			{
				submitButton.setEnabled(false);
				servicePlz.linkAccountForService(serviceData.getServiceType(), usernameText.getText().toString(), passwordText.getText().toString());
				showProgress();
			}
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "onClick", e);
			unregisterForLinkedAccountChanged();
			showLinkingError();
		}
	}
	
	private void registerForLinkedAccountChanged()
	{
		if (!isRegisteredForLinkedAccountChanges)
		{
			isRegisteredForLinkedAccountChanges = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzLinkedAccountsChanged");
			registerReceiver(linkedAccountChangedReceiver, intentFilter);
		}
	}
	
	private void unregisterForLinkedAccountChanged()
	{
		if (isRegisteredForLinkedAccountChanges)
		{
			unregisterReceiver(linkedAccountChangedReceiver);
			isRegisteredForLinkedAccountChanges = false;
		}
	}
	
	/**
	 * Reports whether the link or signup request completed, but not the final linked state.
	 */
	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver()
	{ 
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			
			if ("com.jalbevia.clientplz.service.ServicePlzAuthWithServiceComplete".equals(action))
			{
				hideProgress();
				
				// On a successful authentication only the progress is hidden; the activity then
				// waits for the linked-accounts broadcast to finish.
				if (!extras.getBoolean("com.jalbevia.clientplz.service.success"))
				{
					unregisterForLinkedAccountChanged();
					showLinkingError();
				}
			}
			else if ("com.jalbevia.clientplz.service.ServicePlzAssistedSignupComplete".equals(action))
			{
				if (extras.getBoolean("com.jalbevia.clientplz.service.success"))
				{
					// If the signup data is already authenticated, the linked-accounts broadcast
					// will finish the activity. Otherwise the data is handed to SignupActivity and
					// this screen closes.
					AssistedSignupData assData = extras.getParcelable("com.jalbevia.clientplz.service.resultData");
					
					//already authenticated
					if (assData.isAuthenticated())
					{
						//do nothing, just wait for linked account receiver
					}
					else
					{
						//got an assisted signup, time to display the signup activity
						hideProgress();
						unregisterForLinkedAccountChanged();
						
						Intent signupIntent = new Intent(PostPicLinkAccountActivity.this, SignupActivity.class);
						signupIntent.putExtra("com.jalbevia.rangefinder.SignupActivity", assData);
						startActivity(signupIntent);
						finish();
					}					
				}
				else
				{
					hideProgress();
					unregisterForLinkedAccountChanged();
					showLinkingError();
				}
			}
		}
	};
	
	/**
	 * Any linked-accounts change that arrives after submit counts as success and ends the activity
	 * with RESULT_OK.
	 */
	private final BroadcastReceiver linkedAccountChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			hideProgress();
			
			String action = intent.getAction();
			if ("com.jalbevia.clientplz.service.ServicePlzLinkedAccountsChanged".equals(action))
			{
				PostPicLinkAccountActivity.this.setResult(RESULT_OK);
				finish();
				return;
			}
		}		
	};
	
	@Override
	public void handleProgressDialogCancelled()
	{
		// Cancelling the progress dialog closes the activity without setting a result.
		finish();
	}
	
	private void registerReceivers()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzAuthWithServiceComplete");
		intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzAssistedSignupComplete");
		registerReceiver(serviceReceiver, intentFilter);
	}
	
	private void unregisterReceivers()
	{
		unregisterReceiver(serviceReceiver);
		// This also removes the linked-accounts receiver if it is still registered.
		unregisterForLinkedAccountChanged();
	}
	
	private void showLinkingError()
	{
		// Opens the error screen, dismisses the DIALOG_AUTH dialog and enables submit again so the
		// user can retry.
		Intent intent = new Intent(this, ErrorActivity.class);
		intent.putExtra("com.jalbevia.rangefinder.ErrorActivity.message", getString(R.string.post_link_error_auth_failed));
		startActivityForResult(intent, REQ_SHOW_ERROR);
		dismissDialogSafely(DIALOG_AUTH);
		submitButton.setEnabled(true);
	}

}
