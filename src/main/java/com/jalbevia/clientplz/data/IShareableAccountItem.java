package com.jalbevia.clientplz.data;

import android.os.Parcelable;

/**
 * Marker interface for parcelable account items that can be shared.
 */
public interface IShareableAccountItem extends Parcelable {
}
