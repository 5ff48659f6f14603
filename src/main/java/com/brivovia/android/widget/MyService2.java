/*
 * Creates a MyFactory2 from the application context and the binding intent for any widget list
 * bound to this service.
 */
package com.brivovia.android.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class MyService2 extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new MyFactory2(this.getApplicationContext(), intent));
    }
}
