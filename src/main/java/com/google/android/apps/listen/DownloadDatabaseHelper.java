package com.google.android.apps.listen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

/**
 * Helper class implementing an Open Helper interface that returns a 
 * a database handle and initializes our custom sql tables.
 */
class DownloadDatabaseHelper extends SQLiteOpenHelper {
  private static final String TAG = "Listen";
  private static final String DATABASE_NAME = "filecache.db";

  /**
   * Any change to this number runs onUpgrade, which drops every cached record.
   */
  private static final int DATABASE_VERSION = 6;

  /**
   * These indexes must follow the order of DATA_COLUMNS below.
   */
  protected static final int ID_INDEX = 0;
  protected static final int CACHE_KEY_INDEX = 1;
  protected static final int URL_INDEX = 2;
  protected static final int STATUS_CODE_INDEX = 3;
  protected static final int ERROR_MESSAGE_INDEX = 4;
  protected static final int EXPECTED_BYTES_INDEX = 5;
  protected static final int RECEIVED_BYTES_INDEX = 6;
  protected static final int ETAG_INDEX = 7;
  protected static final int TIMESTAMP_INDEX = 8;

  protected static final String[] DATA_COLUMNS = {
      "rowid",
      "guid", 
      "url",
      "statusCode",
      "errorMessage",
      "expectedBytes",
      "receivedBytes",
      "etag",
      "timestamp"
  };

  /**
   * Provides an instance of the database handler
   */
  DownloadDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * this is called only when the db is first created
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
     db.execSQL("CREATE TABLE cacherecord " +
         "(rowid INTEGER PRIMARY KEY AUTOINCREMENT," +
         "guid TEXT," +
         "url TEXT," +
         "statusCode TEXT," +
         "errorMessage TEXT," +
         "expectedBytes INTEGER," +
         "receivedBytes INTEGER," +
         "etag TEXT," +
         "timestamp INTEGER)");
     // The unique index allows at most one record per guid, so inserting a second row with the
     // same guid fails.
     db.execSQL("CREATE UNIQUE INDEX cacherecordindex  ON cacherecord(guid)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
           + newVersion + ", which will destroy all old data");
   // Every version change discards the data. There is no step-by-step migration between versions.
   db.execSQL("DROP TABLE cacherecord");
   onCreate(db);
  }

  /**
   * Copy data from the cacherecord table to the items table
   * @param db
   */
  public void moveCacheRecords(SQLiteDatabase db) {
    // This reads from this helper's own database, filecache.db, and writes into db. db must hold
    // an items table with a fingerprint column.
    SQLiteDatabase cache = getReadableDatabase();
    // first copy all cacherecord metadata into items table
    Cursor c = cache.rawQuery("SELECT * FROM cacherecord", null);
    try {
      while (c.moveToNext()) {
        // scan through columns and copy data over
        // rather than enumerate, assume columns match except where noted
        ContentValues cv = new ContentValues();
        String cacheKey = ""; 
        // Any column not handled below is copied under the same name, so items must have a column
        // of that name.
        for (int i = 0; i < c.getColumnCount(); i++) {
          String name = c.getColumnName(i);
          // skip rowid and url columns
          if (name.equals("rowid") || name.equals("url")) {
            continue;
          }
          if (name.equals("guid")) {
            cacheKey = c.getString(i);
            continue;
          }
          if (name.equals("expectedBytes") || name.equals("receivedBytes")) {
            cv.put(name, c.getLong(i));
          } else if (name.equals("timestamp")) {
            // The timestamp column becomes requestTime in items.
            cv.put("requestTime", c.getLong(i));
          } else if (name.equals("statusCode")) {
            // map status name to its numeric code
            String statusCode = c.getString(i);
            // Status names map to numbers: UNKNOWN through COMPLETE become 0 to 6, and ERROR
            // becomes -1.
            if (statusCode.equals("UNKNOWN")) {
              cv.put("statusCode", ItemColumns.STATUS_UNKNOWN);
            } else if (statusCode.equals("RESERVED")) {
              cv.put("statusCode", ItemColumns.STATUS_RESERVED);
            } else if (statusCode.equals("WAITING")) {
              cv.put("statusCode", ItemColumns.STATUS_WAITING);
            } else if (statusCode.equals("ACTIVE")) {
              cv.put("statusCode", ItemColumns.STATUS_ACTIVE);
            } else if (statusCode.equals("PAUSED")) {
              cv.put("statusCode", ItemColumns.STATUS_PAUSED);
            } else if (statusCode.equals("REMOVED")) {
              cv.put("statusCode", ItemColumns.STATUS_REMOVED);
            } else if (statusCode.equals("COMPLETE")) {
              cv.put("statusCode", ItemColumns.STATUS_COMPLETE);
            } else if (statusCode.equals("ERROR")) {
              cv.put("statusCode", ItemColumns.STATUS_ERROR);
            } else {
              // default to UNKNOWN
              Log.e(TAG, "Unknown value " + statusCode + " for statusCode in cacherecord " +
                  "migration; substituting default 0");
              cv.put("statusCode", ItemColumns.STATUS_UNKNOWN);
            }
          } else {
            // all else copy over string equivalent
            cv.put(name, c.getString(i));
          }
        }
        // Only update is used, so a record with no item of the same fingerprint is not carried
        // over.
        db.update("items", cv, "fingerprint = ?", new String[]{cacheKey});
      }
    } finally {
      c.close();
    }
    // start over
    cache.execSQL("DROP TABLE cacherecord");
    // After this, cacherecord no longer exists in filecache.db.
    cache.close();
  }

 /**
  * Remove a row from the table
  * @param guid
  * @return number of rows deleted
  */
  protected int delete(String guid) {
      SQLiteDatabase db = getWritableDatabase();
      String [] args = new String[]{ guid };
      // Returns 0 when no row has this guid.
      int rc = db.delete("cacherecord", "guid=?", args);
      return rc;
  }

  // return the number of rows in the table
  protected int getCount() {
    // get a cursor using a select count, rather than querying DB for each row
    String sql = "SELECT COUNT(guid) FROM cacheRecord";
    int rows = 0;

    // create a SQLiteStatement
    SQLiteStatement s = null;
    SQLiteDatabase db = getReadableDatabase();

    s = db.compileStatement(sql);
    try {
      // COUNT(guid) skips rows whose guid is null.
      rows = (int) s.simpleQueryForLong();
    } catch (SQLiteException se) {
      Log.e(TAG, "getCount exception: " + se);
    } finally {
      // close the statement when done, even if an exception occurred
      s.close();
    }
    // Returns 0 when the query throws SQLiteException.
    return rows;
  }
}
