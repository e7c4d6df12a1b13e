/*
 * Drives the settings screen under Robolectric. start builds the activity, runs pending
 * main-thread work, and keeps the preference fragment and its ListView. position and click use
 * these to find a preference's row and click it. The tests check the version and folder rows, the
 * folder browser launch and Up, then reorder the naming dialog's parts with dragUp's synthetic
 * touch stream and check what is stored under key n.
 */
package es.daldara.apkpackageviewer.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import es.daldara.apkpackageviewer.R;
import es.daldara.apkpackageviewer.settings.select_download_folder.SelectDownloadFolder;
import es.daldara.apkpackageviewer.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;
    private PreferenceFragment fragment;
    private ListView list;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(SettingsActivity.class);
        // Runs tasks queued on the main looper during setup, so the fragment is in place before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentHolder);
        list = fragment.getView().findViewById(android.R.id.list);
    }

    /** The preference's row in the settings list, as the list shows it. */
    private int position(String key) {
        // Rows are matched by reference against the list's items, so the index counts every row
        // above. A key with no row ends in an AssertionError naming it.
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                return i;
            }
        }
        throw new AssertionError(key);
    }

    private void click(String key) {
        int position = position(key);
        // getChildAt counts from the first visible row, so it matches the adapter position only
        // while the list is not scrolled.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsVersionAndFolderOpensTheBrowserAndUpCloses() {
        assertEquals("Version 1.3.1", fragment.findPreference("version").getTitle().toString());
        assertEquals(activity.getString(R.string.summary_storage, StoragePaths.getDownloadPath(activity)),
                fragment.findPreference("storage").getSummary().toString());

        click("storage");
        assertEquals(SelectDownloadFolder.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    /**
     * Drags a row by its handle, steps rows up, half a row per move as a finger would; the last
     * move goes a quarter row further, so the row passes its target's top.
     */
    private void dragUp(DragListView rows, int from, int steps) {
        View item = rows.findViewHolderForAdapterPosition(from).itemView;
        View handle = item.findViewById(R.id.image);
        // The handle's left is relative to the row, so x lands on the handle only while the row
        // starts at the list's left edge; y starts at the row's middle.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // For steps 2 the loop sends five moves, four of half a row and one of a quarter, 2.25
        // rows in all, taking row 3 past row 1's top.
        for (int i = 1; i <= 2 * steps + 1; i++) {
            y -= i <= 2 * steps ? item.getHeight() / 2f : item.getHeight() / 4f;
            // Each move gets a later event time, down plus i, and the looper runs after each so
            // work posted by one move finishes before the next.
            rows.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_MOVE, x, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        rows.dispatchTouchEvent(MotionEvent.obtain(down, down + 2 * steps + 2, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void namingDialogChecksAndMovesPartsThenStoresThemInListOrder() {
        click("file_naming");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView example = dialog.findViewById(R.id.example);
        DragListView rows = dialog.findViewById(R.id.drag_list_view);
        assertEquals("Name_Version.apk", example.getText().toString());

        // Rows: Name and Version checked, then Package and Code.
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 3, Code, becomes checked, and the example adds it after the checked parts above it.
        assertEquals("Name_Version_Code.apk", example.getText().toString());
        // Code moves from row 3 to row 1, ahead of Version, so the example follows the new row
        // order.
        dragUp(rows, 3, 2);
        assertEquals("Name_Code_Version.apk", example.getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stored value lists the checked parts' ids in row order: Name, Code, Version. The
        // unchecked Package is left out.
        assertEquals("0,3,2", PreferenceManager.getDefaultSharedPreferences(activity).getString("n", null));
        TextView summary = list.getChildAt(position("file_naming")).findViewById(android.R.id.summary);
        assertEquals("Name_Code_Version.apk", summary.getText().toString());
    }
}
