/*
 * Extends the default entity handler and changes only the fields returned for allowed values: id,
 * source field, relationship, its type, inverse flag and destination module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class FieldRelationshipHandler extends DefaultEntityHandler {

    public FieldRelationshipHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
    	return new String[]{"id","source_field","relationship","relationship_type","is_inverse","destination_module"};
    }

}
