/*
 * Carries the server's reply to a trip creation request. It has getters but no setters, so its
 * fields are filled when the reply is mapped in. A successful reply fills the trip id, token,
 * balance and emergency numbers. A refused one fills only title and message and leaves the rest
 * null.
 */
package ie.velvinor.delphinus.domain;

import java.util.List;

/**
 * The reply to creating a trip. On a refusal (402, 410) the error body carries only title and
 * message.
 */
public class CreateTripResponse {

    private String tripId;
    private String token;
    private Credit balance;
    private List<EmergencyNumberResponse> emergencyNumbers;
    private String title;
    private String message;

    public String getTripId() {
        return tripId;
    }

    public String getToken() {
        return token;
    }

    public Credit getBalance() {
        return balance;
    }

    /**
     * This is null on a refused reply, so check it before iterating.
     */
    public List<EmergencyNumberResponse> getEmergencyNumbers() {
        return emergencyNumbers;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "CreateTripResponse{" +
                "tripId='" + tripId + '\'' +
                ", token='" + token + '\'' +
                ", balance=" + balance +
                ", emergencyNumbers=" + emergencyNumbers +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
