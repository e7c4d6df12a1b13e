/*
 * Helpers shared by the activity tests. They install packages into Robolectric's package manager,
 * poll until a condition holds, read the rows as the adapter binds them, and check dialogs,
 * permission requests and toasts. Polling is needed because the loader, filter and copy run on
 * other threads. Each wait advances the main looper so their posted results are delivered. Every
 * await asserts afterwards, so a timeout fails with the actual state instead of hanging.
 */
package es.daldara.apkpackageviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Installs packages with real APK files and waits for the app's background work (package loader,
 * filter, copy task), which posts its results to the main looper.
 */
public final class TestSupport {

    /**
     * A condition that waitUntil polls after each looper step.
     */
    interface Check {
        boolean done();
    }

    public static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private TestSupport() {
    }

    /** Installs a package whose APK is a small file; version "1.0", code 7. */
    public static File install(String packageName, String label, boolean system, long updated)
            throws IOException {
        // The file sits in the app's files folder and holds "apk of " plus the package name, so
        // each APK has distinct bytes for the copy tests to compare.
        File apk = new File(RuntimeEnvironment.getApplication().getFilesDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(("apk of " + packageName).getBytes());
        }
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.nonLocalizedLabel = label;
        application.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        // sourceDir points at the real file, so the app's copy and share actions have something to
        // read.
        application.sourceDir = apk.getAbsolutePath();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.versionCode = 7;
        info.lastUpdateTime = updated;
        info.applicationInfo = application;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return apk;
    }

    /** Runs the main looper until the check holds, or about four seconds have passed. */
    public static void waitUntil(Check check) {
        // Ends without error after 400 rounds; callers assert their condition afterwards.
        for (int i = 0; i < 400; i++) {
            // Advances the main looper's clock by 50 ms, running everything posted or delayed up
            // to then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (check.done()) {
                return;
            }
            try {
                // A short real sleep lets background threads make progress between looper steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The names of the list's rows, top to bottom, each bound as the list binds it. */
    public static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> names = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Binds each position into a fresh holder, so rows count whether or not they are laid
            // out on screen; a missing adapter gives no rows.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    public static void awaitRows(final Activity activity, String... expected) {
        final List<String> names = Arrays.asList(expected);
        waitUntil(new Check() {
            @Override
            public boolean done() {
                // Compares the names in order, so the right rows in the wrong order keep it
                // waiting.
                return rows(activity).equals(names);
            }
        });
        assertEquals(names, rows(activity));
    }

    public static Intent awaitStartedActivity(final Activity activity) {
        waitUntil(new Check() {
            @Override
            public boolean done() {
                // peek leaves the intent in place, so the get below still returns it and consumes
                // it.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Checks the permission dialog's message, accepts it, and returns the request's code. */
    public static int acceptPermissionDialog(Activity activity, int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(messageId), shadowOf(dialog).getMessage().toString());
        // Accepting and then idling lets the click's work make the permission request before it is
        // read back.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        return request.requestCode;
    }

    /** Waits for the toast with this text, which may follow earlier ones. */
    public static void assertToast(int resId, Object... args) {
        final String expected = RuntimeEnvironment.getApplication().getString(resId, args);
        waitUntil(new Check() {
            @Override
            public boolean done() {
                // Only the latest toast is compared, so an earlier toast does not block the match.
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }
}
