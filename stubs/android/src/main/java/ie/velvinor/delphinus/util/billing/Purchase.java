// Stand-in for the Play in-app billing helper (Purchase): an item the store says the user owns.
package ie.velvinor.delphinus.util.billing;

public class Purchase {

    private final String sku;
    private final String orderId;
    private final long purchaseTime;
    private final String token;
    private final String developerPayload;

    /**
     * Takes the fields directly; the Play sample's Purchase parses them from the store's signed
     * JSON.
     */
    public Purchase(String sku, String orderId, long purchaseTime, String token, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseTime = purchaseTime;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public String toString() {
        return "Purchase{sku=" + sku + ", orderId=" + orderId + "}";
    }
}
