/*
 * Drives DLNA media casting: one shared instance runs UPnP discovery, records each device it
 * finds, and hands out integer render indexes that later calls use to send AVTransport and
 * RenderingControl actions to one device. Calls must come in order: setLicenseID, then
 * setUpnpDeviceServerListener, which initializes LicenseManager and stores the context, then
 * searchDeviceBegin. Devices reported through OnAddDevice are passed back to
 * distributeProjectionRender to get an index. Each control method looks that index up in
 * projectionRenderHashMap, builds an action element tree with InstanceID 0 and enqueues it on the
 * render's request, throwing NullPointerException when no render is stored.
 */
package com.baidu.cloud.projectionengine;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.baidu.cloud.license.LicenseManager;
import com.baidu.cloud.projectionengine.javadlna.ProjectionRender;
import com.baidu.cloud.projectionengine.javadlna.UPnPDeviceDiscovery;
import com.baidu.cloud.projectionengine.javadlna.UPnpAction;

import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import dlna.projection.engine.upnp.server.UPnPServer;
import dlna.projection.engine.upnp.support.DiscoveryListenTask;
import dlna.projection.engine.upnp.support.DiscoverySearchTask;
import dlna.projection.engine.upnp.support.PositionPollingTask;
import dlna.projection.engine.upnp.support.TaskExecutor;
import dlna.projection.engine.upnp.support.UPnPDevice;

import org.w3c.dom.Element;

public class ProjectionEngine {
    public static final String TAG = "ProjectionEngine";
    /**
     * Returned by getVersion; nothing else here reads it.
     */
    public static final String VERSION = "1.0.5";

    public enum EngineType {
        JAVADLNA,
        NATIVEDLNA;
    }

    /**
     * Read only when setUpnpDeviceServerListener runs, so a license ID set after that call has no
     * effect until the listener is set again.
     */
    public static String mLicenseID;
    public static ProjectionEngine instance;

    /**
     * Static and created by getInstance, so it is shared across every use of the engine.
     */
    public static TaskExecutor serialSchedule;
    public DeviceUpnp.Devicelistener devicelistener = null;
    public Context mContext = null;
    public HashMap<Integer, ProjectionRender.ProjectionRenderListener> listenerRenderHashMap = new HashMap<Integer, ProjectionRender.ProjectionRenderListener>();
    /**
     * A value here is null when distributeProjectionRender found no recorded device with the given
     * uuid; control calls on that index then throw NullPointerException.
     */
    public HashMap<Integer, ProjectionRender> projectionRenderHashMap = new HashMap<Integer, ProjectionRender>();
    /**
     * Next index to hand out; it only grows, so released indexes are not reused, and past
     * Integer.MAX_VALUE it wraps to negative numbers.
     */
    public Integer renderIndex = 0;

    /**
     * Appended by the discovery callback and searched by uuid in distributeProjectionRender;
     * nothing here removes entries, so a device found in two searches appears twice and the first
     * entry wins.
     */
    public final ArrayList<UPnPDevice> arrayInerUpnpDevice = new ArrayList<>();
    public UPnPServer upnpServer = null;
    /**
     * Chooses the branch in searchDeviceBegin and searchDeviceEnd; only JAVADLNA runs any
     * discovery.
     */
    public EngineType engineType = EngineType.JAVADLNA;
    /**
     * Kept so that a later search or searchDeviceEnd can stop the running discovery.
     */
    public UPnPDeviceDiscovery _upnpDiscovery = null;


    /**
     * Synchronized so that concurrent first calls create a single engine and a single
     * TaskExecutor.
     */
    public static synchronized ProjectionEngine getInstance() {
        if (instance == null) {
            instance = new ProjectionEngine();
        }

        if(serialSchedule == null)
        {
            serialSchedule = new TaskExecutor();
        }

        return instance;
    }

    public static void setLicenseID(String licenseID){
        mLicenseID = licenseID;
    }

    public String getVersion() {
        return VERSION;
    }


