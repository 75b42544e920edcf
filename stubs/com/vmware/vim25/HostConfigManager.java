// Stands in for the vSphere web-services (vim25) types: only what the product's VMware client uses.
// The references to a host's configuration managers.
package com.vmware.vim25;

public class HostConfigManager {

    protected ManagedObjectReference storageSystem;
    protected ManagedObjectReference networkSystem;

    public ManagedObjectReference getStorageSystem() {
        return storageSystem;
    }

    public void setStorageSystem(ManagedObjectReference storageSystem) {
        this.storageSystem = storageSystem;
    }

    public ManagedObjectReference getNetworkSystem() {
        return networkSystem;
    }

    public void setNetworkSystem(ManagedObjectReference networkSystem) {
        this.networkSystem = networkSystem;
    }
}
