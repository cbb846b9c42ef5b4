package com.baidu.cloud.projectionengine;

/**
 * Value holder handed to the Devicelistener; uuid is matched by value against discovered
 * devices in ProjectionEngine.
 */
public class DeviceUpnp {
    public String uuid = null;
    public String URLHeader;
    public String friendlName;
    public String modelName;
    public String location;


    public DeviceUpnp(String uuid, String friendlName, String modelName){
        this.uuid = uuid;
        this.friendlName = friendlName;
        this.modelName = modelName;
    }

    public interface Devicelistener{
        void OnAddDevice(DeviceUpnp device);
        void OnRemoveDevice(DeviceUpnp device);
    }

    public  String getLocation(){
        return location;
    }

    public String getUuid() {return uuid;}
    public String getFriendlName() {return friendlName;}
}
