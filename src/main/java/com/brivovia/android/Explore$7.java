/*
 * Dialog button listener that closes the dialog for any button id, keeping a reference to its
 * Explore.
 */
package com.brivovia.android;

import android.content.DialogInterface;

class Explore$7 implements DialogInterface.OnClickListener {
	/* synthetic */ final Explore this$0;

	Explore$7(Explore explore) {
		this.this$0 = explore;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int id) {
		dialogInterface.dismiss();
	}
}
