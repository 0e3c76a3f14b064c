/*
 * Consumes each Play Store purchase in turn through serviceClient and returns the credit from the
 * last call.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Credit;
import ie.velvinor.delphinus.domain.PlayStorePurchaseItem;

import java.util.List;

public class ConsumeMultiPurchaseItemTask extends DelphinusRoboAsyncTask<Credit> {

    private final List<PlayStorePurchaseItem> consumedPurchases;

    public ConsumeMultiPurchaseItemTask(
            Context context, List<PlayStorePurchaseItem> consumedPurchases,
                                        PostActionCommand<Credit> command) {
        super(context);

        this.consumedPurchases = consumedPurchases;
        this.command = command;
    }

    @Override
    public Credit doCall() {
        // An empty list skips the loop and returns null.
        Credit credit = null;
        // Calls run in list order, and an exception stops the rest. Example: for three purchases,
        // the result is the credit returned after the third.
        for (PlayStorePurchaseItem consumedPurchase : consumedPurchases) {
            credit = serviceClient.consumeCreditPurchase(consumedPurchase);
        }
        return credit;
    }
}
