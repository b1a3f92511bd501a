/*
 * Keeps one writable SQLite database behind a single shared instance and stores people,
 * descriptors, linked accounts, sharing services, places and pics in it, answering search and pic
 * work-queue queries over them. The constructor opens the database and compiles the insert and
 * update statements once; later calls rebind and reuse them. Writers split names into lowercase
 * tokens with one shared pattern and store them in token tables, and the search methods split the
 * user's text the same way, matching each piece as a GLOB prefix and requiring every piece to
 * match. Most writes run in their own transaction, and callers can wrap several of them in an
 * outer one through the public transaction methods. Each pic carries three bit sets, done, desired
 * and in-progress, and the gap between them decides which pics still need work.
 */
package com.jalbevia.clientplz.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.jalbevia.clientplz.data.DescriptorData;
import com.jalbevia.clientplz.data.LinkedAccountData;
import com.jalbevia.clientplz.data.PersonData;
import com.jalbevia.clientplz.data.PicData;
import com.jalbevia.clientplz.data.PlaceData;
import com.jalbevia.clientplz.data.SharingServicesData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * Unified class that can be used to retrieve/insert/update data in Jalbevia's database
 */
public class DatabasePlz {
	/**
	 * Schema version handed to OpenHelperPlz along with the file name jalbevia.db when the
	 * database is opened.
	 */
	private static final int DB_VERSION = 25;

	/**
	 * Single writable connection opened in the constructor; every query, statement and transaction
	 * in this class goes through it.
	 */
	private SQLiteDatabase db;
	
	/**
	 * Person and descriptor tokens share this table; item_type says whether item_id holds a
	 * person_id or a descriptor_id, using ITEM_PERSON or ITEM_DESCRIPTOR.
	 */
	private static final String INSERT_SEARCHTOKEN = "INSERT INTO search_tokens(token, item_type, item_id) VALUES(?, ?, ?)";
	private static final String INSERT_PERSON = "INSERT INTO people(person_id, person_name) VALUES(?, ?)";
	private static final String INSERT_DESCRIPTOR = "INSERT INTO descriptors(descriptor_id, descriptor_name, person_id, service_account_id, service_id) VALUES(?, ?, ?, ?, ?)";
	private static final String INSERT_PIC = "INSERT INTO pics(pic_id, pic_path, pic_flags) VALUES(?, ?, ?)";
	private static final String INSERT_PIC_WITH_PATH = "INSERT INTO pics(pic_path) VALUES(?)";
	private static final String INSERT_LINKEDACCOUNT = "INSERT INTO linked_accounts(linked_id, linked_displayname, linked_serviceid, linked_flags, linked_servicedescription) VALUES(?, ?, ?, ?, ?)";
	private static final String INSERT_SHARING_SERVICES = "INSERT INTO services(service_id,service_flags,service_name,service_icon,service_hires,service_link_action,service_username_field,service_link_url) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String INSERT_PLACE = "INSERT INTO places(place_id, place_type, place_name, place_latitude, place_longitude, place_distance, place_crossstreet, place_city, place_state, place_zip, place_flags) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	/**
	 * Place tokens point at the row id of the places row, not at place_id, which is why place
	 * searches match against places._id.
	 */
	private static final String INSERT_PLACE_SEARCHTOKEN = "INSERT INTO place_search_tokens(token, place_dbid) VALUES(?, ?)";
	private static final String UPDATE_PIC_SET_PICID = "UPDATE pics SET pic_id = ? WHERE _id = ?";
	private static final String UPDATE_PIC_SET_INFO = "UPDATE pics SET pic_info = ? WHERE _id = ?";
	/**
	 * Each masked flag update first clears the bits given as the first argument, then sets those
	 * given as the second, so a bit present in both ends up set. Example: flags 0b0110, clear
	 * 0b0100, set 0b0001 gives 0b0011.
	 */
	private static final String UPDATE_PIC_FLAGS = "UPDATE pics SET pic_flags = ((pic_flags & ~?) | ?) WHERE _id = ?";
	private static final String UPDATE_PIC_DESIREDFLAGS = "UPDATE pics SET pic_desiredflags = ((pic_desiredflags & ~?) | ?) WHERE _id = ?";
	private static final String UPDATE_PIC_WORKFLAGS = "UPDATE pics SET pic_workflags = ((pic_workflags & ~?) | ?) WHERE _id = ?";
	/**
	 * Has no WHERE clause, so it resets the in-progress bits of every pic at once.
	 */
	private static final String UPDATE_PICS_CLEARWORKFLAGS = "UPDATE pics SET pic_workflags = 0";
	private static final String DELETE_SEARCHTOKENS = "DELETE FROM search_tokens";
	private static final String DELETE_PEOPLE = "DELETE FROM people";
	private static final String DELETE_DESCRIPTORS = "DELETE FROM descriptors";
	private static final String DELETE_LINKEDACCOUNTS = "DELETE FROM linked_accounts";
	private static final String DELETE_SHARING_SERVICES = "DELETE FROM services";
	private static final String DELETE_PLACES = "DELETE FROM places";
	private static final String DELETE_PLACE_SEARCHTOKENS = "DELETE FROM place_search_tokens";
	private static final String DELETE_PICS = "DELETE FROM pics";

