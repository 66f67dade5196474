/*
 * Exposes three SQLite tables, table01, table02 and debug, through a ContentProvider; all three
 * share one fifteen-column schema of generic text, integer, blob and timestamp columns. A static
 * UriMatcher turns each request URI into a code: 100, 200 and 900 for a whole table, and 101, 201
 * and 901 for one row by numeric id. Each CRUD method switches on that code to pick the table and,
 * for a row code, to add an _id filter. onCreate must run before any CRUD call, because it creates
 * the shared AppHistoryDbHelper that every method asks for a database. insert fills defaults and
 * stamps times, query sorts newest mdate first by default, and writes call notifyChange so that
 * cursors registered on the URI can refresh.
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

public class AppHistoryContentProvider extends ContentProvider {

    /**
     * Static, so all provider instances in the process share it; it is null until onCreate assigns
     * it, so a CRUD call made before that throws NullPointerException.
     */
    private static AppHistoryDbHelper dbHelper;
    /**
     * Built once in the static block; NO_MATCH makes match return -1 for an unknown URI, which
     * lands in each method's default or else branch and throws IllegalArgumentException.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Lists the columns in the same order as the CREATE TABLE statements in AppHistoryDbHelper.
     * When a column is added, keep this array, projectionMap, the defaults in insert and the
     * schema in step.
     */
    public static final String[] COLUMN_NAMES = {
            BaseColumns._ID,
            AppHistoryContract.COLUMN_NAME_TEXT_1,
            AppHistoryContract.COLUMN_NAME_TEXT_2,
            AppHistoryContract.COLUMN_NAME_TEXT_3,
            AppHistoryContract.COLUMN_NAME_TEXT_4,
            AppHistoryContract.COLUMN_NAME_TEXT_5,
            AppHistoryContract.COLUMN_NAME_TEXT_6,
            AppHistoryContract.COLUMN_NAME_TEXT_7,
            AppHistoryContract.COLUMN_NAME_TEXT_8,
            AppHistoryContract.COLUMN_NAME_INT_1,
            AppHistoryContract.COLUMN_NAME_INT_2,
            AppHistoryContract.COLUMN_NAME_BLOB_1,
            AppHistoryContract.COLUMN_NAME_BLOB_2,
            AppHistoryContract.COLUMN_NAME_MDATE,
            AppHistoryContract.COLUMN_NAME_CDATE
    };
    /**
     * Identity map from each column name to itself, handed to SQLiteQueryBuilder in query.
     * Projection names are checked against it, so a column missing here cannot be selected by its
     * plain name.
     */
    private static final HashMap<String, String> projectionMap;

    static{
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AppHistoryContentProvider.AppHistoryContract.AUTHORITY, AppHistoryContentProvider.Table01.TABLE_NAME, 100);
        uriMatcher.addURI(AppHistoryContentProvider.AppHistoryContract.AUTHORITY, AppHistoryContentProvider.Table01.TABLE_NAME + "/" + "#", 101);
        uriMatcher.addURI(AppHistoryContentProvider.AppHistoryContract.AUTHORITY, AppHistoryContentProvider.Table02.TABLE_NAME, 200);
        uriMatcher.addURI(AppHistoryContentProvider.AppHistoryContract.AUTHORITY, AppHistoryContentProvider.Table02.TABLE_NAME + "/" + "#", 201);
        uriMatcher.addURI(AppHistoryContentProvider.AppHistoryContract.AUTHORITY, AppHistoryContentProvider.DebugTable.TABLE_NAME, 900);
        uriMatcher.addURI(AppHistoryContentProvider.AppHistoryContract.AUTHORITY, AppHistoryContentProvider.DebugTable.TABLE_NAME + "/" + "#", 901);

        projectionMap = new HashMap<>();
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract._ID,
                AppHistoryContentProvider.AppHistoryContract._ID
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_1,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_1
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_2,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_2
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_3,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_3
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_4,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_4
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_5,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_5
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_6,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_6
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_7,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_7
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_8,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_8
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_1,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_1
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_2,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_2
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_1,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_1
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_2,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_2
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_MDATE,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_MDATE
        );
        projectionMap.put(
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_CDATE,
                AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_CDATE
        );
    }


    /**
     * Deletes from the table chosen by the URI code and returns the row count from
     * SQLiteDatabase.delete. On a whole-table URI, a null where removes every row.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        int count = 0;
        // The database is opened before the URI is matched, so even an unknown URI opens it before
        // the IllegalArgumentException is thrown.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case 100:
                count = db.delete(AppHistoryContentProvider.Table01.TABLE_NAME, where, whereArgs);
                break;
            case 101:
                // Path segment 0 is the table name and segment 1 is the id, which the '#' pattern
                // has already required to be numeric.
                String item = uri.getPathSegments().get(1);
                // The id filter is joined with the caller's where by AND, and whereArgs fill only
                // the caller's placeholders. For .../table01/7 with where "text1 = ?" the clause
                // is "_id = 7 AND (text1 = ?)".
                count = db.delete(AppHistoryContentProvider.Table01.TABLE_NAME, "_id = " + item + (where != null ? " AND (" + where + ")" : ""), whereArgs);
                break;
            case 200:
                count = db.delete(AppHistoryContentProvider.Table02.TABLE_NAME, where, whereArgs);
                break;
            case 201:
                String item2 = uri.getPathSegments().get(1);
                count = db.delete(AppHistoryContentProvider.Table02.TABLE_NAME, "_id = " + item2 + (where != null ? " AND (" + where + ")" : ""), whereArgs);
                break;
            case 900:
                count = db.delete(AppHistoryContentProvider.DebugTable.TABLE_NAME, where, whereArgs);
                break;
            case 901:
                String item3 = uri.getPathSegments().get(1);
                count = db.delete(AppHistoryContentProvider.DebugTable.TABLE_NAME, "_id = " + item3 + (where != null ? " AND (" + where + ")" : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notification failures are swallowed here, so a missing context or resolver never hides a
        // delete that succeeded; update prints them instead, and insert lets them propagate.
        try {
            getContext().getContentResolver().notifyChange(uri,null);
        }catch(Exception ignore){

        }

        return count;
    }


    /**
     * Returns the dir MIME type for table URIs and the item type for row URIs. All three tables
     * share one subtype, so the type alone does not tell which table is meant.
     */
    @Override
    public String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        switch (match) {
            case  100:
            case  200:
            case  900:
                return "vnd.android.cursor.dir" + "/" + "net.lanvefen.android.subwayforseoul";
            case  101:
            case  201:
            case  901:
                return "vnd.android.cursor.item" + "/" + "net.lanvefen.android.subwayforseoul";

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }


    /**
     * Accepts only whole-table URIs; a row URI such as .../table01/7 reaches the else branch and
     * throws. It copies the caller's values, fills in missing columns, inserts the row and returns
     * the new row's URI.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        ContentValues values;
        long rowId;
        Uri contentUri;
        String tableName;

        if (uriMatcher.match(uri) == 100) {
            contentUri = AppHistoryContentProvider.Table01.CONTENT_URI_SLASH;
            tableName = AppHistoryContentProvider.Table01.TABLE_NAME;
        }else if (uriMatcher.match(uri) == 200) {
            contentUri = AppHistoryContentProvider.Table02.CONTENT_URI_SLASH;
            tableName = AppHistoryContentProvider.Table02.TABLE_NAME;
        }else if (uriMatcher.match(uri) == 900) {
            contentUri = AppHistoryContentProvider.DebugTable.CONTENT_URI_SLASH;
            tableName = AppHistoryContentProvider.DebugTable.TABLE_NAME;
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (initialValues != null) {
            // Copying leaves the caller's ContentValues untouched by the defaults added below.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Read once, so that mdate and cdate get the same millisecond value when both are
        // defaulted.
        Long now = Long.valueOf(System.currentTimeMillis());

        // Each absent column gets a default: an empty string for text columns, 0 for int columns,
        // SQL NULL for blobs and the current time for mdate and cdate. Only containsKey is
        // checked, so a key that is present with a null value stays null.
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_1) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_1, "");
        }
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_2) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_2, "");
        }
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_3) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_3, "");
        }
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_4) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_4, "");
        }
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_5) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_5, "");
        }
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_6) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_6, "");
        }
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_7) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_7, "");
        }
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_8) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_8, "");
        }
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_1) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_1, 0);
        }
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_2) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_2, 0);
        }
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_1) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_1, (byte[])null);
        }
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_2) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_2, (byte[])null);
        }
        // Because mdate defaults to the insert time, a new row comes first under query's default
        // mdate DESC ordering.
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_MDATE) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_MDATE, now);
        }
        if (values.containsKey(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_CDATE) == false) {
            values.put(AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_CDATE, now);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // text1 is the null-column hack SQLiteDatabase.insert needs when values would be empty;
        // after the defaults above, values always holds every non-id column, so the hack never
        // applies.
        rowId = db.insert(tableName, AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_1, values);

        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId(contentUri, rowId);
            // Unlike in delete and update, this call is not wrapped in try, so a notification
            // error propagates even though the row is already stored.
            getContext().getContentResolver().notifyChange(newUri, null);
            return newUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }


    /**
     * Only constructs the helper; SQLiteOpenHelper opens or creates the database file later, on
     * the first getWritableDatabase or getReadableDatabase call. Returning true reports a
     * successful start. Because dbHelper is static, each new provider instance replaces the shared
     * helper.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new AppHistoryContentProvider.AppHistoryDbHelper(getContext());
        return true;
    }


    /**
     * Builds the query with SQLiteQueryBuilder, limits a row URI to one _id, and sorts by the
     * caller's order, or by mdate descending when none is given. The returned cursor is registered
     * for change notifications on the request URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy;

        switch (uriMatcher.match(uri)) {
            case 100:
                qb.setTables(AppHistoryContentProvider.Table01.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                break;
            case 101:
                String item = uri.getPathSegments().get(1);
                qb.setTables(AppHistoryContentProvider.Table01.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                // SQLiteQueryBuilder joins appendWhere text to the caller's where with AND; for
                // .../table02/3 with where "int1 = ?", rows are filtered on _id=3 and int1 = ?.
                qb.appendWhere("_id=" + item);
                break;
            case 200:
                qb.setTables(AppHistoryContentProvider.Table02.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                break;
            case 201:
                String item2 = uri.getPathSegments().get(1);
                qb.setTables(AppHistoryContentProvider.Table02.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                qb.appendWhere("_id=" + item2);
                break;
            case 900:
                qb.setTables(AppHistoryContentProvider.DebugTable.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                break;
            case 901:
                String item3 = uri.getPathSegments().get(1);
                qb.setTables(AppHistoryContentProvider.DebugTable.TABLE_NAME);
                qb.setProjectionMap(projectionMap);
                qb.appendWhere("_id=" + item3);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // TextUtils.isEmpty treats both null and "" as no order given, so either one falls back to
        // newest mdate first.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_MDATE + " DESC";
        } else {
            orderBy = sortOrder;
        }

        // getReadableDatabase normally returns the same writable database, but can fall back to a
        // read-only one, for example when the disk is full.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = qb.query(
                db, projection, where, whereArgs, null, null, orderBy
        );

        // Cursors register for descendant URIs too, so a cursor on a table URI also hears insert's
        // notifyChange on the new row's URI, as well as delete and update calls on the same URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }


    /**
     * Updates rows in the table chosen by the URI code and returns the count from
     * SQLiteDatabase.update. Unlike insert, it adds no defaults or timestamps, so mdate changes
     * only if the caller puts it in values.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int count = 0;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case 100:
                count = db.update(AppHistoryContentProvider.Table01.TABLE_NAME, values, where, whereArgs);
                break;
            case 101:
                String item = uri.getPathSegments().get(1);
                // Same _id filter as in delete: .../table01/4 with a null where gives the clause
                // "_id = 4", and whereArgs must fill only the caller's own placeholders.
                count = db.update(AppHistoryContentProvider.Table01.TABLE_NAME, values, "_id = " + item + (where != null ? " AND (" + where + ")" : ""), whereArgs);
                break;
            case 200:
                count = db.update(AppHistoryContentProvider.Table02.TABLE_NAME, values, where, whereArgs);
                break;
            case 201:
                String item2 = uri.getPathSegments().get(1);
                count = db.update(AppHistoryContentProvider.Table02.TABLE_NAME, values, "_id = " + item2 + (where != null ? " AND (" + where + ")" : ""), whereArgs);
                break;
            case 900:
                count = db.update(AppHistoryContentProvider.DebugTable.TABLE_NAME, values, where, whereArgs);
                break;
            case 901:
                String item3 = uri.getPathSegments().get(1);
                count = db.update(AppHistoryContentProvider.DebugTable.TABLE_NAME, values, "_id = " + item3 + (where != null ? " AND (" + where + ")" : ""), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notification errors are printed and ignored, so the count is still returned.
        try {
            getContext().getContentResolver().notifyChange(uri,null);
        }catch(Exception e){
            e.printStackTrace();
        }

        return count;
    }


    /**
     * Creates the three tables the first time the file is opened, and rebuilds them when
     * DATABASE_VERSION rises.
     */
    public static class AppHistoryDbHelper extends SQLiteOpenHelper {

        private Context context;

        public AppHistoryDbHelper(Context context) {
            // A null factory selects the default cursor factory; the version passed here triggers
            // onUpgrade when an existing file has a lower one.
            super(context, AppHistoryContentProvider.AppHistoryContract.DATABASE_NAME, null, AppHistoryContentProvider.AppHistoryContract.DATABASE_VERSION);
            this.context = context;
        }


        /**
         * The three CREATE TABLE statements differ only in table name; _id is INTEGER PRIMARY KEY,
         * so SQLite assigns it when an insert leaves it out.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(
                    "CREATE TABLE " + AppHistoryContentProvider.Table01.TABLE_NAME
                            + " ("
                            + AppHistoryContentProvider.AppHistoryContract._ID + " INTEGER PRIMARY KEY"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_1 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_2 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_3 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_4 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_5 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_6 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_7 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_8 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_1 + " INTEGER"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_2 + " INTEGER"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_1 + " BLOB"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_2 + " BLOB"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_MDATE + " INTEGER"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_CDATE + " INTEGER"
                            + ");");

            db.execSQL(
                    "CREATE TABLE " + AppHistoryContentProvider.Table02.TABLE_NAME
                            + " ("
                            + AppHistoryContentProvider.AppHistoryContract._ID + " INTEGER PRIMARY KEY"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_1 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_2 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_3 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_4 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_5 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_6 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_7 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_8 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_1 + " INTEGER"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_2 + " INTEGER"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_1 + " BLOB"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_2 + " BLOB"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_MDATE + " INTEGER"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_CDATE + " INTEGER"
                            + ");");

            db.execSQL(
                    "CREATE TABLE " + AppHistoryContentProvider.DebugTable.TABLE_NAME
                            + " ("
                            + AppHistoryContentProvider.AppHistoryContract._ID + " INTEGER PRIMARY KEY"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_1 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_2 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_3 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_4 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_5 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_6 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_7 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_TEXT_8 + " TEXT"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_1 + " INTEGER"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_INT_2 + " INTEGER"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_1 + " BLOB"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_BLOB_2 + " BLOB"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_MDATE + " INTEGER"
                            + "," + AppHistoryContentProvider.AppHistoryContract.COLUMN_NAME_CDATE + " INTEGER"
                            + ");");
        }


        /**
         * Any version increase drops all three tables along with their rows, then recreates them
         * empty through onCreate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + AppHistoryContentProvider.Table01.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + AppHistoryContentProvider.Table02.TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + AppHistoryContentProvider.DebugTable.TABLE_NAME);
            onCreate(db);
        }
    }


    /**
     * Holds shared constants; implementing BaseColumns brings in _ID ("_id"), which the schema,
     * the projection map and the row filters all use.
     */
    public static class AppHistoryContract implements BaseColumns {

        public static final String AUTHORITY = "net.lanvefen.android.subwayforseoul.provider.apphistory";
        public static final String DATABASE_NAME = "apphistory.db";
        /**
         * Raising this number runs onUpgrade on an existing database, which empties all three
         * tables.
         */
        public static final int DATABASE_VERSION = 5;

        /**
         * These names are used in the schema, the insert defaults, projectionMap and COLUMN_NAMES.
         * Renaming one here does not rename a column in a table already created on disk.
         */
        public static final String COLUMN_NAME_TEXT_1 = "text1";
        public static final String COLUMN_NAME_TEXT_2 = "text2";
        public static final String COLUMN_NAME_TEXT_3 = "text3";
        public static final String COLUMN_NAME_TEXT_4 = "text4";
        public static final String COLUMN_NAME_TEXT_5 = "text5";
        public static final String COLUMN_NAME_TEXT_6 = "text6";
        public static final String COLUMN_NAME_TEXT_7 = "text7";
        public static final String COLUMN_NAME_TEXT_8 = "text8";
        public static final String COLUMN_NAME_INT_1 = "int1";
        public static final String COLUMN_NAME_INT_2 = "int2";
        public static final String COLUMN_NAME_BLOB_1 = "blob1";
        public static final String COLUMN_NAME_BLOB_2 = "blob2";
        public static final String COLUMN_NAME_MDATE = "mdate";
        public static final String COLUMN_NAME_CDATE = "cdate";

    }

    /**
     * Extends the contract only to inherit its column constants; TABLE_NAME is both the SQLite
     * table name and the URI path segment matched in the static block.
     */
    public static final class Table01 extends AppHistoryContentProvider.AppHistoryContract {

        public static final String TABLE_NAME = "table01";
        public static final Uri CONTENT_URI = Uri.parse(
                "content://" + AppHistoryContentProvider.AppHistoryContract.AUTHORITY + "/" + TABLE_NAME
        );
        // Base for appending the id of an inserted row
        public static final Uri CONTENT_URI_SLASH = Uri.parse(
                "content://" + AppHistoryContentProvider.AppHistoryContract.AUTHORITY + "/" + TABLE_NAME + "/"
        );

    }

    public static final class Table02 extends AppHistoryContentProvider.AppHistoryContract {

        /**
         * Same layout as Table01, for table02; its URIs match codes 200 and 201.
         */
        public static final String TABLE_NAME = "table02";
        public static final Uri CONTENT_URI = Uri.parse(
                "content://" + AppHistoryContentProvider.AppHistoryContract.AUTHORITY + "/" + TABLE_NAME
        );
        /**
         * Trailing-slash form that insert uses as the base for the new row's URI.
         */
        public static final Uri CONTENT_URI_SLASH = Uri.parse(
                "content://" + AppHistoryContentProvider.AppHistoryContract.AUTHORITY + "/" + TABLE_NAME + "/"
        );

    }

    public static final class DebugTable extends AppHistoryContentProvider.AppHistoryContract {

        /**
         * The debug table's URIs match codes 900 and 901, and insert builds row URIs on its
         * CONTENT_URI_SLASH.
         */
        public static final String TABLE_NAME = "debug";
        public static final Uri CONTENT_URI = Uri.parse(
                "content://" + AppHistoryContentProvider.AppHistoryContract.AUTHORITY + "/" + TABLE_NAME
        );
        public static final Uri CONTENT_URI_SLASH = Uri.parse(
                "content://" + AppHistoryContentProvider.AppHistoryContract.AUTHORITY + "/" + TABLE_NAME + "/"
        );

    }

}
