/*
 * Reads this package's own version name from the package manager and shows it, formatted with
 * R.string.title_version, on the about screen.
 */
package es.daldara.apkpackageviewer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and its version, as the manifest gives it.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the title is still set, with the version left blank.
            version = "";
        }
        TextView versionView = findViewById(R.id.about_version);
        versionView.setText(String.format(getString(R.string.title_version), version));
    }
}
