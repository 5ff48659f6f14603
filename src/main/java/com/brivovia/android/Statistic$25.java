/*
 * Gson TypeToken subclass whose type argument lets Gson deserialize into MyRecordNappy for
 * Statistic.
 */
package com.brivovia.android;

import com.brivovia.android.Items.MyRecordNappy;
import com.google.gson.reflect.TypeToken;

class Statistic$25 extends TypeToken<MyRecordNappy> {
    final Statistic this$0;

    Statistic$25(Statistic statistic) {
        super();
        this.this$0 = statistic;
    }
}
