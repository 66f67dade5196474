/*
 * Static helpers shared across the app: debug logging and toasts gated by AppConstants.DEBUG,
 * launching the app's own screens and its system settings page, Java serialization to and from
 * byte arrays, and reading and writing a plain-text debug log file in private storage. The
 * app-history table behind AppHistoryContentProvider is queried newest first, cleared by
 * selection, and upserted by updateAppHistory. updateAppHistory stores the station row itself as a
 * serialized blob that deserialize can turn back into an object. The helpers keep no mutable state
 * of their own; persistent values live in the default SharedPreferences, the content provider and
 * the file named FILENAME_APP_DEBUG.
 */
package net.lanvefen.android.subwayforseoul.common;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;

import net.lanvefen.android.subwayforseoul.activity.AboutDialogFragment;
import net.lanvefen.android.subwayforseoul.activity.AppDebugActivity;
import net.lanvefen.android.subwayforseoul.activity.MainActivity;
import net.lanvefen.android.subwayforseoul.activity.SettingsActivity;
import net.lanvefen.android.subwayforseoul.pojo.PojoStationByLine;
import net.lanvefen.android.subwayforseoul.provider.AppHistoryContentProvider;

public class AppUtils {
    /**
     * Single-entry array naming the permission that lets the app draw over other apps.
     */
    public static final String[] overlayPermissions = {Manifest.permission.SYSTEM_ALERT_WINDOW};

    /**
     * Reinterprets each char as one ISO-8859-1 byte and decodes those bytes as UTF-8, which
     * repairs text that was decoded with the wrong charset: the two chars "Ã©" (bytes C3 A9)
     * become "é". Chars above U+00FF cannot be encoded in ISO-8859-1 and turn into '?' before
     * decoding.
     */
    public static String toUtf8(String str) throws UnsupportedEncodingException{
        return new String(str.getBytes("ISO-8859-1"), "UTF-8");
    }

    /**
     * Shorthand for log with Logcat on and toast off, so it writes only while AppConstants.DEBUG
     * is true.
     */
    public static void logDebug(Context context, String msg) {
        log(context, msg, true, false);
    }

