/*
 * Wraps a host storage system reference with its server connection; property reads and storage all
 * come from ManagedEntity unchanged.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.entity;

import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServerConnection;
import com.vmware.vim25.ManagedObjectReference;

/**
 * A HostStorageSystem of a VMware server.
 */
public class HostStorageSystem extends ManagedEntity {

    public HostStorageSystem(ServerConnection service, ManagedObjectReference mor) {
        super(service, mor);
    }
}
