/*
 * Base class shared by the Robolectric tests. Before each test it starts the local Seoul API
 * server once per JVM, routes HTTP through it, takes the application context and resets
 * MainActivity's static selections. Helpers idle the main looper against a wall-clock deadline so
 * Volley's threads can answer, search view trees for text, open the search page once its requests
 * have drained, and build train and station rows for the alarm tests.
 */
package net.lanvefen.android.subwayforseoul;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import net.lanvefen.android.subwayforseoul.activity.MainActivity;
import net.lanvefen.android.subwayforseoul.common.VolleyManager;
import net.lanvefen.android.subwayforseoul.pojo.PojoRealtimePosition;
import net.lanvefen.android.subwayforseoul.pojo.PojoStationByLine;
import net.lanvefen.android.subwayforseoul.stub.SeoulApiServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs each test on Robolectric with the Seoul Open API stand-in as the JVM's HTTP proxy, and
 * with MainActivity's selections cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static so the server started for the first test is reused by every later one in the JVM.
     */
    protected static SeoulApiServer server;

    protected Context context;

    @Before
    public void setUpApp() throws IOException {
        if (server == null) {
            server = SeoulApiServer.start();
        }
        server.useAsHttpProxy();
        context = RuntimeEnvironment.getApplication();
        // These selections are static and outlive a single test, so without this reset one test's
        // picks would leak into the next; -1 is the reset value, distinct from the first line's
        // index 0.
        MainActivity.selectedTrains.clear();
        MainActivity.selectedStations.clear();
        MainActivity.selectedLineIndex = -1;
    }

    /** Runs the main looper, letting Volley's threads answer, until the condition holds. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s, and the condition is checked after each idle, so a condition that
        // is already true returns after one pass without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // The short sleep lets background threads post their results to the main looper before
            // the next idle.
            Thread.sleep(20);
        }
    }

    /** Lets background work settle for a while. */
    protected static void idleFor(long ms) throws Exception {
        // Idles every 20 ms until ms have passed; for any ms under 15000 the condition turns true
        // before idleUntil's own deadline.
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    /** The first TextView under root whose text contains part, or null. */
    protected static TextView findText(View root, String part) {
        // Depth-first, so when several views match, the one earliest in child order is returned.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The listener is attached only when VolleyManager hands out a different queue than last time,
     * so the same queue never gets it twice.
     */
    private static RequestQueue watchedQueue;
    /**
     * A concurrent set, so Volley's events can update it while idleUntil reads it on the test
     * thread.
     */
    private static final Set<Object> requestsInFlight = ConcurrentHashMap.newKeySet();

    /**
     * Starts the app and opens the search page on its first line, with the trains shown and no
     * request of the page still in flight.
     */
    protected MainActivity openSearchPage() throws Exception {
        RequestQueue queue = VolleyManager.getInstance(context).getRequestQueue();
        if (queue != watchedQueue) {
            watchedQueue = queue;
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    requestsInFlight.add(request);
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    requestsInFlight.remove(request);
                }
            });
        }
        // A request an earlier test left running never reports finishing: the main looper that
        // would deliver its end is reset between tests.
        requestsInFlight.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page index 1 is the search page, the same index the pager assertions in the other tests
        // check.
        activity.selectPage(1);
        View list = activity.findViewById(R.id.app_search_list);
        // The text 0124열차 in the list shows the trains have loaded, and the empty request set
        // ensures no page request can still answer into the next step.
        idleUntil(() -> findText(list, "0124열차") != null && requestsInFlight.isEmpty());
        return activity;
    }

    protected static PojoRealtimePosition.Row train(String trainNo, String statnId, String statnNm, String statnTnm, String updnLine, String trainSttus) {
        // The shorter form sets the line to 1호선.
        return train("1호선", trainNo, statnId, statnNm, statnTnm, updnLine, trainSttus);
    }

    protected static PojoRealtimePosition.Row train(String subwayNm, String trainNo, String statnId, String statnNm, String statnTnm, String updnLine, String trainSttus) {
        // Builds the row through Gson from lenient JSON with single-quoted values, so fields
        // without setters are filled; arguments must not contain a single quote.
        return new Gson().fromJson("{subwayNm:'" + subwayNm + "',trainNo:'" + trainNo + "',statnId:'" + statnId + "',statnNm:'" + statnNm
                + "',statnTnm:'" + statnTnm + "',updnLine:'" + updnLine + "',trainSttus:'" + trainSttus
                + "',directAt:'0',lstcarAt:'0',recptnDt:'2026-12-17 08:10:00'}", PojoRealtimePosition.Row.class);
    }

    protected static PojoStationByLine.Row station(String statnId, String statnNm) {
        PojoStationByLine.Row row = new PojoStationByLine.Row();
        row.setSubwayId("1001");
        row.setSubwayNm("1호선");
        row.setStatnId(statnId);
        row.setStatnNm(statnNm);
        // statnSn is the station id from index 8 on, so 1001000139 gives 39; ids shorter than 8
        // characters throw.
        row.setStatnSn(statnId.substring(8));
        return row;
    }
}
