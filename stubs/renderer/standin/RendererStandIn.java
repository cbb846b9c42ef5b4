/*
 * Renderer stand-in, for the tests: a DLNA media renderer (a TV or a speaker) reduced to what the
 * library uses. It answers an SSDP M-SEARCH for a MediaRenderer on the LAN, serves its device
 * description over HTTP, and keeps the state that the AVTransport and RenderingControl actions
 * it gets set. It plays nothing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RendererStandIn implements Closeable {

    static final String AVTRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    static final List<String> AVTRANSPORT_ACTIONS = List.of("SetAVTransportURI", "Play", "Pause",
            "Stop", "Seek", "GetPositionInfo", "GetMediaInfo");
    static final List<String> RENDERING_CONTROL_ACTIONS = List.of("SetVolume", "GetVolume");

    public final String uuid = "uuid:" + UUID.randomUUID();
    public final String friendlyName;
    public final String modelName;
    public final int duration;
    /** What it was asked for, in order: "description", or the name of an action. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public volatile String uri;
    public volatile String state = "NO_MEDIA_PRESENT";
    public volatile String seekTarget;
    public volatile int volume = 50;
    private long positionMillis;
    private long playingSince;

    public final InetAddress address;
    private final HttpServer http;
    private final MulticastSocket ssdp;

    public RendererStandIn(String friendlyName, String modelName, int duration) throws IOException {
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.duration = duration;
        NetworkInterface lan = null;
        InetAddress lanAddress = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress ia : Collections.list(ni.getInetAddresses())) {
                if (ni.isUp() && ia instanceof Inet4Address && !ia.isLoopbackAddress()) {
                    lan = ni;
                    lanAddress = ia;
                }
            }
        }
        if (lan == null) {
            throw new IOException("no LAN interface: run inside stubs/lan");
        }
        address = lanAddress;
        http = HttpServer.create(new InetSocketAddress(address, 0), 0);
        http.createContext("/", this::serve);
        http.start();
        ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), lan);
        Thread answering = new Thread(this::answerSearches, "ssdp " + friendlyName);
        answering.setDaemon(true);
        answering.start();
    }

    public String location() {
        return "http://" + address.getHostAddress() + ":" + http.getAddress().getPort() + "/description.xml";
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdp.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                // Only searches that name MediaRenderer:1 are answered, and at once. A UPnP device
                // also answers ssdp:all and upnp:rootdevice searches, delays its answer by a
                // random time up to MX seconds, and sends NOTIFY announcements; this class does
                // none of that.
                if (search.startsWith("M-SEARCH") && search.contains("urn:schemas-upnp-org:device:MediaRenderer:1")) {
                    byte[] answer = ("HTTP/1.1 200 OK\r\n"
                            + "CACHE-CONTROL: max-age=1800\r\n"
                            + "EXT:\r\n"
                            + "LOCATION: " + location() + "\r\n"
                            + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n"
                            + "USN: " + uuid + "::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n")
                            .getBytes(StandardCharsets.US_ASCII);
                    ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                // close() ends the loop
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/description.xml")) {
            requests.add("description");
            reply(exchange, 200, "<?xml version=\"1.0\"?>"
                    + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                    + "<friendlyName>" + friendlyName + "</friendlyName>"
                    + "<modelName>" + modelName + "</modelName>"
                    + "<UDN>" + uuid + "</UDN><serviceList>"
                    + "<service><serviceType>" + AVTRANSPORT + "</serviceType>"
                    + "<controlURL>AVTransport/control</controlURL></service>"
                    + "<service><serviceType>" + RENDERING_CONTROL + "</serviceType>"
                    + "<controlURL>/RenderingControl/control</controlURL></service>"
                    + "</serviceList></device></root>");
            return;
        }
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
        String action = soapAction.substring(soapAction.indexOf('#') + 1);
        boolean avTransport = path.equals("/AVTransport/control") && AVTRANSPORT_ACTIONS.contains(action);
        boolean renderingControl = path.equals("/RenderingControl/control")
                && RENDERING_CONTROL_ACTIONS.contains(action);
        if (!avTransport && !renderingControl) {
            reply(exchange, 500, "<s:Envelope><s:Body><s:Fault><faultstring>UPnPError</faultstring>"
                    + "<detail><errorCode>401</errorCode></detail></s:Fault></s:Body></s:Envelope>");
            return;
        }
        requests.add(action);
        Map<String, String> arguments = new HashMap<>();
        // Arguments are read by tag name with a regex, and InstanceID is ignored, so every
        // instance shares one state.
        Matcher argument = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body);
        while (argument.find()) {
            arguments.put(argument.group(1), argument.group(2).replace("&amp;", "&"));
        }
        String out = act(action, arguments);
        reply(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><u:" + action + "Response xmlns:u=\"" + (avTransport ? AVTRANSPORT : RENDERING_CONTROL) + "\">"
                + out + "</u:" + action + "Response></s:Body></s:Envelope>");
    }

    private synchronized String act(String action, Map<String, String> arguments) {
        long now = System.currentTimeMillis();
        switch (action) {
            case "SetAVTransportURI":
                uri = arguments.get("CurrentURI");
                positionMillis = 0;
                state = "STOPPED";
                break;
            // Speed is ignored, so play always runs at normal rate.
            case "Play":
                if (!state.equals("PLAYING")) {
                    playingSince = now;
                    state = "PLAYING";
                }
                break;
            case "Pause":
                positionMillis = position(now);
                state = "PAUSED_PLAYBACK";
                break;
            case "Stop":
                positionMillis = 0;
                state = "STOPPED";
                break;
            // Target is read only as H:MM:SS, and Unit is ignored. A UPnP AVTransport takes the
            // seek mode from Unit, such as REL_TIME, ABS_TIME or TRACK_NR.
            case "Seek":
                seekTarget = arguments.get("Target");
                String[] hms = seekTarget.split(":");
                positionMillis = 1000L * (Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60
                        + Integer.parseInt(hms[2]));
                playingSince = now;
                break;
            // These replies carry only the fields shown. A UPnP AVTransport's GetPositionInfo also
            // returns TrackDuration, TrackURI, AbsTime and more, and its GetMediaInfo returns
            // CurrentURI and PlayMedium among others.
            case "GetPositionInfo":
                return "<Track>1</Track><RelTime>" + time(position(now) / 1000) + "</RelTime>";
            case "GetMediaInfo":
                return "<NrTracks>1</NrTracks><MediaDuration>" + time(duration) + "</MediaDuration>";
            case "SetVolume":
                // Channel is ignored, and the value is stored without a range check.
                volume = Integer.parseInt(arguments.get("DesiredVolume"));
                break;
            case "GetVolume":
                return "<CurrentVolume>" + volume + "</CurrentVolume>";
        }
        return "";
    }

    private long position(long now) {
        long played = state.equals("PLAYING") ? now - playingSince : 0;
        return Math.min(duration * 1000L, positionMillis + played);
    }

    private static String time(long seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        ssdp.close();
        http.stop(0);
    }
}
