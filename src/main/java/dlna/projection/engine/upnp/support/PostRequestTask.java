/*
 * Runs one UPnP action as a SOAP call. run picks the service from action.serviceType
 * (RenderingControl, else AVTransport) and declares that service's namespace on action.root. It
 * then serializes the root into a SOAP envelope and posts it through PostStringRequest.sendRequest
 * to the device's matching control URL. The control URLs are filled by DeviceDescriptionCallback,
 * so they must be set before this runs. Transform and I/O failures are logged here and not
 * rethrown.
 */
package dlna.projection.engine.upnp.support;

import android.util.Log;

import com.baidu.cloud.projectionengine.javadlna.PostStringRequest;
import com.baidu.cloud.projectionengine.javadlna.UPnpAction;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts the action as a SOAP request to the control URL of its service.
 */
public class PostRequestTask implements Runnable {

	public static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
	public static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";

	public final PostStringRequest request;
	public final UPnpAction action;
	public final UPnPDevice device;

	public PostRequestTask(PostStringRequest request, UPnpAction action, UPnPDevice device) {
		this.request = request;
		this.action = action;
		this.device = device;
	}

	@Override
	public void run() {
		boolean renderingControl = action.serviceType == UPnpAction.UPnpServiceType.UPnpServiceRenderingContrl;
		String serviceType = renderingControl ? RENDERING_CONTROL : AVTRANSPORT;
		String controlURL = renderingControl ? device.renderingControlURL : device.avTransportControlURL;
		try {
			// The fragment is pasted into the envelope as text, so the u prefix must be bound on
			// the element itself or the posted XML would use an undeclared prefix.
			action.root.setAttribute("xmlns:u", serviceType);
			StringWriter body = new StringWriter();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The fragment lands inside s:Body, and an XML declaration there would make the
			// envelope ill-formed.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(action.root), new StreamResult(body));
			String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
					+ body + "</s:Body></s:Envelope>";

			Request post = new Request.Builder()
					.url(controlURL)
					.header("SOAPACTION", "\"" + serviceType + "#" + action.actionName + "\"")
					.post(RequestBody.create(MediaType.get("text/xml; charset=utf-8"), envelope))
					.build();
			PostStringRequest.sendRequest(request, post, action);
		} catch (IOException | TransformerException e) {
			Log.e(PostRequestTask.class.getSimpleName(), action.actionName + " failed", e);
		}
	}
}
