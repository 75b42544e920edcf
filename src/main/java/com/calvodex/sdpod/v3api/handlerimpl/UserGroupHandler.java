package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * User groups: rules whose criteria (kept as a stored query) pick the users of each group.
 */
public class UserGroupHandler extends CERuleHandler {

    public UserGroupHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String[] getCriteraiFields() {
        return new String[]{"criteria"};
    }

    @Override
    public Entity getInstanceEntity() {
        return Entity.getByName("user");
    }
}
