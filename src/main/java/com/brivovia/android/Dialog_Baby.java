/*
 * Stores the Context passed to its constructor and has no other behaviour.
 */
package com.brivovia.android;

import android.content.Context;

public class Dialog_Baby{
    Context context;
    public Dialog_Baby(Context c){
        this.context=c;
    }
}
