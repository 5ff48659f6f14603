/*
 * Holds resource tables for schedule labels, plus a toast helper. color, icons and icons_notifi
 * are indexed by integer positions stored in the database, so appending an entry at the end keeps
 * existing rows valid, while inserting one would shift every later position. The small icon for a
 * position is at the same index in icons_notifi; icons and icons_notifi each hold 48 entries,
 * positions 0 to 47. displayMessage just shows a long toast on the given context.
 */
package com.brivovia.android;

import android.content.Context;
import android.widget.Toast;

/**
 * Colours and icons of schedule labels, and a short message for the user. LABEL.COLOR and
 * LABEL.ICON (and the same columns of SCHEDULE) store positions in these arrays, so their order
 * must not change; the label seed (R.array.label_color / label_icon) uses positions 0 to 5, and a
 * new reminder (AddNotifi) starts with icon 47.
 */
public class Helper {
    /**
     * Six entries, so valid COLOR positions are 0 to 5, matching the label seed.
     */
    public static int[] color = {
            R.color.label_color_0,
            R.color.label_color_1,
            R.color.label_color_2,
            R.color.label_color_3,
            R.color.label_color_4,
            R.color.label_color_5
    };

    /**
     * 48 entries, positions 0 to 47; the new-reminder default of 47 is the last one, so a new icon
     * must be appended after it, with its small icon added at the same position in icons_notifi.
     */
    public static int[] icons = {
            R.drawable.label_icon_0,
            R.drawable.label_icon_1,
            R.drawable.label_icon_2,
            R.drawable.label_icon_3,
            R.drawable.label_icon_4,
            R.drawable.label_icon_5,
            R.drawable.label_icon_6,
            R.drawable.label_icon_7,
            R.drawable.label_icon_8,
            R.drawable.label_icon_9,
            R.drawable.label_icon_10,
            R.drawable.label_icon_11,
            R.drawable.label_icon_12,
            R.drawable.label_icon_13,
            R.drawable.label_icon_14,
            R.drawable.label_icon_15,
            R.drawable.label_icon_16,
            R.drawable.label_icon_17,
            R.drawable.label_icon_18,
            R.drawable.label_icon_19,
            R.drawable.label_icon_20,
            R.drawable.label_icon_21,
            R.drawable.label_icon_22,
            R.drawable.label_icon_23,
            R.drawable.label_icon_24,
            R.drawable.label_icon_25,
            R.drawable.label_icon_26,
            R.drawable.label_icon_27,
            R.drawable.label_icon_28,
            R.drawable.label_icon_29,
            R.drawable.label_icon_30,
            R.drawable.label_icon_31,
            R.drawable.label_icon_32,
            R.drawable.label_icon_33,
            R.drawable.label_icon_34,
            R.drawable.label_icon_35,
            R.drawable.label_icon_36,
            R.drawable.label_icon_37,
            R.drawable.label_icon_38,
            R.drawable.label_icon_39,
            R.drawable.label_icon_40,
            R.drawable.label_icon_41,
            R.drawable.label_icon_42,
            R.drawable.label_icon_43,
            R.drawable.label_icon_44,
            R.drawable.label_icon_45,
            R.drawable.label_icon_46,
            R.drawable.label_icon_47
    };

    /** Small (status bar) icons at the same positions as icons. */
    public static int[] icons_notifi = {
            R.drawable.notifi_icon_0,
            R.drawable.notifi_icon_1,
            R.drawable.notifi_icon_2,
            R.drawable.notifi_icon_3,
            R.drawable.notifi_icon_4,
            R.drawable.notifi_icon_5,
            R.drawable.notifi_icon_6,
            R.drawable.notifi_icon_7,
            R.drawable.notifi_icon_8,
            R.drawable.notifi_icon_9,
            R.drawable.notifi_icon_10,
            R.drawable.notifi_icon_11,
            R.drawable.notifi_icon_12,
            R.drawable.notifi_icon_13,
            R.drawable.notifi_icon_14,
            R.drawable.notifi_icon_15,
            R.drawable.notifi_icon_16,
            R.drawable.notifi_icon_17,
            R.drawable.notifi_icon_18,
            R.drawable.notifi_icon_19,
            R.drawable.notifi_icon_20,
            R.drawable.notifi_icon_21,
            R.drawable.notifi_icon_22,
            R.drawable.notifi_icon_23,
            R.drawable.notifi_icon_24,
            R.drawable.notifi_icon_25,
            R.drawable.notifi_icon_26,
            R.drawable.notifi_icon_27,
            R.drawable.notifi_icon_28,
            R.drawable.notifi_icon_29,
            R.drawable.notifi_icon_30,
            R.drawable.notifi_icon_31,
            R.drawable.notifi_icon_32,
            R.drawable.notifi_icon_33,
            R.drawable.notifi_icon_34,
            R.drawable.notifi_icon_35,
            R.drawable.notifi_icon_36,
            R.drawable.notifi_icon_37,
            R.drawable.notifi_icon_38,
            R.drawable.notifi_icon_39,
            R.drawable.notifi_icon_40,
            R.drawable.notifi_icon_41,
            R.drawable.notifi_icon_42,
            R.drawable.notifi_icon_43,
            R.drawable.notifi_icon_44,
            R.drawable.notifi_icon_45,
            R.drawable.notifi_icon_46,
            R.drawable.notifi_icon_47
    };

    /**
     * Toast.makeText needs a thread with a Looper, normally the main thread; LENGTH_LONG keeps the
     * text up for the long toast duration.
     */
    public static void displayMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