	/**
	 * Compiled once in the constructor and shared by all calls; each use binds all of its
	 * parameters again before executing.
	 */
	private SQLiteStatement insertSearchTokenStatement;
	private SQLiteStatement insertPersonStatement;
	private SQLiteStatement insertDescriptorStatement;
	private SQLiteStatement insertPicStatement;
	private SQLiteStatement insertPicWithPathStatement;
	private SQLiteStatement insertLinkedAccountStatement;
	private SQLiteStatement insertSharingServicesStatement;
	private SQLiteStatement insertPlaceStatement;
	private SQLiteStatement insertPlaceSearchTokenStatement;
	private SQLiteStatement updatePicSetPicIDStatement;
	private SQLiteStatement updatePicInfoStatement;
	private SQLiteStatement updatePicFlagsStatement;
	private SQLiteStatement updatePicDesiredFlagsStatement;
	private SQLiteStatement updatePicWorkFlagsStatement;
	
	/**
	 * Shared by writers and searchers so stored tokens and search terms are split at the same
	 * characters; changing it without rebuilding the token tables would make old tokens and new
	 * terms split differently.
	 */
	private Pattern tokenSplitPattern;

	/**
	 * The left outer join keeps descriptors that have no matching people row; their person columns
	 * come back null.
	 */
	private static final String descriptorSearchTable = "descriptors LEFT OUTER JOIN people ON descriptors.person_id = people.person_id";
	/**
	 * Values stored in search_tokens.item_type to tell which table item_id refers to.
	 */
	private static final int ITEM_PERSON = 1;
	private static final int ITEM_DESCRIPTOR = 2;
	
	/**
	 * Columns read back into PicData, both for a single pic and for lists of pics.
	 */
	private static final String[] pic_cols = new String[] {"pics._id", "pics.pic_id", "pics.pic_path", "pics.pic_info", "pics.pic_flags", "pics.pic_desiredflags", "pics.pic_workflags"};
	/**
	 * Projection returned by getPlacesForSearchTerm whether or not a search term is given.
	 */
	private static final String[] place_cols = new String[] { "places._id", "places.place_id", "places.place_name", "places.place_latitude", "places.place_longitude", "places.place_type", "places.place_distance", "places.place_crossstreet", "places.place_city", "places.place_state", "places.place_zip", "places.place_flags" };
	
