/*
 * Builds a Facebook SDK client with the production app ID when prodBuild is true and the debug app
 * ID otherwise; the request code is exposed for callers handling activity results.
 */
package com.jalbevia.clientplz.util;

import com.facebook.android.Facebook;

public class FBUtil {
  
  private static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
  private static final String FB_DEB_APP_ID = "YOUR_FACEBOOK_DEBUG_APP_ID";
  
  public static final int REQ_FACEBOOK_DEFAULT_AUTH_ACTIVITY_CODE = 32665;
  
  public static Facebook getNewFacebook(boolean prodBuild) {
      if (prodBuild) {
          return new Facebook(FB_APP_ID);
      } else {
          return new Facebook(FB_DEB_APP_ID);
      }
  }
  
}
