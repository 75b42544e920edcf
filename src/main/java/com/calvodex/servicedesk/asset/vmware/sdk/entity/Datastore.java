/*
 * Wraps a datastore reference with its server connection; its constructor takes the reference
 * first and hands both to ManagedEntity in that class's order.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.entity;

import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServerConnection;
import com.vmware.vim25.ManagedObjectReference;

/**
 * A Datastore of a VMware server.
 */
public class Datastore extends ManagedEntity {

    public Datastore(ManagedObjectReference mor, ServerConnection service) {
        super(service, mor);
    }
}
