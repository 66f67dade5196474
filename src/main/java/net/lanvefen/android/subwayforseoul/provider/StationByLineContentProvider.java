/*
 * Exposes three SQLite tables with the same layout (table01, table02 and debug) through content
 * URIs, each reachable as a whole collection or as one row by numeric id. A static UriMatcher
 * turns each path into a code, and delete, getType, insert, query and update all switch on that
 * code to pick the table. For row codes they also add an _id condition. The database helper is
 * built in onCreate and kept in a static field that every data method reads, so those methods rely
 * on onCreate having run first. Writes notify observers of a URI, and query registers its cursor
 * on the requested URI, so changes made through the provider can reach open cursors.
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

public class StationByLineContentProvider extends ContentProvider {
    /**
     * Lists the fifteen column names in the same order as the CREATE TABLE statements and the
     * projection map keys, so it can serve as a full projection.
     */
    public static final String[] columns = new String[]{BaseColumns._ID, "text1", "text2", "text3", "text4", "text5", "text6", "text7", "text8", "int1", "int2", "blob1", "blob2", "mdate", "cdate"};

    /**
     * Holds the URIs for table01. insert builds the returned row URI by appending the new id to
     * CONTENT_URI_SLASH.
     */
    public static final class Table01 extends StationBaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://net.lanvefen.android.subwayforseoul.provider.stationbyline/table01");
        public static final Uri CONTENT_URI_SLASH = Uri.parse("content://net.lanvefen.android.subwayforseoul.provider.stationbyline/table01/");
    }

    public static final class Table02 extends StationBaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://net.lanvefen.android.subwayforseoul.provider.stationbyline/table02");
        public static final Uri CONTENT_URI_SLASH = Uri.parse("content://net.lanvefen.android.subwayforseoul.provider.stationbyline/table02/");
    }

    public static final class DebugTable extends StationBaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://net.lanvefen.android.subwayforseoul.provider.stationbyline/debug");
        public static final Uri CONTENT_URI_SLASH = Uri.parse("content://net.lanvefen.android.subwayforseoul.provider.stationbyline/debug/");
    }

    /**
     * Empty subclass of BaseColumns, so each table class inherits the _ID ("_id") and _COUNT
     * constants.
     */
    public static class StationBaseColumns implements BaseColumns {
    }

    public StationByLineContentProvider() {
    }

    /**
     * Creates and opens stationbyline.db. All three tables live in this one file and share its
     * schema version.
     */
    public static class StationByLineDbHelper extends SQLiteOpenHelper {
        private Context context;
        public StationByLineDbHelper(Context context) {
            // The version is 7. When an installed database has a lower version, onUpgrade runs on
            // the next open.
            super(context, "stationbyline.db", null, 7);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is an INTEGER PRIMARY KEY, which SQLite treats as the rowid, so an id is
            // assigned when a row is inserted without one. The other fourteen columns are generic:
            // eight TEXT, two INTEGER, two BLOB, and two INTEGER timestamps.
            String table01Query = "CREATE TABLE table01 (" + Table01._ID + " INTEGER PRIMARY KEY,text1 TEXT,text2 TEXT,text3 TEXT,text4 TEXT,text5 TEXT,text6 TEXT,text7 TEXT,text8 TEXT,int1 INTEGER,int2 INTEGER,blob1 BLOB,blob2 BLOB,mdate INTEGER,cdate INTEGER);";
            db.execSQL(table01Query);
            String table02Query = "CREATE TABLE table02 (" + Table02._ID + " INTEGER PRIMARY KEY,text1 TEXT,text2 TEXT,text3 TEXT,text4 TEXT,text5 TEXT,text6 TEXT,text7 TEXT,text8 TEXT,int1 INTEGER,int2 INTEGER,blob1 BLOB,blob2 BLOB,mdate INTEGER,cdate INTEGER);";
            db.execSQL(table02Query);
            String debugQuery = "CREATE TABLE debug (" + DebugTable._ID + " INTEGER PRIMARY KEY,text1 TEXT,text2 TEXT,text3 TEXT,text4 TEXT,text5 TEXT,text6 TEXT,text7 TEXT,text8 TEXT,int1 INTEGER,int2 INTEGER,blob1 BLOB,blob2 BLOB,mdate INTEGER,cdate INTEGER);";
            db.execSQL(debugQuery);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards every row in all three tables and recreates them empty, so any
            // version change loses stored data.
            db.execSQL("DROP TABLE IF EXISTS table01");
            db.execSQL("DROP TABLE IF EXISTS table02");
            db.execSQL("DROP TABLE IF EXISTS debug");
            onCreate(db);
        }
    }

    /**
     * These fields are static, so every instance of this provider in the process shares the same
     * helper, matcher and projection map.
     */
    private static StationByLineDbHelper dbHelper;
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static HashMap<String, String> projectionMap;

    static {
        // The hundreds digit picks the table (1 table01, 2 table02, 9 debug). A final 1 means the
        // path has a numeric "#" segment naming one row, for example table02/5 gives 201.
        uriMatcher.addURI("net.lanvefen.android.subwayforseoul.provider.stationbyline", "table01", 100);
        uriMatcher.addURI("net.lanvefen.android.subwayforseoul.provider.stationbyline", "table01/#", 101);
        uriMatcher.addURI("net.lanvefen.android.subwayforseoul.provider.stationbyline", "table02", 200);
        uriMatcher.addURI("net.lanvefen.android.subwayforseoul.provider.stationbyline", "table02/#", 201);
        uriMatcher.addURI("net.lanvefen.android.subwayforseoul.provider.stationbyline", "debug", 900);
        uriMatcher.addURI("net.lanvefen.android.subwayforseoul.provider.stationbyline", "debug/#", 901);


        // An identity map over every column. With a projection map set, SQLiteQueryBuilder rejects
        // any requested column that is not a key here.
        projectionMap = new HashMap<String, String>();
        projectionMap.put(BaseColumns._ID, BaseColumns._ID);
        projectionMap.put("text1", "text1");
        projectionMap.put("text2", "text2");
        projectionMap.put("text3", "text3");
        projectionMap.put("text4", "text4");
        projectionMap.put("text5", "text5");
        projectionMap.put("text6", "text6");
        projectionMap.put("text7", "text7");
        projectionMap.put("text8", "text8");
        projectionMap.put("int1", "int1");
        projectionMap.put("int2", "int2");
        projectionMap.put("blob1", "blob1");
        projectionMap.put("blob2", "blob2");
        projectionMap.put("mdate", "mdate");
        projectionMap.put("cdate", "cdate");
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

            case 200:
                count = db.delete("table02", selection, selectionArgs);
                break;
            case 201:
                String segment02 = uri.getPathSegments().get(1);
                selection = BaseColumns._ID + " = " + segment02 + (selection != null ? " AND (" + selection + ")" : "");
                count = db.delete("table02", selection, selectionArgs);
                break;

            case 900:
                count = db.delete("debug", selection, selectionArgs);
                break;
            case 901:
                String segment03 = uri.getPathSegments().get(1);
                selection = BaseColumns._ID + " = " + segment03 + (selection != null ? " AND (" + selection + ")" : "");
                count = db.delete("debug", selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // If notifying observers throws, the exception is discarded and the delete count is still
        // returned.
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
            case 200:
                return "vnd.android.cursor.dir/net.lanvefen.android.subwayforseoul";
            case 201:
                return "vnd.android.cursor.item/net.lanvefen.android.subwayforseoul";
            case 900:
                return "vnd.android.cursor.dir/net.lanvefen.android.subwayforseoul";
            case 901:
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
            contentUri = Table01.CONTENT_URI_SLASH;
            tableName = "table01";
        } else if (uriMatcher.match(uri) == 200) {
            contentUri = Table02.CONTENT_URI_SLASH;
            tableName = "table02";
        } else if (uriMatcher.match(uri) == 900) {
            contentUri = DebugTable.CONTENT_URI_SLASH;
            tableName = "debug";
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        // Works on a copy, so the caller's ContentValues is left unchanged. A null argument starts
        // from an empty set.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        // One timestamp is read, so when both dates are omitted a new row gets identical mdate and
        // cdate.
        Long now = Long.valueOf(System.currentTimeMillis());
        // Each omitted column gets a default: "" for text, 0 for the integers, SQL NULL for the
        // blobs and the current time for the dates. A key the caller supplied is kept even if its
        // value is null, because containsKey is true for it.
        if (values.containsKey("text1") == false) {
            values.put("text1", "");
        }
        if (values.containsKey("text2") == false) {
            values.put("text2", "");
        }
        if (values.containsKey("text3") == false) {
            values.put("text3", "");
        }
        if (values.containsKey("text4") == false) {
            values.put("text4", "");
        }
        if (values.containsKey("text5") == false) {
            values.put("text5", "");
        }
        if (values.containsKey("text6") == false) {
            values.put("text6", "");
        }
        if (values.containsKey("text7") == false) {
            values.put("text7", "");
        }
        if (values.containsKey("text8") == false) {
            values.put("text8", "");
        }
        if (values.containsKey("int1") == false) {
            values.put("int1", 0);
        }
        if (values.containsKey("int2") == false) {
            values.put("int2", 0);
        }
        if (values.containsKey("blob1") == false) {
            values.put("blob1", (byte[]) null);
        }
        if (values.containsKey("blob2") == false) {
            values.put("blob2", (byte[]) null);
        }
        if (values.containsKey("mdate") == false) {
            values.put("mdate", now);
        }
        if (values.containsKey("cdate") == false) {
            values.put("cdate", now);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // After the defaults, values is never empty, so the "text1" null-column argument is not
        // needed to form the INSERT. db.insert returns -1 when the row cannot be written.
        long rowId = db.insert(tableName, "text1", values);
        // For example, a new row with id 12 in table02 yields the URI ending table02/12. Observers
        // are notified on that row URI rather than on the URI that was passed in.
        if (rowId > 0) {
            Uri resultUri = ContentUris.withAppendedId(contentUri, rowId);
            getContext().getContentResolver().notifyChange(resultUri, null);
            return resultUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new StationByLineDbHelper(getContext());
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

            case 200:
                qb.setTables("table02");
                qb.setProjectionMap(projectionMap);
                break;
            case 201:
                String table02Id = uri.getPathSegments().get(1);
                qb.setTables("table02");
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(BaseColumns._ID + "=" + table02Id);
                break;

            case 900:
                qb.setTables("debug");
                qb.setProjectionMap(projectionMap);
                break;
            case 901:
                String debugId = uri.getPathSegments().get(1);
                qb.setTables("debug");
                qb.setProjectionMap(projectionMap);
                qb.appendWhere(BaseColumns._ID + "=" + debugId);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String orderBy;
        // A null or empty sortOrder falls back to ascending int1. Any other value is passed
        // through as given.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "int1 ASC";
        } else {
            orderBy = sortOrder;
        }
        // Grouping and having are always null here. The cursor watches the exact URI queried, so
        // it is told about any notification sent to that URI.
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

            case 200:
                count = db.update("table02", values, selection, selectionArgs);
                break;
            case 201:
                String segment02 = uri.getPathSegments().get(1);
                selection = BaseColumns._ID + " = " + segment02 + (selection != null ? " AND (" + selection + ")" : "");
                count = db.update("table02", values, selection, selectionArgs);
                break;

            case 900:
                count = db.update("debug", values, selection, selectionArgs);
                break;
            case 901:
                String segment03 = uri.getPathSegments().get(1);
                selection = BaseColumns._ID + " = " + segment03 + (selection != null ? " AND (" + selection + ")" : "");
                count = db.update("debug", values, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // If notifying observers throws, the stack trace is printed and the update count is still
        // returned.
        try {
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
}
