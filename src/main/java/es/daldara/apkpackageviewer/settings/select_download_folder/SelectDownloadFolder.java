/*
 * Lets the user browse the file system and choose the folder saved as the download folder. On
 * Android M and later, it first asks for storage write permission, and once that is held,
 * initViews opens the stored folder or the default one. The text of pathView is the current
 * folder, the shared state read when selecting, creating a folder, toggling hidden folders and
 * closing. loadFolder replaces the adapter when jumping to a path, while row clicks refill the
 * existing adapter's list. Selecting stores the path under the key "f" only if the folder exists
 * and can be written to.
 */
package es.daldara.apkpackageviewer.settings.select_download_folder;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.daldara.apkpackageviewer.EML;
import es.daldara.apkpackageviewer.R;
import es.daldara.apkpackageviewer.util.StoragePaths;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SelectDownloadFolder extends Activity {

    private FolderListAdapter adapter;
    private Button levelUpButton;
    private ListView listView;
    private TextView pathView;
    private boolean showHidden;
    /**
     * Null until onCreateOptionsMenu runs; updateHiddenMenuTitle needs it.
     */
    private Menu optionsMenu;
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Row 0 is the ".." entry except at "/", where listEntries adds none. loadFolder and row
     * clicks disable this button when the folder has no parent, so at "/" the fake click does not
     * open the first real folder.
     */
    private View.OnClickListener levelUpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Emulate item click on ..
            itemClickListener.onItemClick(null, null, 0, 0);
        }
    };
    private View.OnClickListener sdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadFolder(StoragePaths.getExternalStorageDir(false));
        }
    };
    private View.OnClickListener selectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            File selectedFolder = new File(pathView.getText().toString());
            // Only an existing folder that can be written to is stored. Any other path brings up
            // the invalid-folder dialog and the screen stays open.
            if (selectedFolder.exists() && selectedFolder.canWrite()) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SelectDownloadFolder.this);
                // A separator is appended, so "/a/b" is stored as "/a/b/".
                sharedPreferences.edit().putString("f", selectedFolder.getAbsolutePath() + File.separator).apply();
                finish();
            } else {
                showInvalidFolderDialog();
            }
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            FolderEntry item = adapter.getEntry(index);
            if (item != null) {
                File file;
                // ".." opens the stored parent path itself, and any other name is joined to its
                // parent. For a parent of "/", File collapses the doubled slash in "//b" to "/b".
                switch (item.getName()) {
                    default:
                        file = new File(item.getParentPath() + "/" + item.getName());
                        break;
                    case "..":
                        file = new File(item.getParentPath());
                        break;
                }
                if (file.isFile()) {
                    pathView.setText(file.getAbsolutePath());
                } else {
                    // The list is disabled while its rows are swapped and enabled again once the
                    // new rows are in.
                    listView.setEnabled(false);
                    if (file.getParent() == null) {
                        levelUpButton.setEnabled(false);
                    } else {
                        levelUpButton.setEnabled(true);
                    }
                    pathView.setText(file.getAbsolutePath());
                    // A path that does not exist is shown in red. Its listing holds only "..",
                    // since listFiles gives null for it.
                    if (file.exists()) {
                        pathView.setTextColor(Color.BLACK);
                    } else {
                        pathView.setTextColor(Color.RED);
                    }
                    // These are the adapter's own rows, so clearing and refilling them and then
                    // calling notifyDataSetChanged updates the list without a new adapter.
                    ArrayList<FolderEntry> entries = adapter.getEntries();
                    entries.clear();
                    entries.addAll(listEntries(file, showHidden));
                    adapter.notifyDataSetChanged();
                    listView.setSelection(0);
                    listView.setEnabled(true);
                }
            }
        }
    };

    /**
     * Builds the rows for one folder: a ".." row unless the folder is "/", then its subfolders
     * sorted by name ignoring case. Hidden folders appear only when showHidden is set. Regular
     * files never appear, since the filter keeps directories only.
     */
    private ArrayList<FolderEntry> listEntries(File folder, boolean showHidden) {
        ArrayList<FolderEntry> entries = new ArrayList<>();
        if (!folder.getAbsolutePath().equals("/")) {
            // Type 3 marks the entry leading to the parent folder
            FolderEntry entry = new FolderEntry(3, "..");
            entry.setParentPath(folder.getParent());
            entries.add(entry);
        }
        File[] files = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        // listFiles returns null when the folder cannot be read or is not a directory, which
        // leaves at most the ".." row.
        if (files != null) {
            Arrays.sort(files, new FileNameComparator());
            for (File file : files) {
                // Type 1 is a visible folder, type 2 a hidden one
                FolderEntry entry = new FolderEntry(1, file.getName());
                // Each row keeps the path of the folder being listed, so a click can rebuild the
                // row's own path.
                entry.setParentPath(folder.getAbsolutePath());
                if (!file.isDirectory()) {
                    continue;
                } else if (file.isHidden()) {
                    if (!showHidden) {
                        continue;
                    }
                    entry.setType(2);
                }
                entries.add(entry);
            }
        }
        return entries;
    }

    private void initViews() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String downloadFolder = sharedPreferences.getString("f", StoragePaths.getDefaultDownloadDir(false));
        File rootPath = new File(downloadFolder);
        // A stored folder that no longer exists is reset to the default, which is opened, and the
        // user is told.
        if (!rootPath.exists()) {
            sharedPreferences.edit().putString("f", StoragePaths.getDefaultDownloadDir(true)).apply();
            rootPath = new File(StoragePaths.getDefaultDownloadDir(false));
            Toast.makeText(this, R.string.error_destination_folder, Toast.LENGTH_LONG).show();
        }
        // Every fresh setup starts with hidden folders not shown.
        showHidden = false;
        pathView = (TextView) findViewById(R.id.root_directory);
        pathView.setText(rootPath.getAbsolutePath());
        listView = (ListView) findViewById(R.id.list_view_select_download_folder);
        listView.setOnItemClickListener(itemClickListener);
        loadFolder(rootPath.getAbsolutePath());
        Button sdButton = (Button) findViewById(R.id.button_sd);
        sdButton.setOnClickListener(sdListener);
        Button selectButton = (Button) findViewById(R.id.button_select);
        selectButton.setOnClickListener(selectListener);
        Button cancelButton = (Button) findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(cancelListener);
        levelUpButton = (Button) findViewById(R.id.button_level_up);
        levelUpButton.setOnClickListener(levelUpListener);
    }

    private void loadFolder(String folder) {
        listView.setEnabled(false);
        File current = new File(folder);
        // This is null on the first call, which comes from initViews before it looks the button
        // up. The level-up state is therefore set only from the next load on.
        if (levelUpButton != null) {
            if (current.getParent() == null) {
                levelUpButton.setEnabled(false);
            } else {
                levelUpButton.setEnabled(true);
            }
        }
        ArrayList<FolderEntry> entries = listEntries(current, showHidden);
        // A new adapter is built for each jump, replacing the previous one together with its list.
        adapter = new FolderListAdapter(this, R.layout.select_download_folder_listview_item, entries);
        listView.setAdapter(adapter);
        pathView.setText(current.getAbsolutePath());
        // Black undoes any red left from showing a missing folder.
        pathView.setTextColor(Color.BLACK);
        listView.setEnabled(true);
    }

    private void showInvalidFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_invalid_root_directory);
        // This button only closes the dialog and leaves the user in the picker, while the other
        // one closes the picker without saving anything.
        builder.setPositiveButton(R.string.select_new, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog cannot be cancelled, so one of its two buttons must be pressed.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.use_sd, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showNewFolderDialog() {
        final EditText editText = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.folder_name);
        builder.setView(editText);
        builder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String currentRoot = pathView.getText().toString();
                // A separator is added only when it is missing, so "/a" with the name "b" gives
                // "/a/b". An empty name points at the current folder, so if that folder exists,
                // the user gets the already-exists message.
                currentRoot = !currentRoot.endsWith(File.separator) ?
                        currentRoot + File.separator : currentRoot;
                File newFile = new File(currentRoot + editText.getText().toString());
                if (newFile.exists()) {
                    Toast.makeText(SelectDownloadFolder.this, R.string.error_folder_exist, Toast.LENGTH_LONG).show();
                } else {
                    // mkdir makes one level only and returns false if the parent is missing or
                    // cannot be written to. On success, the picker moves into the new folder.
                    if (newFile.mkdir()) {
                        Toast.makeText(SelectDownloadFolder.this, R.string.folder_created, Toast.LENGTH_LONG).show();
                        loadFolder(newFile.getAbsolutePath());
                    } else {
                        Toast.makeText(SelectDownloadFolder.this, R.string.error_create_folder, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showPermissionRationale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.read_permissions);
        builder.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                // The answer arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(SelectDownloadFolder.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, EML.REQUEST_STORAGE_PERMISSION);
            }
        });
        // The dialog cannot be cancelled, so the only way on is the permission request itself.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void toggleHidden() {
        showHidden = !showHidden;
        // The current folder is reloaded from pathView with the new flag before the menu title is
        // updated.
        loadFolder(pathView.getText().toString());
        updateHiddenMenuTitle();
    }

    private void updateHiddenMenuTitle() {
        // The title names what the next tap will do: hide while hidden folders are shown, show
        // otherwise.
        optionsMenu.findItem(R.id.menu_show_hide_hidden)
                .setTitle(showHidden ?
                        R.string.select_audiobooks_folder_activity_menu_hide_hidden :
                        R.string.select_audiobooks_folder_activity_menu_show_hidden);
    }

    /**
     * Unlike the select button, this only checks that the path exists and saves nothing. A missing
     * path brings up the invalid-folder dialog instead of closing.
     */
    private void closeIfValid() {
        File destination = new File(pathView.getText().toString());
        if (destination.exists()) {
            finish();
        } else {
            showInvalidFolderDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same check, so a missing folder keeps the screen open.
        closeIfValid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_download_folder);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.download_folder_activity_title);
        }
        // Below M, the permission is granted at install, so the views are set up at once.
        // Otherwise they wait until the request is answered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            showPermissionRationale();
        } else {
            initViews();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_audiobooks_folder_activity_menu, menu);
        optionsMenu = menu;
        // The menu is stored first because updateHiddenMenuTitle reads it.
        updateHiddenMenuTitle();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Up closes the screen directly, without the existence check that back and the close
            // item use.
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.menu_show_hide_hidden:
                toggleHidden();
                result = true;
                break;
            case R.id.menu_new_folder:
                showNewFolderDialog();
                result = true;
                break;
            case R.id.menu_close:
                closeIfValid();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        switch (requestCode) {
            case EML.REQUEST_STORAGE_PERMISSION:
                // Any refusal closes the picker. initViews runs only when every grant is given, or
                // when the array is empty and the loop does nothing.
                for (int grant : grants) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        finish();
                        return;
                    }
                }
                initViews();
                break;
        }
    }

    /**
     * Orders folders by name ignoring case.
     */
    private class FileNameComparator implements Comparator<File> {

        /**
         * Names that differ only in case compare as equal, and Arrays.sort keeps such folders in
         * the order listFiles returned them.
         */
        public int compare(File file1, File file2) {
            return compareNames(file1, file2);
        }

        public int compareNames(File file1, File file2) {
            return file1.getName().compareToIgnoreCase(file2.getName());
        }
    }

}
