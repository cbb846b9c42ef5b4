/*
 * Drives ProjectionEngine against a RendererStandIn found by a real SSDP search. The @Before
 * method runs Events.search and stops it once one device is found. It then resets the engine
 * singleton and registers the found device the way the engine's discovery listener would, because
 * searchDeviceBegin's licence check refuses here. Each test distributes renders for that device,
 * then checks the callbacks recorded by Events and the state the renderer keeps. tearDown sets
 * lastResult on every render so polling threads end, then closes the renderer.
 */
package com.baidu.cloud.projectionengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.baidu.cloud.projectionengine.javadlna.ProjectionRender;
import com.baidu.cloud.projectionengine.javadlna.UPnPDeviceDiscovery;

import java.util.Collections;

import dlna.projection.engine.upnp.support.UPnPDevice;
import standin.RendererStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs inside stubs/lan, the LAN stand-in, against a renderer stand-in found by a search. */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    private static final String URL = "http://media.example/clip.mp4";

    private final Events events = new Events();
    private RendererStandIn renderer;
    private ProjectionEngine engine;
    private DeviceUpnp device;

    @Before
    public void findRenderer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // A 2-second clip lets the cast test reach the end of the media well inside Events.await's
        // 10-second limit.
        renderer = new RendererStandIn("Living room TV", "RX-1", 2);
        UPnPDeviceDiscovery discovery = Events.search(activity, events);
        Events.await(() -> events.found.size() == 1);
        discovery.stop();

        // Clearing the singleton gives each test a new engine, whose render numbers start at 0 as
        // the assertions expect.
        ProjectionEngine.instance = null;
        engine = ProjectionEngine.getInstance();
        // A null device listener, since devices are heard through Events here.
        engine.setUpnpDeviceServerListener(activity, null);
        // As the engine's discovery listener does with each device found.
        UPnPDevice found = events.found.get(0);
        engine.arrayInerUpnpDevice.add(found);
        device = new DeviceUpnp(found.uuid, found.friendlyName, found.modelName);
    }

    @After
    public void tearDown() {
        // lastResult is what PositionPollingTask's loop checks, so this ends any polling before
        // the renderer's server stops.
        engine.projectionRenderHashMap.values().forEach(render -> render.lastResult = true);
        renderer.close();
    }

    @Test
    public void rendersAreDistributedAndReleased() throws Exception {
        // One device can back several renders: the first gets 0 and the second 1.
        assertEquals(0, engine.distributeProjectionRender(device, events));
        // An equal uuid held in another string finds the same renderer.
        assertEquals(1, engine.distributeProjectionRender(new DeviceUpnp(new String(device.uuid), null, null), events));
        engine.play(1, 1);
        events.awaitLine("played 1 true");

        engine.releaseProjectionRender(0);
        // After release, a call on the freed number, or on one never given out such as 7, throws
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> engine.play(0, 1));
        assertThrows(NullPointerException.class, () -> engine.pause(7));
    }

    @Test
    public void castReportsPositionAndDurationUntilTheEnd() throws Exception {
        int render = engine.distributeProjectionRender(device, events);
        engine.setAVTransportURL(render, URL);
        events.awaitLine("uri 0 true");
        assertEquals(URL, renderer.uri);

        engine.play(render, 1);
        // After 2 s of play the renderer caps its position at the 2-second duration, so both
        // callbacks report 2 and the getters must agree.
        events.awaitLine("duration 0 2");
        events.awaitLine("current 0 2");
        assertEquals(Integer.valueOf(2), engine.getDuration(render));
        assertEquals(Integer.valueOf(2), engine.getCurPos(render));

        // The end of the media ends the polling.
        Events.await(() -> engine.projectionRenderHashMap.get(render).lastResult);
        // A poll may still be asleep when lastResult turns true. Waiting 1.2 s, past one 1-second
        // cycle, lets it exit before counting, and an equal count 1.2 s later shows no more
        // GetPositionInfo.
        Thread.sleep(1200);
        int asked = Collections.frequency(renderer.requests, "GetPositionInfo");
        Thread.sleep(1200);
        assertEquals(asked, Collections.frequency(renderer.requests, "GetPositionInfo"));
    }

    @Test
    public void playPauseSeekStop() throws Exception {
        int render = engine.distributeProjectionRender(device, events);
        engine.setAVTransportURL(render, URL);
        engine.play(render, 1);
        events.awaitLine("played 0 true");
        assertEquals("PLAYING", renderer.state);

        engine.pause(render);
        events.awaitLine("paused 0 true");
        assertEquals("PAUSED_PLAYBACK", renderer.state);

        // 3725 seconds is 1 h 2 min 5 s, so the Seek target must read 01:02:05.
        engine.seek(render, 3725);
        Events.await(() -> "01:02:05".equals(renderer.seekTarget));

        engine.stop(render);
        events.awaitLine("stoped 0 true");
        assertEquals("STOPPED", renderer.state);
        // Stop also sets lastResult, which ends this render's polling.
        assertTrue(engine.projectionRenderHashMap.get(render).lastResult);
    }

    @Test
    public void volume() {
        int render = engine.distributeProjectionRender(device, events);
        engine.setVolume(render, 30);
        // There is no await here, so setVolume and getVolume must have reached the renderer by the
        // time they return.
        assertEquals(Integer.valueOf(30), engine.getVolume(render));
        assertEquals(30, renderer.volume);
    }

    @Test
    public void replyParsingRules() {
        // H:MM:SS becomes h*3600 + m*60 + s, so 01:02:05 gives 3725. NOT_IMPLEMENTED or a
        // non-numeric field gives 0, and an absent tag gives an empty string.
        assertEquals(Integer.valueOf(3725), ProjectionRender.parseTimeToSeconds(null, "01:02:05"));
        assertEquals(Integer.valueOf(0), ProjectionRender.parseTimeToSeconds(null, "NOT_IMPLEMENTED"));
        assertEquals(Integer.valueOf(0), ProjectionRender.parseTimeToSeconds(null, "0:x:05"));
        assertEquals("00:01:05", ProjectionRender.getTagValue(null, "<RelTime>00:01:05</RelTime>", "RelTime", "/RelTime"));
        assertEquals("", ProjectionRender.getTagValue(null, "<Track>1</Track>", "RelTime", "/RelTime"));
    }
}
