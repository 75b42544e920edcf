package com.calvodex.servicedesk.asset.vmware.sdk.entity;

import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServerConnection;
import com.calvodex.servicedesk.asset.vmware.sdk.util.VMwareSDKUtil;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.util.HashMap;
import java.util.Map;

/**
 * A managed object of a vCenter or ESXi server, read through a server connection: its reference
 * and the properties read so far (name, parent, overallStatus ...).
 */
public class ManagedEntity {

    protected ServerConnection service;
    private final ManagedObjectReference mor;
    private final Map<String, Object> properties = new HashMap<>();

    public ManagedEntity(ServerConnection service, ManagedObjectReference mor) {
        this.service = service;
        this.mor = mor;
    }

    public ManagedObjectReference getMOR() {
        return mor;
    }

    public ServerConnection getServerConnection() {
        return service;
    }

    /** Reads the named properties of the object (all that the server gives when none are named). */
    public void getData(String... requiredProps) throws RuntimeFaultFaultMsg, InvalidPropertyFaultMsg {
        setManagedEntityProps(VMwareSDKUtil.getDataFromParent(mor, service.getServiceInstance().getRootFolder(), mor.getType(), requiredProps));
    }

    public void setManagedEntityProps(Map<String, Object> props) {
        properties.putAll(props);
    }

    public String getName() {
        Object name = properties.get("name");
        return name == null ? null : name.toString();
    }
}
