// Stand-in for the ad service's interstitial (ads are not served here): it counts as loaded once
// requested and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class f {
    private boolean loaded;

    public f(Context context) {
    }

    /** Ad unit id. */
    public void a(String adUnitId) {
    }

    /** Loads an ad. */
    public void a(AdRequest request) {
        loaded = true;
    }

    /** Is an ad loaded. */
    public boolean a() {
        return loaded;
    }

    /** Shows the ad. */
    public void b() {
    }
}
