package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.bean.Ci;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CMDB helpers: CIs (CI: CIID, ENTITY_ID), CI types as modules of EntityDefinition (PARENT_ID), and the
 * links between module instances (EntityInstanceAssociation: INSTANCEMAPPINGID, INSTANCE_ID, ENTITY_ID,
 * ASSOCIATED_INSTANCE_ID, ASSOCIATED_ENTITY_ID).
 */
public class CMDBApiUtil extends CommonDOUtil {

    private static final String LINK = "EntityInstanceAssociation";
    private static CMDBApiUtil util = null;

    public static synchronized CMDBApiUtil getInstance() {
        if (util == null) {
            util = new CMDBApiUtil();
        }
        return util;
    }

    // instance links
    public boolean isLinkedEntityInInput(ListInfo listInfo) {
        List<String> fields = listInfo != null ? listInfo.getRequiredFields() : null;
        return fields != null && (fields.contains("linked_entity") || fields.contains("linked_instance"));
    }

    public void addEntityIntsanceAssociationJoinToBaseQuery(SelectQuery query, String entityName, String tableName, String columnName) throws Exception {
        Criteria on = new Criteria(Column.getColumn(tableName, columnName), Column.getColumn(LINK, "ASSOCIATED_INSTANCE_ID"), QueryConstants.EQUAL)
                .and(eq(LINK, "ASSOCIATED_ENTITY_ID", AssetModuleEntityUtil.getInstance().getID(entityName)));
        query.addJoin(new Join(tableName, LINK, on, Join.LEFT_JOIN));
    }

    /**
     * Sets (or adds) the link row of the associated instance in the data object.
     */
    public void updateEntityInstanceAssociationRow(DataObject dataObject, Object instanceId, Object entityId, Object associatedInstanceId, Object associatedEntityId) throws Exception {
        Row row = dataObject.containsTable(LINK) ? dataObject.getFirstRow(LINK) : null;
        boolean isNew = row == null;
        if (isNew) {
            row = new Row(LINK);
        }
        row.set("INSTANCE_ID", instanceId);
        row.set("ENTITY_ID", entityId);
        row.set("ASSOCIATED_INSTANCE_ID", associatedInstanceId);
        row.set("ASSOCIATED_ENTITY_ID", associatedEntityId);
        if (isNew) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
    }

