/*
 * Pairs a billing inventory with the list of SKUs whose details are looked up in it.
 */
package ie.velvinor.delphinus.domain;

import ie.velvinor.delphinus.util.billing.Inventory;

import java.util.List;

public class InventoryResponse {
    public Inventory inventory;
    public List<String> skus;

    public InventoryResponse(Inventory inventory, List<String> skus) {
        this.inventory = inventory;
        this.skus = skus;
    }

    /**
     * Stops at the first SKU that has details. An empty list gives false, skus must be non-null,
     * and inventory is only read when the list has entries.
     */
    public boolean hasDetails() {
        boolean hasDetails = false;
        for (String sku : skus) {
            if (inventory.hasDetails(sku)) {
                hasDetails = true;
                break;
            }
        }

        return hasDetails;
    }
}
