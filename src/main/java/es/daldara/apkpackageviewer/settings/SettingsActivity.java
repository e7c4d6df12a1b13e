/*
 * Shows the settings screen. A PreferenceFragment loaded from the settings XML is placed in the
 * activity's fragment holder, below a banner ad. The ad's AdController is paused, resumed and
 * destroyed along with the activity, and the Up arrow finishes the activity.
 */
package es.daldara.apkpackageviewer.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.google.android.gms.ads.AdView;

import es.daldara.apkpackageviewer.R;
import es.daldara.apkpackageviewer.util.AdController;
import es.daldara.apkpackageviewer.util.StoragePaths;

public class SettingsActivity extends PreferenceActivity {

    private AdController adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);
        adManager = new AdController((AdView) findViewById(R.id.ad));

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings);
        }
        getFragmentManager().
                beginTransaction().
                replace(R.id.fragmentHolder, new SettingsFragment()).
                commit();
    }

    @Override
    protected void onDestroy() {
        adManager.destroyAd();
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean result;
        // Only the home item is handled here; every other id goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onMenuItemSelected(featureId, item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        adManager.pauseAd();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adManager.resumeAd();
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
            // The title of the version preference is filled from a format string, using the
            // version text given here.
            findPreference("version").setTitle(
                    String.format(getString(R.string.title_version), "1.3.1"));
        }

        @Override
        public void onResume() {
            super.onResume();
            // The storage summary is worked out again on every resume rather than once in
            // onCreate. This way it shows whatever StoragePaths.getDownloadPath returns each time
            // the screen comes back into view.
            findPreference("storage").setSummary(
                    String.format(getString(R.string.summary_storage),
                            StoragePaths.getDownloadPath(getActivity())));
        }
    }
}
