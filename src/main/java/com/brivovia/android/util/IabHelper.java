/*
 * Lists the in-app purchases the bound billing service reports as owned, and consumes purchases,
 * each call on a new background thread. queryInventoryAsync runs queryPurchases, which pages
 * through getPurchases with the continuation token and adds each purchase whose signature verifies
 * with the app's Base64 key to an Inventory. consumeAsync sends one purchase's token to
 * consumePurchase. Both turn a RemoteException or JSONException into a negative helper code in an
 * IabResult, and post the listener call to the main looper through the shared handler.
 * getResponseDesc turns either kind of code into text.
 */
package com.brivovia.android.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * In-app billing (Play billing API 3) on a bound IInAppBillingService: lists the owned purchases,
 * keeping only those whose signature verifies with the app's key, and consumes purchases. The
 * work runs on a background thread; listeners are called on the main thread.
 */
public class IabHelper {
    /**
     * Play's own response codes are zero or positive; the negative codes are the helper's own, and
     * getResponseDesc reads them from a separate table.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * The application context is kept rather than the one passed in, so a helper held by a
     * background thread keeps no Activity alive; only its package name is used.
     */
    private final Context context;
    private final IInAppBillingService service;
    private final String signatureBase64;
    /**
     * Bound to the main looper whatever thread builds the helper, so the posted listener calls run
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, IInAppBillingService service, String base64PublicKey) {
        this.context = ctx.getApplicationContext();
        this.service = service;
        this.signatureBase64 = base64PublicKey;
    }

    /**
     * Starts a new thread per call. The listener gets a fresh Inventory even when the result is an
     * error, and it may then hold the purchases of pages read before the failure.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inv);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    // Only the Purchase constructor throws this, when a page holds purchase data
                    // that is not JSON.
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // A final copy the posted Runnable can capture, since result is assigned on
                // several branches.
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                IabResult result;
                // A Purchase whose JSON lacks purchaseToken has an empty token through optString,
                // so it ends here as well as a null purchase. The listener is then called with
                // that same null or tokenless purchase.
                if (purchase == null || purchase.getToken() == null || purchase.getToken().length() == 0) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token.");
                } else {
                    try {
                        // Billing API version 3, as in queryPurchases. Any non-zero response
                        // becomes the result code; for example, 8 reads "Item not owned" through
                        // getResponseDesc.
                        int response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
                        result = response == BILLING_RESPONSE_RESULT_OK
                                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                                : new IabResult(response, "Error consuming sku " + purchase.getSku());
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                    }
                }
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Fills inv page by page and returns on the first non-OK page, leaving the purchases of
     * earlier pages in inv. RemoteException and JSONException go up to queryInventoryAsync.
     */
    private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Both lists are read in step by index: the i-th signature belongs to the i-th
            // purchase data.
            if (purchaseDataList == null || signatureList == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                String purchaseData = purchaseDataList.get(i);
                String signature = signatureList.get(i);
                // A purchase whose signature does not verify is left out, as if not owned.
                if (Security.verify(Security.generatePublicKey(signatureBase64), purchaseData, signature)) {
                    // Inventory keys purchases by sku, so a later purchase with the same productId
                    // replaces an earlier one.
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
                }
            }
            // A null or empty token ends the loop after this page; a non-empty one fetches the
            // next page.
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() > 0);
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** A readable description of a Play billing response code or an IabHelper error code. */
    public static String getResponseDesc(int code) {
        // The table index equals Play's code, 0 to 8.
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
                + "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");
        // Helper codes count down from -1001, so index = -1001 - code, and the entry is index + 1
        // because of the leading "0:OK". For example, -1002 gives index 1 and "-1002:Bad response
        // received", while -1011 gives index 10, past the last entry, and gets the unknown text.
        if (code <= IABHELPER_REMOTE_EXCEPTION) {
            int index = IABHELPER_REMOTE_EXCEPTION - code;
            if (index >= 0 && index < iabhelperMsgs.length - 1) return iabhelperMsgs[index + 1];
            return String.valueOf(code) + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= iabMsgs.length) {
            return String.valueOf(code) + ":Unknown";
        }
        return iabMsgs[code];
    }
}
