package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

/**
 * Listener of module entities: after a module is written, the cached module of that name is
 * reloaded so that the change is seen at once (for a delete, the old name is dropped).
 */
public class ModuleListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityBeanObject bean = event.getType() == EventType.DELETE ? event.old_ro_beanobj : event.new_beanobj;
        if (bean != null && bean.has("name")) {
            SDModuleUtil.resetSDModule(bean.getString("name"));
        }
    }
}
