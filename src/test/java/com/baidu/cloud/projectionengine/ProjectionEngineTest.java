/*
 * Checks the engine's setup without a network: the singleton and its version string, and how
 * findActivity unwraps contexts. It also checks that a search started after setting a licence ID
 * and a device listener ends in the licence refusal, with no discovery created and no device
 * reported.
 */
package com.baidu.cloud.projectionengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProjectionEngineTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void setUpLeadsToTheLicenceCheck() {
        ProjectionEngine engine = ProjectionEngine.getInstance();
        assertSame(engine, ProjectionEngine.getInstance());
        assertEquals("1.0.5", engine.getVersion());

        List<DeviceUpnp> added = new CopyOnWriteArrayList<>();
        ProjectionEngine.setLicenseID("any-id");
        engine.setUpnpDeviceServerListener(activity, new DeviceUpnp.Devicelistener() {
            @Override public void OnAddDevice(DeviceUpnp device) { added.add(device); }
            @Override public void OnRemoveDevice(DeviceUpnp device) { }
        });

        // The refusal reaches the caller of searchDeviceBegin, and _upnpDiscovery staying null
        // shows it comes before any discovery is built.
        IllegalStateException refused = assertThrows(IllegalStateException.class, engine::searchDeviceBegin);
        assertEquals("Auth failed, apply license first!", refused.getMessage());
        assertNull(engine._upnpDiscovery);
        assertTrue(added.isEmpty());
    }

    @Test
    public void findActivityUnwrapsContexts() {
        // Two ContextWrapper layers unwrap to the activity, while the application context and null
        // both give null.
        assertSame(activity, ProjectionEngine.findActivity(new ContextWrapper(new ContextWrapper(activity))));
        assertNull(ProjectionEngine.findActivity(activity.getApplicationContext()));
        assertNull(ProjectionEngine.findActivity(null));
    }
}
