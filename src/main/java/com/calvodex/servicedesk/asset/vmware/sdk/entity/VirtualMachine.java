/*
 * Wraps a virtual machine reference with its connection; the constructor takes the reference first
 * and passes both on to ManagedEntity.
 */
package com.calvodex.servicedesk.asset.vmware.sdk.entity;

import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServerConnection;
import com.vmware.vim25.ManagedObjectReference;

/**
 * A VirtualMachine of a VMware server.
 */
public class VirtualMachine extends ManagedEntity {

    public VirtualMachine(ManagedObjectReference mor, ServerConnection service) {
        super(service, mor);
    }
}