    /**
     * Stores the context that searchDeviceBegin and distributeProjectionRender pass on, and
     * initializes LicenseManager with whatever license ID is set at this moment.
     */
    public void setUpnpDeviceServerListener(Context context, DeviceUpnp.Devicelistener listener){
        devicelistener = listener;
        mContext = context;

        LicenseManager.init(context, mLicenseID);
    }


    /**
     * search the render device
     */
    public void searchDeviceBegin()
    {
        // Both checks run before any discovery state changes, so a failed check leaves a running
        // search untouched.
        if (!LicenseManager.isValid()) {
            throw new IllegalStateException("Auth failed, apply license first!");
        }
        if (!LicenseManager.isCastLicenseValid()) {
            throw new IllegalStateException("Current license doesn't support projection!");
        }

        if(EngineType.JAVADLNA == engineType){
            // A search that is already running is passed to stop() before a new one replaces it.
            if(_upnpDiscovery != null) {
                _upnpDiscovery.stop();
            }

            // findActivity yields null when the context chain holds no Activity, including before
            // any context is set; that null is passed to the discovery as is.
            Activity activity = findActivity(mContext);
            UPnPDeviceDiscovery.OnDiscoveryListener listener = new UPnPDeviceDiscovery.OnDiscoveryListener() {
                @Override
                public void OnStart() {
                    Log.i(TAG, "OnStart");
                }

                @Override
                public void OnFoundNewDevice(UPnPDevice device) {
                    Log.i(TAG, "OnFoundNewDevice");
                    // Devices found while no listener is set are not recorded, so they can't later
                    // be matched by distributeProjectionRender.
                    if(devicelistener != null){
                        arrayInerUpnpDevice.add(device);
                        // Only uuid and the two names are copied; the DeviceUpnp handed out has
                        // null URLHeader and location.
                        DeviceUpnp newDevice = new DeviceUpnp(device.uuid, device.friendlyName, device.modelName);
                        devicelistener.OnAddDevice(newDevice);
                    }
                }

                @Override
                public void OnFinish(HashSet<UPnPDevice> devices) {
                    Log.i(TAG, "OnFinish");
                }

                @Override
                public void OnError(Exception e) {
                    Log.i(TAG, "OnError");
                }
            };

            UPnPDeviceDiscovery discovery = new UPnPDeviceDiscovery(activity, listener);

            
            discovery.holdWifiLock(true);
            discovery.holdMulticastLock(true);

            // A failure here is only printed; the size check below then decides whether any socket
            // is opened.
            try {
                discovery.collectNetworkInterfaces();
                discovery.collectAddresses();
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            // Sockets are opened only when both lists are non-empty, one per entry of addresses, each
            // bound to an ephemeral port.
            if(discovery.interfaces.size() >0 && discovery.addresses.size()>0) {
                // a failing socket is only logged, and the remaining ones are still opened
                for (int i = 0; i < discovery.addresses.size(); i++) {
                    try {
                        // A socket that fails to open is left out, so sockets may hold fewer
                        // entries than addresses.
                        MulticastSocket trySocket = new MulticastSocket(new InetSocketAddress(discovery.addresses.get(i), 0));
                        // A TTL of 4 limits how many router hops the multicast search travels; the
                        // receive buffer asked for is 256*1024 = 262144 bytes.
                        trySocket.setTimeToLive(4);
                        trySocket.setReceiveBufferSize(256*1024);
                        discovery.sockets.add(trySocket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The listen and search threads start even when no socket was opened, for example
            // after collection failed.
            new Thread(new DiscoveryListenTask(discovery)).start();

            new Thread(new DiscoverySearchTask(discovery)).start();

            // Assigned only after both threads start; an exception earlier, for example in the
            // UPnPDeviceDiscovery constructor, leaves the previous, already stopped discovery in
            // place.
            _upnpDiscovery  = discovery;
        }
        else {

            // The previous JAVADLNA search is stopped here too, but _upnpDiscovery keeps pointing
            // to it.
            if(_upnpDiscovery != null) {
                _upnpDiscovery.stop();
            }

            // NATIVEDLNA has no implementation
            throw new NullPointerException();
        }
    }

    /**
     * Stop search device
     */
    public void searchDeviceEnd()
    {
        // The reference is kept after stop, so a repeated call stops the same discovery again.
        if(EngineType.JAVADLNA == engineType){
            if(_upnpDiscovery != null) {
                _upnpDiscovery.stop();
            }
        }
    }




    /**
     * start projection render
     * @param deviceUpnp
     * @return the render index
     */
    public int distributeProjectionRender(DeviceUpnp deviceUpnp, ProjectionRender.ProjectionRenderListener renderListener)
    {
        ProjectionRender projectionRender = null;

        // Linear search over every recorded device; the first entry with an equal uuid wins, and
        // two null uuids also count as equal.
        for(int k = 0; k< arrayInerUpnpDevice.size(); k++)
        {
            // The uuid is compared by value, so an equal string that is a different object matches.
            if(Objects.equals(deviceUpnp.uuid, arrayInerUpnpDevice.get(k).uuid))
            {
                projectionRender = new ProjectionRender(mContext, arrayInerUpnpDevice.get(k),renderIndex, renderListener);
                break;
            }
        }

        // The index is stored and consumed even when no device matched, leaving a null render; on
        // a fresh engine a first call returns 0 and a second returns 1, whether or not either
        // matched.
        listenerRenderHashMap.put(renderIndex, renderListener);
        projectionRenderHashMap.put(renderIndex, projectionRender);


        renderIndex++;
        return renderIndex - 1;
    }

    /**
     * The render and its listener are removed, and the index is never used again.
     */
    public void releaseProjectionRender(Integer index)
    {
        // Removing an unknown index does nothing; later control calls with a released index find
        // no render and throw NullPointerException.
        listenerRenderHashMap.remove(index);
        projectionRenderHashMap.remove(index);
    }



    /*
      * Set URL for AVTransport
     */
    public void setAVTransportURL(Integer renderIndex, String url)
    {
        ProjectionRender projectionRender = projectionRenderHashMap.get(renderIndex);

        if(null != projectionRender){
            // Every action built in this class addresses InstanceID 0.
            int InstanceID = 0;
            String CurrentURI = url;
            // The metadata element is sent empty, so the device receives only the URL.
            String CurrentURIMetaData = "";
            UPnpAction setAVTransportURI = new UPnpAction("SetAVTransportURI");

            Element InstanceID_e = setAVTransportURI.document.createElement("InstanceID");
            InstanceID_e.setTextContent(String.valueOf(InstanceID));
            setAVTransportURI.root.appendChild(InstanceID_e);

            Element CurrentURI_e = setAVTransportURI.document.createElement("CurrentURI");
            CurrentURI_e.setTextContent(CurrentURI);
            setAVTransportURI.root.appendChild(CurrentURI_e);

            Element CurrentURIMetaData_e = setAVTransportURI.document.createElement("CurrentURIMetaData");
            CurrentURIMetaData_e.setTextContent(CurrentURIMetaData);
            setAVTransportURI.root.appendChild(CurrentURIMetaData_e);

            // The polling thread below starts even when request is null and nothing was sent.
            if(null != projectionRender.request){
                projectionRender.request.enqueue(setAVTransportURI, projectionRender.device);
            }

            // lastResult is cleared before the polling thread starts, and stop sets it back to true.
            projectionRender.lastResult = false;
            new Thread(new PositionPollingTask(projectionRender)).start();
        }
        else{
            // Thrown for an index never handed out, already released, or whose device had no
            // match.
            throw new NullPointerException();
        }
    }
    /*
     * this method set the action Play
     */
    public void play(Integer renderIndex, Integer Speed)
     {
        int InstanceID = 0;
        ProjectionRender projectionRender = projectionRenderHashMap.get(renderIndex);

        if(null != projectionRender)
         {
            UPnpAction setPlay = new UPnpAction("Play");

            Element InstanceID_e = setPlay.document.createElement("InstanceID");
            InstanceID_e.setTextContent(String.valueOf(InstanceID));
            setPlay.root.appendChild(InstanceID_e);

            // Unboxing Speed throws NullPointerException when the argument is null, before
            // anything is enqueued.
            setPlay.addArgument(String.valueOf((int) Speed), "Speed");

            if(null != projectionRender.request) {
                projectionRender.request.enqueue(setPlay, projectionRender.device);
            }
        }
        else{
            throw new NullPointerException();
        }
    }

    /*
     * this method set the action Pause
     */
    public void pause(Integer renderIndex){
        int InstanceID = 0;

        // A null request makes the call return without sending anything and without an error.
        ProjectionRender projectionRender = projectionRenderHashMap.get(renderIndex);

        if(null != projectionRender)
        {
            UPnpAction setPause = new UPnpAction("Pause");

            Element InstanceID_e = setPause.document.createElement("InstanceID");
            InstanceID_e.setTextContent(String.valueOf(InstanceID));
            setPause.root.appendChild(InstanceID_e);

            if (null != projectionRender.request) {
                projectionRender.request.enqueue(setPause, projectionRender.device);
            }
        }
        else{
            throw new NullPointerException();
        }
    }

    /*
     * this method set the action Stop
     */
    public void stop(Integer renderIndex){
        int InstanceID = 0;

        ProjectionRender projectionRender = projectionRenderHashMap.get(renderIndex);

        if(null != projectionRender)
        {
            UPnpAction setStop = new UPnpAction("Stop");

            Element InstanceID_e = setStop.document.createElement("InstanceID");
            InstanceID_e.setTextContent(String.valueOf(InstanceID));
            setStop.root.appendChild(InstanceID_e);

            if (null != projectionRender.request) {
                projectionRender.request.enqueue(setStop, projectionRender.device);
            }

            // lastResult is set even when request is null and no Stop action was sent.
            projectionRender.lastResult = true;
        }
        else{
            throw new NullPointerException();
        }
    }

    /*
     * this method set the action Seek
     * @param sec Time to jump to
     */
    public void seek(Integer renderIndex, Integer sec){
        int InstanceID = 0;

        ProjectionRender projectionRender = projectionRenderHashMap.get(renderIndex);

        if(null != projectionRender)
        {
            String unit = "REL_TIME";
            // Seconds become H:MM:SS with at least two digits per field; 3725 gives 1, 2 and 5, so
            // "01:02:05". Hours above 99 widen the field, as 360000 gives "100:00:00", a negative
            // sec yields negative parts, and a null sec throws NullPointerException when unboxed.
            String target = String.format("%02d:%02d:%02d", sec/3600, (sec%3600)/60, sec%60);

            UPnpAction SeekAction = new UPnpAction("Seek");

            Element InstanceID_e = SeekAction.document.createElement("InstanceID");
            InstanceID_e.setTextContent(String.valueOf(InstanceID));
            SeekAction.root.appendChild(InstanceID_e);

            Element Unit_e = SeekAction.document.createElement("Unit");
            Unit_e.setTextContent(unit);
            SeekAction.root.appendChild(Unit_e);

            Element Target_e = SeekAction.document.createElement("Target");
            Target_e.setTextContent(target);
            SeekAction.root.appendChild(Target_e);

            // With no request the action is built and then dropped without being sent.
            if (projectionRender.request == null) {
                return;
            }
            projectionRender.request.enqueue(SeekAction, projectionRender.device);
        }
        else{
            throw new NullPointerException();
        }
    }


    public Integer getDuration(Integer renderIndex){
        // Reads the value last stored on the render without asking the device; an unknown or
        // released index throws NullPointerException.
        return projectionRenderHashMap.get(renderIndex).duration;
    }

    /**
     * An unknown index throws NullPointerException, and the value comes from the render's field
     * position.
     */
    public Integer getCurPos(Integer renderIndex){
        return projectionRenderHashMap.get(renderIndex).position;
    }


    /**
     * Set the volume of the device
     */
    public void setVolume(Integer renderIndex, Integer volume){

        ProjectionRender projectionRender = projectionRenderHashMap.get(renderIndex);

        if(null != projectionRender)
        {
            int InstanceID = 0;
            String Channel = "Master";

            UPnpAction SetVolume = new UPnpAction("SetVolume");
            // The volume actions target the RenderingControl service, whereas the transport
            // actions above keep the serviceType that UPnpAction starts with.
            SetVolume.serviceType = UPnpAction.UPnpServiceType.UPnpServiceRenderingContrl;

            Element InstanceID_e = SetVolume.document.createElement("InstanceID");
            InstanceID_e.setTextContent(String.valueOf(InstanceID));
            SetVolume.root.appendChild(InstanceID_e);

            Element Channel_e = SetVolume.document.createElement("Channel");
            Channel_e.setTextContent(Channel);
            SetVolume.root.appendChild(Channel_e);

            Element DesiredVolume_e = SetVolume.document.createElement("DesiredVolume");
            // The volume is sent as given with no range check; a null volume becomes the text
            // "null" through String.valueOf(Object).
            DesiredVolume_e.setTextContent(String.valueOf(volume));
            SetVolume.root.appendChild(DesiredVolume_e);

            if (null != projectionRender.request) {
                projectionRender.request.enqueue(SetVolume, projectionRender.device);
            }
        }
        else{
            throw new NullPointerException();
        }
    }

    /**
     * Sends GetVolume and returns the CurrentVolume of the device's answer; an unknown index
     * throws NullPointerException.
     */
    public Integer getVolume(Integer renderIndex){
        ProjectionRender projectionRender = projectionRenderHashMap.get(renderIndex);

        if(null != projectionRender)
        {
            UPnpAction getVolumeUpnpAction = new UPnpAction("GetVolume");
            getVolumeUpnpAction.serviceType = UPnpAction.UPnpServiceType.UPnpServiceRenderingContrl;
            int InstanceID = 0;
            Element InstanceID_e = getVolumeUpnpAction.document.createElement("InstanceID");
            InstanceID_e.setTextContent(String.valueOf(InstanceID));
            getVolumeUpnpAction.root.appendChild(InstanceID_e);

            String Channel = "Master";
            Element Channel_e = getVolumeUpnpAction.document.createElement("Channel");
            Channel_e.setTextContent(Channel);
            getVolumeUpnpAction.root.appendChild(Channel_e);

            // When request is null nothing is sent or awaited, and the field's current value is
            // returned.
            if (projectionRender.request != null) {
                projectionRender.request.enqueue(getVolumeUpnpAction, projectionRender.device);
                // TaskExecutor runs one task at a time in order, so once this empty task has run
                // the answer to GetVolume has been handled.
                try {
                    // Blocks the calling thread until the empty task completes.
                    TaskExecutor.executor.submit(() -> { }).get();
                } catch (InterruptedException | ExecutionException e) {
                    Log.w(TAG, "GetVolume was not answered", e);
                }
            }
        }
        else{
            throw new NullPointerException();
        }

        // After an interruption or a failed wait the warning is logged and whatever volume holds
        // at that moment is returned.
        return projectionRender.volume;
    }



    /**
     * Unwraps nested ContextWrapper layers through getBaseContext until an Activity appears; a
     * null context, or one that is neither type, yields null.
     */
    public static Activity findActivity(Context context)
    {
        if (context instanceof Activity)
        {
            return (Activity) context;
        }
        else if (context instanceof ContextWrapper)
        {
            return findActivity(((ContextWrapper)context).getBaseContext());
        }
        else
        {
            return null;
        }
    }
}
