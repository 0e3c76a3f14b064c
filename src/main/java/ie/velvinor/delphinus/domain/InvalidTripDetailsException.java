/*
 * Throwable that carries a message plus a title, which getTitle reads back. It is not an Exception
 * subclass, so a catch of Exception misses it.
 */
package ie.velvinor.delphinus.domain;

public class InvalidTripDetailsException extends Throwable {
    private String title;

    public InvalidTripDetailsException(String theMessage, String theTitle) {
        super(theMessage);
        this.title = theTitle;
    }

    public String getTitle() {
        return title;
    }
}
