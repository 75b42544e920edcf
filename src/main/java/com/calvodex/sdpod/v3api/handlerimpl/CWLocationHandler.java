package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of the locations where a custom widget shows (a location is named after the entity
 * whose pages show the widget).
 */
public class CWLocationHandler extends AdminEntityHandler {

    public CWLocationHandler(Entity entity) {
        super(entity);
    }

    /** The entity the location is named after. */
    @Override
    public Entity getRefferedEntity(EntityBeanObject beanObj) {
        return Entity.getByName(beanObj.optString("name", null));
    }
}
