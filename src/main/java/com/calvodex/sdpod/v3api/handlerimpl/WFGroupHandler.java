package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of groups of workflow rules.
 */
public class WFGroupHandler extends AdminEntityHandler {

    public WFGroupHandler(Entity entity) {
        super(entity);
    }
}
