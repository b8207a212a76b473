/*
 * Holds the message and the category-derived reason of a router refusal, as
 * ApiConnectionImpl.convert builds them.
 */
package api.impl;

/**
 * A router's !trap reply: its message and the reason (the trap's category) it gives.
 */
class ApiReply {
	private final String message;
	private final String reason;

	ApiReply(String message, String reason) {
		this.message = message;
		this.reason = reason;
	}

	String getMessage() {
		return this.message;
	}

	String getReason() {
		return this.reason;
	}
}
