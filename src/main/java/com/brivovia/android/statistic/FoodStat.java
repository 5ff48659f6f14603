/*
 * Pairs an SprSolid with three counts and a total, and orders instances by that total alone.
 */
package com.brivovia.android.statistic;

import android.support.annotation.NonNull;

import com.brivovia.android.Items.SprSolid;

public class FoodStat implements Comparable<FoodStat> {
	
	public SprSolid spr;
	public Integer val3;
	public Integer val1;
	public Integer val0;
	public Integer total;
	/**
	 * The int arguments are boxed into the Integer fields that compareTo relies on.
	 */
	public FoodStat(SprSolid spr, int val3, int val1, int val0, int total) {
		this.spr = spr;
		this.val3 = val3;
		this.val1 = val1;
		this.val0 = val0;
		this.total = total;
	}
	@Override
	public int compareTo(@NonNull FoodStat another) {
		// ascending order by total
		return this.total.compareTo(another.total);
	}
}
