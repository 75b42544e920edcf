/*
 * Passes updated integration variables to the handler of their integration. Only on UPDATE, a
 * current bean whose module is integration is resolved through its groupid to an integration
 * service name. That service's handler, if one is registered, receives the bean through
 * handleVariableUpdate.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

public class GlobalVariableListener implements EntityListener {
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        APIRequest request = event.request;
        if(!request.operation.equals(EntityOperation.UPDATE)){
            return;
        }
        EntityBeanObject curr = request.inputData.getCurrentBeanObject();
        // Beans without a module key, or from any other module, are ignored.
        if(curr != null && curr.has("module") && curr.getString("module").equals("integration"))
        {
            Long groupId = curr.getLong("groupid");
            String name = IntegrationUtil.getInstance().getIntegrationServiceName(groupId);
            DefaultIntegrationHandler handler = IntegrationUtil.getInstance().getHandler(name);
            if (handler != null) {
                handler.handleVariableUpdate(curr);
            }
        }
    }
}
