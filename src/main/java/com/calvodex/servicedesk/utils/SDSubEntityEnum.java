package com.calvodex.servicedesk.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.entity.SDModule;

/**
 * The sub-entities a custom module can have; enable puts the sub-entity into the module's list of sub-entities.
 */
public enum SDSubEntityEnum {
    CM_NOTIFICATION("custom_module_notification", "notifications"),
    MEDIA("media", "media"),
    ATTACHMENT("attachment", "attachments"),
    CUSTOM_MODULE(null, null);

    private final String module;
    private final String name;

    SDSubEntityEnum(String module, String name) {
        this.module = module;
        this.name = name;
    }

    public static SDSubEntityEnum fromString(SDModule subModule) {
        for (SDSubEntityEnum value : values()) {
            if (subModule.getName().equals(value.module)) {
                return value;
            }
        }
        return CUSTOM_MODULE;
    }

    /** Fills the bean for this sub-entity of the module and adds it to the list unless the list has it already. */
    public void enable(Long moduleId, EntityBeanObject subEntityBean, JSONArray subEntities) throws Exception {
        JSONObject subEntity = subEntityBean.optJSONObject("sub_entity");
        String subModule = module != null ? module : subEntity.optString("name", null);
        if (subEntity == null) {
            subEntity = new JSONObject().put("name", subModule);
            subEntityBean.put("sub_entity", subEntity);
        }
        if (!subEntityBean.has("name")) {
            subEntityBean.put("name", name != null ? name : subModule);
        }
        subEntityBean.put("module", new JSONObject().put("id", moduleId));
        for (int i = 0; i < subEntities.length(); i++) {
            JSONObject listed = subEntities.getJSONObject(i).optJSONObject("sub_entity");
            if (listed == subEntity || (listed != null && subModule != null && subModule.equals(listed.optString("name", null)))) {
                return;
            }
        }
        subEntities.put(subEntityBean);
    }
}
