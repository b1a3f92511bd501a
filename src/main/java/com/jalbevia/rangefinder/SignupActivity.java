/*
 * Collects name, email, password and username, asks the service to create the account, then signs
 * in with the same email and password. The sign-up button is enabled only while all four fields
 * hold text, and every edit rechecks this through the TextWatcher callbacks. Service broadcasts
 * drive the rest: a created account triggers authenticateUser, and failures open ErrorActivity.
 * The activity finishes with RESULT_OK only once both the auth-complete and
 * linked-accounts-changed broadcasts have arrived, in either order. Fields can be prefilled from
 * the phone's first Google account and from assisted sign-up data in the intent.
 */
package com.jalbevia.rangefinder;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbevia.clientplz.data.AssistedSignupData;

public class SignupActivity extends TitleBarActivityPlz implements View.OnClickListener, TextWatcher
{
	private static final int DIALOG_CREATE = 1;

	private EditText nameEditText;
	private EditText emailEditText;
	private EditText passwordEditText;
	private EditText usernameEditText;
	private TextView termsTextView;

	private Button signupButton;

	/**
	 * Kept even when it reports authenticated, so onClick still sends its token; only the prefill
	 * is skipped in that case.
	 */
	private AssistedSignupData assistedSignupData;
	/**
	 * Together with isLinkedAccountsChanged, records which of the two finishing broadcasts has
	 * arrived, and neither is ever reset. For example, if linked-accounts arrives first it only
	 * sets its flag, and a later successful auth then finishes.
	 */
	private boolean isAuthComplete;
	private boolean isLinkedAccountsChanged;

	private static final int REQ_LINK_ACCOUNTS = 20;
	private static final int REQ_SHOW_ERROR = 21;

	public static final String EXTRA_ASSISTED_SIGNUP_DATA = "com.jalbevia.rangefinder.SignupActivity";

	private final BroadcastReceiver receiverPlz = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if("com.jalbevia.clientplz.service.ServicePlzAccountCreate".equals(action))
			{
				// getBoolean defaults to false, so a missing success flag is handled as a failure.
				boolean success = extras.getBoolean("com.jalbevia.clientplz.service.success");
				if(success)
				{
					try
					{
						// The fields are read again when the broadcast arrives, not saved from the
						// click, so sign-in uses whatever they hold now. The progress dialog stays
						// up through authentication and is dismissed here only if the call throws.
						String email = emailEditText.getText().toString();
						String password = passwordEditText.getText().toString();
						servicePlz.authenticateUser(email, password);
					}
					catch(Exception e)
					{
						Log.e("SignupActivity", "receiverPlz", e);
						dismissDialogSafely(DIALOG_CREATE);
					}
				}
				else
				{
					String message = extras.getString("com.jalbevia.clientplz.service.resultMessage");
					// The error screen is started for REQ_SHOW_ERROR, which onActivityResult
					// ignores, so returning from it leaves the form open for another try.
					Intent messageIntent = new Intent(SignupActivity.this, ErrorActivity.class);
					messageIntent.putExtra("com.jalbevia.rangefinder.ErrorActivity.message", message);
					startActivityForResult(messageIntent, REQ_SHOW_ERROR);
					dismissDialogSafely(DIALOG_CREATE);
				}
			}
			else if("com.jalbevia.clientplz.service.ServicePlzAuthComplete".equals(action))
			{
				boolean success = extras.getBoolean("com.jalbevia.clientplz.service.success");
				if(success)
				{
					isAuthComplete = true;
					// The account sync starts before the auth result is sent, so its broadcast may come first.
					if(isLinkedAccountsChanged)
					{
						dismissDialogSafely(DIALOG_CREATE);
						SignupActivity.this.setResult(Activity.RESULT_OK);
						finish();
					}
				}
				else
				{
					String message = extras.getString("com.jalbevia.clientplz.service.resultMessage");
					Intent messageIntent = new Intent(SignupActivity.this, ErrorActivity.class);
					messageIntent.putExtra("com.jalbevia.rangefinder.ErrorActivity.message", message);
					startActivityForResult(messageIntent, REQ_SHOW_ERROR);
					dismissDialogSafely(DIALOG_CREATE);
				}
			}
			else if("com.jalbevia.clientplz.service.ServicePlzLinkedAccountsChanged".equals(action))
			{
				// Mirrors the auth branch: whichever of the two broadcasts comes second dismisses
				// the dialog and finishes.
				isLinkedAccountsChanged = true;
				if(isAuthComplete)
				{
					dismissDialogSafely(DIALOG_CREATE);
                    SignupActivity.this.setResult(Activity.RESULT_OK);
                    finish();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		nameEditText = (EditText) findViewById(R.id.SignupNameEditText);
		emailEditText = (EditText) findViewById(R.id.SignupEmailEditText);
		passwordEditText = (EditText) findViewById(R.id.SignupPasswordEditText);
		usernameEditText = (EditText) findViewById(R.id.SignupUsernameEditText);
		termsTextView = (TextView) findViewById(R.id.SignupTermsTextView);

		//grab google account from phone, if it exists
		String gmail = getGmailAccount();
		// Prefills the email with the first Google account; extractAssistedSignupData runs later,
		// so a suggested email replaces it.
		if(gmail != null)
		{
			emailEditText.setText(gmail);
		}

		if(termsTextView != null)
		{
			Resources res = getResources();
			String string = res.getString(R.string.agreeing_to_terms_statement);
			termsTextView.setText(Html.fromHtml(string));
			termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		signupButton = (Button) findViewById(R.id.SignupOKButton);

		nameEditText.addTextChangedListener(this);
		emailEditText.addTextChangedListener(this);
		passwordEditText.addTextChangedListener(this);
		usernameEditText.addTextChangedListener(this);

		signupButton.setOnClickListener(this);

		extractAssistedSignupData();

		// Runs after both prefills so that fields filled in already count toward enabling the
		// button.
		adjustButtons();

		registerReceivers();

		setNavButtonState("empty");
	}

	private void extractAssistedSignupData()
	{
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			assistedSignupData = extras.getParcelable(EXTRA_ASSISTED_SIGNUP_DATA);
			// Suggestions are applied only to data that is not yet authenticated, and each null
			// suggestion leaves its field as it was.
			if(assistedSignupData != null && !assistedSignupData.isAuthenticated())
			{
				// we have suggested settings from assisted signup
				if(assistedSignupData.getSuggestedName() != null)
				{
					nameEditText.setText(assistedSignupData.getSuggestedName());
				}
				if(assistedSignupData.getSuggestedEmail() != null)
				{
					emailEditText.setText(assistedSignupData.getSuggestedEmail());
				}
				if(assistedSignupData.getSuggestedUsername() != null)
				{
					usernameEditText.setText(assistedSignupData.getSuggestedUsername());
				}
			}
		}
	}

	public String getGmailAccount()
	{
		String gmail = null;
		AccountManager accountManager = AccountManager.get(this);
		Account[] googleAccounts = accountManager.getAccountsByType("com.google");

		if(googleAccounts != null && googleAccounts.length > 0)
		{
			// Only the first account is used, and null is returned when the device has none.
			gmail = googleAccounts[0].name;
		}

		return gmail;
	}

	private void registerReceivers()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzAccountCreate");
		intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzAuthComplete");
		intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzLinkedAccountsChanged");
		registerReceiver(receiverPlz, intentFilter);
	}

