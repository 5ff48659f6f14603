/*
 * Sells and detects one in-app product, SKU "premium", through the Play billing service. Once
 * ownership is confirmed, the code shows the purchased-state text, hides the buy button and stores
 * true under the boolean preference "premium". onCreate binds the billing service, and when the
 * connection arrives GetPurchaseAsyncTask fetches owned items off the main thread and checks each
 * signature. The buy button checks billing support, then launches the store's buy flow with
 * request code 1001, whose result comes back in onActivityResult. A separate chain of IabHelper
 * listeners queries, consumes and marks the same SKU.
 */
package com.brivovia.android;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.brivovia.android.util.IabHelper;
import com.brivovia.android.util.IabResult;
import com.brivovia.android.util.Inventory;
import com.brivovia.android.util.Purchase;
import com.brivovia.android.util.Security;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Premium extends AppCompatActivity {

    private static final String TAG = "com.brivovia.android";
    private String appPackageName;
    private Button buyButton;
    private Toolbar toolbar;
    private SQLiteDatabase db;
    private DB dbs;
    private IabHelper mHelper;
    private SharedPreferences sp;
    /**
     * Pool that RandomString draws from; its length of 36 bounds the index that random.nextInt
     * picks.
     */
    private static final char[] symbols = new char[36];
    /**
     * Set from the binder in onServiceConnected and cleared on disconnect, so it is null until the
     * bind completes; isBillingSupported checks for that.
     */
    IInAppBillingService billingService;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Wraps the raw binder in the AIDL proxy; every billing call below goes through this
            // object.
            billingService = IInAppBillingService.Stub.asInterface(iBinder);

            // Owned purchases can only be queried once the service exists, so the restore check
            // starts here rather than in onCreate.
            GetPurchaseAsyncTask getPurchases = new GetPurchaseAsyncTask(appPackageName);
            getPurchases.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            billingService = null;
        }
    };

    /**
     * First step of the IabHelper chain: a successful "premium" purchase leads to consumeItem,
     * which queries inventory and then consumes it. A failed result stops the chain.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
                return;
            } else if (info.getSku().equals("premium")) {
                consumeItem();
            }

        }
    };

    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Guards against a callback that arrives after the helper has been cleared.
            if (mHelper == null) return;

            if (result.isFailure()) {
                return;
            }

            // Inventory.getPurchase returns a purchase only for an owned SKU, so non-null means
            // the user already has premium.
            boolean premiumDontBuy = (inventory.getPurchase("premium") != null);
            if (premiumDontBuy) {
                TextView textView = (TextView) findViewById(R.id.prem);
                textView.setVisibility(View.VISIBLE);

                AppCompatButton butt = (AppCompatButton) findViewById(R.id.bay);
                butt.setVisibility(View.GONE);

                // commit writes synchronously, so the flag is on disk before the callback returns.
                sp.edit().putBoolean("premium", true).commit();
            }

        }
    };

    /**
     * Second step of the consume chain: a failed query does nothing, and a successful one consumes
     * the "premium" purchase and hands off to consumeFinishedListener.
     */
    IabHelper.QueryInventoryFinishedListener consumeInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
            } else {
                mHelper.consumeAsync(inventory.getPurchase("premium"),
                        consumeFinishedListener);
            }
        }
    };

    /**
     * Last step of the consume chain; only a successful consume updates the screen, shows the
     * toast and sets the preference.
     */
    IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                TextView textView = (TextView) findViewById(R.id.prem);
                textView.setVisibility(View.VISIBLE);

                AppCompatButton butt = (AppCompatButton) findViewById(R.id.bay);
                butt.setVisibility(View.GONE);

                Toast.makeText(Premium.this, getString(R.string.premium_activ), Toast.LENGTH_LONG).show();

                sp.edit().putBoolean("premium", true).commit();
            }
        }
    };

    /**
     * Key that verifyPurchase checks every signature against; if it cannot verify the store's
     * signatures, no purchase is ever accepted.
     */
    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, so reaching the next
     * line means the package is installed.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium);

        appPackageName = getPackageName();

        // The shared database manager must be initialized before getInstance can hand out the
        // database.
        DatabaseManager.initializeInstance(new DB(Premium.this));
        db = DatabaseManager.getInstance().openDatabase();

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(getString(R.string.update_pro));

        // The intent names the Play Store package explicitly because Android refuses to bind a
        // service from an implicit intent on newer versions.
        Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        i.setPackage("com.android.vending");
        bindService(i, serviceConnection,
                BIND_AUTO_CREATE);

        AppCompatButton buy = (AppCompatButton) findViewById(R.id.bay);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isBillingSupported returns false while the service is still connecting, so an
                // early tap shows the message instead of starting a purchase.
                if (!isBillingSupported()) {
                    Helper.displayMessage(Premium.this, getString(R.string.in_app_support));
                } else {
                    purchaseItem("premium");
                }
            }
        });

    }

    /**
     * Linear scan by SKU; a null or empty list gives false, and the first match returns true.
     */
    private boolean checkIfPurchaseIsAvailable(List<AvailablePurchase> list, String sku) {
        if (list == null) {
            return false;
        }

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getSku().equals(sku))
                return true;
        }
        return false;
    }

    private String getPayLoad() {
        RandomString rand = new RandomString(36);
        return rand.nextString();
    }

    /**
     * Asks the service (billing API version 3, type "inapp") for a buy intent carrying a random
     * payload, then starts it. Request code 1001 is the value onActivityResult checks to recognize
     * the result. Remote or send failures are only printed, and no purchase starts.
     */
    private void purchaseItem(String sku) {
        String payLoad = getPayLoad();
        try {
            Bundle buyIntentBundle = this.billingService.getBuyIntent(3, getPackageName(), sku, "inapp", payLoad);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rejects the purchase if the key, the data or the signature is null or empty. Otherwise the
     * result is whatever Security.verify gives for the data and signature under the decoded key.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }

        PublicKey key = Security.generatePublicKey(base64PublicKey);
        return Security.verify(key, signedData, signature);
    }

    /**
     * Starts the IabHelper consume chain; consumeInventoryListener receives the inventory.
     */
    public void consumeItem() {
        mHelper.queryInventoryAsync(consumeInventoryListener);
    }

    /**
     * A response of 0 means supported, and any value above 0 counts as unsupported. A
     * RemoteException is mapped to 1, so for example 0 gives true while 1 or 3 gives false.
     */
    public boolean isBillingSupported() {
        int response;
        boolean billingSupported;
        // The billing service is not bound yet or could not be bound
        if (billingService == null) {
            return false;
        }
        try {
            response = billingService.isBillingSupported(3, getPackageName(), "inapp");

        } catch (RemoteException e) {
            e.printStackTrace();
            response = 1;
        }
        billingSupported = response > 0 ? false : true;
        return billingSupported;
    }

    @Override
    public void onActivityResult(int i, int i1, Intent data) {
        // Only the buy flow started in purchaseItem uses 1001; other results are ignored.
        if (i == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // A cancelled or failed flow returns a result code other than RESULT_OK, and nothing
            // changes.
            if (i1 == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String developerPayload = jo.getString("developerPayload");
                    String purchaseToken = jo.getString("purchaseToken");

                    // The product must be "premium" and the raw JSON must match its signature; a
                    // missing JSON field throws JSONException before this check and leaves
                    // everything as it was.
                    if ("premium".equals(sku) && verifyPurchase(base64EncodedPublicKey, purchaseData, dataSignature)) {
                        TextView textView = (TextView) findViewById(R.id.prem);
                        textView.setVisibility(View.VISIBLE);

                        AppCompatButton butt = (AppCompatButton) findViewById(R.id.bay);
                        butt.setVisibility(View.GONE);

                        sp.edit().putBoolean("premium", true).commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void onDestroy() {
        super.onDestroy();
        if (serviceConnection != null) {
            // The connection field is set at construction, so the unbind always runs and pairs
            // with the bindService in onCreate.
            unbindService(serviceConnection);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up store details for "premium" in the background and, on the main thread, shows the
     * buy button only if the store lists that SKU.
     */
    class AvailablePurchaseAsyncTask extends AsyncTask {
        String packageName;

        public AvailablePurchaseAsyncTask(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Builds the request Bundle with the single SKU under "ITEM_ID_LIST". It returns null if
         * the remote call throws.
         */
        private Bundle fetchSkuDetails() {
            String itemType = "inapp";
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add("premium");

            Bundle skuDetails = new Bundle();
            skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);
            Bundle skuBundle = null;
            try {
                skuBundle = billingService.getSkuDetails(3, this.packageName, itemType, skuDetails);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            return skuBundle;

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchSkuDetails();

        }

        /**
         * RESPONSE_CODE 0 means success. Each entry of DETAILS_LIST is parsed for productId and
         * price, and entries with bad JSON are skipped. With any other code the list stays empty,
         * and the button ends up hidden.
         */
        private void processSkuDetails(Bundle skuDetailsBundle) {

            List<AvailablePurchase> availablePurchases = new ArrayList<AvailablePurchase>();
            int response = skuDetailsBundle.getInt("RESPONSE_CODE");

            if (response == 0) {
                ArrayList<String> responseList = skuDetailsBundle.getStringArrayList("DETAILS_LIST");
                if (responseList != null) {
                    for (String thisResponse : responseList) {
                        JSONObject object = null;
                        try {
                            object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");

                            AvailablePurchase purchase = new AvailablePurchase(sku, price);
                            availablePurchases.add(purchase);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            boolean pro = checkIfPurchaseIsAvailable(availablePurchases, "premium");

            if (pro) {
                AppCompatButton art_upg = (AppCompatButton) Premium.this.findViewById(R.id.bay);
                art_upg.setVisibility(View.VISIBLE);
                return;
            } else {
                AppCompatButton art_upg = (AppCompatButton) Premium.this.findViewById(R.id.bay);
                art_upg.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            Bundle skuDetails = (Bundle) o;
            processSkuDetails(skuDetails);

        }
    }

    /**
     * Runs getPurchases off the main thread and applies the results in onPostExecute, which runs
     * on the main thread where views may be touched.
     */
    class GetPurchaseAsyncTask extends AsyncTask {
        String packageName;

        public GetPurchaseAsyncTask(String packageName) {
            this.packageName = packageName;
        }

        private Bundle fetchPurchases() {
            Bundle currentPurchases = null;
            try {
                currentPurchases = billingService.getPurchases(3, getPackageName(), "inapp", null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return currentPurchases;
        }

        private void processPurchases(Bundle purchases) {
            int response = purchases.getInt("RESPONSE_CODE");
            if (response == 0) {
                // The store returns these three lists in step, so index i in each refers to the
                // same purchase.
                ArrayList<String> ownedSkus = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuation_token = purchases.getString("INAPP_CONTINUATION_TOKEN");

                // With no purchase data, nothing is owned, and the screen stays unchanged.
                if (purchaseDataList == null) {
                    return;
                }
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String thisData = purchaseDataList.get(i);
                    assert signatureList != null;
                    String thisSignature = signatureList.get(i);
                    assert ownedSkus != null;

                    // A match shows the purchased state and sets the preference; a non-matching
                    // entry changes nothing.
                    if (ownedSkus.get(i).equals("premium") && verifyPurchase(base64EncodedPublicKey, thisData, thisSignature)) {
                        TextView textView = (TextView) findViewById(R.id.prem);
                        textView.setVisibility(View.VISIBLE);

                        AppCompatButton butt = (AppCompatButton) findViewById(R.id.bay);
                        butt.setVisibility(View.GONE);

                        sp.edit().putBoolean("premium", true).commit();
                    }

                }
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchPurchases();

        }

        @Override
        protected void onPostExecute(Object o) {
            Bundle purchases = (Bundle) o;
            processPurchases(purchases);

        }
    }

    /**
     * Builds random strings of a fixed length for use as the developer payload.
     */
    public class RandomString {

        private final char[] buf;
        private final Random random = new Random();

        /**
         * A length of 0 or less is rejected, so buf always has at least one slot.
         */
        public RandomString(int length) {
            if (length <= 0) {
                throw new IllegalArgumentException("length < 1: " + length);
            }
            buf = new char[length];
        }

        /**
         * Generate a random String.
         *
         * @return a random string
         */
        public String nextString() {
            // Each call overwrites the whole reused buffer, and new String copies it, so earlier
            // results are not changed by later calls.
            for (int idx = 0; idx < buf.length; ++idx) {
                buf[idx] = symbols[random.nextInt(symbols.length)];
            }
            return new String(buf);
        }
    }
}