    /**
     * Removes the links of the instances, as linked instances or (withAssociated) also as associated ones.
     */
    public void deleteEntityInstanceAssociation(Long[] instanceIds, Long entityId, boolean asAssociatedToo) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn(LINK, "INSTANCE_ID"), instanceIds, QueryConstants.IN).and(eq(LINK, "ENTITY_ID", entityId));
        if (asAssociatedToo) {
            criteria = criteria.or(new Criteria(Column.getColumn(LINK, "ASSOCIATED_INSTANCE_ID"), instanceIds, QueryConstants.IN).and(eq(LINK, "ASSOCIATED_ENTITY_ID", entityId)));
        }
        DataAccess.delete(criteria);
    }

    public Boolean canViewAssociatedInstance(JSONObject instance, Long entityId) throws Exception {
        String apiName = AssetModuleEntityUtil.getInstance().getApiName(entityId);
        Long instanceId = instance != null ? instance.optLongObject("id", null) : null;
        if (instanceId == null) {
            return false;
        }
        Long userId = AssetAPIRequestUtil.getUserID();
        return apiName == null || AssetUtil.getInstance().isUserAllowed(userId, instanceId);
    }

    public Long getWorkstationIdForInstallation(Long installationId) throws Exception {
        return CommonUtil.getLong(firstValue("SoftwareInfo", "WORKSTATIONID", eq("SoftwareInfo", "SOFTWAREINFOID", installationId)));
    }

    // CIs
    public Long getEntityIDForCIID(Long ciId) throws Exception {
        return CommonUtil.getLong(firstValue("CI", "ENTITY_ID", eq("CI", "CIID", ciId)));
    }

    public boolean isActiveCI(Long ciId) throws Exception {
        DataObject dataObject = DataAccess.get("CI", eq("CI", "CIID", ciId));
        Row row = dataObject.containsTable("CI") ? dataObject.getFirstRow("CI") : null;
        return row != null && !(row.hasColumn("INACTIVE") && Boolean.TRUE.equals(row.getBoolean("INACTIVE")));
    }

    /**
     * Requesters see a CI without its cost and the internal keys.
     */
    public void removeRestrictedKeysForRequester(Ci ci) throws Exception {
        if (!ServiceDeskUtil.getInstance().isTechnician()) {
            for (String key : new String[]{"cost", "created_by", "updated_by", "cmdb_ci_attributes"}) {
                ci.remove(key);
            }
        }
    }

    /**
     * Relationships between CIs are shown in business views; a new relationship refreshes the views that
     * hold either CI.
     */
    public void updateBusinessViews(Long sourceCIID, Long targetCIID, Long relationshipId) throws Exception {
        Criteria views = new Criteria(Column.getColumn("BusinessViewCI", "CIID"), new Long[]{sourceCIID, targetCIID}, QueryConstants.IN);
        DataObject dataObject = DataAccess.get("BusinessViewCI", views);
        if (dataObject.containsTable("BusinessViewCI")) {
            for (Iterator<Row> rows = dataObject.getRows("BusinessViewCI"); rows.hasNext(); ) {
                Row row = rows.next();
                row.set("LASTUPDATEDTIME", System.currentTimeMillis());
                dataObject.updateRow(row);
            }
            DataAccess.update(dataObject);
        }
    }

    // CI types
    private Map<Long, Long> parents() throws Exception {
        Map<Long, Long> parents = new HashMap<>();
        Long root = AssetModuleEntityUtil.getInstance().getID("cmdb");
        DataObject dataObject = DataAccess.get("EntityDefinition", (Criteria) null);
        if (dataObject.containsTable("EntityDefinition")) {
            for (Iterator<Row> rows = dataObject.getRows("EntityDefinition"); rows.hasNext(); ) {
                Row row = rows.next();
                parents.put(row.getLong("ENTITY_ID"), row.getLong("PARENT_ID"));
            }
        }
        parents.keySet().removeIf(id -> !descends(parents, id, root));
        return parents;
    }

    private static boolean descends(Map<Long, Long> parents, Long id, Long root) {
        for (int depth = 0; id != null && depth < 100; depth++, id = parents.get(id)) {
            if (id.equals(root)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth of each CI type below the root type "cmdb" (root: 0).
     */
    public HashMap<Long, Long> getChildLevelForCITypes() throws Exception {
        Map<Long, Long> parents = parents();
        HashMap<Long, Long> levels = new HashMap<>();
        for (Long id : parents.keySet()) {
            long level = 0;
            for (Long parent = parents.get(id); parent != null && parents.containsKey(parent) && level < 100; parent = parents.get(parent)) {
                level++;
            }
            levels.put(id, level);
        }
        return levels;
    }

    public Long getMaxChildLevelForCIType() {
        return Long.getLong("sdp.cmdb.max.citype.level", 5L);
    }

    public Long getNumberOfCITypes() throws Exception {
        return (long) parents().size();
    }

    public Long getFieldIdByName(String name) throws Exception {
        return AssetFieldUtil.getInstance().getFieldIdByName(name);
    }

    public String getFieldTypeById(Long fieldId) throws Exception {
        return AssetFieldUtil.getInstance().getFieldTypeById(fieldId);
    }

    /**
     * A CI type change of its fields also changes its layout: the fields are put in one section.
     */
    public void checkFieldsAndConstructLayout(Map<String, FieldDiff> diff, EntityBeanObject bean) {
        JSONArray fields = bean.optJSONArray("fields");
        if (fields != null && diff != null && diff.containsKey("fields") && !bean.has("layouts")) {
            JSONArray sectionFields = new JSONArray();
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                if (field != null) {
                    sectionFields.put(new JSONObject().put("name", field.optString("name")).put("row", i).put("col", 0));
                }
            }
            bean.put("layouts", new JSONArray().put(new JSONObject().put("sections", new JSONArray().put(new JSONObject().put("fields", sectionFields)))));
        }
    }

    public String convertArrayOfFieldAsCommaseparatedString(Object fields) {
        JSONArray array = fields instanceof JSONArray ? (JSONArray) fields : new JSONArray().put(fields);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object field = array.opt(i);
            names.add(field instanceof JSONObject ? ((JSONObject) field).optString("display_name", ((JSONObject) field).optString("name")) : String.valueOf(field));
        }
        return String.join(",", names);
    }

    /**
     * The history entry of dissociating every field of a relationship: the old field list against none.
     */
    public FieldDiff getDissociateAllFieldsDiff(DataObject oldDO, DataObject newDO, Entity entity) throws Exception {
        List<Object> oldFields = new ArrayList<>();
        if (oldDO != null && oldDO.containsTable("ModuleRelationshipFields")) {
            oldDO.getRows("ModuleRelationshipFields").forEachRemaining(row -> oldFields.add(row.get("FIELD_ID")));
        }
        return new FieldDiff("fields", new JSONArray(oldFields), null);
    }

    /**
     * The types of the entity as a tree, each with its parent: the CI types for ci_type, else the product types
     * (the modules with a ComponentType row).
     */
    public JSONObject getAllList(String entityName) throws Exception {
        AssetModuleEntityUtil modules = AssetModuleEntityUtil.getInstance();
        Map<Long, Long> parents = "ci_type".equals(entityName) ? parents() : new HashMap<>();
        if (!"ci_type".equals(entityName)) {
            for (Iterator<Row> rows = DataAccess.get("ComponentType", (Criteria) null).getRows("ComponentType"); rows.hasNext(); ) {
                Long id = rows.next().getLong("COMPONENTTYPEID");
                parents.put(id, modules.getParentID(id));
            }
        }
        JSONObject list = new JSONObject();
        for (Map.Entry<Long, Long> type : parents.entrySet()) {
            list.put(String.valueOf(type.getKey()), new JSONObject().put("id", type.getKey()).put("name", modules.getApiName(type.getKey()))
                    .put("display_name", modules.getDisplayName(type.getKey())).putOpt("parent", type.getValue()));
        }
        return list;
    }

    public JSONArray getJSTreeFormat(JSONObject list, String entityName) {
        JSONArray tree = new JSONArray();
        for (String key : list.keySet()) {
            JSONObject node = list.getJSONObject(key);
            Object parent = node.opt("parent");
            tree.put(new JSONObject().put("id", String.valueOf(node.get("id"))).put("text", node.optString("display_name"))
                    .put("parent", parent != null && list.has(String.valueOf(parent)) ? String.valueOf(parent) : "#"));
        }
        return tree;
    }

    /**
     * Only technicians see the CI types they are allowed: the scope of the query is left as it is for
     * them, and requesters see none.
     */
    public void applyScopeRuleForCIType(SelectQuery query, APIRequest apiRequest) throws Exception {
        if (!ServiceDeskUtil.getInstance().isTechnician()) {
            query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), null, QueryConstants.EQUAL)));
        }
    }

    /**
     * Discovered devices that are not yet assets (UnknownDevices).
     */
    public APIResult getUnknownDevices(APIRequest apiRequest) throws Exception {
        JSONArray devices = new JSONArray();
        DataObject dataObject = DataAccess.get("UnknownDevices", (Criteria) null);
        if (dataObject.containsTable("UnknownDevices")) {
            for (Iterator<Row> rows = dataObject.getRows("UnknownDevices"); rows.hasNext(); ) {
                Row row = rows.next();
                JSONObject device = new JSONObject();
                for (String column : row.getColumns()) {
                    device.putOpt(column.toLowerCase(), row.get(column));
                }
                devices.put(device);
            }
        }
        return new APIResult(new ListResponse("unknown_devices", devices, apiRequest.inputData.getListInfo(), null, devices.length(), false));
    }
}
