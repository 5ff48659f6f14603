/*
 * Multi-choice dialog listener that keeps Statistic's selectedFilters list and checkedFilters
 * array in step with each tick or untick the user makes in the filter dialog.
 */
package com.brivovia.android;

import android.content.DialogInterface;

class Statistic$30 implements DialogInterface.OnMultiChoiceClickListener {
    final Statistic this$0;
    /**
     * Maps each dialog row position to its filter id; the same position also indexes
     * checkedFilters.
     */
    final Integer[] filterIds;

    Statistic$30(Statistic statistic, Integer[] filterIds) {
        super();
        this.this$0 = statistic;
        this.filterIds = filterIds;
    }

    @Override
    public void onClick(DialogInterface dialog, int pos, boolean selected) {
        if (selected) {
            this.this$0.selectedFilters.add(this.filterIds[pos]);
            this.this$0.checkedFilters[pos] = true;
        }
        else {
            // Removes by the index found with indexOf, so the Integer id is never read as a list
            // position.
            this.this$0.selectedFilters.remove(this.this$0.selectedFilters.indexOf(this.filterIds[pos]));
            this.this$0.checkedFilters[pos] = false;
        }
    }
}
