package dlna.projection.engine.upnp.support;

import android.util.Log;

import com.baidu.cloud.projectionengine.javadlna.UPnPDeviceDiscovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The searching thread: sends an SSDP M-SEARCH for media renderers from each socket of the discovery.
 */
public class DiscoverySearchTask implements Runnable {

	/**
	 * MX: 3 lets each device delay its answer by up to 3 seconds, and the blank line ends the
	 * request.
	 */
	public static final String SEARCH = "M-SEARCH * HTTP/1.1\r\n"
			+ "HOST: 239.255.255.250:1900\r\n"
			+ "MAN: \"ssdp:discover\"\r\n"
			+ "MX: 3\r\n"
			+ "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";

	public final UPnPDeviceDiscovery discovery;

	public DiscoverySearchTask(UPnPDeviceDiscovery discovery) {
		this.discovery = discovery;
	}

	@Override
	public void run() {
		byte[] data = SEARCH.getBytes(StandardCharsets.US_ASCII);
		InetSocketAddress group = new InetSocketAddress("239.255.255.250", 1900);
		for (int i = 0; i < discovery.sockets.size(); i++) {
			try {
				discovery.sockets.get(i).send(new DatagramPacket(data, data.length, group));
			} catch (IOException e) {
				Log.e(DiscoverySearchTask.class.getSimpleName(), "M-SEARCH failed", e);
			}
		}
	}
}
