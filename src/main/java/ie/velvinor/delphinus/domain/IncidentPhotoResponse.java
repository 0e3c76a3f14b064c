package ie.velvinor.delphinus.domain;

/**
 * The reply to an incident photo upload: the id the server gave the photo and the transaction it
 * was stored under.
 */
public class IncidentPhotoResponse {

    private String mediaId;
    private String transId;

    public String getMediaId() {
        return mediaId;
    }

    public String getTransId() {
        return transId;
    }
}
