package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The base validator of the Notification entities.
 */
public class NotificationValidator extends DefaultEntityValidator {

    public NotificationValidator(Entity entity) {
        super(entity);
    }
}
