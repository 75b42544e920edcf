package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A handler of a small entity whose partial data is kept in memory once read; any write through
 * the handler drops the cache.
 */
public class CachedEntityHandler extends PartialDataHandler {

    private final Map<Long, EntityBeanObject> partialCache = new ConcurrentHashMap<>();
    private final AtomicInteger writes = new AtomicInteger(); // the writes through the handler under way: nothing is kept meanwhile

    public CachedEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        if (writes.get() > 0) { // read as the write leaves it
            return super.getPartialData(id);
        }
        EntityBeanObject cached = partialCache.get(id);
        if (cached == null) {
            cached = super.getPartialData(id);
            if (cached != null) {
                partialCache.put(id, cached);
            }
        }
        return cached == null ? null : cached.clone(); // a copy: what its reader adds to it stays out of the cache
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
        if (apiRequest.operation == EntityOperation.GET) {
            super.handleAPICall(apiRequest);
            return;
        }
        writes.incrementAndGet();
        partialCache.clear();
        try {
            super.handleAPICall(apiRequest);
        } finally {
            partialCache.clear();
            writes.decrementAndGet();
        }
    }
}
