/*
 * Uses the entity's server field as the primary field for these admin settings, falling back to
 * the inherited choice when no entity is given.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

public class EndpointCentralSettingsHandler extends AdminEntityHandler {

    public EndpointCentralSettingsHandler(Entity entity) {
        super(entity);
    }

    @Override
    public Field getPrimaryField(Entity entity) {
        if (entity != null) {
            return EntityFields.getFieldByName(entity, "server");
        }
        return super.getPrimaryField(entity);
    }
}
