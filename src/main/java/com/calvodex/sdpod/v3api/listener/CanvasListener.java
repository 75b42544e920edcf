/*
 * Turns on org-admin operation for the thread before the database write of an "ESMCanvas" canvas
 * add with view_type 0, and turns it off again afterwards.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;

public class CanvasListener implements EntityListener{

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        if(event.request.operation.equals(EntityOperation.ADD) && event.new_beanobj.getLong("view_type")==0 && event.new_beanobj.getString("name").equals("ESMCanvas")){
            MDHThreadLocal.enableOrgAdminOperation();
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // Uses the same test as beforeDBEvent, so disable runs for exactly the events that enabled
        // it.
        if(event.request.operation.equals(EntityOperation.ADD) && event.new_beanobj.getLong("view_type")==0 && event.new_beanobj.getString("name").equals("ESMCanvas")){
            MDHThreadLocal.disableOrgAdminOperation();
        }
    }
}
