/*
 * Verifies a list of purchases by sending each one's SKU and developer payload to the server. It
 * makes one call per purchase, in list order.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.util.billing.Purchase;

import java.util.List;

public class VerifyMultiDeveloperPayloadTask extends DelphinusRoboAsyncTask<Void> {

    private final List<Purchase> purchases;
    private final String userId;

    public VerifyMultiDeveloperPayloadTask(Context context, String userId, List<Purchase> purchases,  PostActionCommand command){

        super(context);
        this.userId = userId;
        this.purchases = purchases;
        this.command = command;
    }

    @Override
    public Void doCall(){

        // If a call throws, the loop stops there and later purchases are not sent. An empty list
        // makes no calls.
        for (Purchase purchase : purchases) {
            serviceClient.verifyDeveloperPayload(userId, purchase.getSku(), purchase.getDeveloperPayload());
        }
        return null;
    }
}
