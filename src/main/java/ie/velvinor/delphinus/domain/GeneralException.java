/*
 * Checked exception that carries only a detail message.
 */
package ie.velvinor.delphinus.domain;

public class GeneralException extends Exception {
    public GeneralException(String detailMessage) {
        super(detailMessage);
    }
}
