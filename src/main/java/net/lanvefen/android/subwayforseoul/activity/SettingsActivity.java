/*
 * Shows the preferences from R.xml.preferences in the saved screen orientation, with an Up arrow
 * in the action bar that returns like Back.
 */
package net.lanvefen.android.subwayforseoul.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import net.lanvefen.android.subwayforseoul.R;
import net.lanvefen.android.subwayforseoul.common.AppUtils;

/**
 * Edits the settings that the app reads from the default SharedPreferences.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends DelegatingPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applyScreenOrientation(this);
        addPreferencesFromResource(R.xml.preferences);

        ActionBar actionBar = getSupportActionBar();
        // The action bar can be null, depending on the theme, so the Up arrow is only set when it
        // exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow behaves exactly like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Every other menu item goes to the superclass handling.
        return super.onOptionsItemSelected(item);
    }
}
