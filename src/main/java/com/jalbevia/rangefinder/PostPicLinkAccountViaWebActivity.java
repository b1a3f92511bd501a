/*
 * Signs the user in to a linked account inside an embedded WebView, then returns the linked path
 * to the caller. onCreate reads the start address from the launching intent. Once the service
 * connects, onServicePlzConnected asks it for an autologin address, and the broadcast that answers
 * is loaded into the view. When the page then navigates to the picplzauthreturn scheme, the
 * WebViewClient keeps the rest of that address and asks the service to sync account info. The
 * linked-accounts broadcast that follows ends the activity with RESULT_OK and that path.
 */
package com.jalbevia.rangefinder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PostPicLinkAccountViaWebActivity extends ActivityPlz
{

    /**
     * Set just before the autologin address is loaded and cleared by onPageFinished, so the
     * progress dialog handling there runs only for that load.
     */
    private boolean isLoadingFlickrURL;
    /**
     * Filled by shouldOverrideUrlLoading from the return address and sent back in the result; it
     * is still null if the linked-accounts broadcast arrives before any return address was seen.
     */
    private String pathForLinkedAccount;
    /**
     * Taken from the EXTRA_WEB_URL extra and null when the intent has no extras; it is handed to
     * the service rather than loaded directly.
     */
    private String authURL;
    private ProgressDialog progressDialog;
    private WebView webView;

    public static final String EXTRA_WEB_URL = "url";
    /**
     * Scheme of the address the sign-in page navigates to when it is done;
     * shouldOverrideUrlLoading catches it, so the WebView never loads it.
     */
    public static final String SCHEME = "picplzauthreturn";
    public final static String RESULT_DATA_PATH = "path";
    
    //get state change notifications from the service
    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.jalbevia.clientplz.service.ServicePlzAutologinGet".equals(action))
            {
                // A missing extra reads as false; on failure nothing loads and the progress stays
                // up until it is cancelled, which finishes the activity.
                boolean success = intent.getBooleanExtra("com.jalbevia.clientplz.service.success", false);
                if (success)
                {
                    String uriString = intent.getStringExtra("com.jalbevia.clientplz.service.resultData");
                    
                    if(uriString != null)
                    {
                        // Raised before loadUrl so that onPageFinished for this load sees it and
                        // clears it.
                        isLoadingFlickrURL = true;
                        webView.loadUrl(uriString);
                    }
                }
            }
            else if ("com.jalbevia.clientplz.service.ServicePlzLinkedAccountsChanged".equals(action))
            {
                // Ends the screen once linked accounts change, which is what the sync requested in
                // shouldOverrideUrlLoading waits for; the caller reads the path from the
                // RESULT_DATA_PATH extra.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(RESULT_DATA_PATH, pathForLinkedAccount);
                PostPicLinkAccountViaWebActivity.this.setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.postpiclinkviaweb);

        showProgress();
        // webView must be assigned before registerReceivers, since the receiver loads pages into
        // it.
        webView = (WebView) findViewById(R.id.LinkViaWebWebView);

        // set the web view settings
        setupWebView();

        // get the URI passed in with the intent; we'll load it when the servicePlz gets connected
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            authURL = extras.getString(PostPicLinkAccountViaWebActivity.EXTRA_WEB_URL);
        }
        
        // Registered after authURL is read; the request for the autologin address is only sent
        // later, from onServicePlzConnected.
        registerReceivers();
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity
        // whose webView it drives.
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public void handleProgressDialogCancelled()
    {
        // Finishes without calling setResult, so the caller gets RESULT_CANCELED and no path.
        finish();
    }

    private void registerReceivers()
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzAutologinGet");
        intentFilter.addAction("com.jalbevia.clientplz.service.ServicePlzLinkedAccountsChanged");
        // Only the app itself holds this permission: no other app can hand this screen a page or end the link.
        registerReceiver(serviceReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);
    }

    private void unregisterReceivers()
    {
        unregisterReceiver(serviceReceiver);
    }

    @Override
    protected void onServicePlzConnected()
    {
        super.onServicePlzConnected();
        try
        {
            // authURL may be null here; a RemoteException is only logged, leaving no page loaded
            // and the progress showing.
            servicePlz.getAutologinURI(authURL);
        }
        catch (RemoteException e)
        {
            Log.e(getClass().getSimpleName(), "onServicePlzConnected", e);
        }
    }

    private final WebViewClient webViewClient = new WebViewClient()
    {
        @Override
        public void onReceivedSslError(WebView view, android.webkit.SslErrorHandler handler, SslError error)
        {
            // The default WebViewClient handling cancels the load, so a page with a certificate
            // error is not shown; the error is only logged.
            super.onReceivedSslError(view, handler, error);
            Log.d(getClass().getSimpleName(), error.toString());
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d(getClass().getSimpleName(), failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            Log.d(getClass().getSimpleName(), "onPageStarted: " + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Uri uri = Uri.parse(url);
            if(uri != null)
            {
            	String scheme = uri.getScheme();
                Log.d(getClass().getSimpleName(), "shouldOverrideUrlLoading: " + scheme);
                
                // This match is case-sensitive, unlike the sms check below; returning true keeps
                // the WebView from loading the address.
                if (SCHEME.equals(scheme))
                {
                	pathForLinkedAccount = url.substring(url.indexOf("://") + 3);
                	try
                	{
                		// The activity ends only when the resulting linked-accounts broadcast
                		// arrives; if this call throws, the error is logged and the screen stays
                		// open.
                		servicePlz.synchAccountInfo();
                	}
                	catch (RemoteException e)
                	{
                		Log.e(getClass().getSimpleName(), "onPageFinished; synching account info;\u00a0path: " + pathForLinkedAccount, e);
                	}
                	return true;
                }
                // Handle the SMS shortcode
        		else if ("sms".equalsIgnoreCase(scheme))
        		{
        			// SMS links go to whichever app handles ACTION_VIEW for them instead of the
        			// WebView.
        			Intent i = new Intent(Intent.ACTION_VIEW);
        			i.setData(uri);
        			startActivity(i);
        			return true;
        		}	
            }
            // Any other address loads in the WebView as usual.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            hideProgress();

            if (isLoadingFlickrURL)
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                isLoadingFlickrURL = false;
            }
            
            Log.d(getClass().getSimpleName(), "onPageFinished: " + url);
        }
    };

    private void setupWebView()
    {
        // Must run before any loadUrl: the client set at the end is what lets
        // shouldOverrideUrlLoading catch the return scheme. Sign-in pages get JavaScript, and
        // passwords are not saved while other form data is.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(true);
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(false);

        // Scroll bars overlay the content at the view's edge
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Set to listen out for new pages coming in
        webView.setWebViewClient(webViewClient);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(getClass().getSimpleName(), "Resuming webview timers");
        // WebView timers are process-wide, so pausing in onPause and resuming here affects every
        // WebView in the app, not only this one.
        webView.resumeTimers();
    }

    @Override
    public void onPause()
    {
        Log.d(getClass().getSimpleName(), "Pausing webview timers");
        webView.pauseTimers();
        super.onPause();
    }
}
