// Stands in for the vSphere web-services (vim25) types: only what the product's VMware client uses.
// A reference to a managed object on the server: its type (e.g. HostSystem) and its id.
package com.vmware.vim25;

public class ManagedObjectReference {

    protected String type;
    protected String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
