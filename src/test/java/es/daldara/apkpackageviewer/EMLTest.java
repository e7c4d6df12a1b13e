/*
 * Runs EML under Robolectric against three installed packages, one of them a system package. The
 * tests cover loading, search, the system toggle, sorting, state kept across recreation, reload on
 * resume, the menu's screens, stored settings at start and the download-folder reset. Each test
 * waits for the expected rows through TestSupport rather than idling once, because loading and
 * filtering finish on background threads.
 */
package es.daldara.apkpackageviewer;

import static es.daldara.apkpackageviewer.TestSupport.assertToast;
import static es.daldara.apkpackageviewer.TestSupport.awaitRows;
import static es.daldara.apkpackageviewer.TestSupport.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import es.daldara.apkpackageviewer.settings.SettingsActivity;
import es.daldara.apkpackageviewer.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EMLTest {

    /**
     * Label of the app under test, whose own package shows up among the user rows in every test.
     */
    private static final String SELF = "APK Package Viewer";

    private ActivityController<EML> controller;

    @Before
    public void installPackages() throws Exception {
        // Labels and update times give each sort order a different row order: by name Alpha, SELF,
        // Beta ("alpha" before "apk..." since l precedes p); by package Alpha, Beta, SELF; by
        // update Beta, Alpha, SELF.
        install("com.example.alpha", "Alpha", false, 100);
        install("com.example.zulu", "Beta", false, 300);
        // Core is a system package, hidden until system packages are shown.
        install("com.example.system", "Core", true, 200);
    }

    private EML start() {
        controller = Robolectric.buildActivity(EML.class).setup();
        awaitRows(controller.get(), "Alpha", SELF, "Beta");
        // Gives the loader's delayed step time to run, after which the list is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(313));
        return controller.get();
    }

    private Menu menu() {
        return shadowOf(controller.get()).getOptionsMenu();
    }

    @Test
    public void listShowsUserPackagesAfterLoading() {
        controller = Robolectric.buildActivity(EML.class).setup();
        EML activity = controller.get();
        // The progress bar shows until loading has finished.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        awaitRows(activity, "Alpha", SELF, "Beta");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(313));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recycler_view).getVisibility());
        // findViewById returns the first row's version view; every package installed here has
        // "1.0".
        TextView version = activity.findViewById(R.id.version);
        assertEquals("1.0", version.getText().toString());
        assertTrue(menu().findItem(R.id.menu_search).isEnabled());
    }

    @Test
    public void searchFiltersByNameOrPackageAndCloseClearsIt() {
        EML activity = start();
        SearchView search = (SearchView) menu().findItem(R.id.menu_search).getActionView();

        search.setQuery("ZULU", false);
        awaitRows(activity, "Beta");

        // Looks up the framework's SearchView close button by resource name; tapping it clears the
        // query and brings every user row back.
        search.findViewById(search.getResources().getIdentifier("android:id/search_close_btn", null, null))
                .performClick();
        awaitRows(activity, "Alpha", SELF, "Beta");
    }

    @Test
    public void systemPackagesToggleShowsThemAndSwitchesTitle() {
        EML activity = start();
        MenuItem item = menu().findItem(R.id.menu_system_packages);
        assertEquals(activity.getString(R.string.show_system_packages), item.getTitle().toString());

        activity.onOptionsItemSelected(item);
        // Core sorts last by name, after Beta.
        awaitRows(activity, "Alpha", SELF, "Beta", "Core");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(item.isChecked());
        assertEquals(activity.getString(R.string.hide_system_packages), item.getTitle().toString());

        activity.onOptionsItemSelected(item);
        awaitRows(activity, "Alpha", SELF, "Beta");
    }

    @Test
    public void sortOrderDialogResortsTheList() {
        EML activity = start();
        activity.onOptionsItemSelected(menu().findItem(R.id.menu_sort_order));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // Item 2 is newest first (Beta 300, Alpha 100), and the dialog closes after the choice.
        shadowOf(dialog).clickOnItem(2);
        awaitRows(activity, "Beta", "Alpha", SELF);
        assertFalse(dialog.isShowing());

        // Item 1 sorts by package name: com.example.alpha, com.example.zulu, then the app's own
        // package.
        shadowOf(dialog).clickOnItem(1);
        awaitRows(activity, "Alpha", "Beta", SELF);
    }

    @Test
    public void queryAndSystemToggleSurviveRecreation() {
        EML activity = start();
        activity.onOptionsItemSelected(menu().findItem(R.id.menu_system_packages));
        ((SearchView) menu().findItem(R.id.menu_search).getActionView()).setQuery("core", false);
        awaitRows(activity, "Core");

        // Recreation must keep both the query and the system toggle; otherwise Core would not be
        // the only row.
        controller.recreate();
        awaitRows(controller.get(), "Core");
    }

    @Test
    public void returningReloadsWhenThePackageCountChanged() throws Exception {
        EML activity = start();
        install("com.example.gamma", "Gamma", false, 400);

        // Returning to the activity notices the added package and reloads; Gamma sorts after Beta
        // by name.
        controller.pause().resume();
        awaitRows(activity, "Alpha", SELF, "Beta", "Gamma");
    }

    @Test
    public void menuOpensSettingsAndAbout() {
        EML activity = start();
        activity.onOptionsItemSelected(menu().findItem(R.id.menu_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onOptionsItemSelected(menu().findItem(R.id.menu_about));
        Intent about = shadowOf(activity).getNextStartedActivity();
        // The about screen is built from the intent EML started, to check the version it shows.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        TextView version = aboutActivity.findViewById(R.id.about_version);
        assertEquals("Version 1.3.1", version.getText().toString());
    }

    @Test
    public void settingsDefaultsApplyAtAFreshStart() {
        Context context = RuntimeEnvironment.getApplication();
        // These values are written before the activity exists, so they decide the first list:
        // system rows shown and sorted by package, with Core between Alpha and Beta.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_system_apps), true)
                .putString(context.getString(R.string.key_sort_order), "package")
                .commit();
        controller = Robolectric.buildActivity(EML.class).setup();
        awaitRows(controller.get(), "Alpha", "Core", "Beta", SELF);
    }

    @Test
    public void missingDownloadFolderIsResetWithAWarning() {
        // A download folder that does not exist is replaced with the default one during start, and
        // a warning toast is shown.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("f", "/no/such/folder/").commit();
        EML activity = start();

        assertEquals(StoragePaths.getDefaultDownloadDir(true),
                PreferenceManager.getDefaultSharedPreferences(activity).getString("f", null));
        assertToast(R.string.error_destination_folder);
    }
}
