/*
 * Handles the fetch of a found device's description: okhttp calls onResponse or onFailure once for
 * the call. onResponse parses the XML and fills the shared UPnPDevice with name, model, UDN and
 * the AVTransport and RenderingControl control URLs. It then adds the device to
 * discovery.foundDevices while holding that set's lock. A non-2xx status, a parse error or a
 * transport failure goes to OnError, and no device is reported. OnFoundNewDevice fires only when
 * the add returns true, which, because UPnPDevice's equals compares UDNs, happens once per UDN.
 */
package dlna.projection.engine.upnp.support;

import com.baidu.cloud.projectionengine.javadlna.UPnPDeviceDiscovery;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * Reads the name, model, UDN and control URLs of a device found by the discovery,
 * and reports the device once.
 */
public class DeviceDescriptionCallback implements Callback {

	public final UPnPDeviceDiscovery discovery;
	public final UPnPDevice device;

	public DeviceDescriptionCallback(UPnPDeviceDiscovery discovery, UPnPDevice device) {
		this.discovery = discovery;
		this.device = device;
	}

	@Override
	public void onFailure(Call call, IOException e) {
		discovery.listener.OnError(e);
	}

	@Override
	public void onResponse(Call call, Response response) {
		// Closing the response in try-with-resources releases its body stream on every path,
		// including the early throw.
		try (Response description = response) {
			if (!description.isSuccessful()) {
				throw new IOException("description of " + device.url + ": " + description);
			}
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(description.body().byteStream());
			device.friendlyName = text(document.getDocumentElement(), "friendlyName");
			device.modelName = text(document.getDocumentElement(), "modelName");
			device.uuid = text(document.getDocumentElement(), "UDN");

			HttpUrl base = description.request().url();
			NodeList services = document.getElementsByTagName("service");
			for (int i = 0; i < services.getLength(); i++) {
				Element service = (Element) services.item(i);
				String serviceType = text(service, "serviceType");
				// A relative controlURL replaces the last path segment of the description's URL,
				// so AVTransport/control beside /description.xml gives /AVTransport/control. One
				// that starts with / replaces the whole path. resolve gives null for a reference
				// it cannot parse, and the null checks skip it.
				HttpUrl controlURL = base.resolve(text(service, "controlURL"));
				if (serviceType.contains(":AVTransport:") && controlURL != null) {
					device.avTransportControlURL = controlURL.toString();
				} else if (serviceType.contains(":RenderingControl:") && controlURL != null) {
					device.renderingControlURL = controlURL.toString();
				}
			}
		} catch (Exception e) {
			discovery.listener.OnError(e);
			return;
		}

		boolean isNew;
		synchronized (discovery.foundDevices) {
			isNew = discovery.foundDevices.add(device);
		}
		if (isNew) {
			discovery.listener.OnFoundNewDevice(device);
		}
	}

	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		// A missing tag gives an empty string, never null, so the contains checks on serviceType
		// cannot throw.
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}
}
