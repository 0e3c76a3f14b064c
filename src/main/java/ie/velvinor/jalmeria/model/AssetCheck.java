package ie.velvinor.jalmeria.model;

/**
 * A request to check an asset of the user over the given channel.
 */
public class AssetCheck {

    private String channel;
    private String assetId;
    private String userId;

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getAssetId() {
        return this.assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
