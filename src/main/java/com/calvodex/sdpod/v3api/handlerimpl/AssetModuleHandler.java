package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of asset modules (product types).
 */
public class AssetModuleHandler extends ModuleHandler {

    public AssetModuleHandler(Entity entity) {
        super(entity);
    }
}
