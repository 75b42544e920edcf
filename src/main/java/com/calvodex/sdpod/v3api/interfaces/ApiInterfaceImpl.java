package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.CachedEntityHandler;

/**
 * The product's side of ApiInterface: messages from its resource bundles, and cached entities
 * dropped from their handler's cache when they change.
 */
public class ApiInterfaceImpl implements ApiInterface {

    @Override
    public String getI18nMsg(String key) {
        return SDResourceBundle.getI18nMsg(key);
    }

    @Override
    public String getI18nMsg(String key, Object[] args) {
        return SDResourceBundle.getI18nMsg(key, args);
    }

    @Override
    public void handleCache(Entity entity, EntityBeanObject bean, Long id, EntityOperation operation) throws Exception {
        APIHandler handler = entity.getHandlerInstance();
        if (handler instanceof CachedEntityHandler) {
            ((CachedEntityHandler) handler).clearCache(id);
        }
    }
}
