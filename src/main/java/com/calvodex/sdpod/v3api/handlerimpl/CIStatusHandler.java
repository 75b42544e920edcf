/*
 * Entity handler that takes all its behaviour from CachedEntityHandler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class CIStatusHandler extends CachedEntityHandler {

    public CIStatusHandler(Entity entity) {
        super(entity);
    }

}
