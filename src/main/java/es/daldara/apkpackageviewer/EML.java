/*
 * Lists the installed packages and offers per-package actions: share or save the APK, open system
 * settings, launch, open the store page, or uninstall. A PackageLoader thread fills the static
 * apps list from the PackageManager, then posts to the main-thread handler to build or re-sort the
 * PackageListAdapter, restore the scroll position and enable search. The query, sort order and
 * system-package flag are shared by the search view, the options menu, a preference listener and
 * the loader, and are saved across recreation. APK copies run in ApkCopyTask, and a copy waiting
 * for storage permission is resumed from the permission result.
 */
package es.daldara.apkpackageviewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import es.daldara.apkpackageviewer.util.SortOrderDialog;
import es.daldara.apkpackageviewer.util.StoragePaths;
import es.daldara.apkpackageviewer.settings.SettingsActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class EML extends Activity implements PackageListAdapter.ItemClickListener {

    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 35313;

    /**
     * Milliseconds before a reload starts from onResume, and before the list is revealed once the
     * adapter is posted.
     */
    private static final int REFRESH_DELAY = 313;
    /**
     * Milliseconds the search view waits before the saved query is written back into it.
     */
    private static final int QUERY_RESTORE_DELAY = 111;
    private static final String SORT_ORDER_DIALOG_TAG = "so";

    private static final String EXTRA_POSITION = "pos";
    private static final String EXTRA_QUERY = "str";
    private static final String EXTRA_SORT_ORDER = "srt";
    private static final String EXTRA_SHOW_SYSTEM = "sys";
    private static final String KEY_TEMP_SORT_ORDER = "ts";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private PackageListAdapter adapter;
    /**
     * Static, so the loaded list outlives activity recreation; onCreate clears it only on a fresh
     * start, and the loader rebuilds it when the package count differs.
     */
    private static ArrayList<PackageItem> apps = null;
    private PackageLoader loader;
    private Handler handler;
    private String query;
    /**
     * First visible row, saved in onSaveInstanceState and scrolled to once the adapter is in
     * place.
     */
    private int position;
    private MenuItem searchItem;
    private boolean showSystem;
    /**
     * While true, text changes reported by the search view cannot replace a restored query;
     * cleared after QUERY_RESTORE_DELAY.
     */
    private boolean ignoreQuery;
    private String sortOrder;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    /**
     * Item and mode of a copy held back until the storage permission result arrives.
     */
    private PackageItem pendingApp;
    private boolean pendingShareMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Restored state takes priority over preferences, so recreation keeps the current sort,
        // filter and system toggle.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(EXTRA_POSITION, 0);
            query = savedInstanceState.getString(EXTRA_QUERY, "");
            sortOrder = savedInstanceState.getString(EXTRA_SORT_ORDER, getString(R.string.default_sort_order));
            showSystem = savedInstanceState.getBoolean(EXTRA_SHOW_SYSTEM, false);
            ignoreQuery = true;
        } else {
            apps = null;
            position = 0;
            query = "";
            ignoreQuery = false;

            showSystem = prefs.getBoolean(getString(R.string.key_system_apps), false);
            sortOrder = prefs.getString(getString(R.string.key_sort_order), getString(R.string.default_sort_order));

            // Seeds the temporary sort key before initialize registers the listener, so this write
            // triggers no re-sort.
            prefs.edit()
                    .putString(KEY_TEMP_SORT_ORDER, sortOrder)
                    .apply();
        }

        initialize();
    }

    public void initialize() {
        progressBar = findViewById(R.id.progressBar);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        handler = new Handler(Looper.getMainLooper());
        // The first load runs without refresh, so it builds a new adapter; onResume starts another
        // load only after this one sets loader back to null.
        loader = new PackageLoader();
        loader.start();

        // Key f holds the copy destination folder; if the stored folder no longer exists, it is
        // replaced by the default and the user is told.
        String downloadDir = prefs.getString("f",
                StoragePaths.getDefaultDownloadDir(false));
        if (!new File(downloadDir).exists()) {
            prefs.edit()
                    .putString("f",
                            StoragePaths.getDefaultDownloadDir(true))
                    .apply();
            Toast.makeText(this, R.string.error_destination_folder, Toast.LENGTH_LONG)
                    .show();
        }

        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
                                                  final String key) {
                // Reacts only to the temporary sort key, and only after packages are loaded; the
                // re-sort and refilter are posted to the main looper, where the adapter is used.
                if (key.equals(KEY_TEMP_SORT_ORDER) && (apps != null)) {
                    sortOrder = sharedPreferences.getString(KEY_TEMP_SORT_ORDER,
                            getString(R.string.default_sort_order));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.sortBy(sortOrder);
                            adapter.getFilter().filter(query);
                        }
                    });
                }
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void onItemClick(final int index, View view) {
        // The index points into the shared apps list, and each case number matches the row order
        // built in ActionMenu.
        final PackageItem item = apps.get(index);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        copyApk(index, true);
                        break;
                    case 1:
                        openAppSettings(item.getPackageName());
                        break;
                    case 2:
                        launchApp(item.getPackageName());
                        break;
                    case 3:
                        openInPlayStore(item.getPackageName());
                        break;
                    case 4:
                        copyApk(index, false);
                        break;
                    case 5:
                        uninstallApp(index);
                        break;
                    default:
                        break;
                }
            }
        };

        new ActionMenu(this, onClickListener)
                .show();
    }

    @Override
    public void onDownloadClick(int position, View view) {
        // Behaves like the menu's copy action: saves to the download folder without sharing.
        copyApk(position, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem item = menu.findItem(R.id.menu_system_packages);
        if (showSystem) {
            item.setChecked(true);
            item.setTitle(R.string.hide_system_packages);
        } else {
            item.setChecked(false);
            item.setTitle(R.string.show_system_packages);
        }

        searchItem = menu.findItem(R.id.menu_search);
        // Search stays disabled until the loader has built the adapter and turns it back on.
        searchItem.setEnabled(false);

        final SearchView searchView = (SearchView) searchItem.getActionView();
        View.OnFocusChangeListener onFocusChangeListener =
                new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(final View view, final boolean hasFocus) {
                        // On losing focus the keyboard is hidden, and the view collapses only when
                        // the query is blank, so an active filter stays visible.
                        if (!hasFocus) {
                            hideKeyboard(view);
                            if (query.trim().isEmpty()) {
                                searchItem.collapseActionView();
                            }
                        }
                    }
                };
        searchView.setOnFocusChangeListener(onFocusChangeListener);
        searchView.setOnQueryTextFocusChangeListener(onFocusChangeListener);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Returns early before the adapter exists and during restore, so the saved query
                // is kept.
                if ((adapter == null) || ignoreQuery) return true;
                query = newText;
                adapter.getFilter().filter(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                EML.this.query = query;
                adapter.getFilter().filter(query);
                hideKeyboard(searchView);
                return true;
            }
        });

        // Looks up the platform's search close button by resource name; clicking it collapses the
        // view and clears the filter.
        ImageView closeButton = searchView.findViewById(
                searchView.getContext()
                        .getResources()
                        .getIdentifier("android:id/search_close_btn", null, null)
        );
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchItem.collapseActionView();
                query = "";
                adapter.getFilter().filter(query);
            }
        });

        // After QUERY_RESTORE_DELAY the guard is lifted and the saved query is put back; setQuery
        // then reaches onQueryTextChange, which applies the filter if the adapter exists.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ignoreQuery = false;
                searchView.setQuery(query, false);
            }
        }, QUERY_RESTORE_DELAY);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (prefsListener != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
            prefsListener = null;
        }

        // getExternalCacheDir can return null when shared storage is unavailable, so any failure
        // while clearing the shared copies is ignored.
        try {
            deleteCachedApks();
        } catch (Exception e) {
            // ignored
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                onSearchRequested();
                break;

            case R.id.menu_system_packages:
                // Toggles the check mark and the flag; without an adapter only the flag changes,
                // and the loader applies it when it builds the adapter.
                item.setChecked(!item.isChecked());
                showSystem = item.isChecked();
                if (adapter != null) {
                    adapter.setShowSystemApps(showSystem);
                    adapter.getFilter().filter(query);

                    // The title swap waits 300 ms after the refilter.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (item.isChecked()) {
                                item.setTitle(R.string.hide_system_packages);
                            } else {
                                item.setTitle(R.string.show_system_packages);
                            }
                        }
                    }, 300);
                }
                break;

            case R.id.menu_sort_order:
                new SortOrderDialog().show(getFragmentManager(), SORT_ORDER_DIALOG_TAG);
                break;

            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;

            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Every requested permission must be granted. The retried copy keeps the pending
            // share mode.
            for (int i : grantResults) {
                if (i != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.no_permissions, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            }
            new ApkCopyTask(pendingShareMode).execute(pendingApp);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A non-null loader means a load is still running; otherwise a refreshing reload is
        // scheduled, so packages installed or removed in the meantime are picked up.
        if (loader == null) {
            loadAppsDelayed(REFRESH_DELAY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Skipped if initialize never ran; the query is saved trimmed.
        if (recyclerView != null) {
            outState.putInt(EXTRA_POSITION,
                    ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .findFirstVisibleItemPosition());
            outState.putString(EXTRA_QUERY, query.trim());

            outState.putBoolean(EXTRA_SHOW_SYSTEM, showSystem);
            outState.putString(EXTRA_SORT_ORDER, sortOrder);
        }

        super.onSaveInstanceState(outState);
    }

    private void deleteCachedApks() {
        // Removes APK copies made for sharing, matching the extension in any letter case, so
        // App.APK also matches; listFiles returns null when the folder cannot be listed.
        File[] files = getExternalCacheDir().listFiles(new FileFilter() {
            @Override
            public boolean accept(final File file) {
                return file.isFile()
                        && file.getName()
                        .toLowerCase()
                        .endsWith(".apk");
            }
        });
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private void loadAppsDelayed(int delay) {
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The reload uses refresh mode, so after a count change an existing adapter is
                // re-sorted rather than replaced.
                loader = new PackageLoader(true);
                loader.start();
            }
        }, delay);
    }

    private void openInPlayStore(String packageName) {
        // Tries the market scheme first; if no activity handles it, ActivityNotFoundException
        // falls back to the web page.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void launchApp(String packageName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        // Packages without a launcher activity give null here and get a toast instead.
        if (intent == null) {
            Toast.makeText(this, getString(R.string.could_not_launch), Toast.LENGTH_SHORT).show();
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void copyApk(int position, boolean shareMode) {
        // Runtime permission checks exist only from API 23; on earlier releases the permission is
        // granted at install. The chosen item and mode are kept in pendingApp and
        // pendingShareMode for onRequestPermissionsResult.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)) {
            requestStoragePermission();
            pendingApp = apps.get(position);
            pendingShareMode = shareMode;
        } else {
            // Permission is already held or not checked at runtime, so the copy starts at once.
            new ApkCopyTask(shareMode).execute(apps.get(position));
        }
    }

    private void uninstallApp(int position) {
        Uri uri = Uri.parse("package:" + apps.get(position).getPackageName());
        // ACTION_DELETE with a package URI hands the uninstall to the system; the next onResume
        // reload notices the changed package count.
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        startActivity(intent);
    }

    /**
     * Shows a non-cancelable explanation first; the system permission request is sent only when
     * the user confirms.
     */
    private void requestStoragePermission() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.write_permissions);
        alertDialog.setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                ActivityCompat.requestPermissions(
                        EML.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_STORAGE_PERMISSION);
            }
        });
        alertDialog.setCancelable(false);
        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    /**
     * Returns true when the destination holds the file, including when a file with that name
     * already exists, which is reused without copying. A trailing separator is added to the
     * folder, and a null or empty name falls back to the source name: folder out, a null name and
     * source base.apk give out/base.apk. A missing source or a failed file creation returns false.
     */
    private boolean copyFile(String source, String destinationFolder, String destinationName) {
        boolean success = false;
        File sourceFile = new File(source);
        if (!sourceFile.exists()) return false;

        if (!destinationFolder.endsWith(File.separator)) {
            destinationFolder = destinationFolder + File.separator;
        }
        File destination;
        if ((destinationName != null) && !destinationName.isEmpty()) {
            destination = new File(destinationFolder + destinationName);
        } else {
            destination = new File(destinationFolder + sourceFile.getName());
        }
        if (destination.exists()) {
            Log.w("EML", "File already exists, using that one");
            success = true;
        } else {
            try {
                if (!destination.createNewFile()) return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            FileChannel sourceChannel = null;
            FileChannel destinationChannel = null;
            try {
                sourceChannel = new FileInputStream(sourceFile).getChannel();
                destinationChannel = new FileOutputStream(destination).getChannel();
                // Copies the full source size in one transfer from offset 0; both channels are
                // closed in finally, even when the copy fails.
                destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (sourceChannel != null) {
                    try {
                        sourceChannel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (destinationChannel != null) {
                    try {
                        destinationChannel.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return success;
    }

    private void openAppSettings(String packageName) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around a background copy of the first
     * PackageItem; shareMode defaults to false, which saves to the download folder.
     */
    private class ApkCopyTask extends AsyncTask<PackageItem, Void, String> {

        boolean shareMode = false;

        ApkCopyTask() {
        }

        ApkCopyTask(boolean shareMode) {
            this.shareMode = shareMode;
        }

        @Override
        protected String doInBackground(PackageItem[] params) {
            return copyInBackground(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onCopyFinished(result);
        }

        @Override
        protected void onPreExecute() {
            recyclerView.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        protected String copyInBackground(PackageItem[] apps) {
            PackageItem app = apps[0];
            Log.i("EML", "Copying APK: " + app.getApkFile());

            String path;
            if (shareMode) {
                // Share copies go to the external cache, which onDestroy clears; saved copies go
                // to the configured download path.
                path = getExternalCacheDir().getAbsolutePath() + File.separator;
            } else {
                path = StoragePaths.getDownloadPath(EML.this);
            }
            String apkName = app.buildFileName(EML.this);

            // Yields the full destination path on success, or null when the item has no APK file
            // or the copy fails.
            if ((app.getApkFile() != null)
                    && copyFile(app.getApkFile().getAbsolutePath(), path, apkName)) {
                return path + apkName;
            } else {
                return null;
            }
        }

        protected void onCopyFinished(String result) {
            recyclerView.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            // A failed share falls through to the failure toast. For sharing, the cache file is
            // exposed through FileProvider as a content URI, and the read grant lets the chosen
            // app open it.
            if (shareMode && result != null) {
                Uri apkUri = FileProvider.getUriForFile(
                        EML.this,
                        "cat.jima.apkpackageviewer.fileprovider",
                        new File(result));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("*/*");
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, apkUri);
                startActivity(
                        Intent.createChooser(
                                shareIntent, "Share APK using"));
            } else {
                if (result == null) {
                    Toast.makeText(EML.this, R.string.apk_copy_failure, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The success toast names the download folder, not the file.
                    String information = String.format(getString(R.string.apk_copy_ok),
                            StoragePaths.getDownloadPath(EML.this));
                    Toast.makeText(EML.this, information, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

    private class PackageLoader extends Thread {

        private boolean refresh;

        PackageLoader() {
            refresh = false;
        }

        PackageLoader(boolean refresh) {
            this.refresh = refresh;
        }

        private boolean loadPackages() {
            boolean dataChanged = false;
            // Created on the first load; later loads clear and refill the same list object, which
            // an adapter may already hold.
            if (apps == null) {
                apps = new ArrayList<>();
            }

            PackageManager manager = getPackageManager();
            List<PackageInfo> packages = manager.getInstalledPackages(0);
            // Reload only when the number of installed packages has changed
            if (packages.size() != apps.size()) {
                apps.clear();
                for (PackageInfo packageInfo : packages) {
                    apps.add(new PackageItem(manager, packageInfo));
                    // An interrupted load leaves the list empty but still reports a change.
                    if (isInterrupted()) {
                        apps.clear();
                        break;
                    }
                }
                dataChanged = true;
            }

            return dataChanged;
        }

        @Override
        public void run() {
            boolean dataChanged = loadPackages();
            // Refresh mode re-sorts and refilters the existing adapter; a non-refresh load that
            // changed data, or any load while no adapter exists, builds a new adapter.
            if (dataChanged && refresh) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.sortBy(sortOrder);
                        adapter.getFilter().filter(query);
                    }
                });
            } else if (dataChanged || (adapter == null)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter = new PackageListAdapter(apps);
                        adapter.setClickListener(EML.this);
                        adapter.setShowSystemApps(showSystem);
                        adapter.sortBy(sortOrder);
                        adapter.getFilter().filter(query);
                        recyclerView.setAdapter(adapter);
                    }
                });
                // The reveal is posted REFRESH_DELAY later, so the adapter set above is in place
                // before scrolling to the saved row and enabling search.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.getLayoutManager()
                                .scrollToPosition(position);
                        recyclerView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        searchItem.setEnabled(true);
                    }
                }, REFRESH_DELAY);
            }
            // Clearing loader lets the next onResume start a new load.
            loader = null;
        }
    }
}
