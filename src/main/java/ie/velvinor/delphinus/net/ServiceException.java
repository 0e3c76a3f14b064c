package ie.velvinor.delphinus.net;

/**
 * Thrown when a service call fails; carries the HTTP status code if known (-1 otherwise).
 */
public class ServiceException extends RuntimeException {
    private int statusCode = -1;

    public ServiceException(int theStatusCode, String theMessage) {
        super(theMessage);
        statusCode = theStatusCode;
    }

    /**
     * This constructor leaves statusCode at -1, so callers can tell that no HTTP status was known.
     */
    public ServiceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
