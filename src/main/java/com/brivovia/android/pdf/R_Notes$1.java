/*
 * Gson TypeToken capturing ArrayList<ImageItem> for deserialization, keeping a reference to its
 * owning R_Notes.
 */
package com.brivovia.android.pdf;

import com.brivovia.android.Items.ImageItem;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class R_Notes$1 extends TypeToken<ArrayList<ImageItem>> {
    final R_Notes notes;

    R_Notes$1(R_Notes notes) {
        super();
        this.notes = notes;
    }
}
