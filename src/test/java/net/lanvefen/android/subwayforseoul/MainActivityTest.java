/*
 * Tests MainActivity's start-up and its menu. The pager opens on the how-to page, and an about
 * dialog appears on the first start within a test but not on a second one. The menu items open the
 * about dialog, settings and the debug log, and the about dialog's negative button opens a store
 * page.
 */
package net.lanvefen.android.subwayforseoul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import net.lanvefen.android.subwayforseoul.activity.AppDebugActivity;
import net.lanvefen.android.subwayforseoul.activity.MainActivity;
import net.lanvefen.android.subwayforseoul.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    /**
     * Idles 100 ms so that dialogs posted during start-up are showing before a test looks.
     */
    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(100);
        return activity;
    }

    @Test
    public void startsOnHowtoWithAboutDialogOnlyAfterInstallOrUpdate() throws Exception {
        MainActivity activity = start();
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("서울 지하철 하차 알람 정보", ((TextView) about.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The about message must carry the version text.
        assertTrue(((TextView) about.findViewById(R.id.message)).getText().toString().contains("버전 1.0"));

        // reset clears Robolectric's record of dialogs, so a null latest dialog proves the second
        // start showed none, because the first start's stored state persists within the test.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void tappingHowtoOpensSearchPage() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.app_howto_flMain).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void menuOpensAboutWhoseSecondButtonOpensStore() throws Exception {
        MainActivity activity = start();
        // Dismisses the start-up dialog and clears the record, so the dialog read next is the one
        // the menu opened.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();

        shadowOf(activity).clickMenuItem(R.id.action_about);
        idleFor(100);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The negative button leads to a VIEW intent whose data host is play.google.com.
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("play.google.com", store.getData().getHost());
    }

    @Test
    public void menuOpensSettingsAndDebugLog() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Settings and the debug log open as separate activities, taken in order from the start
        // queue.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_debug);
        assertEquals(AppDebugActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