	private static DatabasePlz instance = null;
	/**
	 * Creates the instance on first call only; being synchronized, two threads cannot both build
	 * one. Later calls ignore the context argument.
	 */
	public static synchronized DatabasePlz getInstance(Context context) {
		if (instance == null) {
			instance = new DatabasePlz(context);
		}
		return instance;
	}
	private DatabasePlz(Context context) {
		OpenHelperPlz openHelper = new OpenHelperPlz(context, "jalbevia.db", null, DB_VERSION);
		// The database is opened on the thread making the first getInstance call, and every
		// statement below is compiled against this connection.
		db = openHelper.getWritableDatabase();
		
		insertSearchTokenStatement = db.compileStatement(INSERT_SEARCHTOKEN);
		insertPersonStatement = db.compileStatement(INSERT_PERSON);
		insertDescriptorStatement = db.compileStatement(INSERT_DESCRIPTOR);
		insertPicStatement = db.compileStatement(INSERT_PIC);
		insertPicWithPathStatement = db.compileStatement(INSERT_PIC_WITH_PATH);
		insertLinkedAccountStatement = db.compileStatement(INSERT_LINKEDACCOUNT);
		insertSharingServicesStatement = db.compileStatement(INSERT_SHARING_SERVICES);
		insertPlaceStatement = db.compileStatement(INSERT_PLACE);
		insertPlaceSearchTokenStatement = db.compileStatement(INSERT_PLACE_SEARCHTOKEN);
		updatePicSetPicIDStatement = db.compileStatement(UPDATE_PIC_SET_PICID);
		updatePicInfoStatement = db.compileStatement(UPDATE_PIC_SET_INFO);
		updatePicFlagsStatement = db.compileStatement(UPDATE_PIC_FLAGS);
		updatePicDesiredFlagsStatement = db.compileStatement(UPDATE_PIC_DESIREDFLAGS);
		updatePicWorkFlagsStatement = db.compileStatement(UPDATE_PIC_WORKFLAGS);

		tokenSplitPattern = Pattern.compile("[\\s-:]");
	}
	
	/**
	 * Empties all eight tables in one transaction: either all are cleared, or, if any delete
	 * throws, the exception is logged, everything rolls back and nothing is rethrown.
	 */
	public void wipeTables() {
		db.beginTransaction();
		try {
			db.execSQL(DELETE_SEARCHTOKENS);
			db.execSQL(DELETE_PEOPLE);
			db.execSQL(DELETE_DESCRIPTORS);
			db.execSQL(DELETE_LINKEDACCOUNTS);
			db.execSQL(DELETE_SHARING_SERVICES);
			db.execSQL(DELETE_PLACES);
			db.execSQL(DELETE_PLACE_SEARCHTOKENS);
			db.execSQL(DELETE_PICS);
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Log.e("DatabasePlz", "wipeTables", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * These pass-throughs let a caller group several write methods into one outer transaction;
	 * each write method then runs nested, and a nested one that fails without marking itself
	 * successful makes the outer transaction roll back at its endTransaction.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}
	
	/**
	 * Returns true when the current transaction was briefly ended so another thread could use the
	 * database; work done before the yield is committed at that point.
	 */
	public boolean yieldIfContendedSafely() {
		return db.yieldIfContendedSafely();
	}
	
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}
	
	public void endTransaction() {
		db.endTransaction();
	}

	public Cursor getDescriptorsForSearchTerms(String searchString, String[] projection) {
		// Splitting can yield empty pieces, such as from a leading space or an empty search
		// string; an empty piece becomes the pattern "*", which matches any descriptor token.
		String[] searchTerms = tokenSplitPattern.split(searchString);
		// Arguments alternate pattern and item type, two per term. Example: "Ann Smi" gives
		// ["ann*", "2", "smi*", "2"].
		String[] queryArgs = new String[searchTerms.length*2];

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < searchTerms.length; i++) {
			// Lowercased because GLOB is case-sensitive and tokens are stored lowercase; the
			// trailing * turns each term into a prefix match.
			queryArgs[i*2] = searchTerms[i].toLowerCase() + "*";
			queryArgs[(i*2)+1] = String.valueOf(ITEM_DESCRIPTOR);
			sb.append("descriptors.descriptor_id in (SELECT search_tokens.item_id FROM search_tokens WHERE search_tokens.token GLOB ? AND search_tokens.item_type = ?)");
			// Terms are joined with AND, so a descriptor is returned only if it has a token
			// starting with every term.
			if (i < searchTerms.length - 1) {
				sb.append(" AND ");
			}
		}
		String whereString = sb.toString();
		
		// The caller owns the returned cursor and must close it.
		return db.query(descriptorSearchTable, projection, whereString, queryArgs, null, null, null);
	}
	
