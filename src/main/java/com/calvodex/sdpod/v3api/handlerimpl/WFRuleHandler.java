package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of workflow rules.
 */
public class WFRuleHandler extends AdminEntityHandler {

    public WFRuleHandler(Entity entity) {
        super(entity);
    }
}
