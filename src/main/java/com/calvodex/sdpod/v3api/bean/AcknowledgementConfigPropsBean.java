package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * Accessors for entity_ids and form_template on an acknowledgement configuration property record.
 */
public class AcknowledgementConfigPropsBean extends EntityBeanObject {
	private static final Logger LOGGER = Logger.getLogger(AcknowledgementConfigPropsBean.class.getName());

    /**
     * Builds a new bean for the acknowledgement_config_prop entity. The cast holds only if that
     * entity creates AcknowledgementConfigPropsBean instances.
     */
    public static AcknowledgementConfigPropsBean getEntityBeanObject() throws Exception {
        Entity acknowledgementConfigProps = Entity.getByName("acknowledgement_config_prop");
        return (AcknowledgementConfigPropsBean)acknowledgementConfigProps.getNewBeanObject();
    }

    public void setEntityIds(List<Long> ids) {
        this.put("entity_ids",ids);
    }
    
    public List<Long> getEntityIds() {
        return Collections.singletonList(this.optLongObject("entity_ids"));
    }

    public String getFormTemplate() {
        return this.optString("form_template");
    }

    public void setFormTemplate(String form_template) {
        this.put("form_template",form_template);
    }
}
