package ie.velvinor.delphinus.command;

import org.springframework.http.HttpStatus;

/**
 * Callback handed to a background task. The task calls it on the UI thread: executeAction with
 * the result, or one of the onError methods when the call failed.
 */
public interface PostActionCommand<T> {

	void executeAction(T result);

	void onError(String message);

	/**
	 * The server answered with an HTTP error status; responseBody is the body it sent.
	 */
	void onError(HttpStatus statusCode, String responseBody);
}
