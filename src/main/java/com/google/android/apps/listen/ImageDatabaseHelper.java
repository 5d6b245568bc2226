/*
 * Keeps one SQLite database of PNG-compressed bitmaps keyed by id, opened lazily through
 * getDatabase, which every other method calls first and which reopens the file after a close.
 * insert keeps an in-memory row count, seeded from getCount on first use, and deletes the oldest
 * rows by date once that count passes LIMIT. get decodes a stored blob back into a Bitmap. The
 * compiled statements and the cached count belong to the open database, so close discards them
 * together.
 */
package com.google.android.apps.listen;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Stores images in a database on the SD card, trimming the oldest entries
 * once the database grows past a limit.
 */
class ImageDatabaseHelper {
  private static final String TAG = "Listen";
  private static final String DATABASE_NAME = "images.db";
  private static final String DATABASE_PATH =
      "/sdcard/com.google.android.apps.listen";

  /**
   * Trimming starts once the count exceeds LIMIT and cuts the table back to LOW_WATER rows, so
   * LOW_WATER must stay below LIMIT.
   */
  private static final int LIMIT = 200;
  private static final int LOW_WATER = 125;

  private SQLiteStatement insertStatement;
  private SQLiteStatement deleteStatement;
  /**
   * Cached row count that saves a COUNT(*) query on each insert; INVALID_IMAGE_COUNT means it must
   * be read again from the table.
   */
  private int currentImageCount = INVALID_IMAGE_COUNT;
  private SQLiteStatement countStatement = null;

  private SQLiteDatabase database = null;

  private static final int INVALID_IMAGE_COUNT = -1;
  private static final int IMAGE_COMPRESSION_QUALITY = 100; // must be 0-100

  public ImageDatabaseHelper() {
    database = getDatabase();
  }

  public synchronized SQLiteDatabase getDatabase() {
    // A database that has been closed is reopened here, and the table is created on first use.
    if (database == null || !database.isOpen()) {
      new File(DATABASE_PATH).mkdirs();
      File dbFile = new File(DATABASE_PATH, DATABASE_NAME);
      try {
        database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        database
            .execSQL("CREATE TABLE IF NOT EXISTS images "
                + "(id TEXT PRIMARY KEY, " + "date INTEGER NOT NULL,"
                + "bitmap BLOB NOT NULL)");
      } catch (SQLiteException e) {
        Log.w(TAG, "getDatabase failure - " + e);
        // Closing first drops any compiled statements tied to the broken handle; callers then get
        // null and must check for it.
        close();

        // Try to delete the file
        dbFile.delete();

        database = null;
      }
    }
    return database;
  }

  protected synchronized void close() {
    if (database != null) {
      if (insertStatement != null) {
        insertStatement.close();
        insertStatement = null;
      }
      if (deleteStatement != null) {
        deleteStatement.close();
        deleteStatement = null;
      }
      if (countStatement != null) {
        countStatement.close();
        countStatement = null;
      }

      database.close();
      database = null;
      currentImageCount = INVALID_IMAGE_COUNT;
    }
  }

  public int getCount() {
    int count = 0;

    SQLiteDatabase db = getDatabase();

    if (db == null) {
      Log.w(TAG, "getCount - database not available");
    } else {
      if (countStatement == null) {
        // Delay the allocation of the countStatement to avoid unneeded
        // queries.
        countStatement = db.compileStatement("SELECT COUNT(*) FROM images");
      }

      try {
        // If the query fails, the count stays 0.
        count = (int) countStatement.simpleQueryForLong();
      } catch (SQLiteException e) {
        Log.e(TAG, "getCount exception: " + e);
      }
    }

    return count;
  }

  protected synchronized long insert(String id, Bitmap bitmap) {
    long rowId = -1;

    SQLiteDatabase db = getDatabase();

    if (db == null) {
      Log.w(TAG, "insert - image database not available");
    } else {
      // The cached count includes the row about to be inserted, so trimming leaves room for it.
      if (currentImageCount == INVALID_IMAGE_COUNT) {
        currentImageCount = getCount();
      }
      currentImageCount++;

      // Trim the database if it is above the limit
      if (currentImageCount > LIMIT) {
        if (deleteStatement == null) {
          deleteStatement = db.compileStatement("DELETE FROM images WHERE "
              + "id IN  (SELECT id FROM images " + "ORDER BY date ASC "
              + "LIMIT ?)");
        }

        try {
          // Example: 200 rows before the insert makes the count 201, so 201 - 125 = 76 oldest rows
          // are deleted. That leaves 124 rows, and 125 after the new row is added.
          deleteStatement.bindLong(1, currentImageCount - LOW_WATER);
          deleteStatement.execute();

          currentImageCount = LOW_WATER;
        } catch (SQLException e) {
          Log.e(TAG, "delete exception: " + e);
          currentImageCount = INVALID_IMAGE_COUNT; // counted again on the next insert
          return rowId;
        }
      }

      if (insertStatement == null) {
        insertStatement = db.compileStatement("INSERT INTO images "
            + "(id, date, bitmap) values (?, ?, ?)");
      }

      // The bitmap is stored as PNG bytes in the blob column, and get decodes those bytes.
      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, IMAGE_COMPRESSION_QUALITY,
          outStream);

      try {
        insertStatement.bindString(1, id);
        insertStatement.bindLong(2, System.currentTimeMillis());
        insertStatement.bindBlob(3, outStream.toByteArray());
        rowId = insertStatement.executeInsert();
      } catch (SQLException e) {
        Log.e(TAG, "insert exception: " + e);
        currentImageCount = INVALID_IMAGE_COUNT; // no row was added
      }

      try {
        outStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

      // Clears the bound id and blob so the reused statement does not keep them between calls.
      insertStatement.clearBindings();
    }

    return rowId;
  }

  protected Bitmap get(String id) {
    SQLiteDatabase db = getDatabase();

    if (db == null) {
      return null;
    }

    Cursor cursor = db.query("images", new String[] { "bitmap" }, "id=?",
        new String[] { id }, null, null, null);

    try {
      Bitmap bitmap = null;

      // An id with no stored row yields null.
      if (cursor.moveToFirst()) {
        byte[] blob = cursor.getBlob(0);
        bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
      }

      return bitmap;
    } catch (SQLiteException e) {
      Log.e(TAG, "database error: " + e);
    } finally {
      cursor.close();
    }

    // Reached only after a SQLiteException; closing makes the next call reopen the database
    // through getDatabase.
    close();

    return null;
  }
}
