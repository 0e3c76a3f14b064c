/*
 * Asks the service client for a developer payload string for the given user and SKU, showing a
 * processing dialog that can be cancelled. The returned string goes unchanged to the command on
 * success.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;

import jalmeria.R;

public class GenerateDeveloperPayloadTask extends DelphinusRoboAsyncTask<String> {

	private final String userId;
	private final String sku;
	
	public GenerateDeveloperPayloadTask(final Context context, final String theUserId, final String theSku, final PostActionCommand<String> theCommand) {
		super(context);
		
		this.userId = theUserId;
		this.sku = theSku;
		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setMessage(context.getString(R.string.processingPurchaseRequestMessage));
		this.command = theCommand;
	}
	
	@Override
	public String doCall() {
		return this.serviceClient.generateDeveloperPayload(this.userId, this.sku);
	}
}
