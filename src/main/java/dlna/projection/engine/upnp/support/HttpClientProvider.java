package dlna.projection.engine.upnp.support;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient that discovery and the UPnP actions share.
 */
public class HttpClientProvider {

	/**
	 * One client, so all calls share its connection pool and dispatcher.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	public static OkHttpClient getClient() {
		return client;
	}
}