	public Cursor getSharingServices(String[] projection) {
		// Returns every row, unfiltered and in no stated order.
		return db.query("services", projection, null, null, null, null, null);
	}
	
	
	/** Linked accounts **/
	// Get accounts (projection based)
	public Cursor getLinkedAccounts(String[] projection) {
		return db.query("linked_accounts", projection, null, null, null, null, null);
	}
	public Cursor getLinkedAccountCountsForFlagMask(String enabledFlagsString) {
		// Yields one row per pair of service id and masked flag value, with how many accounts
		// share it; the mask arrives as a string bound to the placeholder. Example: with mask "3",
		// two accounts of one service with flags 5 and 1 both give masked_flags 1 and form one
		// group of count 2.
		return db.query(
				"linked_accounts",
				new String[] { "linked_serviceid", "count(*) AS count", "linked_flags & ? AS masked_flags" },
				null, new String[] { enabledFlagsString }, "linked_serviceid, masked_flags",
				null, null);
	}
	
	/** Pic DB **/
	// Get pic data
	public PicData getPicDataForDBID(long pic_dbid) {
		PicData pic = null;
		// Matches on the row id, not on pic_id.
		Cursor c = db.query("pics", pic_cols, "pics._id = ?", new String[] { String.valueOf(pic_dbid) }, null, null, null);
		if (c.moveToFirst()) {
			pic = new PicData(c);
		}
		c.close();
		// Null when no row has that id.
		return pic;
	}
	// Get pic counts
	public long getPicsUnfinishedCount() {
		long result = 0;
		// Unlike the needing-work check, this ignores pic_workflags. A pic still counts as
		// unfinished while work on it is in flight, until every desired bit is done.
		Cursor c = db.query("pics", new String[] { "count(*)" }, "pic_flags & (1 << 4) = 0 AND (pic_desiredflags & ~pic_flags) != 0", null, null, null, null);
		if (c.moveToFirst()) {
			result = c.getLong(0);
		}
		c.close();
		return result;
	}
	public long getPicsNeedingWorkCount() {
		long result = 0;
		// A pic needs work when a desired bit is missing from its done bits (pic_flags |
		// pic_workflags); a done bit that is no longer desired, like accept after a cancel, needs
		// none. Example: flags 0b0011, workflags 0b0100, desired 0b0111 gives 0, so no work is
		// needed. With desired 0b1111 it gives 0b1000, so work is needed. Rows with bit 1 << 4 set
		// in pic_flags are never counted.
		Cursor c = db.query("pics", new String[] { "count(*)" }, "pic_flags & (1 << 4) = 0 AND (pic_desiredflags & ~(pic_flags | pic_workflags)) != 0", null, null, null, null);
		if (c.moveToFirst()) {
			result = c.getLong(0);
		}
		c.close();
		return result;
	}
	// Get pics needing work
	public ArrayList<PicData> getPicsNeedingWork() {
		// Uses the same condition as getPicsNeedingWorkCount, so at the moment of the query the
		// list size equals that count; rows come sorted by pic_id.
		Cursor c = db.query("pics", pic_cols, "pic_flags & (1 << 4) = 0 AND (pic_desiredflags & ~(pic_flags | pic_workflags)) != 0", null, null, null, "pics.pic_id");
		ArrayList<PicData> pics = PicData.getPicDataListFromCursor(c);
		c.close();
		return pics;
	}
	
