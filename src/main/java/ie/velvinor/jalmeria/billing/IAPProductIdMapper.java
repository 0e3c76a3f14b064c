/*
 * Maps server product ids to other ids taken from pairs in a string-array resource, loaded into a
 * map on first use; an id with no pair is returned unchanged.
 */
package ie.velvinor.jalmeria.billing;

import android.content.res.Resources;

import ie.velvinor.delphinus.DelphinusApplication;

import java.util.HashMap;
import java.util.Map;

import jalmeria.R;

public class IAPProductIdMapper {

	private static Map<String, String> PRODUCT_ID_MAP;

	public static String map(String serverProductId) {

		if (PRODUCT_ID_MAP == null) {
			initialiseMap();
		}

		String mapValue = PRODUCT_ID_MAP.get(serverProductId);

		// With pairs {a, b} in the resource, map("a") gives "b" and map("x") gives "x".
		if (mapValue == null) {
			mapValue = serverProductId;
		}

		return mapValue;
	}

	private static void initialiseMap() {
		PRODUCT_ID_MAP = new HashMap<String, String>();

		final Resources res = DelphinusApplication.getContext().getResources();

		final String[] productIdMapArray = res.getStringArray(R.array.productIdMap);

		// the array holds pairs: server product id followed by its mapped id
		for (int i = 0; i < productIdMapArray.length; i = i + 2) {
			// An odd-length array throws here when the last id has no partner.
			PRODUCT_ID_MAP.put(productIdMapArray[i], productIdMapArray[i + 1]);
		}
	}
}
