/*
 * Shapes approval list entries so that each names its associated module under approval_level.
 * initListRendering first counts, for every listed approval, whether it has clarifications and how
 * many are unresolved, and stores both maps as transient values. transformEntityJSON then calls
 * transformJSON. transformJSON builds a module object from suffixed additionalInfo keys, or else
 * picks the first non-null built-in module. It records that module's entity id in the request-wide
 * Module_Id_Map and strips the other modules' keys. For request approvals listed under a filter,
 * the clarification maps are copied onto the entity. putRefObjectForListView replaces request
 * references with EntityBeanUtil temp objects.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.approval.util.ApprovalSDModuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AllApprovalTransformer extends EntityTransformer {

    private static final Logger LOGGER = Logger.getLogger(AllApprovalTransformer.class.getName());

    public AllApprovalTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navigationInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navigationInfo);
        String entityName = entity.getName();
        transformJSON(entityJSON, listInfo, additionalInfo, navigationInfo, entityName);
    }

    private void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navigationInfo, String entityName) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject level = entityJSON.getJSONObject("approval_level");
        String module = null;

        // additionalInfo keys are matched by suffix: _INSTANCE_ID names the module and carries the
        // instance id, _CREATED_TIME carries a timestamp, and _TITLE carries a title. Keys with
        // null values are skipped.
        if (additionalInfo != null && additionalInfo.size() > 0) {
            JSONObject cmJSON = new JSONObject();
            Iterator it = additionalInfo.keySet().iterator();
            boolean has_module = false;
            boolean has_time = false;
            boolean has_title = false;
            while (it.hasNext()) {
                String key = (String) it.next();
                if (additionalInfo.get(key) != null) {
                    if (key.contains("_INSTANCE_ID")) {
                        has_module = true;
                        cmJSON.put("id", additionalInfo.get(key));
                        // The text before the suffix is the module id. For example, key
                        // "42_INSTANCE_ID" gives module id 42, and cm_module_id is stored as the
                        // string "42". A non-numeric prefix throws NumberFormatException.
                        Long cm_module_id = Long.valueOf(key.substring(0, key.indexOf("_INSTANCE_ID")));
                        cmJSON.put("cm_module_id", key.substring(0, key.indexOf("_INSTANCE_ID")));
                        // findFirst().get() throws NoSuchElementException when no module with
                        // approvals has this id.
                        SDModule sdModule = ApprovalSDModuleUtil.getModulesWithApprovals().stream().filter(sdmodule -> sdmodule.getId().equals(cm_module_id)).findFirst().get();
                        module = sdModule.getName();
                        cmJSON.put("cm_display_plural_name", sdModule.getDisplayPluralName());
                        cmJSON.put("cm_display_name", sdModule.getDisplayValue());
                        cmJSON.put("cm_api_plural_name", sdModule.getPluralName());
                        if (sdModule.getIconURL() != null) {
                            cmJSON.put("cm_icon", sdModule.getIconURL());
                        }
                    } else if (key.contains("_CREATED_TIME")) {
                        has_time = true;
                        JSONObject time = new JSONObject();
                        time.put("value", additionalInfo.get(key));
                        time.put("display_value", ServiceDeskUtil.getTimeAsString((Long) additionalInfo.get(key), "-"));
                        cmJSON.put("created_time", time);
                    } else if (key.contains("_TITLE")) {
                        has_title = true;
                        cmJSON.put("title", additionalInfo.get(key));
                    }
                }
                // Scanning stops once all three suffixes have been seen, so later keys with the
                // same suffix are ignored.
                if (has_module && has_time && has_title) {
                    break;
                }
            }
            if (cmJSON.length() != 0) {
                // The built object is stored under the module's name, next to any built-in module
                // keys, which removeOtherModuleAttributes strips afterwards.
                level.put(module, cmJSON);
            }
        }
        // Without an _INSTANCE_ID key, the module is inferred from approval_level.
        // populateMissingModules first adds null placeholders when at least one supported module
        // is present.
        if (module == null) {
            populateMissingModules(entityJSON);
            //No delivered modules. Take it from approval level objects
            if (level.has("request") && !level.get("request").toString().equals("null")) {
                module = "request";
                // Clarification fields are added only when the list uses a filter name. Both maps
                // come from initListRendering and are keyed by approval id.
                if (APIContext.getAPIRequest().inputData.getListInfo().getFilterName() != null) {
                    Long approvalId = entityJSON.getId();
                    Long approvalStatusId = entityJSON.getJSONObject("status").getLong("id");
                    HashMap<Long, Integer> pendingClrCountMap = (HashMap<Long, Integer>) APIContext.getAPIRequest().getTransientValue("Pending_Clarifications_Count_Map");
                    HashMap<Long, Boolean> hasClarificationMap = (HashMap<Long, Boolean>) APIContext.getAPIRequest().getTransientValue("Has_Clarifications");
                    entityJSON.put("clarifications_raised", hasClarificationMap.get(approvalId));
                    // The unresolved-clarification count is written only for approvals whose
                    // status id equals the pending-clarification status.
                    if (approvalStatusId.equals(MultiLevelApprovalUtil.pending_clarification)) {
                        int pending_clarif_count = pendingClrCountMap.get(approvalId);
                        entityJSON.put("pending_clarification_count", pending_clarif_count);
                    }
                }
            } else if (level.has("change") && !level.get("change").toString().equals("null")) {
                module = "change";
            } else if (level.has("purchase_order") && !level.get("purchase_order").toString().equals("null")) {
                module = "purchase_order";
            } else if (level.has("release") && !level.get("release").toString().equals("null")) {
                module = "release";
            } else if (level.has("purchase_request") && !level.get("purchase_request").toString().equals("null")) {
                module = "purchase_request";
            }
        }
        if (module != null) {
            entityJSON.put("associated_entity", module);
            updateModuleIdMapInAPIRequest(level, module);
            removeOtherModuleAttributes(level, module);
        }else{
            return;
        }
    }

    /**
     * Every supported module key except the chosen one is removed from the level. change_stage
     * survives only for change approvals.
     */
    private void removeOtherModuleAttributes(JSONObject level, String module) throws Exception {
        int supportedModulesCount = MultiLevelApprovalUtil.MLA_SUPPORTED_MODULES.size();
        for (int i = 0; i < supportedModulesCount; i++) {
            String supported_module = MultiLevelApprovalUtil.MLA_SUPPORTED_MODULES.get(i);
            if (!supported_module.equals(module)) {
                level.remove(supported_module);
            }
        }
        if (!module.equals("change")) {
            level.remove("change_stage");
        }
        if (module.equals("request")) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            // When service_cost_viewable is unset it defaults to "Approvers". total_cost is
            // dropped when the setting is "None", or when the stored value equals the string
            // "0.00".
            String usersTypeAllowed = apiRequest.getTransientValue("service_cost_viewable") != null ? (String) apiRequest.getTransientValue("service_cost_viewable") : "Approvers";
            if ("None".equals(usersTypeAllowed) || (level.getJSONObject("request").has("total_cost") && "0.00".equals(level.getJSONObject("request").get("total_cost")))) {
                level.getJSONObject("request").remove("total_cost");
            }
        }
    }

    /**
     * Accumulates, across all entities rendered in one APIRequest, the ids of each module's
     * records. For example, approvals for requests 11 and 12 give {request: [11, 12]}. getLong
     * throws when the module object has no id.
     */
    private void updateModuleIdMapInAPIRequest(JSONObject levelJSON, String module) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap<String, ArrayList<Long>> moduleIdMap = (HashMap<String, ArrayList<Long>>) apiRequest.getTransientValue("Module_Id_Map");
        if (moduleIdMap == null) {
            moduleIdMap = new HashMap<>();
        }
        Long module_id = levelJSON.getJSONObject(module).getLong("id");
        moduleIdMap.computeIfAbsent(module, k -> new ArrayList<>()).add(module_id);
        // The map is stored again on every call so that a newly created map is kept.
        apiRequest.setTransientValue("Module_Id_Map", moduleIdMap);
    }

    @Override
    public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
        super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
        // Only the identifier field of a request reference with a non-null value is replaced.
        // Other references keep what the superclass put.
        if (refEntity.getName().equals("request") && fieldInRefEntity.isIdentifier() && value != null) {
            EntityBeanObject woBean = EntityBeanUtil.getTempObject(refEntity, (Long) value);
            entityJSON.put(currentField.getName(), woBean);
        }
    }

    @Override
    public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> rawListValuesMap) throws Exception {
        // The ids are copied from rawListValuesMap keys, and key 0 is dropped before they are used
        // in the IN criterion.
        ArrayList<Long> approvalIds = new ArrayList<>(rawListValuesMap.keySet());
        approvalIds.remove(Long.valueOf(0L));
        HashMap<Long, Integer> pendingClrCountMap = new HashMap<>();
        HashMap<Long, Boolean> hasClarificationMap = new HashMap<>();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalClarification"));
        sql.addSelectColumn(Column.getColumn("ApprovalClarification", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalClarification", "IS_RESOLVED"));
        sql.addSelectColumn(Column.getColumn("Comments", "COMMENTID"));
        sql.addSelectColumn(Column.getColumn("ApprovalClarification", "COMMENTID"));
        Join approvalClarificationJoin = new Join("ApprovalClarification", "Comments", new String[]{"COMMENTID"}, new String[]{"COMMENTID"}, Join.LEFT_JOIN);
        sql.addJoin(approvalClarificationJoin);
        // Clarification rows are left-joined to their comments. The criteria pair a null
        // Comments.PARENTID with the listed approval ids.
        Criteria commentCrit = new Criteria(Column.getColumn("Comments", "PARENTID"), null, QueryConstants.EQUAL);
        Criteria idCrit = new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalIds.toArray(), QueryConstants.IN);
        sql.setCriteria(commentCrit.and(idCrit));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        int approval_count = approvalIds.size();
        // Each approval's rows are filtered from the already fetched DataObject with a criteria,
        // so only the single query above hits the database.
        for (int i = 0; i < approval_count; i++) {
            Criteria appCrit = new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalIds.get(i), QueryConstants.EQUAL);
            Iterator itr = dObj.getRows("ApprovalClarification", appCrit);
            Boolean hasClarification = Boolean.FALSE;
            Integer pendingClarifCount = 0;
            while (itr.hasNext()) {
                hasClarification = Boolean.TRUE;
                Row clarifRow = (Row) itr.next();
                if (!(Boolean) clarifRow.get("IS_RESOLVED")) {
                    pendingClarifCount++;
                }
            }
            // Every listed id gets an entry in both maps, even with no rows: false and 0. For
            // example, rows with IS_RESOLVED true, false, false give true and 2.
            pendingClrCountMap.put(approvalIds.get(i), pendingClarifCount);
            hasClarificationMap.put(approvalIds.get(i), hasClarification);
        }
        apiRequest.setTransientValue("Pending_Clarifications_Count_Map", pendingClrCountMap);
        apiRequest.setTransientValue("Has_Clarifications", hasClarificationMap);
    }


    /**
     * Fills in gaps so that every supported module key exists once any of them is set. Missing
     * keys get JSONObject.NULL, existing ones are kept, and an approval_level with no non-null
     * module is left as it was.
     */
    public EntityBeanObject populateMissingModules(EntityBeanObject entityJSON) {
        JSONObject level = entityJSON.getJSONObject("approval_level");
        boolean hasNonNullModule = false;

        for (String module : MultiLevelApprovalUtil.MLA_SUPPORTED_MODULES) {
            if (level.has(module) && !level.isNull(module)) {
                hasNonNullModule = true;
                break;
            }
        }
        if (hasNonNullModule) {
            for (String module : MultiLevelApprovalUtil.MLA_SUPPORTED_MODULES) {
                if (!level.has(module)) {
                    level.put(module, JSONObject.NULL);
                }
            }
        }
        entityJSON.put("approval_level", level);
        return entityJSON;
    }

}
