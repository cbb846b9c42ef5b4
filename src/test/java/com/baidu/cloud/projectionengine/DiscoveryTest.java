/*
 * Tests the discovery against renderers on the LAN. It checks that a repeated search reports each
 * device once, that stop releases every socket and lock, and the rules for picking addresses and
 * handling odd datagrams. Searches start through Events.search, because searchDeviceBegin would
 * stop at the licence check. tearDown stops any discovery and closes every renderer, so their
 * sockets and HTTP servers do not carry into the next test.
 */
package com.baidu.cloud.projectionengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.baidu.cloud.projectionengine.javadlna.UPnPDeviceDiscovery;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import dlna.projection.engine.upnp.support.DiscoverySearchTask;
import dlna.projection.engine.upnp.support.HttpClientProvider;
import dlna.projection.engine.upnp.support.UPnPDevice;
import standin.RendererStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs inside stubs/lan, the LAN stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final Events events = new Events();
    private final List<RendererStandIn> renderers = new ArrayList<>();
    private UPnPDeviceDiscovery discovery;

    @After
    public void tearDown() {
        if (discovery != null) {
            discovery.stop();
        }
        renderers.forEach(RendererStandIn::close);
    }

    @Test
    public void searchFindsEachRendererOnce() throws Exception {
        RendererStandIn tv = new RendererStandIn("Living room TV", "RX-1", 60);
        RendererStandIn speaker = new RendererStandIn("Kitchen speaker", "SP-2", 60);
        renderers.add(tv);
        renderers.add(speaker);

        discovery = Events.search(activity, events);
        Events.await(() -> events.found.size() == 2);
        // Searching again makes both answer and serve their description again.
        new DiscoverySearchTask(discovery).run();
        // The wait also requires okhttp's dispatcher to have no running calls, so both second
        // descriptions are fully handled before counting. Each device must still be reported once,
        // because foundDevices already holds its UDN.
        Events.await(() -> Collections.frequency(tv.requests, "description") == 2
                && Collections.frequency(speaker.requests, "description") == 2
                && HttpClientProvider.getClient().dispatcher().runningCallsCount() == 0);

        // Keyed by UDN in a TreeMap, the comparison does not depend on which renderer answered
        // first.
        Map<String, String> found = new TreeMap<>();
        for (UPnPDevice device : events.found) {
            found.put(device.uuid, device.friendlyName + "/" + device.modelName);
        }
        assertEquals(new TreeMap<>(Map.of(tv.uuid, "Living room TV/RX-1", speaker.uuid, "Kitchen speaker/SP-2")), found);
        assertEquals(2, events.found.size());
        // The set stays at two despite four descriptions, because equal UDNs collapse.
        assertEquals(2, discovery.foundDevices.size());
    }

    @Test
    public void stopClosesSocketsAndReleasesLocks() throws Exception {
        discovery = Events.search(activity, events);
        events.awaitLine("start");
        // Copied before stop, which empties discovery.sockets, so the closed state can still be
        // checked afterwards.
        List<MulticastSocket> sockets = new ArrayList<>(discovery.sockets);
        assertFalse(sockets.isEmpty());
        // Events.search took both locks with holdWifiLock(true) and holdMulticastLock(true).
        assertTrue(discovery.wifiLock.isHeld() && discovery.multicastLock.isHeld());

        discovery.stop();

        for (MulticastSocket socket : sockets) {
            assertTrue(socket.isClosed());
        }
        assertTrue(discovery.sockets.isEmpty() && discovery.addresses.isEmpty() && discovery.interfaces.isEmpty());
        assertFalse(discovery.wifiLock.isHeld() || discovery.multicastLock.isHeld());
        // No renderer runs in this test, so the finish line reports 0. A finish line rather than
        // an error line shows the loop's exception was taken as a stop.
        events.awaitLine("finish 0");
    }

    @Test
    public void searchRules() throws Exception {
        // Only non-loopback IPv4 addresses are kept: lo and the veth peer, which has only IPv6, go.
        UPnPDeviceDiscovery addresses = new UPnPDeviceDiscovery(activity, events);
        addresses.interfaces.addAll(Collections.list(NetworkInterface.getNetworkInterfaces()));
        assertEquals(3, addresses.interfaces.size());
        addresses.collectAddresses();
        assertEquals(1, addresses.addresses.size());
        InetAddress lan = addresses.addresses.get(0);
        assertTrue(lan instanceof Inet4Address && !lan.isLoopbackAddress());
        // collectAddresses also narrows interfaces to the one that holds the kept address.
        assertEquals(List.of(NetworkInterface.getByInetAddress(lan)), addresses.interfaces);

        // A NOTIFY starts no description fetch, a LOCATION that is no URL is skipped, and a failed
        // fetch reaches OnError.
        RendererStandIn tv = new RendererStandIn("Living room TV", "RX-1", 60);
        renderers.add(tv);
        discovery = Events.search(activity, events);
        Events.await(() -> events.found.size() == 1);
        // Binding then closing a ServerSocket yields a port nothing listens on, so the description
        // fetch to it is refused.
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0, 1, lan)) {
            closedPort = closed.getLocalPort();
        }
        try (DatagramSocket sender = new DatagramSocket(0, lan)) {
            // The datagrams go straight to the discovery's first socket, not to the group, so only
            // the discovery sees them. The third uses a lower-case header, which UPnPDevice
            // matches case-insensitively.
            for (String datagram : List.of(
                    "NOTIFY * HTTP/1.1\r\nNTS: ssdp:alive\r\nLOCATION: " + tv.location() + "\r\n\r\n",
                    "HTTP/1.1 200 OK\r\nLOCATION: no url\r\n\r\n",
                    "HTTP/1.1 200 OK\r\nlocation: http://" + lan.getHostAddress() + ":" + closedPort + "/d.xml\r\n\r\n")) {
                byte[] data = datagram.getBytes(StandardCharsets.US_ASCII);
                sender.send(new DatagramPacket(data, data.length, discovery.sockets.get(0).getLocalSocketAddress()));
            }
        }
        // The error comes from the refused port. The single description request shows that the
        // NOTIFY, though it carried a valid LOCATION, started no fetch.
        events.awaitLine("error ConnectException");
        assertEquals(List.of("description"), tv.requests);
    }
}
