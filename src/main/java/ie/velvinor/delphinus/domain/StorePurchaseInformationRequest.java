package ie.velvinor.delphinus.domain;

/**
 * A store purchase reported to the server for the given user.
 */
public class StorePurchaseInformationRequest {

    private String username;
    private String itemId;
    private long purchaseTime;
    private String purchaseToken;

    public StorePurchaseInformationRequest(String username, String itemId, long purchaseTime, String purchaseToken) {
        this.username = username;
        this.itemId = itemId;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
    }
}
