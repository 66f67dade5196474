/*
 * Checks the app's content providers through ContentResolver. crud runs one fixed script of
 * insert, type, query, update and delete against a table URI, checking row counts and that unknown
 * URIs throw IllegalArgumentException. The tests apply it to each table of the history,
 * station-by-line and update providers, and the suggestion provider is checked through
 * SearchRecentSuggestions.
 */
package net.lanvefen.android.subwayforseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.SearchRecentSuggestions;

import org.junit.Test;

public class ProvidersTest extends AppTestBase {

    /**
     * Each provider's authority is completed by appending its name, so AUTHORITY +
     * "apphistory/table01" has authority ending in provider.apphistory and path table01.
     */
    private static final String AUTHORITY = "content://net.lanvefen.android.subwayforseoul.provider.";

    /**
     * Only IllegalArgumentException counts as rejection; any other exception propagates and fails
     * the test.
     */
    private static void assertUnknown(Runnable call) {
        try {
            call.run();
            fail("unknown URI accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Insert, query, update and delete by table and row URI; a row URI's selection with OR still
     * reaches only that row; unknown URIs and inserts on a row URI throw.
     */
    private void crud(String table, String column, Object defaultValue) {
        ContentResolver resolver = context.getContentResolver();
        Uri tableUri = Uri.parse(table);
        ContentValues values = new ContentValues();
        // Inserting with _id 41 must return the row URI ending in /41, and the second, empty
        // insert is expected to take an id above 41, which the _id > 41 selections below rely on.
        values.put(BaseColumns._ID, 41);
        Uri row = resolver.insert(tableUri, values);
        assertEquals(table + "/41", row.toString());
        resolver.insert(tableUri, new ContentValues());
        assertEquals("vnd.android.cursor.item/net.lanvefen.android.subwayforseoul", resolver.getType(row));
        assertEquals("vnd.android.cursor.dir/net.lanvefen.android.subwayforseoul", resolver.getType(tableUri));

        // A new row reports the column's default, an empty string for text1 and 0 for int1 and
        // dummy, compared as strings.
        try (Cursor cursor = resolver.query(row, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(String.valueOf(defaultValue), cursor.getString(cursor.getColumnIndex(column)));
        }
        values = new ContentValues();
        values.put(column, 7);
        String[] thisOrLater = {"41", "41"};
        // With the row URI, a selection that would also match the second row still updates exactly
        // one row, so the provider limits the selection to the URI's id.
        assertEquals(1, resolver.update(row, values, "_id = ? OR _id > ?", thisOrLater));
        // With the table URI, _id > 41 updates only the second row, after which both rows hold 7.
        assertEquals(1, resolver.update(tableUri, values, "_id > ?", new String[]{"41"}));
        try (Cursor cursor = resolver.query(tableUri, null, column + " = ?", new String[]{"7"}, null)) {
            assertEquals(2, cursor.getCount());
        }
        // Delete follows the same rule: one row goes through the row URI, and the table delete
        // with no selection removes the one left.
        assertEquals(1, resolver.delete(row, "_id = ? OR _id > ?", thisOrLater));
        assertEquals(1, resolver.delete(tableUri, null, null));

        // Appending x to the table name gives a path the provider does not recognise.
        Uri unknown = Uri.parse(table + "x");
        assertUnknown(() -> resolver.query(unknown, null, null, null, null));
        // Inserts are accepted only on a table URI.
        assertUnknown(() -> resolver.insert(row, new ContentValues()));
        assertUnknown(() -> resolver.update(unknown, new ContentValues(), null, null));
        assertUnknown(() -> resolver.delete(unknown, null, null));
    }

    @Test
    public void historyAndStationProvidersServeEachTable() {
        // The history and station-by-line providers each serve all three table names.
        for (String table : new String[]{"table01", "table02", "debug"}) {
            crud(AUTHORITY + "apphistory/" + table, "text1", "");
            crud(AUTHORITY + "stationbyline/" + table, "int1", 0);
        }
    }

    @Test
    public void updateProviderServesItsTable() {
        crud(AUTHORITY + "update/table01", "dummy", 0);
    }

    @Test
    public void suggestionProviderKeepsRecentQueries() throws Exception {
        new SearchRecentSuggestions(context, "net.lanvefen.android.subwayforseoul.provider.suggestionword", 1).saveRecentQuery("서울역", null);
        Uri suggest = Uri.parse(AUTHORITY + "suggestionword/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // saveRecentQuery stores the query on a background thread, so the query is retried until
        // the single suggestion appears.
        idleUntil(() -> {
            // The typed text 서울 is passed as a selection argument and must match the saved query
            // 서울역.
            try (Cursor cursor = context.getContentResolver().query(suggest, null, null, new String[]{"서울"}, null)) {
                if (cursor.getCount() != 1) {
                    return false;
                }
                cursor.moveToFirst();
                return "서울역".equals(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
        });
    }
}
