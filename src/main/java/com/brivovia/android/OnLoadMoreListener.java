/*
 * Single-method callback; implementers put their work in the no-argument onLoadMore.
 */
package com.brivovia.android;

public interface OnLoadMoreListener {

    public abstract void onLoadMore();
}
