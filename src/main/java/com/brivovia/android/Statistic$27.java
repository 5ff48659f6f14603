/*
 * Gson TypeToken subclass whose type argument lets Gson deserialize into MyRecordPotty for
 * Statistic.
 */
package com.brivovia.android;

import com.brivovia.android.Items.MyRecordPotty;
import com.google.gson.reflect.TypeToken;

class Statistic$27 extends TypeToken<MyRecordPotty> {
    final Statistic this$0;

    Statistic$27(Statistic statistic) {
        super();
        this.this$0 = statistic;
    }
}
