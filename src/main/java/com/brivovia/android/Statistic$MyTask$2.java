/*
 * RecyclerView scroll listener that pages in more data. On each downward scroll it copies the
 * layout manager's visible child count, total item count and first visible position into
 * Statistic's fields. When loading is set and the last item is in view, it calls loadMore and
 * refreshes the days adapter.
 */
package com.brivovia.android;

import android.support.v7.widget.RecyclerView;

class Statistic$MyTask$2 extends RecyclerView.OnScrollListener {
    final Statistic.MyTask this$1;

    Statistic$MyTask$2(Statistic.MyTask task) {
        super();
        this.this$1 = task;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Only downward scrolls (positive dy) can reach the end of the list, so upward scrolls are
        // ignored.
        if(dy > 0) {
            this.this$1.this$0.childCount = this.this$1.this$0.mManager.getChildCount();
            this.this$1.this$0.chartSpanDays = this.this$1.this$0.mManager.getItemCount();
            this.this$1.this$0.minDayKey = this.this$1.this$0.mManager.findFirstVisibleItemPosition();
            // E.g. 7 visible children starting at position 23 of 30 items gives 23 + 7 = 30 >= 30,
            // so the next page loads.
            if(this.this$1.this$0.loading && this.this$1.this$0.childCount + this.this$1.this$0.minDayKey >= this.this$1.this$0.chartSpanDays) {
                Statistic.access$2600(this.this$1.this$0);
                this.this$1.this$0.loadMore();
                this.this$1.this$0.adpapter_days.notifyDataSetChanged();
            }
        }
    }
}
