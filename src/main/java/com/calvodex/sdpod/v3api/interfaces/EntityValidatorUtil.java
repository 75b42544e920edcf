package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;

/**
 * Gives the validator of an entity (the one the registry names, else the default validator).
 */
public class EntityValidatorUtil {

    public static DefaultEntityValidator getEntityValidatorInstance(Entity entity) {
        return entity.getValidator();
    }
}
