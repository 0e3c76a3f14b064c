// Stand-in for the Play in-app billing helper (IabHelper): the Play store can't be reached, so the
// helper answers as a store where the user has paid for nothing. Setup succeeds; queryInventory lists
// the asked SKUs with a price worked out from the SKU's quantity part and no purchases; every purchase
// flow ends as cancelled by the user, so nothing is bought; only owned items can be consumed. What the
// store owns and sells comes from ownedPurchases() and purchaseFor(), which a test's subclass may
// override; nothing in the app does. Callbacks run on the main looper, and none after dispose().
package ie.velvinor.delphinus.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String TAG = "IabHelper";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Purchase> owned = new HashMap<String, Purchase>();
    private boolean debugLogging;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        for (Purchase purchase : ownedPurchases()) {
            owned.put(purchase.getSku(), purchase);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Runs on the caller's thread, as the real helper's blocking query does.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        Inventory inventory = new Inventory();
        synchronized (owned) {
            for (Purchase purchase : owned.values()) {
                inventory.addPurchase(purchase);
            }
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                inventory.addSkuDetails(new SkuDetails(sku, priceOf(sku)));
            }
        }
        logDebug("Inventory: " + (moreSkus != null ? moreSkus.size() : 0) + " SKUs, " + owned.size() + " owned.");
        return inventory;
    }

    /**
     * "x.y.10.2" (10 trips, 2 bonus) costs 10 x 0.99 EUR; a SKU without a number costs 0.99 EUR.
     */
    private static String priceOf(String sku) {
        String[] parts = sku.split("\\.");
        int quantity = 1;
        if (parts.length >= 2) {
            try {
                quantity = Integer.parseInt(parts[parts.length - 2]);
            } catch (NumberFormatException e) {
                quantity = 1;
            }
        }
        return String.format(Locale.US, "€%.2f", quantity * 0.99);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        final Purchase purchase = purchaseFor(sku, extraData);
        if (purchase != null) {
            synchronized (owned) {
                owned.put(purchase.getSku(), purchase);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                }
            }
        });
    }

    /**
     * The stand-in starts no store activity, so no result is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IabResult result = consume(purchase);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    public void consumeAsync(List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final List<Purchase> consumed = new ArrayList<Purchase>(purchases);
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase purchase : consumed) {
            results.add(consume(purchase));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeMultiFinished(consumed, results);
            }
        });
    }

    private IabResult consume(Purchase purchase) {
        synchronized (owned) {
            if (owned.get(purchase.getSku()) == purchase) {
                owned.remove(purchase.getSku());
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
    }

    public void dispose() {
        disposed = true;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * What the user already owns when setup runs: nothing.
     */
    protected List<Purchase> ownedPurchases() {
        return Collections.emptyList();
    }

    /**
     * What a purchase flow for the SKU yields: null, the user cancelled.
     */
    protected Purchase purchaseFor(String sku, String developerPayload) {
        return null;
    }

    private void post(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    runnable.run();
                }
            }
        });
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }
}
