/*
 * Dialog button listener with an empty body, so pressing that button changes no filter state in
 * Statistic.
 */
package com.brivovia.android;

import android.content.DialogInterface;

class Statistic$32 implements DialogInterface.OnClickListener {
    final Statistic this$0;

    Statistic$32(Statistic statistic) {
        super();
        this.this$0 = statistic;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
