package com.calvodex.servicedesk.asset.vmware.sdk.entity;

import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServerConnection;
import com.vmware.vim25.ManagedObjectReference;

/**
 * A folder of a VMware server (the root folder holds the inventory).
 */
public class Folder extends ManagedEntity {

    public Folder(ServerConnection service, ManagedObjectReference mor) {
        super(service, mor);
    }
}
