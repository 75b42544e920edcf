/*
 * Adds workflow-action details to an action-operation entity's JSON after the inherited
 * transformation has run. transformEntityJSON first sets the display name of the entity's own
 * module. It then reads the workflow module from the current request's input. When a workflow
 * utility exists for that module, the utility builds the configurations object, starting from the
 * stored one, and applies its own changes. putInJSONObject turns a comma-separated display_name
 * into translated text before the parent writes each field.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.Optional;

import org.json.JSONObject;

public class SDPActionOperationTransformer extends EntityTransformer {

    public SDPActionOperationTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The parent transformation runs first, and everything below edits the JSON it leaves.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        String entityName = entityJSON.getString("entity");
        Boolean isSubEntity = entityJSON.optBoolean("is_subentity");
        JSONObject configFromDB = entityJSON.optJSONObject("configurations");
        SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityName);
        // entity_display_name comes from the module named by the entity key, not from the workflow
        // module resolved below.
        entityJSON.put("entity_display_name", moduleDetail.getDisplayValue());
        String wfModule = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        // wfModule stays null unless the request input carries the module, by name or by id.
        if (apiRequest != null && apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) {
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            if (inputData.has("module") && inputData.getJSONObject("module") != null) {
                JSONObject module = inputData.getJSONObject("module");
                // A name in the input is used as is. Otherwise the id key is read as a long and
                // resolved to a module name.
                wfModule = module.has("name") ? module.getString("name") : WorkFlowRuleUtil.getModuleName(module.getLong("id"));
            }
        }
        // Optional turns a missing module detail into a null id instead of calling getId on null,
        // and that null is passed on to the config builder.
        Long wfModuleEntityId = Optional.ofNullable(SDModuleUtil.getModuleDetails(wfModule)).map(SDModule::getId).orElse(null);
        // The configuration and the module-specific transformation come only when a module was
        // named and a utility exists for it.
        if (wfModule != null && WorkFlowRuleUtil.getInstance(wfModule).isPresent()) {
            JSONObject configuration = WorkFlowRuleUtil.getInstance(wfModule).get().getSDPActionOperationConfig(moduleDetail, false, wfModuleEntityId, configFromDB);
            // putOpt does nothing when the built configuration is null, so the configurations
            // already in the JSON stay in place.
            entityJSON.putOpt("configurations", configuration);
            // This runs after configurations is set, so the module utility sees the new
            // configuration in entityJSON.
            WorkFlowRuleUtil.getInstance(wfModule).get().transformSDPActionOperation(moduleDetail, entityJSON);
        }
    }

    @Override
    public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
        if("display_name".equals(field.getName())) {
            // Each comma-separated part is a resource key. Parts are not trimmed, so "a, b" looks
            // up "a" and " b".
            String[] keys = value.toString().split(",");
            StringBuilder displayName = new StringBuilder();

            for (String key : keys) {
                // Every translated part gets a space in front, so keys translating to X and Y give
                // " X Y" with a leading space.
                displayName.append(" ").append(SDPAPIUtil.getI18NString(key));
            }
            
            value = displayName.toString();
        }
        
        // Every field, translated or not, is finally written by the parent.
        super.putInJSONObject(entityJSON, field, value, listInfo);
    }

}
