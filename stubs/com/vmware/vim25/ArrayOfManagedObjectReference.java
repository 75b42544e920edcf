// Stands in for the vSphere web-services (vim25) types: only what the product's VMware client uses.
// A property value that is a list of managed object references.
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfManagedObjectReference {

    protected List<ManagedObjectReference> managedObjectReference;

    /** The live list (added to by the caller). */
    public List<ManagedObjectReference> getManagedObjectReference() {
        if (managedObjectReference == null) {
            managedObjectReference = new ArrayList<>();
        }
        return managedObjectReference;
    }
}
