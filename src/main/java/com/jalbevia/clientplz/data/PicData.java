/*
 * Tracks a picture row in a local database: its server id, file path, optional info text and three
 * bitmasks for life-cycle, desired and work flags. Rows are read one at a time by the Cursor
 * constructor or in bulk by getPicDataListFromCursor. The flag methods then change the masks on
 * the object only.
 */
package com.jalbevia.clientplz.data;

import android.database.Cursor;

import java.util.ArrayList;

public class PicData {
    /**
     * Each flag is a distinct bit, so several can be combined with OR; for example, FLAG_CREATE |
     * FLAG_UPLOAD gives 0x3.
     */
    public static final long FLAG_NONE = 0x0;
    public static final long FLAG_CREATE = 0x1;
    public static final long FLAG_UPLOAD = 0x2;
    public static final long FLAG_ACCEPT = 0x4;
    public static final long FLAG_CANCEL = 0x8;
    public static final long FLAG_ERROR = 0x10;

    /**
     * dbID is the row's _id, and id is the pic_id column, which the path-only constructor sets to
     * 0.
     */
    public long dbID;
    public long id;
    public String path;
    public String info;

    // where the pic is in its life cycle (create, upload, accept, ...)
    public long flags;

    /**
     * Read from pic_desiredflags, and set only through the constructors or direct field access.
     */
    public long desiredFlags;

    // flags describing the pic's current work state
    public long workFlags;

    public static ArrayList<PicData> getPicDataListFromCursor(Cursor c) {
        ArrayList<PicData> list = new ArrayList<PicData>();
        // The cursor must be non-null, because getCount is called on it directly; rows are read
        // from its current position onward via moveToNext.
        if(c.getCount() > 0) {
            int dbIDIndex = c.getColumnIndex("_id");
            int idIndex = c.getColumnIndex("pic_id");
            int pathIndex = c.getColumnIndex("pic_path");
            int infoIndex = c.getColumnIndex("pic_info");
            int flagsIndex = c.getColumnIndex("pic_flags");
            int desiredFlagsIndex = c.getColumnIndex("pic_desiredflags");
            int workFlagsIndex = c.getColumnIndex("pic_workflags");

            while(c.moveToNext()) {
                long dbID = c.getLong(dbIDIndex);
                long id = c.getLong(idIndex);
                String path = c.getString(pathIndex);
                // A NULL info column becomes a Java null rather than whatever getString would
                // return for it.
                String info = c.isNull(infoIndex) ? null : c.getString(infoIndex);
                long flags = c.getLong(flagsIndex);
                long desiredFlags = c.getLong(desiredFlagsIndex);
                long workFlags = c.getLong(workFlagsIndex);

                list.add(
                        new PicData(
                                dbID,
                                id,
                                path,
                                info,
                                flags,
                                desiredFlags,
                                workFlags
                        )
                    );
            }
        }
        return list;
    }

    public PicData(long dbID, long id, String path, String info, long flags, long desiredFlags, long workflags) {
        this.dbID = dbID;
        this.id = id;
        this.path = path;
        this.info = info;
        this.flags = flags;
        this.desiredFlags = desiredFlags;
        this.workFlags = workflags;
    }

    public PicData(long dbID, String path) {
        this(dbID, 0, path, null, FLAG_NONE, FLAG_NONE, FLAG_NONE);
    }

    /**
     * Reads only the cursor's current row, so the caller must first move the cursor onto a valid
     * row.
     */
    public PicData(Cursor c) {
        int dbIDIndex = c.getColumnIndex("_id");
        int idIndex = c.getColumnIndex("pic_id");
        int pathIndex = c.getColumnIndex("pic_path");
        int infoIndex = c.getColumnIndex("pic_info");
        int flagsIndex = c.getColumnIndex("pic_flags");
        int desiredFlagsIndex = c.getColumnIndex("pic_desiredflags");
        int workFlagsIndex = c.getColumnIndex("pic_workflags");

        this.dbID = c.getLong(dbIDIndex);
        this.id = c.getLong(idIndex);
        this.path = c.getString(pathIndex);
        this.info = c.isNull(infoIndex) ? null : c.getString(infoIndex);
        this.flags = c.getLong(flagsIndex);
        this.desiredFlags = c.getLong(desiredFlagsIndex);
        this.workFlags = c.getLong(workFlagsIndex);
    }

    public void setFlags(long newFlags) {
        this.flags = newFlags;
    }

    public void addFlags(long newFlags) {
        this.flags |= newFlags;
    }

    public void setWorkFlags(long newFlags) {
        this.workFlags = newFlags;
    }

    public void addWorkFlags(long newFlags) {
        this.workFlags |= newFlags;
    }

    public void unsetWorkFlags(long unsetFlags) {
        // Clears just the given bits: with workFlags 0x6 and unsetFlags 0x2, 0x6 & ~0x2 leaves
        // 0x4.
        this.workFlags = this.workFlags & (~unsetFlags);
    }
}