	@Override
	public void onDestroy()
	{
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiverPlz);

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
			// Only this request closes the screen; REQ_SHOW_ERROR and any other code fall through
			// and leave the form open.
			case REQ_LINK_ACCOUNTS:
				setResult(Activity.RESULT_OK);
				finish();
		}
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case DIALOG_CREATE:
				// Indeterminate spinner that stays up while the account is created and signed in;
				// any id other than DIALOG_CREATE yields null.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getResources().getString(R.string.creating_account_status));
				pd.setIndeterminate(true);
				dialog = pd;
				break;
		}

		return dialog;
	}

	public void adjustButtons()
	{
		Editable name = nameEditText.getText();
		Editable email = emailEditText.getText();
		Editable password = passwordEditText.getText();
		Editable username = usernameEditText.getText();

		// All four fields must be non-empty; for example, with name and email prefilled but
		// password empty, the button stays disabled.
		boolean enable = (name.length() > 0 && email.length() > 0 && password.length() > 0 && username.length() > 0);
		
		signupButton.setEnabled(enable);
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.SignupOKButton:
				
				try
				{
					// The funnel log runs before the dialog is shown, so if it throws, the catch
					// below logs it and no account request is sent.
					servicePlz.logFunnel("android-signup", 2, "android-create-btn-click", null);
					
					String name = nameEditText.getText().toString();
					String email = emailEditText.getText().toString();
					String password = passwordEditText.getText().toString();
					String username = usernameEditText.getText().toString();

					showDialog(DIALOG_CREATE);
					// The token path is taken whenever assisted data carries a token, whether or
					// not that data was authenticated.
					if(assistedSignupData == null || assistedSignupData.getAssistedSignupToken() == null)
					{
						servicePlz.createAccount(name, email, password, username);
					}
					else
					{
						servicePlz.createAccountWithAssistedSignupToken(name, email, password, username, assistedSignupData.getAssistedSignupToken());
					}
				}
				catch(Exception e)
				{
					Log.e("SignupActivity", "onClick OK button", e);
					dismissDialogSafely(DIALOG_CREATE);
				}
				break;

			case R.id.TitleBarLogoButton:
				// RESULT_TITLEBAR_LOGO tells the caller the title-bar logo was pressed rather than
				// that sign-up finished.
				setResult(RESULT_TITLEBAR_LOGO);
				finish();
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Every edit to any of the four fields rechecks the button state.
		adjustButtons();
	}
}
