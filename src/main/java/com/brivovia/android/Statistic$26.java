/*
 * Gson TypeToken subclass whose type argument lets Gson deserialize into MyRecordBottle for
 * Statistic.
 */
package com.brivovia.android;

import com.brivovia.android.Items.MyRecordBottle;
import com.google.gson.reflect.TypeToken;

class Statistic$26 extends TypeToken<MyRecordBottle> {
    final Statistic this$0;

    Statistic$26(Statistic statistic) {
        super();
        this.this$0 = statistic;
    }
}
