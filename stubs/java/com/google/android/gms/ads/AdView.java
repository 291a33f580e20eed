// Stand-in for the ad service's banner view (ads are not served here): a plain placeholder that
// shows a label once an ad is requested.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Readable on the main screen and on the reader's black background alike.
        setBackgroundColor(0xFFEEEEEE);
        setTextColor(0xFF212121);
    }

    public void loadAd(AdRequest request) {
        setText("Publicidad");
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