    /**
     * Both outputs require AppConstants.DEBUG, and the toast also needs a non-null context, so a
     * null context only suppresses the toast. Any exception, such as a toast made on a thread
     * without a Looper, is caught and printed so logging never breaks the caller.
     */
    public static void log(Context context, String msg, boolean log, boolean toast){
        try {
            if(log && AppConstants.DEBUG){
                Log.d("subwayforseoul", msg);
            }

            if(toast && AppConstants.DEBUG && (context != null)){
                showShortToastText(context, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the selection straight to the history provider and returns the number of rows it
     * reports deleted.
     */
    public static int deleteAppHistory(Context context, String selection, String[] selectionArgs) {
        return context.getContentResolver().delete(AppHistoryContentProvider.Table01.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Inverse of serialize. Returns null when the bytes are not a valid object stream or name a
     * class that cannot be loaded, so null can mean either a failure or a serialized null.
     */
    public static Object deserialize(byte[] data) {
        try {
            ObjectInputStream iStream = new ObjectInputStream(new ByteArrayInputStream(data));
            Object obj = iStream.readObject();
            iStream.close();
            return obj;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any value other than exactly "true", including a missing setting that yields null, counts as
     * a normal device and returns true.
     */
    public static boolean isNotTestLab(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String testLabSetting = Settings.System.getString(contentResolver, "firebase.test.lab");
        if ("true".equals(testLabSetting)) {
            // Running in Firebase Test Lab
            return false;
        }

        return true;
    }

    /**
     * Only ActivityNotFoundException is swallowed; other start failures still reach the caller.
     */
    public static void startAppDebugActivity(Context context) {
        try {
            Intent intent = new Intent(context, AppDebugActivity.class);
            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * The "package:<this app's package>" URI makes the system open this app's own details screen,
     * where the user can change its permissions; openAppSettingsPage builds the same intent.
     */
    public static void openAppDetailsSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {}
    }

    /**
     * NEW_TASK allows starting from a non-activity context such as a service; CLEAR_TOP with
     * SINGLE_TOP removes activities above an existing MainActivity and hands it the intent through
     * onNewIntent instead of creating a second instance. Unlike the other launchers, every
     * exception is swallowed here.
     */
    public static void startMainActivity(Context context) {
        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (Exception e) {}
    }

    /**
     * Builds the same details-screen intent as openAppDetailsSettings and likewise ignores a
     * missing settings activity.
     */
    public static void openAppSettingsPage(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {}
    }

    public static void startSettingsActivity(Context context) {
        try {
            Intent intent = new Intent(context, SettingsActivity.class);
            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Reads the file appended to by updateNotificationState and emits each line followed by two
     * newlines, so entries appear separated by a blank line. A read error stops reading and
     * returns whatever was collected, which is an empty string when the file does not exist yet.
     */
    public static String readDebugLog(Context context) {
        StringBuilder builder = new StringBuilder();
        try {
            FileInputStream fileInputStream = context.openFileInput("FILENAME_APP_DEBUG");
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String s;

            while ((s = bufferedReader.readLine()) != null) {
                builder.append(s);
                builder.append("\n");
                builder.append("\n");
            }
            inputStreamReader.close();
            fileInputStream.close();

        } catch (IOException ioe) {
        }

        return builder.toString();
    }

    /**
     * Toast helpers: the int variants take a string resource ID, the Text variants a literal
     * string, and each creates and shows the toast at once.
     */
    public static void showLongToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showLongToastText(Context context, String rtValue) {
        Toast.makeText(context, rtValue, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToastText(Context context, String rtValue) {
        Toast.makeText(context, rtValue, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds an HTML font tag for Html.fromHtml: colorText("A", "purple") yields "<font
     * color=purple>A</font>". The text is inserted as is, so any markup in it is kept.
     */
    public static String colorText(String text, String colorText) {
        String value = "<font color=" + colorText + ">";
        value += text;
        return value + "</font>";
    }

    /**
     * Same as colorText wrapped in a bold tag: ("A", "purple") yields "<b><font
     * color=purple>A</font></b>".
     */
    public static String boldColorText(String text, String colorText) {
        String value = "<b><font color=" + colorText + ">";
        value += text;
        return value + "</font></b>";
    }

    /**
     * The pattern alternates off and on durations in milliseconds, starting with an initial delay,
     * and a repeat index of -1 plays it once. When the context returns no vibrator service nothing
     * happens.
     */
    public static void runVibrator(Context context, long[] vibrations) {
        logDebug(context, "Utils runVibrator : " + vibrations + " :: " + context);

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(vibrations, -1);
        }
    }

    /**
     * Returns every history row, newest first by the mdate timestamp that updateAppHistory sets on
     * each write. The caller owns the cursor and must close it; ContentResolver.query can also
     * return null.
     */
    public static Cursor queryAppHistory(Context context) {
        String selection = null;
        String[] selectionArgs = null;

        String sort = "mdate DESC";

        return context.getContentResolver().query(AppHistoryContentProvider.Table01.CONTENT_URI, AppHistoryContentProvider.COLUMN_NAMES, selection, selectionArgs, sort);
    }

    /**
     * Upsert keyed by station ID (text3) together with the searchHistory value (text7): an update
     * refreshes the other columns and mdate, and only when no row matches are the two key columns
     * added and a new row inserted. Returns the updated row count, so 0 means a row was inserted
     * or row was null.
     */
    public static int updateAppHistory(Context context, PojoStationByLine.Row row, String searchHistory) {
        if ((row == null)) {return 0;}

        ContentResolver resolver = context.getContentResolver();

        ContentValues contentValues = new ContentValues();
        String where = " text3 = ? AND text7 = ? ";
        String where_texts[] = {row.getStatnId(), searchHistory};

        contentValues.put("text1", row.getSubwayId());
        contentValues.put("text2", row.getSubwayNm());
        contentValues.put("text4", row.getStatnNm());
        contentValues.put("text5", row.getStatnSn());
        // Numeric copies of the sequence and ID; parseInt throws NumberFormatException for
        // non-numeric values before the update runs, so a malformed row changes nothing.
        contentValues.put("int1", Integer.parseInt(row.getStatnSn()));
        contentValues.put("int2", Integer.parseInt(row.getStatnId()));
        // The whole row is stored serialized so deserialize can restore it; serialize yields null
        // if the row cannot be serialized.
        contentValues.put("blob1", AppUtils.serialize(row));
        contentValues.put("mdate", System.currentTimeMillis());

        int updates = resolver.update(AppHistoryContentProvider.Table01.CONTENT_URI, contentValues, where, where_texts);

        if(updates < 1) {
            contentValues.put("text3", row.getStatnId());
            contentValues.put("text7", searchHistory);
            resolver.insert(AppHistoryContentProvider.Table01.CONTENT_URI, contentValues);
        }

        return updates;
    }

    /**
     * Writes the object graph with Java serialization into memory. Returns null on IOException,
     * which includes NotSerializableException when any reachable object is not Serializable.
     */
    public static byte[] serialize(Object object) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutput objectOutput = new ObjectOutputStream(baos);
            objectOutput.writeObject(object);
            objectOutput.close();
            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the orientation setting as a string holding an ActivityInfo constant, default "1"
     * (portrait). Portrait (1) and landscape (0) are applied directly; locked (14) fixes whichever
     * of the two the device is in now, so a landscape device gets landscape. Any other value
     * requests nothing and returns the current Configuration orientation value (1 portrait, 2
     * landscape). A non-numeric stored value makes parseInt throw.
     */
    public static int applyScreenOrientation(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        int setting = Integer.parseInt(pref.getString("setting_screen_orientation", "1"));
        int configuration = activity.getResources().getConfiguration().orientation;

        switch (setting) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            case ActivityInfo.SCREEN_ORIENTATION_LOCKED:

                if (configuration != Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            default:
                return configuration;
        }
    }

    /**
     * Shows the about dialog once per app version, or every time isShown is true. The stored
     * "view_help" versionCode is compared with the installed one: stored 0 on first launch against
     * code 12 differs, so 12 is saved and the dialog appears, and later launches with code 12 show
     * nothing. If the package lookup fails the code stays 0 and the version name empty.
     */
    public static void showVersionHelpIfUpdated(Fragment fragment, boolean isShown) {
        if (fragment == null) {return;}

        Context context = fragment.getContext();
        if (context == null) {return;}

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        int oldVersion = pref.getInt("view_help", 0);
        int newVersion = 0;
        String versionName = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            newVersion = packageInfo.versionCode;
        } catch(PackageManager.NameNotFoundException e) {}

        // Saving the code before showing means the dialog counts as seen as soon as it is shown
        // once.
        if ((newVersion != oldVersion) || (isShown)) {
            editor.putInt("view_help", newVersion);
            editor.apply();

            AboutDialogFragment dialog = new AboutDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_ARGS_KYE_APP_VERSION", versionName);
            dialog.setArguments(bundle);
            // Shown through the fragment's parent manager, the one hosting the fragment itself,
            // and tagged with the dialog's class name.
            dialog.show(fragment.getParentFragmentManager(), AboutDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Appends msg as one line to the debug log that readDebugLog reads. Failures are ignored.
     */
    public static void updateNotificationState(Context context, boolean on, String msg) {
        try {
            // MODE_APPEND keeps earlier entries, so the file grows across calls and app runs; the
            // file name must match the one readDebugLog opens.
            FileOutputStream fileOutputStream = context.openFileOutput("FILENAME_APP_DEBUG", Context.MODE_APPEND);
            fileOutputStream.write((msg + "\n").getBytes("UTF-8"));
            fileOutputStream.close();
        } catch (IOException ioe) {
        }
    }
}
