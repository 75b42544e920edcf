package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.TestDb.await;
import static com.calvodex.servicedesk.TestDb.exec;
import static com.calvodex.servicedesk.TestDb.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.CERuleUtil;

/** A deleted instance's message, queued as a rule listener queues it, removes that instance's group mappings and no others. */
class InstanceGroupMappingTest {

    @Test
    void deletedInstanceLosesItsGroupMappings() throws Exception {
        exec("CREATE TABLE IF NOT EXISTS \"SiteGroupMapping\" (\"GROUPID\" BIGINT, \"SITEID\" BIGINT)");
        exec("INSERT INTO \"SiteGroupMapping\" (\"GROUPID\", \"SITEID\") VALUES (1, 9501), (2, 9501), (1, 9502)");
        EntityBeanObject deleted = new EntityBeanObject().setId(9501L);
        EntityEvent event = new EntityEvent(new APIRequest(Entity.getByName("site"), EntityOperation.DELETE, 9501L, null, null, 1L), deleted, null, null);
        JSONObject message = new JSONObject().put("event", event).put("mapping_table_name", "SiteGroupMapping").put("mapping_instance_column_name", "SITEID")
                .put("mapping_group_column_name", "GROUPID").put("helpdesk", 1L).put("userid", 1L);

        CERuleUtil.sendMessage(message);

        assertTrue(await(() -> value("SELECT \"GROUPID\" FROM \"SiteGroupMapping\" WHERE \"SITEID\" = 9501") == null));
        assertEquals(1L, value("SELECT \"GROUPID\" FROM \"SiteGroupMapping\" WHERE \"SITEID\" = 9502"));
    }
}
