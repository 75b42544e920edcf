package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.listener.EntityEvent;

/**
 * What a category of additional fields does after its fields and their options change.
 */
public interface AdditionalFieldAgent {

    /** After options of a field were added, changed or deleted (once for a bulk request). */
    void optionsPostDBOperations(EntityEvent event, Boolean isBulk) throws Exception;

    /** After a field of the category was added, changed or deleted. */
    void fieldsPostDBOperations(EntityEvent event);
}
