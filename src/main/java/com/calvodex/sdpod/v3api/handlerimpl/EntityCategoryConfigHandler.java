package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

/**
 * The handler of the configuration of each category of modules (and of one module in it).
 */
public class EntityCategoryConfigHandler extends CachedEntityHandler {

    public EntityCategoryConfigHandler(Entity entity) {
        super(entity);
    }

    /** The configuration of the category for the module (entityId), or null. */
    public EntityBeanObject getEntityCategoryConfigBean(Long categoryId, Long entityId) throws Exception {
        Rule rule = new Rule.Builder()
                .withExpression(RuleParser.combine(RuleParser.getCriteriaObject("category", categoryId, 0),
                        RuleParser.getCriteriaObject("module", entityId, 0), "and"))
                .build();
        return searchAndGet(rule);
    }
}
