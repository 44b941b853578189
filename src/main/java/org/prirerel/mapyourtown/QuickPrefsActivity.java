/*
 * Shows the settings list built from the preferences XML resource, found by name at run time, and
 * makes its storage_location entry open StorageActivity for a result under request code 1. When
 * any activity it started returns result code 1, whatever the request code, this screen passes 1
 * on as its own result and closes. Any other result leaves it open.
 */
package org.prirerel.mapyourtown;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Settings screen (res/xml/preferences.xml). The "storage_location" entry opens StorageActivity;
 * its result 1 (maps moved) is handed on to MainActivity, which restarts on it.
 */
public class QuickPrefsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(getResources().getIdentifier("preferences", "xml", getPackageName()));
        Preference storage = findPreference("storage_location");
        storage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivityForResult(new Intent(QuickPrefsActivity.this, StorageActivity.class), 1);
                // Returning true marks the click as handled, so the preference's default click
                // handling does not run.
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1) {
            setResult(1);
            finish();
        }
    }
}
