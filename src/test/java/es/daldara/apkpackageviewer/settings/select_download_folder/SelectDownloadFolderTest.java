/*
 * Checks the folder browser under Robolectric against a tree in external storage holding folders
 * b, A, c and .hidden plus the file x.txt, with pref f pointing at it. start grants the storage
 * permissions and builds the activity. The helpers read the shown path and entry names, click
 * entries or buttons, and create a folder through the menu's name dialog. The tests cover listing
 * and navigation, selecting, a missing stored folder, folder creation, the hidden-folder toggle
 * and the permission request.
 */
package es.daldara.apkpackageviewer.settings.select_download_folder;

import static es.daldara.apkpackageviewer.TestSupport.STORAGE;
import static es.daldara.apkpackageviewer.TestSupport.acceptPermissionDialog;
import static es.daldara.apkpackageviewer.TestSupport.assertToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.daldara.apkpackageviewer.R;
import es.daldara.apkpackageviewer.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectDownloadFolderTest {

    private File root;
    private SharedPreferences prefs;
    private SelectDownloadFolder activity;

    @Before
    public void makeFolderTree() throws Exception {
        root = new File(Environment.getExternalStorageDirectory(), "tree");
        for (String name : new String[]{"b", "A", "c", ".hidden"}) {
            // mkdirs gives false for a folder that already exists, so setup fails if the tree is
            // left over.
            assertTrue(new File(root, name).mkdirs());
        }
        assertTrue(new File(root, "x.txt").createNewFile());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the activity started afterwards reads this folder.
        prefs.edit().putString("f", root.getAbsolutePath() + File.separator).commit();
    }

    private void start() {
        // Granting first means setup raises no permission request; the permission test skips this
        // so that it sees the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity = Robolectric.setupActivity(SelectDownloadFolder.class);
    }

    private List<String> entries() {
        ListView list = activity.findViewById(R.id.list_view_select_download_folder);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((FolderEntry) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private String path() {
        return ((TextView) activity.findViewById(R.id.root_directory)).getText().toString();
    }

    private void clickEntry(int index) {
        ListView list = activity.findViewById(R.id.list_view_select_download_folder);
        // A null view is passed, so the list's click handling must work from the position alone.
        list.performItemClick(null, index, index);
    }

    private void click(int buttonId) {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void newFolder(String name) {
        activity.onOptionsItemSelected(new RoboMenu(activity).add(0, R.id.menu_new_folder, 0, ""));
        // The newest dialog is the one the menu item just opened; its custom view is taken to be
        // the EditText for the name.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsParentThenFoldersIgnoringCaseAndEntersAndLeavesThem() {
        start();
        assertEquals(root.getAbsolutePath(), path());
        // The parent entry comes first; .hidden and the file x.txt are not listed.
        assertEquals(Arrays.asList("..", "A", "b", "c"), entries());

        // Index 2 is b, because the parent entry takes index 0.
        clickEntry(2);
        assertEquals(new File(root, "b").getAbsolutePath(), path());
        // An empty folder still shows the parent entry.
        assertEquals(Arrays.asList(".."), entries());

        click(R.id.button_level_up);
        assertEquals(root.getAbsolutePath(), path());
        assertEquals(Arrays.asList("..", "A", "b", "c"), entries());

        click(R.id.button_cancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectStoresTheFolderWithATrailingSeparatorAndCloses() {
        start();
        clickEntry(1);
        click(R.id.button_select);

        // The stored value ends with the separator, unlike the shown path.
        assertEquals(new File(root, "A").getAbsolutePath() + File.separator, prefs.getString("f", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingFolderIsResetAndOpensTheDefaultAndAGoneFolderCannotBeSelectedOrLeft() {
        // Points the pref at a folder that does not exist.
        prefs.edit().putString("f", new File(root, "gone").getAbsolutePath()).commit();
        start();
        assertToast(R.string.error_destination_folder);
        // The stored value and the shown path are the default folder taken with the flag true and
        // false.
        assertEquals(StoragePaths.getDefaultDownloadDir(true), prefs.getString("f", null));
        assertEquals(StoragePaths.getDefaultDownloadDir(false), path());

        newFolder("gone");
        // newFolder enters the folder it creates, so deleting it leaves the screen on a folder
        // that is gone.
        assertTrue(new File(path()).delete());
        click(R.id.button_select);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_invalid_root_directory),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.onBackPressed();
        // Back is refused while the shown folder does not exist.
        assertFalse(activity.isFinishing());

        click(R.id.button_sd);
        // The SD button leaves the gone folder, after which back closes the screen.
        assertEquals(StoragePaths.getExternalStorageDir(false), path());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newFolderIsCreatedAndEnteredUnlessItExistsOrFails() {
        start();
        newFolder("new");
        assertToast(R.string.folder_created);
        // A created folder is entered right away.
        assertEquals(new File(root, "new").getAbsolutePath(), path());
        assertTrue(new File(root, "new").isDirectory());

        click(R.id.button_level_up);
        // Back at the root, A already exists, so creation is refused.
        newFolder("A");
        assertToast(R.string.error_folder_exist);

        // The parent missing does not exist, so creating the nested path fails and the shown
        // folder stays put.
        newFolder("missing/child");
        assertToast(R.string.error_create_folder);
        assertEquals(root.getAbsolutePath(), path());
    }

    @Test
    public void hiddenFoldersToggleAndTheMenuTitleFollows() {
        start();
        RoboMenu menu = new RoboMenu(activity);
        // Filling the menu lets findItem return the toggle item.
        activity.onCreateOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_show_hide_hidden));
        // .hidden sorts after the parent entry and before A, and the toggle's title now offers
        // hiding.
        assertEquals(Arrays.asList("..", ".hidden", "A", "b", "c"), entries());
        assertEquals(activity.getString(R.string.select_audiobooks_folder_activity_menu_hide_hidden),
                menu.findItem(R.id.menu_show_hide_hidden).getTitle().toString());

        activity.onOptionsItemSelected(menu.findItem(R.id.menu_show_hide_hidden));
        assertEquals(Arrays.asList("..", "A", "b", "c"), entries());
    }

    @Test
    public void permissionIsAskedFirstAndRefusalClosesTheScreen() {
        // No permission is granted before setup here, so the activity has to ask for it.
        activity = Robolectric.setupActivity(SelectDownloadFolder.class);
        int requestCode = acceptPermissionDialog(activity, R.string.read_permissions);

        activity.onRequestPermissionsResult(requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("..", "A", "b", "c"), entries());

        activity.onRequestPermissionsResult(requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }
}
