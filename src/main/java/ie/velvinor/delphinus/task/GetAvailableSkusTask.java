/*
 * Fetches the product list from the server and maps each entry's `productIdentifier` to a store
 * SKU, keeping the server's order. It then queries the billing inventory for those SKUs. An
 * IabException is wrapped in TaskException so that it reaches the base class's error handling.
 */
package ie.velvinor.delphinus.task;

import android.app.ProgressDialog;
import android.content.Context;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.InventoryResponse;
import ie.velvinor.delphinus.util.billing.IabException;
import ie.velvinor.delphinus.util.billing.IabHelper;
import ie.velvinor.delphinus.util.billing.Inventory;
import ie.velvinor.jalmeria.billing.IAPProductIdMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jalmeria.R;

public class GetAvailableSkusTask extends DelphinusRoboAsyncTask<InventoryResponse> {

	private final IabHelper iabHelper;
	
	public GetAvailableSkusTask(final Context context, final IabHelper iabHelper, 
			final PostActionCommand<InventoryResponse> theCommand) {
		super(context);
		
		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setMessage(context.getString(R.string.checkingJalmeRiaInventoryMessage));
		this.iabHelper = iabHelper;
		
		this.command = theCommand;
	}
	
	@Override
	public InventoryResponse doCall() {
		final List<Map> jalmeRiaProducts = this.serviceClient.getAvailableProducts();
		final List<String> skus = new ArrayList<String>(jalmeRiaProducts.size());
		
		for (final Map map: jalmeRiaProducts) {
			// An entry without `productIdentifier` passes null to the mapper.
			skus.add(IAPProductIdMapper.map((String) map.get("productIdentifier")));
		}
		
		Inventory inventory;
		
		try {
			// The `true` flag requests SKU details along with what the user owns.
			inventory = this.iabHelper.queryInventory(true, skus);
		} catch (IabException e) {
			throw new TaskException(e);
		}
		
		return new InventoryResponse(inventory, skus);
	}
}
