/*
 * The base checked exception for this API. Every other exception in the document extends it.
 */
package api;

public class ApiException extends Exception {

	public ApiException(String msg) {
		super(msg);
	}

	public ApiException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
