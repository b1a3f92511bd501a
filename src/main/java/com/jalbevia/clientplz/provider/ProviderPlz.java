/*
 * A ContentProvider that only reads: query picks a DatabasePlz lookup from the URI fragment and
 * returns that method's Cursor. The column-name constants come in two forms, bare names and names
 * prefixed with a table name such as "pics." or "places.", for use in queries that join tables.
 * The selection argument is forwarded as a search term or flag mask, not as an SQL WHERE clause,
 * and selectionArgs is never read. Insert, update and delete change nothing, and getType reports
 * no MIME type.
 */
package com.jalbevia.clientplz.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.jalbevia.clientplz.database.DatabasePlz;

public class ProviderPlz extends ContentProvider {

    /**
     * "_id" is the row-id column name that Android cursor adapters look for.
     */
    public static final String COL_DBID = "_id";

    public static final String COL_PIC_ID = "pic_id";
    public static final String COL_PIC_PATH = "pic_path";
    public static final String COL_PIC_FLAGS = "pic_flags";
    public static final String COL_PIC_DESIREDFLAGS = "pic_desiredflags";
    public static final String COL_PIC_WORKFLAGS = "pic_workflags";
    public static final String COL_PIC_INFO = "pic_info";
    
    /**
     * Table-qualified copies of the bare names above, so the same column name is unambiguous when
     * several tables share it.
     */
    public static final String PIC_DBID = "pics."+COL_DBID;
    public static final String PIC_ID = "pics."+COL_PIC_ID;
    public static final String PIC_PATH = "pics."+COL_PIC_PATH;
    public static final String PIC_FLAGS = "pics."+COL_PIC_FLAGS;
    public static final String PIC_DESIREDFLAGS = "pics."+COL_PIC_DESIREDFLAGS;
    public static final String PIC_WORKFLAGS = "pics."+COL_PIC_WORKFLAGS;
    public static final String PIC_INFO = "pics."+COL_PIC_INFO;
    
    public static final String COL_DESCRIPTOR_ID = "descriptor_id";
    public static final String COL_DESCRIPTOR_NAME = "descriptor_name";
    public static final String COL_PERSON_ID = "person_id";
    public static final String COL_SERVICE_ID = "service_id";
    public static final String COL_SERVICE_ACCOUNT_ID = "service_account_id";
    public static final String COL_SERVICE_USERNAME_FIELD_TEXT = "service_username_field";
    public static final String COL_PERSON_NAME = "person_name";
    public static final String DESCRIPTOR_DBID = "descriptors."+COL_DBID;
    public static final String DESCRIPTOR_ID = "descriptors."+COL_DESCRIPTOR_ID;
    public static final String DESCRIPTOR_NAME = "descriptors."+COL_DESCRIPTOR_NAME;
    public static final String DESCRIPTOR_PERSON_ID = "descriptors."+COL_PERSON_ID;
    public static final String DESCRIPTOR_SERVICE_ID = "descriptors."+COL_SERVICE_ID;
    public static final String DESCRIPTOR_SERVICE_ACCOUNT_ID = "descriptors."+COL_SERVICE_ACCOUNT_ID;
    /**
     * Qualified by the "people" table, which has no bare-name group of its own here.
     */
    public static final String PERSON_NAME = "people."+COL_PERSON_NAME;
    
    public static final String COL_SERVICE_NAME = "service_name";
    public static final String COL_SERVICE_ICON_URL = "service_icon";
    public static final String COL_SERVICE_ICON_URL_HI_RES = "service_hires";
    public static final String COL_SERVICE_LINK_ACTION = "service_link_action";
    public static final String COL_SERVICE_LINK_WEB_URL = "service_link_url";
    public static final String COL_SERVICE_FLAGS = "service_flags";
        
    public static final String COL_LINKED_ID = "linked_id";
    public static final String COL_LINKED_DISPLAYNAME = "linked_displayname";
    public static final String COL_LINKED_FLAGS = "linked_flags";
    public static final String COL_LINKED_SERVICEID = "linked_serviceid";
    public static final String COL_LINKED_SERVICEDESCRIPTION = "linked_servicedescription";
    public static final String LINKED_DBID = "linked_accounts."+COL_DBID;
    public static final String LINKED_ID = "linked_accounts."+COL_LINKED_ID;
    public static final String LINKED_DISPLAYNAME = "linked_accounts."+COL_LINKED_DISPLAYNAME;
    public static final String LINKED_FLAGS = "linked_accounts."+COL_LINKED_FLAGS;
    public static final String LINKED_SERVICEID = "linked_accounts."+COL_LINKED_SERVICEID;
    
