// Stands in for the vSphere web-services (vim25) types: only what the product's VMware client uses.
// A data object the server returns as a property value; the client only passes it on.
package com.vmware.vim25;

public class HostCapability {
}
