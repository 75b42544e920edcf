/*
 * Builds and queues database changes and checks for a type entity whose layout fields are shared
 * with its child modules. removeFieldMappingIfMappedToProductType gathers the field ids and names
 * from the entity's layouts, queues a delete of matching field mappings in the child modules, then
 * queues an update or delete for each child default-layout section that held those fields.
 * validateUdfFieldsLimit counts the distinct user-defined fields across the layouts against two
 * configured caps and throws when either is passed. deleteRemovedFieldsFromLayout selects this
 * entity's UDF mappings whose API names no longer appear in its first layout. Writes are not run
 * here but handed to the APIRequest through addToPreDBOperations.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TempHierarchyUtil {

    private static final Logger LOGGER = Logger.getLogger(TempHierarchyUtil.class.getName());

    /**
     * Lazily created on the first getInstance call and then reused.
     */
    private static TempHierarchyUtil util = null;

    public static TempHierarchyUtil getInstance() {
        if (util == null) {
            util = new TempHierarchyUtil();
        }
        return util;
    }

    // Removes the fields of this entity's layouts from the child modules' field mappings and default layout sections
    public void removeFieldMappingIfMappedToProductType(EntityBeanObject entityBeanObject, APIRequest request)
        throws Exception {

        Long currentTypeId = entityBeanObject.getId();
        List<Long> childModules = SDModuleUtil.getChildModules(currentTypeId);
        JSONArray layoutArray = entityBeanObject.optJSONArray("layouts");
        // A field with a nonzero id is matched by id; a field with no id is matched by its name
        // instead.
        Set<Long> fieldIds = new HashSet();
        Set<String> fieldNames = new HashSet<>();
        Criteria deleteCriteria = null;
        for (int i = 0; i < layoutArray.length(); i++) {
            Layout.parse(layoutArray.getJSONObject(i)).getFields().stream().forEach(field -> {
                if (field.getId() != null && field.getId() != 0L) {
                    fieldIds.add(field.getId());
                } else {
                    fieldNames.add(field.getName());
                }
            });
        }
        // The OR is built first and the ANDs wrap it, so the result is (FIELD_ID in ids OR
        // API_NAME in names) AND ENTITY_ID in child modules AND IS_REMOVABLE not false. For
        // example, a layout holding field 12 and a new field "color" removes every removable
        // mapping of either field in any child module.
        deleteCriteria = new Criteria(new Column("EntityFieldMapping", "FIELD_ID"), fieldIds.toArray(),
            QueryConstants.IN);
        deleteCriteria = deleteCriteria.or(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldNames.toArray(),
            QueryConstants.IN));
        deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"),
            childModules.toArray(), QueryConstants.IN));
        deleteCriteria = deleteCriteria
            .and(new Criteria(Column.getColumn("EntityFieldMapping", "IS_REMOVABLE"), false, QueryConstants.NOT_EQUAL));

        DeleteQuery deleteQuery = new DeleteQueryImpl("EntityFieldMapping");
        // The left join brings in ColumnAliases so that API_NAME can be matched for fields given
        // only by name.
        deleteQuery.addJoin(new Join("EntityFieldMapping", "ColumnAliases", new String[]{"FIELD_ID"},
            new String[]{"COLUMNALIASESID"}, Join.LEFT_JOIN));
        deleteQuery.setCriteria(deleteCriteria);
        request.addToPreDBOperations(deleteQuery);

        // Keyed by section id; each value is that section's field list with the matched fields
        // left out.
        HashMap<Long, JSONArray> changedSections = new HashMap<>();
        JSONArray modifiedFieldArray = null;
        boolean canUpdate = false;
        for (Long childId : childModules) {
            JSONObject layoutObj = SDModuleUtil.getDefaultLayout(request.entity, childId);
            if (layoutObj == null) {
                continue;
            }
            JSONArray sections = layoutObj.optJSONArray("sections");
            for (Object section : sections) {
                JSONObject sectionObj = (JSONObject) section;
                // Subform sections are left unchanged.
                if (sectionObj.has("is_subform") && sectionObj.getBoolean("is_subform")) {
                    continue;
                }
                // Reset for each section so that the stored array and the update flag belong to
                // this section alone.
                modifiedFieldArray = new JSONArray();
                canUpdate = false;
                JSONArray fields = sectionObj.optJSONArray("fields");
                for (Object field : fields) {
                    JSONObject fieldObj = (JSONObject) field;
                    // A field is matched by id first, then by name; a match drops it from the
                    // rebuilt list and marks the section as changed.
                    if (fieldObj.optLong("id") != 0L && fieldIds.contains(fieldObj.getLong("id"))) {
                        canUpdate = true;
                        continue;
                    } else if (fieldObj.optString("name") != null && fieldNames.contains(fieldObj.getString("name"))) {
                        canUpdate = true;
                        continue;
                    }
                    modifiedFieldArray.put(fieldObj);
                }
                // Only sections that lost at least one field are recorded, so untouched sections
                // get no query.
                if (canUpdate) {
                    changedSections.put(sectionObj.optLong("id"), modifiedFieldArray);
                }
            }
        }

        UpdateQuery updateQuery = null;
        DeleteQuery deleteQuery1 = null;
        for (Map.Entry<Long, JSONArray> entry : changedSections.entrySet()) {
            updateQuery = new UpdateQueryImpl("SectionConfig");
            JSONArray section = entry.getValue();
            // A section left with no fields has its SectionConfig row deleted. Otherwise
            // FIELDATTRIBUTES is replaced with the remaining fields. For example, [A, B] with both
            // removed deletes the row, while with only A removed it is stored as [B].
            if (section.isEmpty()) {
                deleteQuery1 = new DeleteQueryImpl("SectionConfig");
                deleteCriteria = new Criteria(new Column("SectionConfig", "SECTION_ID"), entry.getKey(),
                    QueryConstants.EQUAL);
                deleteQuery1.setCriteria(deleteCriteria);
                request.addToPreDBOperations(deleteQuery1);
            } else {
                updateQuery.setUpdateColumn("FIELDATTRIBUTES", section.toString());
                updateQuery.setCriteria(new Criteria(new Column("SectionConfig", "SECTION_ID"), entry.getKey(),
                    QueryConstants.EQUAL));
                request.addToPreDBOperations(updateQuery);
            }
        }
    }

    /**
     * Runs only for add and update requests. Caps come from the asset global config and default to
     * 50 fields and 30 choice-type fields when unset. A non-numeric config value makes
     * Long.valueOf throw.
     */
    public void validateUdfFieldsLimit(EntityBeanObject currentBean, APIRequest request) throws Exception {
        if (!CommonAPIRequestUtil.isAddOperation(request) && !CommonAPIRequestUtil.isUpdateOperation(request)) {
            return;
        }
        JSONArray layoutArray = currentBean.optJSONArray("layouts");
        String maxCountOfFieldsObj = GlobalConfigUtil.getInstance()
            .getGlobalConfigValue("MAX_COUNT_OF_FIELDS_IN_LAYOUT", "asset");
        String maxCountOfReferFieldsObj = GlobalConfigUtil.getInstance()
            .getGlobalConfigValue("MAX_COUNT_OF_REFER_FIELDS_IN_LAYOUT", "asset");

        Long maxLimitOfFields = maxCountOfFieldsObj != null ? Long.valueOf(maxCountOfFieldsObj)
            : 50L;
        Long maxLimitOfReferFields = maxCountOfReferFieldsObj != null ? Long.valueOf(maxCountOfReferFieldsObj)
            : 30L;
        // Fields of these types count toward the separate refer-field cap as well as the overall
        // cap.
        ArrayList<String> referFieldTypes = new ArrayList<>(
            Arrays.asList("Pick List", "MultiSelect", "Radio", "CheckBox"));
        if (layoutArray != null) {
            // Sets make a field that appears in several layouts count once. A Pick List UDF placed
            // in two layouts adds 1 to each cap.
            Set<Long> fieldIds = new HashSet<>();
            Set<Long> additionalReferFieldIds = new HashSet<>();
            for (int i = 0; i < layoutArray.length(); i++) {
                JSONObject layout = layoutArray.getJSONObject(i);
                List<LayoutField> layoutFields = Layout.parse(layout).getFields();

                for (LayoutField field : layoutFields) {
                    // A field without an id is resolved to one by its name before its type and UDF
                    // flag are looked up.
                    Long fieldId = field.getId() != null && field.getId() != 0 ? field.getId()
                        : AssetFieldUtil.getInstance().getFieldIdByName(field.getName());
                    String fieldType = AssetFieldUtil.getInstance().getFieldTypeById(fieldId);
                    Boolean isUDF = AssetFieldUtil.getInstance().isUDFByID(fieldId);
                    // Only fields whose UDF flag passes CommonUtil.isValidBoolean are counted;
                    // system fields never reach the caps.
                    if (CommonUtil.isValidBoolean(isUDF)) {
                        if (referFieldTypes.contains(fieldType)) {
                            additionalReferFieldIds.add(fieldId);
                        }
                        fieldIds.add(fieldId);
                    }
                }
            }
            // For example, 51 distinct UDFs against the default cap of 50 throws error code 4018
            // on "fields", with 50 as the message argument.
            if (fieldIds.size() > maxLimitOfFields) {
                throw new SDPAPIException("asset.field.limit.exceeded", new Object[] { maxLimitOfFields },
                    4018, "fields");
            }
            if (additionalReferFieldIds.size() > maxLimitOfReferFields) {
                throw new SDPAPIException("asset.refer.field.limit.exceeded", new Object[] { maxLimitOfReferFields },
                    4018, "fields");
            }
        }

    }

    /**
     * Only the first layout in the "layouts" array is read. A mapped field counts as removed when
     * it is a UDF, is mapped to this entity, is not marked non-removable, and its API name is
     * missing from that layout.
     */
    public static void deleteRemovedFieldsFromLayout(APIRequest request, EntityBeanObject entityJSON) throws Exception {

        Layout layout = Layout.parse(entityJSON.getJSONArray("layouts").getJSONObject(0));
        List<String> fieldNames = layout.getFieldNames();

        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));

        // The criteria below test EntityFieldMapping columns, so only aliases that have a mapping
        // row for this entity are returned despite the left join.
        Join j = new Join("ColumnAliases", "EntityFieldMapping", new String[] { "COLUMNALIASESID" },
            new String[] { "FIELD_ID" }, Join.LEFT_JOIN);

        query.addJoin(j);

        query.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
        query.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
        query.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));

        Criteria crit = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityJSON.getId(),
            QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("EntityFieldMapping", "IS_REMOVABLE"), false, QueryConstants.NOT_EQUAL));
        crit = crit.and(
            new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), fieldNames.toArray(), QueryConstants.NOT_IN));
        crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));

        query.setCriteria(crit);

        DataObject dobj = DataAccessUtil.getInstance().get(query);

        Map<Long, String> removedFields = new HashMap<>();

        // When nothing matches, the DataObject has no ColumnAliases rows and removedFields stays
        // empty, so nothing is queued.
        if (dobj.containsTable("ColumnAliases")) {
            Iterator<Row> rows = dobj.getRows("ColumnAliases");
            while (rows.hasNext()) {
                Row row = rows.next();
                // The alias id is kept as the key because the join makes it equal to
                // EntityFieldMapping.FIELD_ID, which the later criteria targets.
                removedFields.put(row.getLong("COLUMNALIASESID"), row.getString("API_NAME"));
            }
        }

        if (!removedFields.isEmpty()) {
            // Module details are loaded once, and each removed field's name is checked for use in
            // the module's features before its mapping removal is queued.
            SDModule currentModule = SDModuleUtil.getModuleDetails(entityJSON.getId());
            for (String fieldName : removedFields.values()) {
                AdditionalFieldUtil.checkFieldUsageInFeature(currentModule, fieldName);
            }
            Criteria deleteCriteria = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"),
                removedFields.keySet().toArray(), QueryConstants.IN);
            request.addToPreDBOperations(deleteCriteria);
        }

    }
}
