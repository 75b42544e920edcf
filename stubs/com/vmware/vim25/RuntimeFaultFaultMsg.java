// Stands in for the vSphere web-services (vim25) types: only what the product's VMware client uses.
// A fault the server answers a call with.
package com.vmware.vim25;

public class RuntimeFaultFaultMsg extends Exception {

    public RuntimeFaultFaultMsg(String message) {
        super(message);
    }
}
