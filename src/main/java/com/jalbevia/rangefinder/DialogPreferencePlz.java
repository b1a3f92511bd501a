/*
 * A DialogPreference with just the (Context, AttributeSet) constructor, so it can be inflated from
 * preference XML.
 */
package com.jalbevia.rangefinder;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class DialogPreferencePlz extends DialogPreference {

	public DialogPreferencePlz(Context oContext, AttributeSet oAttrs) {
        super(oContext, oAttrs);
    }
	
}
