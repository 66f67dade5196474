/*
 * Checks the debug log's round trip. updateNotificationState appends each message to the stored
 * log, and AppDebugActivity renders that log with its color markup turned into styling. A long
 * press reloads the view, and the up button finishes the activity.
 */
package net.lanvefen.android.subwayforseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import net.lanvefen.android.subwayforseoul.activity.AppDebugActivity;
import net.lanvefen.android.subwayforseoul.common.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DebugLogTest extends AppTestBase {

    @Test
    public void alarmTraceIsAppendedAndShownLongPressReloadsUpGoesBack() {
        // Robolectric gives each test fresh app storage, so the log starts empty.
        assertEquals("", AppUtils.readDebugLog(context));
        AppUtils.updateNotificationState(context, true, AppUtils.colorText("first", "purple"));
        AppUtils.updateNotificationState(context, false, "second");
        // colorText wraps its text in a font tag, and each entry ends with two newlines whether
        // the flag is true or false.
        assertEquals("<font color=purple>first</font>\n\nsecond\n\n", AppUtils.readDebugLog(context));

        AppDebugActivity activity = Robolectric.buildActivity(AppDebugActivity.class).setup().get();
        TextView log = activity.findViewById(R.id.app_debug_log);
        // The view shows the text with the tags stripped, so the log is rendered as HTML.
        assertEquals("first\n\nsecond\n\n", log.getText().toString());

        AppUtils.updateNotificationState(context, false, "third");
        // An entry added after the screen opened appears only after the long-press reload.
        log.performLongClick();
        assertTrue(log.getText().toString().endsWith("third\n\n"));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
