// Stand-in for Play billing's helper (ai.haystack.dating.utilities.billUtil), which can't be had
// here. No store is reached: every purchase flow answers unpaid (a failed result and no purchase),
// unless a test's own call to setPurchaseForNextFlow gave the one purchase the next flow returns.
package ai.haystack.dating.utilities.billUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static Purchase purchaseForNextFlow;

    private boolean debugLogging;
    private String debugTag = "IabHelper";

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the purchase the next flow returns. */
    public static void setPurchaseForNextFlow(Purchase purchase) {
        purchaseForNextFlow = purchase;
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLogging = enable;
        debugTag = tag;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener) {
        Purchase purchase = purchaseForNextFlow;
        purchaseForNextFlow = null;
        if (debugLogging) Log.d(debugTag, "Purchase flow for " + sku + (purchase == null ? ": unpaid" : ": paid"));
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
    }
}
