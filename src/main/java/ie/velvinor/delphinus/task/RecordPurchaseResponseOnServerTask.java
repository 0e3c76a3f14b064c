/*
 * Sends purchase details to the server only when the purchase token is new, and keeps the last
 * sent token in app preferences under a fixed subscription key. If no token is stored yet, the
 * purchase is stored on the server. If the stored token differs, the server record is updated. If
 * the tokens match, no server call is made. Every run that gets past these steps then records the
 * current time as the last successful subscription check.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.repository.AppPreferences;

public class RecordPurchaseResponseOnServerTask extends DelphinusRoboAsyncTask<Boolean> {

    private static final String TAG = RecordPurchaseResponseOnServerTask.class.getSimpleName();

    private String itemId;
    private long purchaseTime;
    private String purchaseToken;

    public RecordPurchaseResponseOnServerTask(Context context, String itemId, long purchaseTime, String purchaseToken, String progressDialogMessage, PostActionCommand theCommand) {
        super(context);
        this.command = theCommand;
        this.progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(progressDialogMessage);
        this.itemId = itemId;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
    }

    @Override
    public Boolean doCall() {

        AppPreferences appPreferences = AppPreferences.getInstance();

        if(!appPreferences.containsPurchaseToken("delphinus_sar_subscription")) {
            String username = appPreferences.getUsername();
            Log.i(TAG, "Storing purchase information for " + username + ", " + itemId + ", " + purchaseTime);

            // The token is saved only after this call returns, so a failing call leaves it absent
            // and the next run attempts the store again.
            serviceClient.storePurchaseInformation(username, itemId, purchaseTime, purchaseToken);
            appPreferences.setPurchaseToken("delphinus_sar_subscription", purchaseToken);
        } else {
            String existingPurchaseToken = appPreferences.getPurchaseToken("delphinus_sar_subscription");
            if(!existingPurchaseToken.equals(purchaseToken)) {
                String username = appPreferences.getUsername();
                Log.i(TAG, "Updating purchase information for " + username + ", " + itemId + ", " + purchaseTime);

                // As with the store path, the new token replaces the old one locally only after
                // the server accepts the update.
                serviceClient.updatePurchaseInformation(username, itemId, purchaseTime, purchaseToken);
                appPreferences.setPurchaseToken("delphinus_sar_subscription", purchaseToken);
            }
        }

        // Reached only when no server call threw, including the matching-token case where no call
        // was made.
        appPreferences.put("LAST_SUCCESSFUL_SUB_CHECK_TIMESTAMP", System.currentTimeMillis());

        return true;
    }
}
