/*
 * Shows the calls an app makes to cast. It takes the engine singleton, sets the licence ID,
 * registers a device listener with an Activity and then starts the search. For each device
 * reported, the listener distributes a render whose listener prints every playback callback, sets
 * the media URL on that render and plays it. searchDeviceBegin throws IllegalStateException when
 * its licence check fails, as ProjectionEngineTest shows. The example catches that and prints the
 * message, and in that case no device is reported.
 */
package com.baidu.cloud.projectionengine;

import android.app.Activity;

import com.baidu.cloud.projectionengine.javadlna.ProjectionRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's part: cast a clip to the first renderer found. Run it with
 * mvn -B test -Dtest=CastExample
 */
@RunWith(RobolectricTestRunner.class)
public class CastExample {

    @Test
    public void castToTheFirstRendererFound() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        final ProjectionEngine engine = ProjectionEngine.getInstance();
        ProjectionEngine.setLicenseID("your-licence-id");
        engine.setUpnpDeviceServerListener(activity, new DeviceUpnp.Devicelistener() {
            @Override
            public void OnAddDevice(DeviceUpnp device) {
                System.out.println("Found " + device.friendlName);
                // The returned render number is what every later engine call takes; CastTest shows
                // the first render gets 0 and the next, for the same device, 1.
                int render = engine.distributeProjectionRender(device, new ProjectionRender.ProjectionRenderListener() {
                    @Override public void onSetAVTransportURI(int p, boolean bOk) { System.out.println("URL set: " + bOk); }
                    @Override public void onPlayed(int p, boolean bOk) { System.out.println("Playing: " + bOk); }
                    @Override public void onStoped(int p, boolean bOk) { System.out.println("Stopped: " + bOk); }
                    @Override public void onPaused(int p, boolean bOk) { System.out.println("Paused: " + bOk); }
                    @Override public void onDuration(int p, Integer seconds) { System.out.println("Duration: " + seconds); }
                    @Override public void onCurrent(int p, Integer seconds) { System.out.println("Position: " + seconds); }
                });
                engine.setAVTransportURL(render, "http://media.example/clip.mp4");
                engine.play(render, 1);
            }

            // Nothing to undo here, since the example keeps no per-device state.
            @Override
            public void OnRemoveDevice(DeviceUpnp device) {
            }
        });

        try {
            engine.searchDeviceBegin();
        } catch (IllegalStateException e) {
            System.out.println(e.getMessage());
        }
    }
}
