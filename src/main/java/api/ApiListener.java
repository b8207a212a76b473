/*
 * A callback interface that receives each data sentence as a map, plus errors and a closed notice.
 */
package api;

import java.util.Map;

public interface ApiListener {
	void onClosed();
	void onError(ApiException exception);
	void onData(Map<String, String> sentence);
}
