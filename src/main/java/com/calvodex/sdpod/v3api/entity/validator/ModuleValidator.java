package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The validator of module entities (asset modules, CI types, custom modules).
 */
public class ModuleValidator extends DynamicEntityValidator {

    public ModuleValidator(Entity entity) {
        super(entity);
    }
}
