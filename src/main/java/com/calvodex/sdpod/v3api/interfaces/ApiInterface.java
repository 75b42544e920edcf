package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * What the API framework asks of the product: its messages and the upkeep of cached entities.
 */
public interface ApiInterface {

    String getI18nMsg(String key);

    String getI18nMsg(String key, Object[] args);

    void handleCache(Entity entity, EntityBeanObject bean, Long id, EntityOperation operation) throws Exception;
}
