/*
 * Requests an ad for the given banner as soon as it is built, then passes pause, resume and
 * destroy calls on to that banner.
 */
package es.daldara.apkpackageviewer.util;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads an ad into the settings' banner and passes the activity's lifecycle on to it.
 */
public class AdController {

    private final AdView adView;

    public AdController(AdView adView) {
        this.adView = adView;
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void pauseAd() {
        adView.pause();
    }

    public void resumeAd() {
        adView.resume();
    }

    public void destroyAd() {
        adView.destroy();
    }
}
