/* Stand-in for the Facebook Audience Network SDK, which can't be had here: no ad ever loads. */
package com.facebook.ads;

import android.content.Context;
import android.widget.RelativeLayout;

/** An empty banner. */
public class AdView extends RelativeLayout {
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    /**
     * Loads nothing, unlike the SDK, which requests a banner.
     */
    public void loadAd() {
    }
}
