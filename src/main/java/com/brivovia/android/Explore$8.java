/*
 * Click listener that starts the AddBaby activity from the Explore's activity field, passing a
 * "baby" extra set to an empty string.
 */
package com.brivovia.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

class Explore$8 implements View.OnClickListener {
	/* synthetic */ final Explore this$0;

	Explore$8(Explore explore) {
		this.this$0 = explore;
	}

	@Override
	public void onClick(View view) {
		Boolean b=false;
			Intent intent = new Intent(this$0.activity, AddBaby.class);
			Bundle b1 = new Bundle();
			b1.putString("baby", "");
			intent.putExtras(b1);
			this$0.activity.startActivity(intent);

	}
}
