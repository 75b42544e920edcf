package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The base validator of the ModuleRelationship entities.
 */
public class ModuleRelationshipValidator extends DefaultEntityValidator {

    public ModuleRelationshipValidator(Entity entity) {
        super(entity);
    }
}
