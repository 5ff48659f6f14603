/*
 * Confirm handler for the filter dialog. It shows the clear-filter icon when at least one filter
 * is selected and the plain filter icon when none is. It then builds a fresh MyTask with argument
 * 0, stores it in Statistic's mt field and executes it.
 */
package com.brivovia.android;

import android.content.DialogInterface;
import android.widget.ImageView;

class Statistic$31 implements DialogInterface.OnClickListener {
    final Statistic this$0;

    Statistic$31(Statistic statistic) {
        super();
        this.this$0 = statistic;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.this$0.selectedFilters.size() > 0) {
            ImageView filterView = (ImageView) this.this$0.findViewById(R.id.filter);
            filterView.setImageResource(R.drawable.ic_clear_filter);
        }
        else {
            ImageView filterView = (ImageView) this.this$0.findViewById(R.id.filter);
            filterView.setImageResource(R.drawable.ic_filter);
        }

        // The task is rebuilt and rerun on every confirm, so the new selectedFilters take effect
        // even when the selection did not change.
        this.this$0.mt = this.this$0.new MyTask(0);
        this.this$0.mt.execute(new Void[0]);
    }
}
