/*
 * An ApiException built from an ApiReply. It uses the reply's message as the exception message and
 * keeps the reply's reason for getReason.
 */
package api.impl;

import api.ApiException;

public class ReplyException extends ApiException {
	private String reason = null;

	ReplyException(ApiReply reply) {
		super(reply.getMessage());
		this.reason = reply.getReason();
	}

	public String getReason() {
		return this.reason;
	}
}
