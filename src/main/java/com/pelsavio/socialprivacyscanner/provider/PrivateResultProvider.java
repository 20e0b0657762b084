/*
 * Stores text rows in one SQLite table behind a ContentProvider. The URI path "private" addresses
 * all rows and "private/<id>" addresses one row. onCreate builds the authority from the package
 * name and registers both patterns. Every operation matches the URI first and throws
 * IllegalArgumentException for unknown ones. Writes notify the content resolver so that cursors
 * returned by query refresh. PrivateDBHelper creates the table, and on a version change it drops
 * and recreates the table, losing all rows.
 */
package com.pelsavio.socialprivacyscanner.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.pelsavio.socialprivacyscanner.provider.PrivateResultMetaData.PrivateTable;

import java.util.HashMap;

/**
 * 
 * PrivateResultProvider is used to provide a way to store private result.
 * 
 * This Content Provider write/read data to/from SQLite DB
 *
 */
public class PrivateResultProvider extends ContentProvider {
    /**
     * Database helper class
     */
    private static class PrivateDBHelper extends SQLiteOpenHelper
    {
        /**
         * content is NOT NULL, so an insert without it fails: sqlDb.insert returns -1 and insert
         * then throws.
         */
        private static final String SQL_QUERY_CREATE = 
            "CREATE TABLE " + PrivateTable.TABLE_NAME + " (" +
                PrivateTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                PrivateTable.CONTENT + " TEXT NOT NULL" +
            ");";
        
        private static final String SQL_QUERY_DROP = 
            "DROP TABLE IF EXISTS " + PrivateTable.TABLE_NAME + ";";
        
        public PrivateDBHelper(Context c)
        {
            super(c, PrivateResultMetaData.DATABASE_NAME,
                null, PrivateResultMetaData.DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_QUERY_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            // Discards every row instead of migrating the data.
            db.execSQL(SQL_QUERY_DROP);
            onCreate(db);
        }
    }

    public static Uri CONTENT_URI;
    private static final UriMatcher sUriMatcher;
    private static final HashMap<String, String> sPrivateProjectionMap;

    private static final int PRIVATE_TYPE_LIST = 1;
    private static final int PRIVATE_TYPE_ONE = 2;
    public static String PRIVATE = "";
    
    private PrivateDBHelper mDbHelper;

    static {
        // Patterns are added in onCreate, since the authority needs the Context's package name.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        
        sPrivateProjectionMap = new HashMap<String, String>();
        // Each exposed column maps to itself. A null projection returns both columns, and a column
        // not in the map makes SQLiteQueryBuilder throw.
        sPrivateProjectionMap.put(PrivateTable.ID, PrivateTable.ID);
        sPrivateProjectionMap.put(PrivateTable.CONTENT, PrivateTable.CONTENT);
    }

    /**
     * Initialize the content provider
     */
    @Override
    public boolean onCreate() {
        PRIVATE = this.getContext().getPackageName() + ".provider.Private";
        CONTENT_URI = Uri.parse("content://" + PRIVATE + "/private");
        sUriMatcher.addURI(PRIVATE, "private", PRIVATE_TYPE_LIST);
        // "#" matches only a numeric segment, so private/abc is unmatched.
        sUriMatcher.addURI(PRIVATE, "private/#", PRIVATE_TYPE_ONE);
        mDbHelper = new PrivateDBHelper(getContext());
        return false;
    }

    /**
     * Delete the data based on Uri
     * @param uri
     * @param where
     * @param whereArgs
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase sqlDb = mDbHelper.getWritableDatabase();
        int count;
        String rowId;
        switch (sUriMatcher.match(uri)) {
        case PRIVATE_TYPE_LIST:
            count = sqlDb.delete(PrivateTable.TABLE_NAME, where, whereArgs);
            break;
        case PRIVATE_TYPE_ONE:
            // Index 1 is the id after "private": private/7 gives "7".
            rowId = uri.getPathSegments().get(1);
            // The id is joined to the caller's filter. For private/7 with where "content=?", the
            // clause becomes "_id = 7 AND (content=?)".
            count = sqlDb.delete(
                PrivateTable.TABLE_NAME,
                PrivateTable.ID + " = " + rowId +
                (!TextUtils.isEmpty(where) ? " AND (" + where +')' : ""),
                whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notifies the requested URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Get URI Type
     */
    @Override
    public String getType(Uri uri) {
        // Returns the list MIME type for "private" and the single-item MIME type for "private/#".
        String type;
        switch (sUriMatcher.match(uri)) {
          case PRIVATE_TYPE_LIST:
            type = PrivateResultMetaData.CONTENT_TYPE_ARTICLES_LIST;
            break;
          case PRIVATE_TYPE_ONE:
            type = PrivateResultMetaData.CONTENT_TYPE_ARTICLE_ONE;
            break;
          default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return type;
    }

    /**
     * Insert the row to the table
     * @param uri
     * @param values
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri newUri = null;
        SQLiteDatabase sqlDb;
        long rowId;
        // Only the list URI accepts inserts; a row id in the URI is rejected.
        if (sUriMatcher.match(uri) != PRIVATE_TYPE_LIST) {
            throw new IllegalArgumentException("[Insert](01)Unknown URI: " + uri);
        }
        sqlDb = mDbHelper.getWritableDatabase();
        rowId = sqlDb.insert(PrivateTable.TABLE_NAME, null, values);
        // insert returns -1 on failure, and AUTOINCREMENT ids start at 1, so a value above 0 means
        // success.
        if (rowId > 0) {
            // The new row's URI is CONTENT_URI with the id appended, for example .../private/12.
            newUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
        }
        else {
            throw new IllegalArgumentException("[Insert](02)Unknown URI: " + uri);
        }
        return newUri;
    }

    /**
     * Query the content provide to find out the matching record
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, 
        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
        case PRIVATE_TYPE_LIST:
            qb.setTables(PrivateTable.TABLE_NAME);
            qb.setProjectionMap(sPrivateProjectionMap);
            break;

        case PRIVATE_TYPE_ONE:
            qb.setTables(PrivateTable.TABLE_NAME);
            qb.setProjectionMap(sPrivateProjectionMap);
            // appendWhere is ANDed with the caller's selection, so the selection can only narrow
            // the match to that id.
            qb.appendWhere(PrivateTable.ID + " = " + uri.getPathSegments().get(1));
            break;

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                null, sortOrder);

        // Registers for the request URI and its descendants, so notifyChange from insert, update
        // or delete on matching URIs reaches this cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Update the rows matching the Uri
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase sqlDb = mDbHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
        case PRIVATE_TYPE_LIST:
            // count is declared here and reused by the next case, because all cases of a switch
            // share one scope.
            int count = sqlDb.update(PrivateTable.TABLE_NAME, values, where, whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
            
        case PRIVATE_TYPE_ONE:
            String rowId = uri.getPathSegments().get(1);
            count = sqlDb.update(
                PrivateTable.TABLE_NAME,
                values,
                PrivateTable.ID + " = " + rowId +
                (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                whereArgs);
            getContext().getContentResolver().notifyChange(uri, null);
            return count;
        }
        // Reached only when neither case matched, since both cases return.
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
}