	// retrieve a subset of the places database based on search term input as well as
	// the appropriate ordering
	public Cursor getPlacesForSearchTerm(String search, String order) {
		Cursor places = null;
		// A null or empty search returns every place; order is a raw ORDER BY string, and null
		// leaves the order unspecified.
		if (search == null || search.length() == 0) {
			places = db.query("places", place_cols, null, null, null, null, order);
		} else {
			// The split array is reused as the argument array, each piece replaced by its
			// lowercase prefix pattern; pieces are joined with AND, so a place must have a token
			// starting with each one.
			String[] queryArgs = tokenSplitPattern.split(search);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < queryArgs.length; i++) {
				queryArgs[i] = queryArgs[i].toLowerCase() + "*";	
				sb.append("places._id IN (SELECT place_search_tokens.place_dbid FROM place_search_tokens WHERE place_search_tokens.token GLOB ?)");
				if (i < queryArgs.length - 1) {
					sb.append(" AND ");
				}
			}
			String whereString = sb.toString();
			places = db.query("places", place_cols, whereString, queryArgs, null, null, order);
		}
		// The caller owns the returned cursor and must close it.
		return places;
	}

	/**
	 * With replaceAll, people, descriptors and all search tokens are deleted first in the same
	 * transaction, so if any later insert throws, the exception is logged and the deletes roll
	 * back with it; nothing is rethrown.
	 */
	public void insertPeople(ArrayList<PersonData> people, boolean replaceAll) {
		db.beginTransaction();
		try {
			int insertCount = 0;
			if (replaceAll) {
				db.execSQL(DELETE_SEARCHTOKENS);
				db.execSQL(DELETE_PEOPLE);
				db.execSQL(DELETE_DESCRIPTORS);
			}
			
			for (PersonData pdata : people) {
				insertPersonStatement.bindLong(1, pdata.id);
				insertPersonStatement.bindString(2, pdata.name);
				insertPersonStatement.execute();
				
				// Name tokens go in under ITEM_PERSON with the person id; a name with a repeated
				// word inserts that token more than once.
				String[] tokens = tokenSplitPattern.split(pdata.name.toLowerCase());
				for (String token : tokens) {
					insertSearchTokenStatement.bindString(1, token);
					insertSearchTokenStatement.bindLong(2, ITEM_PERSON);
					insertSearchTokenStatement.bindLong(3, pdata.id);
					insertSearchTokenStatement.execute();
				}

				for (DescriptorData ddata : pdata.descriptors) {
					insertDescriptorStatement.bindLong(1, ddata.id);
					insertDescriptorStatement.bindString(2, ddata.name);
					insertDescriptorStatement.bindLong(3, pdata.id);
					if (ddata.serviceAccountID != null) {
						insertDescriptorStatement.bindString(4, ddata.serviceAccountID);
					} else {
						insertDescriptorStatement.bindNull(4);
					}
					insertDescriptorStatement.bindString(5, ddata.serviceID);
					insertDescriptorStatement.execute();
					// Tokens from the descriptor's own list and from its name are merged in a set
					// so each distinct token is written once per descriptor. Example: list ["ann"]
					// and name "Ann Lee" give {"ann", "lee"}.
					HashSet<String> searchTokens = new HashSet<String>();
					searchTokens.addAll(ddata.searchTokens);
					String[] tokens2 = tokenSplitPattern.split(ddata.name.toLowerCase());
					for (String t : tokens2) {
						searchTokens.add(t);
					}
					// Each token is written twice, once for the descriptor and once for its
					// person, so person tokens also include those of every descriptor the person
					// has.
					for (String token : searchTokens) {
						insertSearchTokenStatement.bindString(1, token);
						insertSearchTokenStatement.bindLong(2, ITEM_DESCRIPTOR);
						insertSearchTokenStatement.bindLong(3, ddata.id);
						insertSearchTokenStatement.execute();
						insertSearchTokenStatement.bindLong(2, ITEM_PERSON);
						insertSearchTokenStatement.bindLong(3, pdata.id);
						insertSearchTokenStatement.execute();
					}
				}

				// Yields every 10 people, but never before the first, so other threads can get the
				// database during a long batch. Inside a caller's transaction it does not yield.
				if (insertCount > 0 && insertCount % 10 == 0) {
					db.yieldIfContended();
				}
				insertCount++;
			}
			db.setTransactionSuccessful();
			insertPersonStatement.clearBindings();
			insertDescriptorStatement.clearBindings();
			insertSearchTokenStatement.clearBindings();
		} catch(Exception e) {
			Log.e("DatabasePlz", "insertPeople", e);
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Returns the new row id, or -1 if the insert fails; that row id is the pic_dbid taken by
	 * getPicDataForDBID and the update methods.
	 */
	public long insertPic(PicData pdata) {
		long dbid = -1;
		db.beginTransaction();
		try {
			insertPicStatement.bindLong(1, pdata.id);
			insertPicStatement.bindString(2, pdata.path);
			insertPicStatement.bindLong(3, pdata.flags);
			dbid = insertPicStatement.executeInsert();
			insertPicStatement.clearBindings();
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Log.e("DatabasePlz", "insertPic", e);
		} finally {
			db.endTransaction();
		}
		return dbid;
	}
	/**
	 * Binds only the path, leaving every other column out of the statement; pic_id can then be set
	 * through updatePicSetPicID with the returned row id, which is -1 on failure.
	 */
	public long insertPicWithPath(String path) {
		long dbid = -1;
		db.beginTransaction();
		try {
			insertPicWithPathStatement.bindString(1, path);
			dbid = insertPicWithPathStatement.executeInsert();
			insertPicWithPathStatement.clearBindings();
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Log.e("DatabasePlz", "insertPicWithPath", e);
		} finally {
			db.endTransaction();
		}
		return dbid;
	}
	/**
	 * Always replaces the whole services table: the delete and all inserts share one transaction,
	 * so on any failure the previous services remain.
	 */
	public void insertSharingServices(ArrayList<SharingServicesData> services) {
		db.beginTransaction();
		try {
			db.execSQL(DELETE_SHARING_SERVICES);
			for (SharingServicesData s : services) {
				// Optional text fields are bound as SQL NULL when absent; flags and service type
				// are bound directly.
				if (s.getID() != null) {
					insertSharingServicesStatement.bindString(1, s.getID());
				} else {
					insertSharingServicesStatement.bindNull(1);
				}
				insertSharingServicesStatement.bindLong(2, s.getFlags());
				insertSharingServicesStatement.bindString(3, s.getServiceType());
				if (s.getIconURL() != null) {
					insertSharingServicesStatement.bindString(4, s.getIconURL());
				} else {
					insertSharingServicesStatement.bindNull(4);
				}
				if (s.getIcon2xURL() != null) {
					insertSharingServicesStatement.bindString(5, s.getIcon2xURL());
				} else {
					insertSharingServicesStatement.bindNull(5);
				}
				if (s.getLinkAction() != null) {
					insertSharingServicesStatement.bindString(6, s.getLinkAction());
				} else {
					insertSharingServicesStatement.bindNull(6);
				}
				if (s.getUsernameFieldText() != null) {
					insertSharingServicesStatement.bindString(7, s.getUsernameFieldText());
				} else {
					insertSharingServicesStatement.bindNull(7);
				}
				if (s.getLinkWebURL() != null) {
					insertSharingServicesStatement.bindString(8, s.getLinkWebURL());
				} else {
					insertSharingServicesStatement.bindNull(8);
				}
				insertSharingServicesStatement.execute();
				insertSharingServicesStatement.clearBindings();
			}
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Log.e("DatabasePlz", "insertSharingServices", e);
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * With replaceAll the table is cleared first; the clear and every insert commit or roll back
	 * together.
	 */
	public void insertLinkedAccounts(ArrayList<LinkedAccountData> accounts, boolean replaceAll) {
		db.beginTransaction();
		try {
			if (replaceAll) {
				db.execSQL(DELETE_LINKEDACCOUNTS);
			}
			for (LinkedAccountData account : accounts) {
				insertLinkedAccountStatement.bindLong(1, account.id);
				insertLinkedAccountStatement.bindString(2, account.displayName);
				insertLinkedAccountStatement.bindString(3, account.serviceID);
				insertLinkedAccountStatement.bindLong(4, account.flags);
				insertLinkedAccountStatement.bindString(5, account.serviceDescription);
				insertLinkedAccountStatement.execute();
				insertLinkedAccountStatement.clearBindings();
			}
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Log.e("DatabasePlz", "insertLinkedAccounts", e);
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * With replaceAll, places and their search tokens are deleted together, so no token is left
	 * pointing at a removed row.
	 */
	public void insertPlaces(ArrayList<PlaceData> places, boolean replaceAll) {
		db.beginTransaction();
		try {
			if (replaceAll) {
				db.execSQL(DELETE_PLACES);
				db.execSQL(DELETE_PLACE_SEARCHTOKENS);
			}
			
			for (PlaceData p : places) {
				insertPlaceStatement.bindLong(1, p.id);
				insertPlaceStatement.bindString(2, p.type);
				insertPlaceStatement.bindString(3, p.name);

				// 360.0 marks an unknown coordinate
				if (p.latitude != PlaceData.LATLONG_NONEXISTANT) {
					insertPlaceStatement.bindDouble(4, p.latitude);
				} else {
					insertPlaceStatement.bindNull(4);
				}
				
				if (p.longitude != PlaceData.LATLONG_NONEXISTANT) {
					insertPlaceStatement.bindDouble(5, p.longitude);
				} else {
					insertPlaceStatement.bindNull(5);
				}
				
				// A negative distance is stored as NULL.
				if (p.distance >= 0) {
					insertPlaceStatement.bindLong(6, p.distance);
				} else {
					insertPlaceStatement.bindNull(6);
				}

				if (p.crossStreet != null) {
					insertPlaceStatement.bindString(7, p.crossStreet);
				} else {
					insertPlaceStatement.bindNull(7);
				}

				if (p.city != null) {
					insertPlaceStatement.bindString(8, p.city);
				} else {
					insertPlaceStatement.bindNull(8);
				}

				if (p.state != null) {
					insertPlaceStatement.bindString(9, p.state);
				} else {
					insertPlaceStatement.bindNull(9);
				}

				if (p.zip != null) {
					insertPlaceStatement.bindString(10, p.zip);
				} else {
					insertPlaceStatement.bindNull(10);
				}

				insertPlaceStatement.bindLong(11, p.flags);
				// This row id, not p.id, is what the place's search tokens reference.
				long place_dbid = insertPlaceStatement.executeInsert();
				insertPlaceStatement.clearBindings();

				String[] tokens = tokenSplitPattern.split(p.name.toLowerCase());
				for (String token : tokens) {
					insertPlaceSearchTokenStatement.bindString(1, token);
					insertPlaceSearchTokenStatement.bindLong(2, place_dbid);
					insertPlaceSearchTokenStatement.execute();
					insertPlaceSearchTokenStatement.clearBindings();
				}
			}
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Log.e("DatabasePlz", "insertPlaces", e);
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Sets pic_id on the row whose row id is pic_dbid; an unknown row id updates nothing and
	 * raises no error.
	 */
	public void updatePicSetPicID(long pic_dbid, long pic_id) {
		db.beginTransaction();
		try {
			updatePicSetPicIDStatement.bindLong(1, pic_id);
			updatePicSetPicIDStatement.bindLong(2, pic_dbid);
			updatePicSetPicIDStatement.execute();
			updatePicSetPicIDStatement.clearBindings();
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Log.e("DatabasePlz", "updatePicSetPicID", e);
		} finally {
			db.endTransaction();
		}
	}
	public void updatePicSetInfo(long pic_dbid, String info) {
		db.beginTransaction();
		try {
			updatePicInfoStatement.bindString(1, info);
			updatePicInfoStatement.bindLong(2, pic_dbid);
			updatePicInfoStatement.execute();
			updatePicInfoStatement.clearBindings();
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Log.e("DatabasePlz", "updatePicSetShareInfo", e);
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Shared by the three flag updaters; the statement must take clear bits, set bits and row id
	 * as its parameters in that order.
	 */
	private void updateFlagsWithStatement(SQLiteStatement statement, long pic_dbid, long clearFlags, long setFlags) {
		db.beginTransaction();
		try {
			statement.bindLong(1, clearFlags);
			statement.bindLong(2, setFlags);
			statement.bindLong(3, pic_dbid);
			statement.execute();
			statement.clearBindings();
			db.setTransactionSuccessful();
		} catch(Exception e) {
			Log.e("DatabasePlz", "updateFlagsWithStatement", e);
		} finally {
			db.endTransaction();
		}
	}
	public void updatePicFlags(long pic_dbid, long clearFlags, long setFlags) {
		updateFlagsWithStatement(updatePicFlagsStatement, pic_dbid, clearFlags, setFlags);
	}
	public void updatePicDesiredFlags(long pic_dbid, long clearFlags, long setFlags) {
		updateFlagsWithStatement(updatePicDesiredFlagsStatement, pic_dbid, clearFlags, setFlags);
	}
	public void updatePicWorkFlags(long pic_dbid, long clearFlags, long setFlags) {
		updateFlagsWithStatement(updatePicWorkFlagsStatement, pic_dbid, clearFlags, setFlags);
	}
	/**
	 * Runs without a transaction of its own; afterwards every pic whose desired bits are not all
	 * in pic_flags counts as needing work again, apart from rows with bit 1 << 4 set in pic_flags.
	 */
	public void updatePicsClearWorkFlags() {
		db.execSQL(UPDATE_PICS_CLEARWORKFLAGS);
	}
}
