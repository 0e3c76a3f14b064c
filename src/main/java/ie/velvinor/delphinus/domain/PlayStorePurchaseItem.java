/*
 * Holds one purchase record. It has an id of its own, the user it belongs to, the store's sku and
 * order id, the purchase time and the purchase token. Every field is plain and mutable, with no
 * checks. The record's own _id is separate from the store's orderId.
 */
package ie.velvinor.delphinus.domain;

/**
 * A consumed store purchase, sent to the server so it can add the credits.
 */
public class PlayStorePurchaseItem {

    private String _id;
    private String userId;
    private String sku;
    private String orderId;
    /**
     * A primitive long, so it reads 0 until set; it cannot be null.
     */
    private long purchaseTime;
    private String purchaseToken;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
