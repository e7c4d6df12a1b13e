/*
 * Stand-in for the ad service's banner view, which this build cannot have: a plain, empty view
 * with the members the app calls. It loads and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Does nothing here; the SDK's destroy releases the banner.
     */
    public void destroy() {
    }
}
