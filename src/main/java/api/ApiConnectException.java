/*
 * A checked ApiException subtype that ApiConnection's connect and close methods declare for
 * connection failures.
 */
package api;

public class ApiConnectException extends ApiException {

	public ApiConnectException(String msg) {
		super(msg);
	}

	public ApiConnectException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
