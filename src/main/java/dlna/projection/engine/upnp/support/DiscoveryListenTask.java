package dlna.projection.engine.upnp.support;

import com.baidu.cloud.projectionengine.javadlna.UPnPDeviceDiscovery;

/**
 * The listening thread: reads the SSDP answers of the discovery's sockets until stop().
 */
public class DiscoveryListenTask implements Runnable {

	public final UPnPDeviceDiscovery discovery;

	public DiscoveryListenTask(UPnPDeviceDiscovery discovery) {
		this.discovery = discovery;
	}

	@Override
	public void run() {
		// An exception counts as an error only while running stays true.
		discovery.running = true;
		discovery.listener.OnStart();
		try {
			UPnPDeviceDiscovery.listenLoop(discovery);
		} catch (Exception e) {
			// stop() closes the sockets, which ends the loop with an exception too.
			if (discovery.running) {
				discovery.listener.OnError(e);
				return;
			}
		}
		// Reached when the loop returns, or when it ends after stop().
		discovery.listener.OnFinish(discovery.foundDevices);
	}
}
