// Stand-in for Google Mobile Ads (an ad service, not rebuilt): a banner slot that stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No ad network is reached: the slot keeps no ad. */
    public void loadAd(AdRequest request) {
    }
}
