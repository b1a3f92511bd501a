/*
 * Holds the custom permission name that InAppWebActivity requires of any sender broadcasting to
 * its service receiver.
 */
package com.jalbevia.rangefinder;

/**
 * The Manifest class contains the un-changing strings used to identify permissions.
 */
public final class Manifest
{
    /**
     * permission definitions
     */
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.jalbevia.rangefinder.permission.C2D_MESSAGE";
    }
}
