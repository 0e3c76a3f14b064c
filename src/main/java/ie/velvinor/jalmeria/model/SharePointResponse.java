package ie.velvinor.jalmeria.model;

/**
 * token goes into the share link.
 */
public class SharePointResponse {

    private String token;

    public String getToken() {
        return this.token;
    }
}