    public static final String COL_PLACE_ID = "place_id";
    public static final String COL_PLACE_NAME = "place_name";
    public static final String COL_PLACE_TYPE = "place_type";
    public static final String COL_PLACE_CROSSSTREET = "place_crossstreet";
    public static final String COL_PLACE_CITY = "place_city";
    public static final String COL_PLACE_STATE = "place_state";
    public static final String COL_PLACE_ZIP = "place_zip";
    public static final String COL_PLACE_LATITUDE = "place_latitude";
    public static final String COL_PLACE_LONGITUDE = "place_longitude";
    public static final String COL_PLACE_DISTANCE = "place_distance";
    public static final String COL_PLACE_FLAGS = "place_flags";
    public static final String PLACE_DBID = "places."+COL_DBID;
    public static final String PLACE_ID = "places."+COL_PLACE_ID;
    public static final String PLACE_NAME = "places."+COL_PLACE_NAME;
    public static final String PLACE_TYPE = "places."+COL_PLACE_TYPE;
    public static final String PLACE_CROSSSTREET = "places."+COL_PLACE_CROSSSTREET;
    public static final String PLACE_CITY = "places."+COL_PLACE_CITY;
    public static final String PLACE_STATE = "places."+COL_PLACE_STATE;
    public static final String PLACE_ZIP = "places."+COL_PLACE_ZIP;
    public static final String PLACE_LATITUDE = "places."+COL_PLACE_LATITUDE;
    public static final String PLACE_LONGITUDE = "places."+COL_PLACE_LONGITUDE;
    public static final String PLACE_DISTANCE = "places."+COL_PLACE_DISTANCE;
    public static final String PLACE_FLAGS = "places."+COL_PLACE_FLAGS;
    
    /**
     * Fragment values recognised by query; any other fragment, or none, yields a null cursor.
     */
    public static final String FRAG_SEARCH_DESCRIPTORS = "search_descriptors";
    public static final String FRAG_LINKED_ACCOUNTS = "linked_accounts";
    public static final String FRAG_LINKED_ACCOUNT_COUNTS_FOR_FLAGMASK = "linked_account_counts_for_flagmask";
    public static final String FRAG_SERVICES = "services";
    /**
     * Holds the same string as FRAG_SERVICES.
     */
    public static final String TABLE_SERVICES = "services";
    public static final String FRAG_PLACES = "places";

    /**
     * Callers append one of the FRAG_ values as the URI fragment, for example "#places", to pick a
     * query.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.jalbevia.clientplz.provider.ProviderPlz");

    /**
     * Set once in onCreate; stays null if the database could not be obtained.
     */
    private DatabasePlz dbPlz;

    @Override
    public boolean onCreate() {
        // Reports failure to the platform by returning false instead of letting the exception
        // escape.
        boolean ret = true;
        try {
            dbPlz = DatabasePlz.getInstance(getContext());
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    @Override
    public String getType(Uri uri) {
        // Null means no MIME type is offered for any URI.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Stays null when the fragment matches no branch or a lookup throws.
        Cursor c = null;
        try {
            // The constant is the receiver of equals in each test, so a URI without a fragment
            // (null) matches nothing instead of throwing.
            String frag = uri.getFragment();
            if (FRAG_SEARCH_DESCRIPTORS.equals(frag)) {
                // Each branch passes on only the arguments its lookup takes: this one uses
                // selection and projection, linked accounts uses projection only, the flag-mask
                // count uses selection only, and places uses selection with sortOrder.
                c = dbPlz.getDescriptorsForSearchTerms(selection, projection);
            } else if (FRAG_LINKED_ACCOUNTS.equals(frag)) {
                c = dbPlz.getLinkedAccounts( projection);
            } else if( FRAG_SERVICES.equals(frag)) {
                c = dbPlz.getSharingServices(projection );
            } else if( FRAG_LINKED_ACCOUNT_COUNTS_FOR_FLAGMASK.equals(frag)) {
                c = dbPlz.getLinkedAccountCountsForFlagMask( selection );
            } else if( FRAG_PLACES.equals(frag)) {
                c = dbPlz.getPlacesForSearchTerm(selection , sortOrder );
            }
        } catch (Exception e) {
            // Any failure, including a null dbPlz after a failed onCreate, is logged and turned
            // into a null cursor rather than an exception for the caller.
            Log.e("ProviderPlz", "query", e);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored; callers always get null back.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // Always reports zero rows changed.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Always reports zero rows deleted.
        return 0;
    }

}
