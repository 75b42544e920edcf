/*
 * Serves the action operations that workflow rules can run, scoped by the "module" and
 * "target_portal" values in the request input. Authorization and query scoping resolve the module
 * name or id and defer to that module's workflow util for permission and excluded operation names.
 * After the database rows become a JSONArray, active web-tab custom modules are appended as
 * generated add operations. When the target is the current portal, these also include sub-entity
 * operations under the custom module that matches the workflow module. While they are built, the
 * thread-local helpdesk and API context portal are switched to the target and restored in a
 * finally block.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SubEntity;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPActionOperationHandler extends DefaultEntityHandler {
    public SDPActionOperationHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray rolesArray, EntityBeanObject entityBeanObject, APIRequest apiRequest) throws Exception {
        // getJSONObject throws when the input has no module object. The name is read directly or,
        // failing that, resolved from the module id.
        JSONObject moduleObject = apiRequest.inputData.getInputJSON().getJSONObject("module");
        String moduleName = moduleObject.has("name") ? moduleObject.getString("name") : WorkFlowRuleUtil.getModuleName(moduleObject.getLong("id"));
        // System users and requests whose policy skips authorization are always allowed. Everyone
        // else needs a workflow util for the module that permits these operations, and then the
        // superclass check decides.
        if (!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !apiRequest.requestPolicy.skipAuthorization) {
            if (WorkFlowRuleUtil.getInstance(moduleName).isPresent() && WorkFlowRuleUtil.getInstance(moduleName).get().isAuthorizedForSDPActionOperations()) {
                return super.isAuthorized(authInfo, rolesArray, entityBeanObject, apiRequest);
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // excludeRestrictedOperations
        Long targetPortalID = apiRequest.inputData.getInputJSON().getLong("target_portal");
        boolean isOperationForSamePortal = MDHThreadLocal.getHelpdesk().equals(targetPortalID);
        // The base criteria keep operations that are not sub-entities. For the same portal, the
        // module's sub-entity operations are OR-ed in, so module id 5 gives (IS_SUBENTITY false)
        // OR (MODULEID 5 AND IS_SUBENTITY true).
        Criteria subEntityCriteria = new Criteria(Column.getColumn("SDPActionOperation", "IS_SUBENTITY"), false, QueryConstants.LIKE);
        JSONObject moduleObject = apiRequest.inputData.getInputJSON().getJSONObject("module");
        Long moduleID = moduleObject.has("id") ? moduleObject.getLong("id") : WorkFlowRuleUtil.getModuleId(moduleObject.getString("name"));
        String moduleName = moduleObject.has("name") ? moduleObject.getString("name") : WorkFlowRuleUtil.getModuleName(moduleID);
        if (isOperationForSamePortal) {
            Criteria moduleCriteria = new Criteria(Column.getColumn("SDPActionOperation", "MODULEID"), moduleID, QueryConstants.EQUAL);
            moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn("SDPActionOperation", "IS_SUBENTITY"), true, QueryConstants.LIKE));
            subEntityCriteria = subEntityCriteria.or(moduleCriteria);
        }
        // For non-system users with a workflow util, the names that util lists for exclusion are
        // filtered out of both branches. A null or empty list adds no filter.
        if (WorkFlowRuleUtil.getInstance(moduleName).isPresent() && !ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
            ArrayList<String> restrictedOperationNameList = WorkFlowRuleUtil.getInstance(moduleName).get().getOperationsToExclude(isOperationForSamePortal, targetPortalID);
            if (restrictedOperationNameList != null && !restrictedOperationNameList.isEmpty()) {
                subEntityCriteria = subEntityCriteria.and(new Criteria(Column.getColumn("SDPActionOperation", "NAME"), restrictedOperationNameList.toArray(), QueryConstants.NOT_IN));
            }
        }
        // Dependent operations are excluded in every case. The combined criteria are merged with
        // any criteria already on the query before the superclass scoping runs.
        subEntityCriteria = subEntityCriteria.and(new Criteria(Column.getColumn("SDPActionOperation", "IS_DEPENDENT"), false, QueryConstants.EQUAL));
        subEntityCriteria = APIFrameworkUtil.mergeCriteria(query.getCriteria(), subEntityCriteria);
        query.setCriteria(subEntityCriteria);
        super.applyScopingRulesForSelectQuery(query, apiRequest);
    }

    /**
     * Converts the list into a JSONArray and appends the custom module operations to it.
     *
     *
     * @param apiRequest
     *            the apiRequest object
     * @param sQuery
     *
     * @param listInfo
     *            the ListInfo object
     * @return JSONArray JSONArray form of input List
     * @throws Exception
     *
     */
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery sQuery, ListInfo listInfo) throws Exception {
        // The database rows are converted first, and the generated custom module operations are
        // then appended to the same array.
        JSONArray jsonArray = super.converToJSONArray(apiRequest, sQuery, listInfo);
        appendCustomModuleOperations(apiRequest, jsonArray);
        return jsonArray;

    }

    private static void appendCustomModuleOperations(APIRequest apiRequest, JSONArray operationsArray) throws Exception {
        Long targetPortalID = apiRequest.inputData.getInputJSON().getLong("target_portal");
        // The source portal is captured before any switch so the finally block can restore it.
        Long sourcePortalID = MDHThreadLocal.getHelpdesk();

        JSONObject moduleObject = apiRequest.inputData.getInputJSON().optJSONObject("module");
        // The workflow module name comes from the input name, else from the input id, else null.
        // Its entity id is null when no module details are found.
        String wfModule = moduleObject == null ? null : moduleObject.has("name") ? moduleObject.optString("name", null)
                : moduleObject.has("id") ? WorkFlowRuleUtil.getModuleName(moduleObject.getLong("id")) : null;
        Long wfModuleEntityId =
                Optional.ofNullable(SDModuleUtil.getModuleDetails(wfModule)).map(SDModule::getId).orElse(null);

        boolean isOperationForSamePortal = (sourcePortalID).equals(targetPortalID);
        try {
            // For another portal, both the thread-local helpdesk and the API context portal are
            // switched to the target so module lookups run there. The finally block resets both to
            // the source portal even when no switch happened or an exception is thrown.
            if (!isOperationForSamePortal) {
                MDHThreadLocal.setHelpdeskId(targetPortalID);
                APIContext.storeCurrentPortal(targetPortalID.toString());
            }
            if (CustomModuleUtil.isCustomModuleEnabled()) {
                Predicate<SDModule> predicate = m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.WEB_TAB && m.isActive();
                // System users get every active WEB_TAB custom module through the predicate; other
                // users get the list from getWebTabCustomModules(false).
                List<SDModule> modules = ServiceDeskUtil.getInstance().isSystemUserInAPI() ? SDModuleUtil.getAllModuleListByPredicate(predicate) :
                        SDModuleUtil.getWebTabCustomModules(false);
                for (int i = 0, len = modules.size(); i < len; i++) {
                    SDModule moduleDetail = modules.get(i);
                    // Optional.get requires a workflow util for wfModule. Each module gets a
                    // top-level add operation built from its config, passed through the util's
                    // transform and appended.
                    var configuration =
                            WorkFlowRuleUtil.getInstance(wfModule).get().getSDPActionOperationConfig(moduleDetail, true,
                                    wfModuleEntityId, null);
                    var operationJSON = getModuleSDPActionOperation(moduleDetail, null, configuration, null);
                    WorkFlowRuleUtil.getInstance(wfModule).get().transformSDPActionOperation(moduleDetail, operationJSON);
                    operationsArray.put(operationJSON);

                    // Sub-entity operations are added only for the same portal, and only under the
                    // custom module whose name equals the workflow module.
                    if (isOperationForSamePortal) {
                        JSONObject module = apiRequest.inputData.getInputJSON().getJSONObject("module");
                        String moduleName =
                            module.has("name") ? module.getString("name") : WorkFlowRuleUtil.getModuleName(module.getLong("id"));
                        if (moduleName.equals(moduleDetail.getName()) && !moduleDetail.getSubEntities().isEmpty()) {
                            Map<String, SubEntity> subEntityList = moduleDetail.getSubEntities();
                            for (String subEntityName : subEntityList.keySet()) {
                                SubEntity subEntity = subEntityList.get(subEntityName);
                                // Sub-forms and comments are skipped. A remaining sub-entity is
                                // used only if its module is base_task, checklist or a custom
                                // module.
                                if (!subEntity.isSubForm() && !"comments".equals(subEntity.getName())) {
                                    SDModule subEntityModuleDetail = SDModuleUtil.getModuleDetails(subEntity.getSubEntityId());
                                    if ("base_task".equals(subEntityModuleDetail.getName()) || subEntityModuleDetail.isCustomModule() || "checklist".equals(subEntityModuleDetail.getName())) {
                                        configuration = WorkFlowRuleUtil.getInstance(wfModule).get().getSDPActionOperationConfig(subEntityModuleDetail,
                                                false, wfModuleEntityId, null);
                                        var subEntityOp =
                                                getModuleSDPActionOperation(subEntityModuleDetail, subEntity, configuration,
                                                        moduleDetail);
                                        // The transform receives the parent module, not the
                                        // sub-entity module, together with the sub-entity
                                        // operation.
                                        WorkFlowRuleUtil.getInstance(wfModule).get().transformSDPActionOperation(moduleDetail, subEntityOp);
                                        operationsArray.put(subEntityOp);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            MDHThreadLocal.setHelpdeskId(sourcePortalID);
            APIContext.storeCurrentPortal(sourcePortalID.toString());
        }
    }

    public static EntityBeanObject getModuleSDPActionOperation(SDModule sdModule, SubEntity subEntity,
            JSONObject configuration, SDModule parentModule) throws Exception {
        EntityBeanObject entityJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("sdpaction_operation"));
        // The name is the lower-cased ADD operation name, an underscore and the module name. The
        // type is the ADD HTTP method in upper case.
        entityJSON.put("name", EntityOperation.ADD.toString().toLowerCase() + '_' + sdModule.getName());
        entityJSON.put("display_name", SDPAPIUtil.getI18NString("common.add.label", new Object[] { SDPAPIUtil.getI18NString(sdModule.getDisplayKey()) }));
        entityJSON.put("type", EntityOperation.ADD.getHttpMethod().toUpperCase());
        JSONObject module = new JSONObject();
        module.put("id", sdModule.getModuleId());
        module.put("name", sdModule.getName());
        module.put("is_dynamic_entity", sdModule.isDynamicEntity());
        module.put("api_plural_name", sdModule.getPluralName());
        entityJSON.put("module", module);
        entityJSON.put("entity", sdModule.getName());
        entityJSON.put("entity_display_name", sdModule.getDisplayValue());

        String apiUrl = sdModule.getPath();
        String metaUrl = sdModule.getPath();
        // For a sub-entity, the URL keeps ${id} as a literal placeholder, while the meta URLs
        // leave the id segment out. Parent path "p" and sub-entity "s" give "p/${id}/s" and
        // "p/s/_metainfo". subEntity must be non-null whenever parentModule is.
        if (parentModule != null) {
            apiUrl = parentModule.getPath() + "/" + "${id}" + "/" + subEntity.getName();
            metaUrl = parentModule.getPath() + "/" + subEntity.getName();
            entityJSON.put("is_subentity", true);
        }
        entityJSON.put("url", apiUrl);
        entityJSON.put("metainfo_url", metaUrl + "/_metainfo");
        entityJSON.put("metadata_url", metaUrl + "/_metadata");
        // Configurations are attached only when they are non-null and non-empty.
        if (configuration != null && !configuration.isEmpty()) {
            entityJSON.put("configurations", configuration);
        }
        return entityJSON;
    }

    @Override
    protected void handleError(APIRequest apiRequest, Exception e) {
        // The error is logged through the workflow util under this class's simple name before the
        // default error handling.
        WorkFlowRuleUtil.logWorkflowError(apiRequest, e, SDPActionOperationHandler.class.getSimpleName());
        super.handleError(apiRequest, e);
    }
}
