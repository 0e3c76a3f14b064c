/*
 * Unchecked exception that carries only a detail message.
 */
package ie.velvinor.delphinus.task;

public class InvalidTaskException extends RuntimeException {

	public InvalidTaskException(final String detailMessage) {
		super(detailMessage);
	}
}
