/*
 * Unchecked exception for task failures, built from a message or from a wrapped cause.
 */
package ie.velvinor.delphinus.task;

public class TaskException extends RuntimeException {

	public TaskException(final String detailMessage) {
		super(detailMessage);
	}

	public TaskException(final Throwable throwable) {
		super(throwable);
	}
}
