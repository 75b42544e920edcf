package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The validator of entities built on modules (DynamicEntity): the checks of DefaultEntityValidator
 * on the module's fields, user-defined ones included.
 */
public class DynamicEntityValidator extends DefaultEntityValidator {

    public DynamicEntityValidator(Entity entity) {
        super(entity);
    }
}
