/*
 * An abstract connection to an API endpoint. The static connect methods hand creation to
 * ApiConnectionImpl. Callers then use login, execute, setTimeout and isConnected, and finish with
 * close, which try-with-resources can call through AutoCloseable.
 */
package api;

import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

import api.impl.ApiConnectionImpl;

public abstract class ApiConnection implements AutoCloseable {
	
	/**
	 * Narrows AutoCloseable.close so that it throws only ApiConnectException. A try-with-resources
	 * block then has to handle just that type.
	 */
	public abstract void close() throws ApiConnectException;
	
	public abstract void login(String user, String pass) throws ApiException;
	public abstract List<Map<String, String>> execute(String command) throws ApiException;

	public abstract boolean isConnected();
	public abstract void setTimeout(int milliseconds) throws ApiException;


	/**
	 * Uses the platform default SocketFactory, with port and timeout defaults taken from
	 * me.legrange.mikrotik.ApiConnection. That class shares this class's simple name, so it must
	 * be referenced fully qualified.
	 */
	public static ApiConnection connect(String address) throws ApiConnectException {
		return connect(SocketFactory.getDefault(), address, me.legrange.mikrotik.ApiConnection.DEFAULT_PORT,
				me.legrange.mikrotik.ApiConnection.DEFAULT_CONNECTION_TIMEOUT);
	}
	
	public static ApiConnection connect(SocketFactory socketFactory, String address, int port, int timeout) throws ApiConnectException {
		return ApiConnectionImpl.connect(socketFactory, address, port, timeout);
	}
}
