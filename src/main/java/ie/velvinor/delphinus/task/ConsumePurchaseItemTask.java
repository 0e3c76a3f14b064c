/*
 * Task that consumes one Play Store purchase through the inherited service client and returns the
 * resulting Credit. The constructor keeps the purchase and stores the given command in the
 * inherited command field.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Credit;
import ie.velvinor.delphinus.domain.PlayStorePurchaseItem;

public class ConsumePurchaseItemTask extends DelphinusRoboAsyncTask<Credit> {

    private final PlayStorePurchaseItem consumedPurchase;

    public ConsumePurchaseItemTask(Context context, PlayStorePurchaseItem consumedPurchase,
                                   PostActionCommand<Credit> command) {
        super(context);

        this.consumedPurchase = consumedPurchase;
        this.command = command;
    }

    @Override
    public Credit doCall() {
        return serviceClient.consumeCreditPurchase(consumedPurchase);
    }
}
