/*
 * Extends Throwable directly, so a catch of Exception does not catch it.
 */
package ie.velvinor.delphinus.domain;

public class InvalidETAException extends Throwable {
    public InvalidETAException() {

    }

    public InvalidETAException(String message) {
        super(message);
    }
}
