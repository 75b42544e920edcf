/*
 * Adds approval details to approval JSON after the generic transformation, choosing a branch by
 * entity name. Approval levels get their module reference, value and type, an is_current flag and
 * rule display names. Approval history rows get a stage object. Any other entity loses its key for
 * users other than the approver and is tagged with its module. The module, and caches for module
 * JSON, current level ids and the level-stage map, live in the APIRequest transient values, so
 * later rows of the same request reuse them. A module-specific MLAModuleTransformer, when one is
 * registered, makes the final pass.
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
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ApprovalTransformer extends EntityTransformer {
    private static final Logger LOGGER = Logger.getLogger(ApprovalTransformer.class.getName());

    /**
     * The base transformation runs first, so the approval fields are added to JSON that is already
     * transformed.
     */
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        String entityName = entity.getName();
        transformJSON(entityJSON, listInfo, additionalInfo, navInfo, entityName);
    }

    public ApprovalTransformer(Entity entity) {
        super(entity);
    }

    private void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // The module comes first from the request's transient "approval_module" and otherwise from
        // MultiLevelApprovalUtil. If that lookup throws, module stays null unless the level branch
        // finds one in the JSON.
        String module = apiRequest.getTransientValue("approval_module") != null ? (String) apiRequest.getTransientValue("approval_module") : null;
        try {
            module = module == null ? MultiLevelApprovalUtil.getInstance().getModule() : module;
        } catch (Exception e) {
            // module stays unresolved
        }
        // Any entity name containing "approval_level", singular or plural, takes this branch.
        if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {
            // When isFromCMSubEntityDelete is true for this request, the level JSON is returned as
            // it is and the module transformer at the end does not run.
            if (MultiLevelApprovalUtil.getInstance().isFromCMSubEntityDelete(apiRequest)) {
                return;
            }
            Long moduleId = null;
            // The first supported module whose key is present and not the string "null" overrides
            // the resolved module. For example, {"<module>":{"id":5}} sets module to that key and
            // moduleId to 5.
            for (String module1 : MultiLevelApprovalUtil.MLA_SUPPORTED_MODULES) {
                if (entityJSON.has(module1) && !entityJSON.get(module1).toString().equals("null")) {
                    module = module1;
                    moduleId = entityJSON.getJSONObject(module).getLong("id");
                    break;
                }
            }
            // For a dynamic-entity module with no reference in the JSON, the id comes from
            // MultiLevelApprovalUtil and the whole module object is embedded.
            if (module != null && moduleId == null && Entity.getByName(module).isDynamicEntity() && apiRequest != null) {
                moduleId = MultiLevelApprovalUtil.getInstance().getModuleId();
                // The module JSON is cached under the module name joined with the id, so module
                // "x" with id 12 uses key "x12" and each row of a list fetches it only once.
                JSONObject moduleJson = apiRequest.getTransientValue(module + moduleId) != null ? (JSONObject) apiRequest.getTransientValue(module + moduleId) : SDPAPIUtil.getEntityBeanObject(module, moduleId);
                entityJSON.put(module, moduleJson);
                apiRequest.setTransientValue(module + moduleId, moduleJson);
            }
            List<String> fieldsRequired = null;
            if (listInfo != null) {
                fieldsRequired = listInfo.getRequiredFields();
            }
            // A null required-field list means every field is wanted. The level's value is
            // rewritten as its string form and type is set to "percent".
            if (fieldsRequired == null || fieldsRequired.contains("value")) {
                Object value = entityJSON.get(Entity.getByName("approval_level").getFieldByName("value"));
                entityJSON.put(Entity.getByName("approval_level").getFieldByName("value"), value.toString());
                entityJSON.put(Entity.getByName("approval_level").getFieldByName("type"), "percent");
            }
            if (listInfo == null || listInfo.getRequiredFields() == null || listInfo.getRequiredFields().contains("is_current")) {
                ArrayList<Long> currentLevelIds = null;
                // Current level ids are computed once per request from moduleId, module and the
                // transient Long "stageid", then stored for later rows.
                if (APIContext.getAPIRequest().getTransientValue("CURRENT_APPROVAL_LEVEL_IDS") != null) {
                    currentLevelIds = (ArrayList) APIContext.getAPIRequest().getTransientValue("CURRENT_APPROVAL_LEVEL_IDS");
                } else {
                    currentLevelIds = MultiLevelApprovalUtil.getInstance().getCurrentLevelIds(moduleId, module, (Long) APIContext.getAPIRequest().getTransientValue("stageid"));
                    apiRequest.setTransientValue("CURRENT_APPROVAL_LEVEL_IDS", currentLevelIds);
                }
                // A null id list gives false; otherwise the flag is true when the list contains
                // this level's id.
                entityJSON.put(Entity.getByName("approval_level").getFieldByName("is_current"), currentLevelIds != null && currentLevelIds.contains(entityJSON.getId()));
            }
            // Rule display names are added only when a rule is present and is not the string
            // "null".
            if (entityJSON.has("rule") && !entityJSON.get("rule").toString().equals("null")) {
                MultiLevelApprovalUtil.getInstance().addDisplayNameForApprovalRule(entityJSON);
            }
        } else if (entityName.equals("approval_history")) {
            // A stage is attached only when the module handler defines a stage column.
            MLAModuleHandler mlaModuleHandler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
            if (mlaModuleHandler.getStageColumn() != null) {
                // LEVEL_STAGE_MAP must already be set for this request, since it is used directly.
                // The key is the row's approval_level id, and optLong gives 0 when that id is
                // absent.
                HashMap<Long, JSONObject> level_stage_map = (HashMap) APIContext.getAPIRequest().getTransientValue("LEVEL_STAGE_MAP");
                JSONObject stageJSON = level_stage_map.get(entityJSON.optJSONObject("approval_level").optLong("id"));
                entityJSON.put("stage", stageJSON);
            }
        } else {
            JSONObject approverJSON = entityJSON.optJSONObject("approver");
            if (approverJSON != null) {
                Long userId = approverJSON.optLong("id");
                // The approval key stays only when the approver id equals the requesting user's
                // id.
                if (!Objects.equals(APIContext.getAPIRequest().userId, userId)) {
                    entityJSON.remove("key");
                }
            }
            if (module != null) {
                entityJSON.put("associated_entity", module);
            }

        }
        // This is reached by every branch that does not return early. It is skipped when module is
        // null or no transformer is registered for it.
        MLAModuleTransformer mlaModuleTransformer = module != null && MultiLevelApprovalUtil.getInstance().getMlaModuleTransformer(module) != null ? MultiLevelApprovalUtil.getInstance().getMlaModuleTransformer(module) : null;
        if (mlaModuleTransformer != null) {
            mlaModuleTransformer.transformJSON(entityJSON, listInfo, additionalInfo, navInfo, entityName);
        }
    }

    /**
     * After the default reference handling, a request reference given by its identifier is
     * replaced with a temporary bean built from that id. The value must be a Long.
     */
    public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
        super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
        if (refEntity.getName().equals("request") && fieldInRefEntity.isIdentifier() && value != null) {
            EntityBeanObject woBean = EntityBeanUtil.getTempObject(refEntity, (Long) value);
            entityJSON.put(currentField.getName(), woBean);
        }
    }
}
