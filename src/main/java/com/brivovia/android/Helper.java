package com.brivovia.android;

import android.content.Context;
import android.widget.Toast;

/**
 * Colours and icons of schedule labels, and a short message for the user. LABEL.COLOR and
 * LABEL.ICON (and the same columns of SCHEDULE) store positions in these arrays, so their order
 * must not change; the label seed (R.array.label_color / label_icon) uses positions 0 to 5.
 */
public class Helper {
    public static int[] color = {
            R.color.label_color_0,
            R.color.label_color_1,
            R.color.label_color_2,
            R.color.label_color_3,
            R.color.label_color_4,
            R.color.label_color_5
    };

    public static int[] icons = {
            R.drawable.label_icon_0,
            R.drawable.label_icon_1,
            R.drawable.label_icon_2,
            R.drawable.label_icon_3,
            R.drawable.label_icon_4,
            R.drawable.label_icon_5
    };

    /** Small (status bar) icons at the same positions as icons. */
    public static int[] icons_notifi = {
            R.drawable.notifi_icon_0,
            R.drawable.notifi_icon_1,
            R.drawable.notifi_icon_2,
            R.drawable.notifi_icon_3,
            R.drawable.notifi_icon_4,
            R.drawable.notifi_icon_5
    };

    public static void displayMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
