/*
 * Drives EML's per-package actions: the six-entry menu that a row tap opens (share, app info,
 * launch, store page, copy, uninstall), the row's download button, the storage permission flow and
 * cache cleanup on destroy. The setup installs a hidden system package that sorts first. Any
 * mix-up between row positions and full-list indexes would therefore make an action hit the wrong
 * package. Intents are read from Robolectric's record of started activities, and results from
 * toasts and files on disk.
 */
package es.daldara.apkpackageviewer;

import static es.daldara.apkpackageviewer.TestSupport.STORAGE;
import static es.daldara.apkpackageviewer.TestSupport.acceptPermissionDialog;
import static es.daldara.apkpackageviewer.TestSupport.assertToast;
import static es.daldara.apkpackageviewer.TestSupport.awaitRows;
import static es.daldara.apkpackageviewer.TestSupport.awaitStartedActivity;
import static es.daldara.apkpackageviewer.TestSupport.install;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import es.daldara.apkpackageviewer.util.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PackageActionsTest {

    private static final String ALPHA = "com.example.alpha";

    /**
     * Alpha's APK file, kept so that copies can be compared with it byte for byte.
     */
    private File alphaApk;
    private ActivityController<EML> controller;
    private EML activity;

    @Before
    public void startWithPackages() throws Exception {
        alphaApk = install(ALPHA, "Alpha", false, 100);
        install("com.example.beta", "Beta", false, 200);
        // Hidden, but first in the full list: rows and list indexes differ.
        install("com.example.core", "Aardvark", true, 50);
        controller = Robolectric.buildActivity(EML.class).setup();
        activity = controller.get();
        // Rows are in name order. Aardvark sits at index 0 of the full list but is not shown, so
        // row 0 is Alpha at index 1.
        awaitRows(activity, "Alpha", "APK Package Viewer", "Beta");
        // The list is shown, laid out, once the loader's delayed step has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(313));
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Needs the list laid out, which the setup's delayed idle provides; it returns null for a
        // position with no bound view.
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Taps a row and picks one action of the menu it opens. */
    private void chooseAction(int row, int action) {
        row(row).itemView.performClick();
        // The tap opens an item dialog; clickOnItem picks an entry by its position, and idling
        // lets the resulting work run.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowTapOpensTheSixActionsInOrder() {
        row(0).itemView.performClick();
        // Reads the labels straight from the dialog's list adapter, so the check covers order as
        // well as text.
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();

        String[] labels = new String[items.getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.getItem(i).toString();
        }
        assertArrayEquals(new String[]{
                activity.getString(R.string.item_share),
                activity.getString(R.string.item_system_info),
                activity.getString(R.string.item_launch),
                activity.getString(R.string.item_google_play),
                activity.getString(R.string.item_copy_sd_card),
                activity.getString(R.string.item_uninstall_package)}, labels);
    }

    @Test
    public void shareCopiesToTheCacheAndSendsAContentUriOnceStorageIsGranted() throws Exception {
        // Share needs storage permission, so an explanation dialog comes before the request.
        chooseAction(0, 0);
        int requestCode = acceptPermissionDialog(activity, R.string.write_permissions);
        shadowOf(activity).getNextStartedActivity(); // the permission request itself
        grantStorage();
        // The permission is granted both in the shadow and in the callback's result, so the share
        // goes on from onRequestPermissionsResult.
        activity.onRequestPermissionsResult(requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent chooser = awaitStartedActivity(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("cat.jima.apkpackageviewer.fileprovider", uri.getAuthority());
        // The default naming "0,2" gives Alpha_1.0.apk.
        assertTrue(uri.getPath().endsWith("/Alpha_1.0.apk"));
        // Shared APKs are copied into the external cache, not the download folder, as the last
        // assertion checks.
        File shared = new File(activity.getExternalCacheDir(), "Alpha_1.0.apk");
        assertArrayEquals(Files.readAllBytes(alphaApk.toPath()), Files.readAllBytes(shared.toPath()));
        assertFalse(new File(StoragePaths.getDownloadPath(activity), "Alpha_1.0.apk").exists());
    }

    @Test
    public void infoLaunchStoreAndUninstallStartTheirIntents() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = ALPHA;
        launcher.activityInfo.name = ALPHA + ".Main";
        // Registers a launcher activity for Alpha only, so launching Alpha resolves while
        // launching Beta does not.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ALPHA),
                launcher);
        ShadowActivity shadow = shadowOf(activity);

        chooseAction(0, 1);
        Intent info = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.parse("package:" + ALPHA), info.getData());

        chooseAction(0, 2);
        assertEquals(ALPHA + ".Main", shadow.getNextStartedActivity().getComponent().getClassName());

        chooseAction(0, 3);
        assertEquals(Uri.parse("market://details?id=" + ALPHA), shadow.getNextStartedActivity().getData());

        // Index 4 is copy, which the copy tests cover.
        chooseAction(0, 5);
        Intent uninstall = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:" + ALPHA), uninstall.getData());

        // A package without a launcher activity is not started.
        chooseAction(2, 2);
        assertNull(shadow.getNextStartedActivity());
        assertToast(R.string.could_not_launch);
    }

    @Test
    public void copyActionNamesTheApkByTheNamingSetting() throws Exception {
        grantStorage();
        // Naming parts 1 and 3 give the package name and the version code:
        // com.example.alpha_7.apk.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("n", "1,3").commit();
        chooseAction(0, 4);

        String folder = StoragePaths.getDownloadPath(activity);
        // The success toast includes the destination folder, which assertToast formats into the
        // expected text.
        assertToast(R.string.apk_copy_ok, folder);
        assertArrayEquals(Files.readAllBytes(alphaApk.toPath()),
                Files.readAllBytes(new File(folder, ALPHA + "_7.apk").toPath()));
    }

    @Test
    public void rowDownloadCopiesTheApkOrReportsFailure() {
        grantStorage();
        // The row's download button copies at once, without the action menu.
        row(0).itemView.findViewById(R.id.download).performClick();
        String folder = StoragePaths.getDownloadPath(activity);
        assertToast(R.string.apk_copy_ok, folder);
        assertTrue(new File(folder, "Alpha_1.0.apk").isFile());

        // With the source APK gone, the copy cannot succeed; removing the first copy also leaves
        // no earlier file in the folder.
        alphaApk.delete();
        new File(folder, "Alpha_1.0.apk").delete();
        row(0).itemView.findViewById(R.id.download).performClick();
        assertToast(R.string.apk_copy_failure);
    }

    @Test
    public void storagePermissionIsExplainedRequestedAndTheCopyGoesOnWhenGranted() {
        row(0).itemView.findViewById(R.id.download).performClick();
        // Without granted storage, the tap first shows the explanation dialog, and accepting it
        // issues the request.
        int requestCode = acceptPermissionDialog(activity, R.string.write_permissions);

        // A denied result shows the no_permissions toast.
        activity.onRequestPermissionsResult(requestCode, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertToast(R.string.no_permissions);

        grantStorage();
        // The same request code, now granted, resumes the copy of Alpha.
        activity.onRequestPermissionsResult(requestCode, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        String folder = StoragePaths.getDownloadPath(activity);
        assertToast(R.string.apk_copy_ok, folder);
        assertTrue(new File(folder, "Alpha_1.0.apk").isFile());
    }

    @Test
    public void destroyDeletesSharedApksFromTheCache() throws Exception {
        File cache = activity.getExternalCacheDir();
        File apk = new File(cache, "Shared.APK");
        File other = new File(cache, "notes.txt");
        // Two files on the cache's top level: one ending in an upper-case .APK and one that is not
        // an APK.
        assertTrue(apk.createNewFile() && other.createNewFile());

        // Destroy removes the APK whatever the case of its extension and leaves other files in
        // place.
        controller.pause().stop().destroy();
        assertFalse(apk.exists());
        assertTrue(other.exists());
    }
}
