/*
 * Defines the SQLite schema for tokens, people, descriptors, pics, linked accounts, services,
 * places and place tokens, and keeps it current as a SQLiteOpenHelper. The framework calls
 * onCreate when the file has no schema yet, and calls onUpgrade when the version passed to the
 * constructor is higher than the stored one. Both paths run their statements inside one
 * transaction and share the same string constants. A change to a CREATE constant therefore affects
 * fresh installs and rebuilt tables alike. Any SQL failure is logged and rolled back, not
 * rethrown.
 */
package com.jalbevia.clientplz.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class OpenHelperPlz extends SQLiteOpenHelper {

	/**
	 * ON CONFLICT IGNORE drops a repeated insert of the same (token, item_type, item_id) without
	 * an error, so each triple is stored once.
	 */
	private static final String CREATE_SEARCH_TOKENS_TABLE =
		"CREATE TABLE search_tokens(" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"token TEXT NOT NULL, " +
		"item_type INTEGER NOT NULL, " +
		"item_id INTEGER NOT NULL, " +
		"UNIQUE(token, item_type, item_id) ON CONFLICT IGNORE)";

	/**
	 * Because token leads the key, lookups by token alone or by token and item_type can use this
	 * index; item_id is not part of it.
	 */
	private static final String CREATE_SEARCH_TOKENS_IDX =
		"CREATE INDEX search_tokens_idx ON search_tokens(token, item_type)";
    
    private static final String CREATE_PEOPLE_TABLE =
		"CREATE TABLE people(" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"person_id INTEGER NOT NULL, " +
		"person_name TEXT NOT NULL)";
    
    private static final String CREATE_PERSON_ID_IDX =
    	"CREATE INDEX person_id_idx ON people(person_id)";
    
    private static final String CREATE_DESCRIPTOR_TABLE =
    	"CREATE TABLE descriptors(" +
    	"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    	"descriptor_id INTEGER NOT NULL, " +
    	"descriptor_name TEXT NOT NULL, " +
    	"person_id INTEGER NOT NULL, " +
    	"service_account_id TEXT, " +
    	"service_id TEXT NOT NULL)";
    
    private static final String CREATE_DESCRIPTOR_ID_IDX =
    	"CREATE INDEX descriptor_id_idx ON descriptors(descriptor_id)";
    
    /**
     * pic_id and all three flag columns default to 0 when an insert omits them. The composite
     * index below leads with pic_flags, so queries that filter on pic_flags first can use it.
     */
    private static final String CREATE_PICS_TABLE =
    	"CREATE TABLE pics(" +
    	"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    	"pic_id INTEGER NOT NULL DEFAULT 0, " +
    	"pic_path TEXT NOT NULL, " +
    	"pic_info TEXT DEFAULT NULL, " +
    	"pic_flags INTEGER NOT NULL DEFAULT 0, " +
    	"pic_desiredflags INTEGER NOT NULL DEFAULT 0, " +
    	"pic_workflags INTEGER NOT NULL DEFAULT 0)";
    
    private static final String CREATE_PIC_ID_IDX =
    	"CREATE INDEX pic_id_idx ON pics(pic_id)";
    
    private static final String CREATE_PIC_FLAGS_IDX =
    	"CREATE INDEX pic_flags_idx ON pics(pic_flags, pic_desiredflags, pic_workflags)";
    
    private static final String CREATE_LINKED_ACCOUNTS_TABLE =
    	"CREATE TABLE linked_accounts(" +
    	"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    	"linked_id INTEGER NOT NULL DEFAULT 0, " +
    	"linked_displayname TEXT NOT NULL, " +
    	"linked_serviceid TEXT NOT NULL, " +
    	"linked_flags INTEGER NOT NULL DEFAULT 0, " +
    	"linked_servicedescription TEXT NOT NULL)";
    
    private static final String CREATE_SERVICES_TABLE =
    	"CREATE TABLE services(" +
    	"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    	"service_id TEXT, " +
    	"service_flags INTEGER NOT NULL DEFAULT 0, " +
    	"service_name TEXT NOT NULL, " +
    	"service_icon TEXT, " +
    	"service_hires TEXT, " +
    	"service_link_action TEXT, " +
    	"service_username_field TEXT, " +
    	"service_link_url TEXT)";
    
    /**
     * ON CONFLICT REPLACE means a second insert with the same (place_id, place_type) deletes the
     * existing row and inserts the new one, which then gets a fresh _id.
     */
    private static final String CREATE_PLACES_TABLE =
    	"CREATE TABLE places(" +
    	"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    	"place_id INTEGER NOT NULL DEFAULT 0, " +
    	"place_type TEXT NOT NULL, " +
    	"place_name TEXT NOT NULL, " +
    	"place_latitude REAL, " +
    	"place_longitude REAL, " +
    	"place_distance INTEGER, " +
    	"place_crossstreet TEXT, " +
    	"place_city TEXT, " +
    	"place_state TEXT, " +
    	"place_zip TEXT, " +
    	"place_flags INTEGER NOT NULL DEFAULT 0, " +
    	"UNIQUE(place_id, place_type) ON CONFLICT REPLACE)";
    
	private static final String CREATE_PLACE_LATITUDE_IDX =
		"CREATE INDEX place_latitude_idx ON places(place_latitude)";
	
	private static final String CREATE_PLACE_LONGITUDE_IDX =
		"CREATE INDEX place_longitude_idx ON places(place_longitude)";
	
	/**
	 * A duplicate (token, place_dbid) pair is silently ignored. The index on token alone serves
	 * lookups that do not name a place_dbid.
	 */
	private static final String CREATE_PLACE_SEARCH_TOKENS_TABLE =
		"CREATE TABLE place_search_tokens(" +
		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		"token TEXT NOT NULL, " +
		"place_dbid INTEGER NOT NULL, " +
		"UNIQUE(token, place_dbid) ON CONFLICT IGNORE)";

	private static final String CREATE_PLACE_SEARCH_TOKENS_IDX =
		"CREATE INDEX place_search_tokens_idx ON place_search_tokens(token)";
    
    /**
     * IF EXISTS lets the drops succeed even when an older schema never had the table.
     */
    private static final String DROP_SEARCH_TOKENS =
    	"DROP TABLE IF EXISTS search_tokens";
    
    private static final String DROP_PEOPLE =
    	"DROP TABLE IF EXISTS people";
    
    private static final String DROP_DESCRIPTORS =
    	"DROP TABLE IF EXISTS descriptors";
    
    private static final String DROP_PICS =
    	"DROP TABLE IF EXISTS pics";
    
    private static final String DROP_LINKED_ACCOUNTS =
    	"DROP TABLE IF EXISTS linked_accounts";
    
    private static final String DROP_SERVICES =
    	"DROP TABLE IF EXISTS services";
    
    private static final String DROP_PLACES =
    	"DROP TABLE IF EXISTS places";
    
    private static final String DROP_PLACE_SEARCH_TOKENS =
    	"DROP TABLE IF EXISTS place_search_tokens";

	/**
	 * The framework compares the version given here with the one stored in the file; a higher
	 * value here leads to an onUpgrade call with both numbers.
	 */
	public OpenHelperPlz(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// setTransactionSuccessful is reached only if every execSQL succeeds, so endTransaction
		// either commits the whole schema or none of it.
		db.beginTransaction();
		try {
			db.execSQL(CREATE_SEARCH_TOKENS_TABLE);
			db.execSQL(CREATE_SEARCH_TOKENS_IDX);
			db.execSQL(CREATE_PEOPLE_TABLE);
			db.execSQL(CREATE_PERSON_ID_IDX);
			db.execSQL(CREATE_DESCRIPTOR_TABLE);
			db.execSQL(CREATE_DESCRIPTOR_ID_IDX);
			db.execSQL(CREATE_PICS_TABLE);
			db.execSQL(CREATE_PIC_ID_IDX);
			db.execSQL(CREATE_PIC_FLAGS_IDX);
			db.execSQL(CREATE_LINKED_ACCOUNTS_TABLE);
			db.execSQL(CREATE_SERVICES_TABLE);
			db.execSQL(CREATE_PLACES_TABLE);
			db.execSQL(CREATE_PLACE_LATITUDE_IDX);
			db.execSQL(CREATE_PLACE_LONGITUDE_IDX);
			db.execSQL(CREATE_PLACE_SEARCH_TOKENS_TABLE);
			db.execSQL(CREATE_PLACE_SEARCH_TOKENS_IDX);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// The exception is logged and swallowed rather than propagated to the caller.
			Log.e("OpenHelperPlz", "onCreate", e);
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.beginTransaction();
		try {
			// This flag is set once an incremental branch has run. If it stays false, the fallback
			// below recreates every table.
			boolean didSomethingOrOther = false;
			
			// For oldVersion 24, only the services table is created. For oldVersion 23 or lower,
			// linked_accounts, places and place_search_tokens are also dropped and recreated with
			// their indexes. In both cases search_tokens, people, descriptors and pics keep their
			// rows.
			if (oldVersion < 25) {
				
				db.execSQL(CREATE_SERVICES_TABLE);
				if (oldVersion < 24) {
					db.execSQL(DROP_LINKED_ACCOUNTS);
					db.execSQL(DROP_PLACES);
					db.execSQL(DROP_PLACE_SEARCH_TOKENS);
					db.execSQL(CREATE_LINKED_ACCOUNTS_TABLE);
					db.execSQL(CREATE_PLACES_TABLE);
					db.execSQL(CREATE_PLACE_LATITUDE_IDX);
					db.execSQL(CREATE_PLACE_LONGITUDE_IDX);
					db.execSQL(CREATE_PLACE_SEARCH_TOKENS_TABLE);
					db.execSQL(CREATE_PLACE_SEARCH_TOKENS_IDX);
				}
				didSomethingOrOther = true;
			}
			
			// Versions without an incremental path get the whole schema rebuilt
			if (!didSomethingOrOther) {
				// Any oldVersion of 25 or more, for example 30, lands here, and all rows are lost.
				// Dropping a table also drops its indexes, so the CREATE INDEX statements in
				// onCreate do not collide. onCreate then opens its transaction nested inside this
				// one.
				db.execSQL(DROP_SEARCH_TOKENS);
				db.execSQL(DROP_PEOPLE);
				db.execSQL(DROP_DESCRIPTORS);
				db.execSQL(DROP_PICS);
				db.execSQL(DROP_LINKED_ACCOUNTS);
				db.execSQL(DROP_SERVICES);
				db.execSQL(DROP_PLACES);
				db.execSQL(DROP_PLACE_SEARCH_TOKENS);
				onCreate(db);
			}
			// This is reached only when no statement threw; otherwise endTransaction rolls back
			// every change made by the upgrade.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e("OpenHelperPlz", "onUpgrade", e);
		} finally {
			db.endTransaction();
		}
	}
}
