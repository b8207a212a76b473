/*
 * Wraps a me.legrange.mikrotik.ApiConnection so that callers of ApiConnection never see that
 * library's exceptions. connect builds the one wrapped connection, and every later call forwards
 * to it. close maps any failure to ApiConnectException. login, execute and setTimeout go through
 * convert, which sorts a failure into a lost connection, a router refusal or anything else.
 * isConnected forwards with no mapping.
 */
package api.impl;

import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

import api.ApiConnectException;
import api.ApiConnection;
import api.ApiException;
import me.legrange.mikrotik.MikrotikApiException;
import me.legrange.mikrotik.impl.ApiCommandException;

/**
 * Hands each call to the RouterOS API client me.legrange.mikrotik and turns its failures into this
 * package's exceptions: no connection ApiConnectException, a router !trap ReplyException, bad data
 * ProtocolException.
 */
public final class ApiConnectionImpl extends ApiConnection {
	/**
	 * The library connection that every call forwards to; connect sets it once and the final field
	 * is never replaced.
	 */
	private final me.legrange.mikrotik.ApiConnection con;

	private ApiConnectionImpl(me.legrange.mikrotik.ApiConnection con) {
		this.con = con;
	}

	public static ApiConnection connect(SocketFactory socketFactory, String address, int port, int timeout) throws ApiConnectException {
		try {
			return new ApiConnectionImpl(me.legrange.mikrotik.ApiConnection.connect(socketFactory, address, port, timeout));
		} catch (MikrotikApiException e) {
			throw new ApiConnectException(e.getMessage(), e);
		}
	}

	@Override
	public void close() throws ApiConnectException {
		try {
			con.close();
		} catch (MikrotikApiException e) {
			throw new ApiConnectException(e.getMessage(), e);
		}
	}

	@Override
	public void login(String user, String pass) throws ApiException {
		try {
			con.login(user, pass);
		} catch (MikrotikApiException e) {
			throw convert(e);
		}
	}

	@Override
	public List<Map<String, String>> execute(String command) throws ApiException {
		try {
			return con.execute(command);
		} catch (MikrotikApiException e) {
			throw convert(e);
		}
	}

	@Override
	public boolean isConnected() {
		return con.isConnected();
	}

	@Override
	public void setTimeout(int milliseconds) throws ApiException {
		try {
			con.setTimeout(milliseconds);
		} catch (MikrotikApiException e) {
			throw convert(e);
		}
	}

	/**
	 * Connection loss is tested first, so an ApiConnectionException never becomes a
	 * ReplyException. A router refusal is recognised whether it is thrown directly or is the
	 * immediate cause of another exception. Its category is turned into the reply's reason string.
	 */
	private static ApiException convert(MikrotikApiException e) {
		if (e instanceof me.legrange.mikrotik.ApiConnectionException) {
			return new ApiConnectException(e.getMessage(), e);
		}
		Throwable trap = e instanceof ApiCommandException ? e : e.getCause();
		if (trap instanceof ApiCommandException) {
			return new ReplyException(new ApiReply(trap.getMessage(), String.valueOf(((ApiCommandException) trap).getCategory())));
		}
		return new ProtocolException(e.getMessage(), e);
	}
}
