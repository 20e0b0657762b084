/*
 * Database name, version, MIME types, content URI and column names for the provider that stores
 * private results. PrivateResultProvider passes DATABASE_VERSION to SQLiteOpenHelper, so raising
 * it runs onUpgrade, which drops the table.
 */
package com.pelsavio.socialprivacyscanner.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Define the schema of PrivateResultProvider
 *
 */
public class PrivateResultMetaData {
    public static final String PRIVATE = "com.pelsavio.socialprivacyscanner.provider.Private";
    public static final String DATABASE_NAME = "private.db";
    public static final int DATABASE_VERSION = 1;
    public static final String CONTENT_TYPE_ARTICLES_LIST = "vnd.android.cursor.dir/vnd.fpsa.private";
    public static final String CONTENT_TYPE_ARTICLE_ONE = "vnd.android.cursor.item/vnd.fpsa.private";
    /**
     * The authority here is fixed, whereas PrivateResultProvider builds its own CONTENT_URI from
     * the package name at runtime.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + PRIVATE + "/private");
    
    private PrivateResultMetaData() {
    }

    public class PrivateTable implements BaseColumns {
        private PrivateTable() {};

        public static final String TABLE_NAME = "fpsa_private";
        /**
         * Holds the same "_id" as BaseColumns._ID.
         */
        public static final String ID = "_id";
        public static final String CONTENT = "content";
    }
}
