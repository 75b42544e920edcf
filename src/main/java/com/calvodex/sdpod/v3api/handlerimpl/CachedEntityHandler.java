package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A handler of a small entity whose partial data is kept in memory once read; any write through
 * the handler drops the cache.
 */
public class CachedEntityHandler extends PartialDataHandler {

    private final Map<Long, EntityBeanObject> partialCache = new ConcurrentHashMap<>();

    public CachedEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        EntityBeanObject cached = partialCache.get(id);
        if (cached == null) {
            cached = super.getPartialData(id);
            if (cached != null) {
                partialCache.put(id, cached);
            }
        }
        return cached;
    }

    public void clearCache(Long id) {
        if (id == null) {
            partialCache.clear();
        } else {
            partialCache.remove(id);
        }
    }

    @Override
    public void handleAPICall(APIRequest apiRequest) throws Exception {
        if (apiRequest.operation != EntityOperation.GET) {
            partialCache.clear();
        }
        super.handleAPICall(apiRequest);
    }
}
