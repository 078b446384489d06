/*
 * Queues tag operations in a local SQLite table so they can be read back in batches. Each add
 * method appends one row: a set with a string, a set with a millisecond timestamp, or a delete.
 * query replays the oldest rows in id order into a SetDeleteTags and reports the highest id it
 * consumed, and clearUntil removes rows up to a given id, such as that one. Each database method
 * closes the helper when done, and on an SQLiteException the whole database file is deleted.
 */
package net.nortavan.logpush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.Date;

import lombok.NonNull;

class LPDbAdapter {
    private static final String KEY_DATETIME_VALUE = "datetime_value";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_OP_TYPE = "op_type";
    private static final String KEY_STRING_VALUE = "string_value";
    /**
     * These are the op_type codes stored in each row; query throws on any other value.
     */
    private static final int OP_TYPE_DELETE_TAG = 2;
    private static final int OP_TYPE_TAG = 1;
    private static final String TABLE = "tags";
    private static final String TAG = LPDbAdapter.class.getSimpleName();
    public static final int MIN_ID = 0;
    private static final String DATABASE_NAME = "logpush";
    private static final int DATABASE_VERSION = 1;
    private final LPDatabaseHelper mDb;

    public LPDbAdapter(Context context) {
        this(context, DATABASE_NAME);
    }

    public LPDbAdapter(Context context, String databaseName) {
        this.mDb = new LPDatabaseHelper(context, databaseName);
    }

    /**
     * On failure the database file is discarded and the exception rethrown, so callers of the add
     * methods see the SQLiteException. Otherwise the new row id is returned.
     */
    private long insertRow(ContentValues values) {
        try {
            SQLiteDatabase database = this.mDb.getWritableDatabase();
            Logger.lib.v(TAG, "Insert: " + values);
            return database.insert(TABLE, null, values);
        } catch (SQLiteException e) {
            Logger.lib.e(TAG, e);
            this.mDb.deleteDatabase();
            throw e;
        } finally {
            this.mDb.close();
        }
    }

    public long addDeleteTag(String name) {
        ContentValues values = new ContentValues();
        values.put(KEY_OP_TYPE, OP_TYPE_DELETE_TAG);
        values.put(KEY_NAME, name);
        return insertRow(values);
    }

    public long addTag(String name, String value) {
        ContentValues values = new ContentValues();
        values.put(KEY_OP_TYPE, OP_TYPE_TAG);
        values.put(KEY_NAME, name);
        values.put(KEY_STRING_VALUE, value);
        return insertRow(values);
    }

    public long addTag(String name, Date value) {
        ContentValues values = new ContentValues();
        values.put(KEY_OP_TYPE, OP_TYPE_TAG);
        values.put(KEY_NAME, name);
        // Stored as epoch milliseconds in datetime_value, leaving string_value null. query uses
        // that null to tell the two kinds of set apart.
        values.put(KEY_DATETIME_VALUE, Long.valueOf(value.getTime()));
        return insertRow(values);
    }

    /**
     * Deletes every row whose id is at most the given value. A failure discards the database and
     * is not rethrown.
     */
    public void clearUntil(long id) {
        try {
            SQLiteDatabase database = this.mDb.getReadableDatabase();
            String query = "DELETE FROM tags WHERE ID <= " + id;
            Logger.lib.v(TAG, query);
            database.execSQL(query);
        } catch (SQLiteException e) {
            Logger.lib.e(TAG, e);
            this.mDb.deleteDatabase();
        } finally {
            this.mDb.close();
        }
    }

    @NonNull
    public QueryResult query() {
        SetDeleteTags tagMap;
        Cursor c = null;
        // Stays MIN_ID when the table is empty, so the result covers no rows.
        int maxId = MIN_ID;
        try {
            try {
                tagMap = new SetDeleteTags();
                SQLiteDatabase database = this.mDb.getReadableDatabase();
                Logger.lib.v(TAG, "SELECT id, op_type, name, string_value, datetime_value  FROM tags ORDER BY id ASC");
                c = database.rawQuery("SELECT id, op_type, name, string_value, datetime_value  FROM tags ORDER BY id ASC", null);
                // The limit of 10 is checked after moveToNext. A row fetched once tags or
                // deleteTags already holds 10 entries is therefore skipped, and maxId stays at the
                // previous row, leaving that row for a later query. E.g. if the 10th tag entry
                // comes from row 14, the loop ends on row 15 and maxId is 14.
                while (c.moveToNext() && tagMap.getTags().size() < 10 && tagMap.getDeleteTags().size() < 10) {
                    maxId = c.getInt(c.getColumnIndex(KEY_ID));
                    int opType = c.getInt(c.getColumnIndex(KEY_OP_TYPE));
                    String name = c.getString(c.getColumnIndex(KEY_NAME));
                    switch (opType) {
                        case OP_TYPE_TAG:
                            String value = c.getString(c.getColumnIndex(KEY_STRING_VALUE));
                            if (value != null) {
                                tagMap.setTag(name, value);
                                break;
                            } else {
                                long epoch = c.getLong(c.getColumnIndex(KEY_DATETIME_VALUE));
                                tagMap.setTag(name, new Date(epoch));
                                break;
                            }
                        case OP_TYPE_DELETE_TAG:
                            tagMap.deleteTag(name);
                            break;
                        default:
                            // This exception is not caught here; the finally block still closes
                            // the cursor and the helper.
                            throw new IllegalStateException("Unexpected op_type: " + opType);
                    }
                }
            } catch (SQLiteException e) {
                Logger.lib.e(TAG, e);
                this.mDb.deleteDatabase();
                return QueryResult.createEmpty();
            }
        } finally {
            this.mDb.close();
            if (c != null) {
                c.close();
            }
        }
        return new QueryResult(maxId, tagMap);
    }

    /**
     * Wraps SQLiteOpenHelper and remembers the database file path so that deleteDatabase can
     * remove it. The next open recreates the table through onCreate.
     */
    private static class LPDatabaseHelper extends SQLiteOpenHelper {
        private static final String CREATE_TABLE = "CREATE TABLE tags (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, op_type INTEGER NOT NULL, name TEXT NOT NULL, string_value TEXT NULL, datetime_value INTEGER NULL);";
        private final File mDatabaseFile;

        LPDatabaseHelper(Context context, String databaseName) {
            // Raising DATABASE_VERSION runs onUpgrade, which discards all queued rows.
            super(context, databaseName, null, DATABASE_VERSION);
            this.mDatabaseFile = context.getDatabasePath(databaseName);
        }

        public void deleteDatabase() {
            Logger.lib.i(LPDbAdapter.TAG, "Deleting database");
            close();
            // A failed delete is only logged, and the file stays.
            if (!this.mDatabaseFile.delete()) {
                Logger.lib.i(LPDbAdapter.TAG, "Failed to delete: " + this.mDatabaseFile);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            Logger.lib.v(LPDbAdapter.TAG, CREATE_TABLE);
            database.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Logger.lib.v(LPDbAdapter.TAG, "DROP TABLE IF EXISTS tags");
            database.execSQL("DROP TABLE IF EXISTS tags");
            onCreate(database);
        }
    }
}
