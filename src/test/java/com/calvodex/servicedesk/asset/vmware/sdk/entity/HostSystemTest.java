package com.calvodex.servicedesk.asset.vmware.sdk.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.servicedesk.asset.vmware.sdk.connection.ServerConnection;
import com.calvodex.servicedesk.server.Http;
import com.vmware.vim25.ManagedObjectReference;

import standin.VCenterStandIn;

/** A host of the vCenter stand-in read through the VMware client: its name, datastores and virtual machines. */
class HostSystemTest {

    @Test
    void hostIsReadFromTheServer() throws Exception {
        JSONObject host = new JSONObject().put("type", "HostSystem").put("properties", new JSONObject().put("name", "esx-01.lab")
                .put("datastore", new JSONArray().put(new JSONObject().put("type", "Datastore").put("value", "datastore-3")).put(new JSONObject().put("type", "Datastore").put("value", "datastore-4")))
                .put("vm", new JSONArray().put(new JSONObject().put("type", "VirtualMachine").put("value", "vm-21"))));
        VCenterStandIn vcenter = VCenterStandIn.start(0).serve(new JSONObject().put("username", "reader").put("password", "pw").put("objects", new JSONObject().put("host-12", host)));
        try {
            Http.base();
            System.setProperty("sdp.vmware.sdk.url", "http://localhost:" + vcenter.getPort() + "/sdk");
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setType("HostSystem");
            mor.setValue("host-12");
            HostSystem hostSystem = new HostSystem(mor, new ServerConnection(null, "reader", "pw"));
            hostSystem.getData("name", "datastore", "vm");
            assertEquals("esx-01.lab", hostSystem.getName());
            assertEquals("datastore-4", hostSystem.getDatastores()[1].getMOR().getValue());
            assertEquals(1, hostSystem.getVms().length);
        } finally {
            System.clearProperty("sdp.vmware.sdk.url");
            vcenter.stop();
        }
    }
}
