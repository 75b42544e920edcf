/*
 * Wraps a network reference with its server connection; the constructor takes the reference first
 * and passes both on to ManagedEntity.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.entity;

import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServerConnection;
import com.vmware.vim25.ManagedObjectReference;

/**
 * A Network of a VMware server.
 */
public class Network extends ManagedEntity {

    public Network(ManagedObjectReference mor, ServerConnection service) {
        super(service, mor);
    }
}
