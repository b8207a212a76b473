/*
 * An ApiException subtype with package-private constructors, so only code in api.impl can create
 * it.
 */
package api.impl;

import api.ApiException;

public class ProtocolException extends ApiException {

	ProtocolException(String msg) {
		super(msg);
	}

	ProtocolException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
