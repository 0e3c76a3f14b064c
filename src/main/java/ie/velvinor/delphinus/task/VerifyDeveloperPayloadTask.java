/*
 * Sends one purchase's user id, SKU and developer payload to the server for verification, showing
 * the verifyPurchaseInformationMessage text while it runs. doCall returns null, so nothing beyond
 * completion is passed on.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;

import jalmeria.R;

public class VerifyDeveloperPayloadTask extends DelphinusRoboAsyncTask<Void> {

    private final String userId;
    private final String payload;
    private final String sku;

    public VerifyDeveloperPayloadTask(Context context, String userId, String theSku, String theDeveloperPayload, PostActionCommand theCommand ){
        super(context);
        command = theCommand;
        this.userId = userId;
        this.sku = theSku;
        this.payload = theDeveloperPayload;

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.verifyPurchaseInformationMessage));
    }

    @Override
    public Void doCall() {
        serviceClient.verifyDeveloperPayload(userId, sku, payload);

        return null;
    }


}
