/*
 * Exposes update.db, a single table01 that holds only an _id and an integer column called dummy,
 * through a collection URI (code 100) and a single-row URI (code 101). It follows the same pattern
 * as the station provider: a static UriMatcher routes each call, a static helper is created in
 * onCreate and read by the data methods, and writes notify observers while query cursors watch
 * their URI. insert accepts only the collection URI and fills in dummy when it is omitted.
 */
package net.lanvefen.android.subwayforseoul.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

public class UpdateContentProvider extends ContentProvider {
    /**
     * The two column names, in schema order, matching the projection map keys.
     */
    public static final String[] columns = new String[]{BaseColumns._ID, "dummy"};

    public static final class UpdateTable01 extends UpdateBaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://net.lanvefen.android.subwayforseoul.provider.update/table01");
        public static final Uri CONTENT_URI_SLASH = Uri.parse("content://net.lanvefen.android.subwayforseoul.provider.update/table01/");
    }

    public static class UpdateBaseColumns implements BaseColumns {
    }

    public UpdateContentProvider() {
    }

    /**
     * Manages update.db at schema version 2. On upgrade, table01 is dropped and recreated, so its
     * rows are lost.
     */
    public static class UpdateDbHelper extends SQLiteOpenHelper {
        public UpdateDbHelper(Context context) {
            super(context, "update.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String table01Query = "CREATE TABLE table01 (" + UpdateTable01._ID + " INTEGER PRIMARY KEY,dummy INTEGER);";
            db.execSQL(table01Query);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS table01");
            onCreate(db);
        }
    }

    private static UpdateDbHelper dbHelper;
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static HashMap<String, String> projectionMap;

    static {
        // Code 100 is the whole table. Code 101 is one row, selected by a numeric last path
        // segment such as table01/3.
        uriMatcher.addURI("net.lanvefen.android.subwayforseoul.provider.update", "table01", 100);
        uriMatcher.addURI("net.lanvefen.android.subwayforseoul.provider.update", "table01/#", 101);


        // Identity map of both columns. A query that requests any other column is rejected by the
        // builder.
        projectionMap = new HashMap<String, String>();
        projectionMap.put(BaseColumns._ID, BaseColumns._ID);
        projectionMap.put("dummy", "dummy");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 100:
                count = db.delete("table01", selection, selectionArgs);
                break;
            case 101:
                String segment = uri.getPathSegments().get(1);
                selection = BaseColumns._ID + " = " + segment + (selection != null ? " AND (" + selection + ")" : "");
                count = db.delete("table01", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 100:
                return "vnd.android.cursor.dir/net.lanvefen.android.subwayforseoul";
            case 101:
                return "vnd.android.cursor.item/net.lanvefen.android.subwayforseoul";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri contentUri;
        String tableName;

        if (uriMatcher.match(uri) == 100) {
            contentUri = UpdateTable01.CONTENT_URI_SLASH;
            tableName = "table01";
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        if (values.containsKey("dummy") == false) {
            values.put("dummy", 0);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert(tableName, "dummy", values);
        if (rowId > 0) {
            Uri resultUri = ContentUris.withAppendedId(contentUri, rowId);
            getContext().getContentResolver().notifyChange(resultUri, null);
            return resultUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        // Builds the helper only. update.db is opened on first use by one of the data methods.
        dbHelper = new UpdateDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = uriMatcher.match(uri);
        switch (match) {
            case 100:
                qb.setTables("table01");
                qb.setProjectionMap(projectionMap);
                break;
            case 101:
                String table01Id = uri.getPathSegments().get(1);
                qb.setTables("table01");
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(BaseColumns._ID + "=" + table01Id);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "dummy ASC";
        } else {
            orderBy = sortOrder;
        }
        Cursor c = qb.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, orderBy);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 100:
                count = db.update("table01", values, selection, selectionArgs);
                break;
            case 101:
                String segment = uri.getPathSegments().get(1);
                selection = BaseColumns._ID + " = " + segment + (selection != null ? " AND (" + selection + ")" : "");
                count = db.update("table01", values, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
}
