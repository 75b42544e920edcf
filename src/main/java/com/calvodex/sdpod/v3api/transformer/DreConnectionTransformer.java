/*
 * Looks up connection info by the record's link_name and sets is_authorized from the connection's
 * isConnected flag. The base class transform then runs.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.zoho.dre.onpremise.util.connection.ConnectionOnpremiseUtil;

import java.util.Map;

import org.json.JSONObject;

public class DreConnectionTransformer extends EntityTransformer {

    public DreConnectionTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // link_name must be present for getString. If the lookup has no connection object,
        // optJSONObject returns null and the next line throws.
        JSONObject connectionObject=ConnectionOnpremiseUtil.getConnectionInfo(entityJSON.getString("link_name")).optJSONObject("connection");
        entityJSON.put("is_authorized",connectionObject.getBoolean("isConnected"));
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
    }
}
