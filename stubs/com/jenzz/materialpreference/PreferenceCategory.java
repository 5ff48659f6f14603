// Stand-in for com.jenzz.materialpreference.PreferenceCategory (Material-styled preference, not served): the
// platform's android.preference.PreferenceCategory with the constructors the preference XML inflater uses.
package com.jenzz.materialpreference;

import android.content.Context;
import android.util.AttributeSet;

public class PreferenceCategory extends android.preference.PreferenceCategory {
    public PreferenceCategory(Context context) {
        super(context);
    }

    public PreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
