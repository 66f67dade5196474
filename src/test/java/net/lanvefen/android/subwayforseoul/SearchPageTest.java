/*
 * Robolectric tests of the search page in MainActivity, checking its list, toasts, dialogs, stored
 * stations, alarm preferences and started services. Most tests open the page with the inherited
 * openSearchPage helper. The failure tests instead set the http.proxyPort system property to the
 * port of a local HttpServer from answeringServer. That server's handler records one path segment
 * of each request in the paths list, so a test can compare exactly which requests were made and
 * how often. Waits use idleUntil for a condition, then idleFor, so that late requests are recorded
 * before the list is compared.
 */
package net.lanvefen.android.subwayforseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lanvefen.android.subwayforseoul.activity.MainActivity;
import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.common.StationAlarmUtils;
import net.lanvefen.android.subwayforseoul.service.StationPositionService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SearchPageTest extends AppTestBase {

    private int storedStations() {
        // Counts the stored 1호선 stations through the app's own query, and try-with-resources
        // closes the cursor. The tests expect 10 after the page loads and 0 after the long-press
        // delete.
        try (Cursor cursor = StationAlarmUtils.queryStationByLine(context, "1호선")) {
            return cursor.getCount();
        }
    }

    @Test
    public void choosingLineFetchesAndStoresStationsAndShowsTrainsAtThem() throws Exception {
        MainActivity activity = openSearchPage();
        View list = activity.findViewById(R.id.app_search_list);
        // The adapter count and the stored count are both 10, so every fetched station is written
        // to the database and also gets a row in the list.
        assertEquals(10, ((androidx.recyclerview.widget.RecyclerView) list).getAdapter().getItemCount());
        assertEquals(10, storedStations());
        assertNotNull(findText(list, "청량리"));
        // A train row reads as the train number, the destination in parentheses, then the status
        // text with its express suffix.
        assertNotNull(findText(list, "0190열차 (서울역행) 출발 (급행)"));
    }

    @Test
    public void lineWithOneTrainShowsIt() throws Exception {
        // 9호선's only train makes the realtimePosition answer a single row.
        MainActivity activity = openSearchPage();
        Spinner spinner = activity.findViewById(R.id.app_search_spinner_station);
        // Finds 9호선 by its index in the lines string array, so the selection does not depend on
        // the array's order.
        spinner.setSelection(Arrays.asList(activity.getResources().getStringArray(R.array.lines)).indexOf("9호선"));
        View list = activity.findViewById(R.id.app_search_list);
        idleUntil(() -> findText(list, "9101열차 (구반포행) 진입 (급행)") != null);
    }

    /**
     * The HttpServer's handler thread writes to this list while the test thread reads it, hence
     * the synchronized wrapper. JUnit builds a new test instance for each test, so every test
     * starts with an empty list.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());

    /** A server that answers every request with status and body and records the service asked for. */
    private HttpServer answeringServer(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress. A
        // backlog of 0 takes the default.
        HttpServer answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answering.createContext("/", exchange -> {
            // A path that starts with a slash splits with an empty first element, so index 5 is
            // the fifth segment. For example, /a/b/c/d/stationByLine/x yields stationByLine.
            paths.add(exchange.getRequestURI().getPath().split("/")[5]);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which is how failingServer's
            // empty 500 answer is sent. A length of 0 would instead mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        answering.start();
        return answering;
    }

    private HttpServer failingServer() throws Exception {
        return answeringServer(500, "");
    }

    @Test
    public void lineAnsweredWithoutStationsIsAskedForOnceAndToasts() throws Exception {
        HttpServer empty = answeringServer(200, "<subwayLine><RESULT><code>INFO-200</code><total>0</total></RESULT></subwayLine>");
        try {
            // Sends the app's requests to this server through the http.proxyPort system property;
            // the recorded paths below show that they arrive.
            System.setProperty("http.proxyPort", String.valueOf(empty.getAddress().getPort()));
            Robolectric.buildActivity(MainActivity.class).setup().get().selectPage(1);
            // The page loads twice, as below: each load asks once, then toasts.
            idleUntil(() -> ShadowToast.shownToastCount() == 2);
            // Waits a little longer after the second toast, so that any extra request would still
            // be recorded before the exact list is compared.
            idleFor(300);
            // A 200 answer with zero stations is not retried: each of the two loads asks once. In
            // the 500 case below, each load asks twice.
            assertEquals(List.of("stationByLine", "stationByLine"), paths);
            assertEquals(context.getString(R.string.search_result_error), ShadowToast.getTextOfLatestToast());
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void failedRequestIsRetriedOnceThenToastsAndStoredStationsStay() throws Exception {
        HttpServer failing = failingServer();
        try {
            System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.selectPage(1);
            // Robolectric's spinner reports the selection that onResume sets again, so the page
            // loads twice: each load makes two attempts, then toasts.
            idleUntil(() -> ShadowToast.shownToastCount() == 2);
            idleFor(300);
            // Two loads times two attempts gives four identical station requests.
            assertEquals(List.of("stationByLine", "stationByLine", "stationByLine", "stationByLine"), paths);
            assertEquals(context.getString(R.string.search_result_error), ShadowToast.getTextOfLatestToast());

            // Uses the base class's server as the proxy so that the page loads and stores the 10
            // stations. The test then switches back to the failing server to check that the stored
            // data survives failed requests.
            server.useAsHttpProxy();
            openSearchPage();
            assertEquals(10, storedStations());

            paths.clear();
            ShadowToast.reset();
            // With stations already stored, the reopened page skips the station request and asks
            // only for positions, again twice per load, while the stored 청량리 row still shows.
            System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.selectPage(1);
            idleUntil(() -> ShadowToast.shownToastCount() == 2);
            idleFor(300);
            assertEquals(List.of("realtimePosition", "realtimePosition", "realtimePosition", "realtimePosition"), paths);
            assertEquals(context.getString(R.string.search_result_error), ShadowToast.getTextOfLatestToast());
            assertNotNull(findText(activity.findViewById(R.id.app_search_list), "청량리"));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void positionsAreFetchedAgainEveryIntervalOnlyWhileShown() throws Exception {
        MainActivity activity = openSearchPage();
        HttpServer failing = failingServer();
        try {
            System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
            // Advances the main looper's clock by 15 seconds so that the page's repeating fetch
            // comes due against the failing server; each request recorded is a position request.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
            idleUntil(() -> paths.size() == 2);
            idleFor(300);
            assertEquals(List.of("realtimePosition", "realtimePosition"), paths);

            // Switching to page 0 and advancing 30 more seconds must add no request, so the repeat
            // runs only while the search page is selected.
            activity.selectPage(0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
            idleFor(300);
            assertEquals(2, paths.size());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void longPressOnStationButtonDeletesStoredStationsTapOnlyHints() throws Exception {
        MainActivity activity = openSearchPage();
        View button = activity.findViewById(R.id.app_search_button_station);

        // A tap only toasts a hint and leaves all 10 stations. The long press below deletes them
        // and toasts a different text.
        button.performClick();
        assertEquals(context.getString(R.string.app_search_toast_delete_station), ShadowToast.getTextOfLatestToast());
        assertEquals(10, storedStations());

        button.performLongClick();
        assertEquals(context.getString(R.string.app_search_toast_delete_station_done), ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedStations());
    }

    /** Opens the find-start dialog from the menu, checks its title and confirms it. */
    private void confirmFindStart(MainActivity activity, int title) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_find_start);
        idleFor(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title depends on whether a train was chosen, which is why callers pass the expected
        // string resource.
        assertEquals(context.getString(title), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
    }

    @Test
    public void choosingTrainAndStationThenConfirmingStartsAlarmAndRecordsHistory() throws Exception {
        MainActivity activity = openSearchPage();
        View list = activity.findViewById(R.id.app_search_list);
        // Tapping a train toasts its current station and status, here 제기동 and 출발.
        findText(list, "0124열차").performClick();
        assertEquals("제기동 출발", ShadowToast.getTextOfLatestToast());
        findText(list, "신설동").performClick();
        idleFor(100);
        // After a train and then a station are tapped, both stay selected, while the train's
        // current station 제기동 does not.
        assertTrue(findText(list, "0124열차").isSelected());
        assertTrue(findText(list, "신설동").isSelected());
        assertFalse(findText(list, "제기동").isSelected());

        confirmFindStart(activity, R.string.dialog_title_find_start);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Confirming stores the line, plus the train and station ids each followed by a comma,
        // which is the joinKeys format.
        assertEquals("1호선", pref.getString("pref_setting_alarm_subways", ""));
        assertEquals("0124,", pref.getString("pref_setting_alarm_trains", ""));
        assertEquals("1001000132,", pref.getString("pref_setting_alarm_stations", ""));
        // Confirming also starts StationPositionService, which shows up as the next started
        // service on the application shadow.
        assertEquals(StationPositionService.class.getName(),
                shadowOf((Application) context).getNextStartedService().getComponent().getClassName());
        try (Cursor history = AppUtils.queryAppHistory(context)) {
            assertEquals(1, history.getCount());
            history.moveToFirst();
            // Exactly one history row is written; its text4 column holds the chosen station and
            // its text7 column holds 하행.
            assertEquals("신설동", history.getString(history.getColumnIndex("text4")));
            assertEquals("하행", history.getString(history.getColumnIndex("text7")));
        }
    }

    @Test
    public void confirmingWithoutTrainStartsNothing() throws Exception {
        MainActivity activity = openSearchPage();
        // With no train chosen, the dialog shows a different title, and confirming starts no
        // service and leaves the train preference empty.
        confirmFindStart(activity, R.string.dialog_title_find_start_no_station);
        assertNull(shadowOf((Application) context).getNextStartedService());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_setting_alarm_trains", ""));
    }

    @Test
    public void longPressShowsStationDetailAndBackReturns() throws Exception {
        MainActivity activity = openSearchPage();
        // Long-pressing a station hides the main frame and shows a detail frame. The detail text
        // starts with the station and its line and lists trains such as 0190.
        findText(activity.findViewById(R.id.app_search_list), "신설동").performLongClick();
        View detail = activity.findViewById(R.id.app_search_flContent);
        assertEquals(View.VISIBLE, detail.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.app_search_flMain).getVisibility());
        String text = ((TextView) activity.findViewById(R.id.app_search_detail)).getText().toString();
        assertTrue(text, text.startsWith("신설동 (1호선)") && text.contains("0190열차"));

        // Back from the detail view restores the main frame instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, detail.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_search_flMain).getVisibility());
        assertFalse(activity.isFinishing());
    }
}
