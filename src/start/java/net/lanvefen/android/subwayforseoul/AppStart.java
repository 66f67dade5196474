/*
 * Runs the app once under Robolectric against a local server used as the HTTP proxy, then prints
 * the station list of one line. Timing works by pumping the main looper and sleeping between
 * rounds, so background network work can post its results. When loading ends, every row is bound
 * into a new view holder and its text is printed as an indented tree.
 */
package net.lanvefen.android.subwayforseoul;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import net.lanvefen.android.subwayforseoul.activity.MainActivity;
import net.lanvefen.android.subwayforseoul.stub.SeoulApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its users do, with Robolectric as the device and the Seoul Open API stand-in
 * as the server: launches MainActivity, opens the search page, selects the line given by
 * -Dline (1호선 by default) and prints what the page shows.
 * Run: mvn -q test -Dtest=AppStart [-Dline=4호선]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The app's HTTP requests go through this server while the test runs.
        SeoulApiServer server = SeoulApiServer.start().useAsHttpProxy();
        String line = System.getProperty("line", "1호선");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.selectPage(1);
        // 20 rounds give at least one second of sleep for the search page to load its first data.
        idle(20);

        Spinner spinner = activity.findViewById(R.id.app_search_spinner_station);
        int index = Arrays.asList(activity.getResources().getStringArray(R.array.lines)).indexOf(line);
        // indexOf returns -1 for a name that is not in R.array.lines.
        if (index < 0) {
            throw new IllegalArgumentException("unknown line " + line);
        }
        spinner.setSelection(index);
        RecyclerView list = activity.findViewById(R.id.app_search_list);
        View progress = activity.findViewById(R.id.app_search_progressbar);
        // Waits up to 200 rounds, at least 10 s of sleep, until the spinner shows the chosen line,
        // the list has rows and the progress bar is gone.
        for (int i = 0; i < 200 && !(spinner.getSelectedItemPosition() == index
                && list.getAdapter().getItemCount() > 0 && progress.getVisibility() == View.GONE); i++) {
            idle(1);
        }
        // Extra rounds let tasks still queued after loading run before the rows are printed.
        idle(10);

        System.out.println("== " + activity.getTitle() + " / " + spinner.getSelectedItem());
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // Creating and binding a holder for every position prints all rows, not only the ones
            // laid out on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            print(holder.itemView, "");
        }
        // Stops the server once printing is done.
        server.stop();
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // idle runs every task queued on the main looper. The sleep gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Walks the view tree depth first, adding two spaces per level, and prints only TextView text.
     * Other views without children print nothing.
     */
    private static void print(View view, String indent) {
        if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
