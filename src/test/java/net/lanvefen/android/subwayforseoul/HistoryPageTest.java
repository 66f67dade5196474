/*
 * Exercises the history page at pager index 2. Entries are written with AppUtils.updateAppHistory,
 * and the page refreshes each one through Volley from the API server. The tests check the rendered
 * arrivals, tapping a row, the more-menu delete flow with its confirmation dialog, a refresh
 * answer that arrives after its entry was deleted, and the empty state.
 */
package net.lanvefen.android.subwayforseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.lanvefen.android.subwayforseoul.activity.AppHistoryFragment;
import net.lanvefen.android.subwayforseoul.activity.MainActivity;
import net.lanvefen.android.subwayforseoul.common.AppUtils;
import net.lanvefen.android.subwayforseoul.common.VolleyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class HistoryPageTest extends AppTestBase {

    /**
     * Idles 200 ms after switching pages so the fragment can load the stored history and send its
     * refreshes.
     */
    private static MainActivity openHistoryPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectPage(2);
        idleFor(200);
        return activity;
    }

    @Test
    public void historyShowsTwoArrivalsInItsDirectionAndTapOpensSearchOnThatLine() throws Exception {
        // Stores one 서울역 entry with direction 하행 for the page to show and refresh.
        AppUtils.updateAppHistory(context, station("1001000139", "서울역"), "하행");
        MainActivity activity = openHistoryPage();
        View list = activity.findViewById(R.id.app_history_list);
        idleUntil(() -> findText(list, "서울역 도착") != null);
        assertNotNull(findText(list, "1호선 하행"));
        assertEquals("[5]번째 전역 (동대문)", ((TextView) list.findViewById(R.id.app_history_arrive_second)).getText().toString());

        ((RecyclerView) list).getChildAt(0).performClick();
        // Tapping the row switches the pager to the search page (index 1) and selects the entry's
        // line, which is index 0 for 1호선.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(0, MainActivity.selectedLineIndex);
    }

    /** Asks to delete the first of the rows shown, which is the newest entry, station. */
    private Dialog deleteThroughMoreMenu(MainActivity activity, int rows, String station) throws Exception {
        RecyclerView list = activity.findViewById(R.id.app_history_list);
        // Waits for exactly rows children, so the argument also checks how many entries are shown.
        idleUntil(() -> list.getChildCount() == rows);
        View row = list.getChildAt(0);
        assertEquals(station, ((TextView) row.findViewById(R.id.app_history_station)).getText().toString());
        // The more button opens a framework list dialog, hence the android.app cast below; its
        // first item leads to the androidx confirmation dialog that is returned.
        row.findViewById(R.id.app_history_lmore).performClick();
        idleFor(100);
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Passing the item's view, position 0 and id 0 fires the list's item listener just as a
        // tap would.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        idleFor(100);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void moreMenuDeleteAsksThenOkRemovesEntryAndCancelKeepsItLastDeleteEmptiesList() throws Exception {
        AppUtils.updateAppHistory(context, station("1001000139", "서울역"), "하행");
        AppUtils.updateAppHistory(context, station("1001000134", "동대문"), "상행");
        MainActivity activity = openHistoryPage();
        RecyclerView list = activity.findViewById(R.id.app_history_list);

        AlertDialog ask = (AlertDialog) deleteThroughMoreMenu(activity, 2, "동대문");
        // Cancel keeps both entries.
        ask.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertEquals(2, list.getAdapter().getItemCount());

        ask = (AlertDialog) deleteThroughMoreMenu(activity, 2, "동대문");
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // OK deletes the entry; the adapter shrinks asynchronously, hence the wait, and the
        // database row is gone too.
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("서울역", ((TextView) list.getChildAt(0).findViewById(R.id.app_history_station)).getText().toString());
        assertEquals(1, AppUtils.queryAppHistory(context).getCount());

        ask = (AlertDialog) deleteThroughMoreMenu(activity, 1, "서울역");
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertEquals(0, list.getChildCount());
        // With the last entry gone, the progress bar is hidden and the empty-result button is
        // shown instead.
        assertEquals(View.GONE, activity.findViewById(R.id.app_history_progressbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_history_no_result).getVisibility());
    }

    @Test
    public void answerForEntryDeletedWhileRefreshingIsDropped() throws Exception {
        AppUtils.updateAppHistory(context, station("1001000139", "서울역"), "하행");
        MainActivity activity = openHistoryPage();
        AlertDialog ask = (AlertDialog) deleteThroughMoreMenu(activity, 1, "서울역");
        // Finds the history fragment among the activity's fragments so the test can start a
        // refresh itself.
        AppHistoryFragment page = (AppHistoryFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof AppHistoryFragment).findFirst().get();
        CountDownLatch answered = new CountDownLatch(1);
        // Fires when Volley has finished the network part of a request, before its response is
        // delivered on the main looper.
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED) {
                answered.countDown();
            }
        };
        RequestQueue queue = VolleyManager.getInstance(context).getRequestQueue();
        queue.addRequestEventListener(listener);
        try {
            // OK is handled first, then the answer to the refresh that was asked for before it.
            ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
            page.loadHistory();
            // Waits on a real thread for the answer to leave the network, then idles so its
            // delivery runs after the deletion.
            assertTrue(answered.await(10, TimeUnit.SECONDS));
            idleFor(100);
        } finally {
            // Removed even when the wait fails, so the listener does not stay on the queue
            // VolleyManager keeps handing out.
            queue.removeRequestEventListener(listener);
        }
        // The late answer must not bring back a row for the deleted entry.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.app_history_list)).getChildCount());
    }

    @Test
    public void emptyHistoryShowsButtonToSearchPage() throws Exception {
        MainActivity activity = openHistoryPage();
        View button = activity.findViewById(R.id.app_history_no_result);
        // With no history, the page shows the button, and tapping it moves the pager to the search
        // page.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }
}
