/*
 * Before an action is deleted, passes its service and action IDs to the integration data sync.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;

import org.json.JSONObject;

public class ServiceActionListener implements EntityListener {
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {

        if( EventType.DELETE.equals(event.getType()) ){
            EntityBeanObject beanObject = event.old_ro_beanobj;
            // optLong yields 0 for an absent ID, so the sync call is skipped unless both IDs are
            // non-zero.
            Long serviceId = beanObject.optJSONObject("service",new JSONObject()).optLong("id");
            Long actionId = beanObject.optLong("id");
            if( serviceId!=0 && actionId!=0 ){
                IntegrationDataSyncUtil.getInstance().preDeleteAction(serviceId, actionId);
            }
        }

    }

}
