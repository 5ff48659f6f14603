/*
 * Covers two entry checks: the SyncBroad receiver, which must do nothing without a family key and
 * must clear google_acc with a toast when Google sign-in fails, and the Premium screen, which must
 * stay unpaid when Play billing is missing or a purchase result is forged. State is read back from
 * the shared preferences, the latest toast and the notification manager.
 */
package com.brivovia.android.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.brivovia.android.Premium;
import com.brivovia.android.R;
import com.brivovia.android.sync.SyncBroad;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The sync receiver's entry checks and the Premium screen on a device without Play billing. */
@RunWith(RobolectricTestRunner.class)
public class SyncAndPremiumTest extends RingBase {

    @Test
    public void syncNeedsTheFamilyKeyAndASignedInGoogleAccount() {
        // Setting google_acc true first makes the check below meaningful: if the receiver returns
        // early without an id_key, the flag is left as it was.
        sp.edit().putBoolean("google_acc", true).commit();
        new SyncBroad().onReceive(ctx, new Intent(ctx, SyncBroad.class));
        assertEquals("no family key: nothing happens", true, sp.getBoolean("google_acc", false));

        sp.edit().putString("id_key", "family-7").commit();
        new SyncBroad().onReceive(ctx, new Intent(ctx, SyncBroad.class));
        // With a family key but no Google account signed in, the receiver clears google_acc, shows
        // the failure toast and posts no notification.
        assertFalse(sp.getBoolean("google_acc", true));
        assertEquals("Google sign in failed", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void premiumStaysUnpaidWithoutBillingOrWithAForgedPurchase() {
        Premium a = open(Premium.class, extras());
        // Without the billing service, the buy button only shows the in_app_support toast.
        a.findViewById(R.id.bay).performClick();
        assertEquals(a.getString(R.string.in_app_support), ShadowToast.getTextOfLatestToast());

        Intent forged = new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"premium\",\"developerPayload\":\"x\",\"purchaseToken\":\"t\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // Passes the unsigned purchase data back as a successful result for request code 1001. It
        // must not set premium, and the buy button must stay visible.
        a.onActivityResult(1001, Activity.RESULT_OK, forged);
        assertFalse(sp.getBoolean("premium", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.bay).getVisibility());
    }
}
