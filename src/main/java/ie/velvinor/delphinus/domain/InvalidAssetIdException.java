/*
 * Checked exception for a rejected asset id, with the four usual Exception constructors.
 */
package ie.velvinor.delphinus.domain;

public class InvalidAssetIdException extends Exception {
    public InvalidAssetIdException() {
    }

    public InvalidAssetIdException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidAssetIdException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InvalidAssetIdException(Throwable throwable) {
        super(throwable);
    }
}
