/*
 * Supplies the list widget's rows by creating a MyFactory from the application context and the
 * binding intent.
 */
package com.brivovia.android.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new MyFactory(this.getApplicationContext(), intent));
    }
}
