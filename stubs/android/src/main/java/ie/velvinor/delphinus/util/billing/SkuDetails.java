// Stand-in for the Play in-app billing helper (SkuDetails): a product as the store lists it.
package ie.velvinor.delphinus.util.billing;

public class SkuDetails {

    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    /**
     * The formatted price, with its currency.
     */
    public String getPrice() {
        return price;
    }
}
