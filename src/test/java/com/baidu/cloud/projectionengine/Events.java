/*
 * Tests read outcomes from lines and found, which are copy-on-write so callback threads can append
 * while the test thread polls. search opens one multicast socket per collected address on an
 * ephemeral port, starts the listening and searching tasks on two new threads and returns at once.
 * Callers then wait with await or awaitLine. Each callback adds one line made of its name and
 * arguments, except OnFoundNewDevice, which keeps the device itself.
 */
package com.baidu.cloud.projectionengine;

import static org.junit.Assert.fail;

import android.app.Activity;

import com.baidu.cloud.projectionengine.javadlna.ProjectionRender;
import com.baidu.cloud.projectionengine.javadlna.UPnPDeviceDiscovery;

import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import dlna.projection.engine.upnp.support.DiscoveryListenTask;
import dlna.projection.engine.upnp.support.DiscoverySearchTask;
import dlna.projection.engine.upnp.support.UPnPDevice;

/**
 * Records what the library's listeners hear, a line a callback, and starts a search as
 * searchDeviceBegin does after its licence check, which refuses every licence here.
 */
public class Events implements UPnPDeviceDiscovery.OnDiscoveryListener, ProjectionRender.ProjectionRenderListener {

    public final List<String> lines = new CopyOnWriteArrayList<>();
    public final List<UPnPDevice> found = new CopyOnWriteArrayList<>();

    public static UPnPDeviceDiscovery search(Activity activity, Events events) throws Exception {
        UPnPDeviceDiscovery discovery = new UPnPDeviceDiscovery(activity, events);
        // Both locks are taken before the sockets open; DiscoveryTest checks that they are held
        // and that stop releases them.
        discovery.holdWifiLock(true);
        discovery.holdMulticastLock(true);
        discovery.collectNetworkInterfaces();
        discovery.collectAddresses();
        // With no address collected, no socket opens and the searching task sends nothing.
        for (int i = 0; i < discovery.addresses.size(); i++) {
            MulticastSocket socket = new MulticastSocket(new InetSocketAddress(discovery.addresses.get(i), 0));
            // A time-to-live of 4 bounds how many router hops the multicast search can take.
            socket.setTimeToLive(4);
            discovery.sockets.add(socket);
        }
        // The two threads are not ordered, but each socket is already bound, so answers that
        // arrive before the listening loop reads are queued.
        new Thread(new DiscoveryListenTask(discovery)).start();
        new Thread(new DiscoverySearchTask(discovery)).start();
        return discovery;
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 20 ms sleep, so one that is already true returns at
        // once; the test fails only after more than 10000 ms of false checks.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    public void awaitLine(String line) throws InterruptedException {
        await(() -> lines.contains(line));
    }

    @Override public void OnStart() { lines.add("start"); }
    @Override public void OnFoundNewDevice(UPnPDevice device) { found.add(device); }
    @Override public void OnFinish(HashSet<UPnPDevice> devices) { lines.add("finish " + devices.size()); }
    @Override public void OnError(Exception ex) { lines.add("error " + ex.getClass().getSimpleName()); }
    @Override public void onSetAVTransportURI(int p, boolean bOk) { lines.add("uri " + p + " " + bOk); }
    @Override public void onPlayed(int p, boolean bOk) { lines.add("played " + p + " " + bOk); }
    @Override public void onStoped(int p, boolean bOk) { lines.add("stoped " + p + " " + bOk); }
    @Override public void onPaused(int p, boolean bOk) { lines.add("paused " + p + " " + bOk); }
    @Override public void onDuration(int p, Integer seconds) { lines.add("duration " + p + " " + seconds); }
    @Override public void onCurrent(int p, Integer seconds) { lines.add("current " + p + " " + seconds); }
}
