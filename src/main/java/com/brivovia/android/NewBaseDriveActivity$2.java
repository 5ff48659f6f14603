/*
 * Dialog button listener with an empty onClick, so clicking runs no code of its own.
 */
package com.brivovia.android;

import android.content.DialogInterface;

class NewBaseDriveActivity$2 implements DialogInterface.OnClickListener {


    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

}
