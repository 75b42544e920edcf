/*
 * Extends the default entity handler and changes only the fields returned for allowed values: id,
 * source_field and destination_field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

public class FieldMappingHandler extends DefaultEntityHandler {

    public FieldMappingHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
    	return new String[]{"id","source_field","destination_field"};
    }

}
