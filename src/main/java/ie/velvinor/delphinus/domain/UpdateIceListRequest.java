package ie.velvinor.delphinus.domain;

import java.util.List;

/**
 * The whole emergency contact list, sent to turn contacts on and off.
 */
public class UpdateIceListRequest {

    private List<Ice> ices;

    public UpdateIceListRequest(List<Ice> ices) {
        this.ices = ices;
    }
}
