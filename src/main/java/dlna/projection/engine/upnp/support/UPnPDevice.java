package dlna.projection.engine.upnp.support;

import java.util.Objects;

/**
 * A renderer found on the LAN: the description's URL from its SSDP answer, and what
 * DeviceDescriptionCallback reads from that description.
 */
public class UPnPDevice {

	public String url;
	public String uuid;
	public String friendlyName;
	public String modelName;
	public String avTransportControlURL;
	public String renderingControlURL;

	/**
	 * @param address where the SSDP answer came from
	 * @param ssdpResponse the answer, whose LOCATION header gives the description's URL
	 */
	public UPnPDevice(String address, String ssdpResponse) {
		for (String line : ssdpResponse.split("\r\n")) {
			// The header name matches case-insensitively, so "location:" is read too. The last
			// such line wins, and with none, url stays null.
			if (line.regionMatches(true, 0, "LOCATION:", 0, 9)) {
				url = line.substring(9).trim();
			}
		}
	}

	// One device answers every search, so devices are told apart by their UDN.
	@Override
	public boolean equals(Object other) {
		// uuid is null until the description is read, so all unread devices equal one another.
		return other instanceof UPnPDevice && Objects.equals(uuid, ((UPnPDevice) other).uuid);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(uuid);
	}
}
