/*
 * Routes integration record writes to the handler registered under the record's name. Before the
 * write, the handler's preFunction gets the request, the operation and the bean. Afterwards,
 * Callback also receives the bean from the input. Records without a name, or without a registered
 * handler, are skipped.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;

public class IntegrationListener implements EntityListener {
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityBeanObject curr = event.request.inputData.getCurrentBeanObject();
        if(curr != null && curr.has("name")){
            String name = curr.getString("name");
            DefaultIntegrationHandler handler = IntegrationUtil.getInstance().getHandler(name);
            if(handler != null) {
                handler.Callback(event.request,event.request.operation,curr,event.request.inputData.getBeanObjectInInput());
            }
        }
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        // When the request carries no current bean, the old read-only bean supplies the name.
        EntityBeanObject curr = (event.request.inputData.getCurrentBeanObject() == null) ? event.old_ro_beanobj : event.request.inputData.getCurrentBeanObject();
        if(curr != null && curr.has("name")){
            String name = curr.getString("name");
            DefaultIntegrationHandler handler = IntegrationUtil.getInstance().getHandler(name);
            if(handler != null) {
                handler.preFunction(event.request,event.request.operation,curr);
            }
        }
    }
}
