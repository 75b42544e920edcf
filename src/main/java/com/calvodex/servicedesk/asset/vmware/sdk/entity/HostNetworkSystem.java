/*
 * Wraps a host network system reference with its server connection; property reads and storage all
 * come from ManagedEntity unchanged.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.entity;

import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServerConnection;
import com.vmware.vim25.ManagedObjectReference;

/**
 * A HostNetworkSystem of a VMware server.
 */
public class HostNetworkSystem extends ManagedEntity {

    public HostNetworkSystem(ServerConnection service, ManagedObjectReference mor) {
        super(service, mor);
    }
}
