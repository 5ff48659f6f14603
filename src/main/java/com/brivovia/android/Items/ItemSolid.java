/*
 * Pairs a SprSolid reference with a float value and two int codes, rate and unit. The SprSolid is
 * referenced, not copied.
 */
package com.brivovia.android.Items;

public class ItemSolid {

    public SprSolid spr;
    public float value;
    public int rate, unit;

    public ItemSolid(SprSolid spr, float value, int rate, int unit){
        this.spr = spr;
        this.value = value;
        this.rate = rate;
        this.unit = unit;
    }
}
