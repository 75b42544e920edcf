package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Helpers of the additional (user-defined) fields: their categories' agents and tables, their
 * options (rows of the option table with FIELD_ID, OPTION_INDEX) and statuses (UDFStatus: ID,
 * INTERNAL_NAME).
 */
public class AdditionalFieldUtil {

    /** A placeholder of a path template, for example ${created_time.year}. */
    public static final Pattern PLACEHOLDER_REGEX = Pattern.compile("\\$\\{[^}]+\\}");

    /** The agent of the category: asset and cmdb have their own, asset and custom modules theirs, other categories the default. */
    public static AdditionalFieldAgent getCategoryInstance(String category) {
        if ("asset".equals(category)) {
            return new AssetUDFAgent(category);
        }
        if ("cmdb".equals(category)) {
            return new CMDBUDFAgent(category);
        }
        if (category != null && category.startsWith("asset_")) {
            return new AssetModuleUDFAgent(category);
        }
        if ("custom_module".equals(category)) {
            return new CustomModuleUDFAgent(category);
        }
        return new DefaultUDFAgent(category);
    }

    public static Long getFieldStatusId(String internalName) throws Exception {
        DataObject status = DataAccess.get("UDFStatus", new Criteria(Column.getColumn("UDFStatus", "INTERNAL_NAME"), internalName, QueryConstants.EQUAL));
        if (status.isEmpty()) {
            throw new Exception("No field status " + internalName);
        }
        return ((Number) status.getFirstValue("UDFStatus", "ID")).longValue();
    }

    public static long getOptionsCountForAField(String optionTable, Long fieldId) throws Exception {
        return DataAccess.get(optionTable, new Criteria(Column.getColumn(optionTable, "FIELD_ID"), fieldId, QueryConstants.EQUAL)).size(optionTable);
    }

    /** The index the next option of the field gets: one more than its options. */
    public static long getIndexForOption(String optionTable, Long fieldId) throws Exception {
        return getOptionsCountForAField(optionTable, fieldId) + 1;
    }

    /** The field (udf_field) of that id. */
    public static EntityBeanObject getUdfFieldBean(APIRequest apiRequest, Long fieldId) throws Exception {
        return SDPAPIUtil.getEntityBeanObject("udf_field", fieldId);
    }

    /** A table of fields is full when its columns reach the category's limit. */
    public static boolean isMaxColumnLimitReached(Boolean isMultiSelect, Integer columnCount, Integer maxColumns) {
        return columnCount >= maxColumns;
    }

    /** The table after that one: its number one higher (category_udf_2 after category_udf_1, category_udf_1 after a table without number). */
    public static String getNextUDFTableName(String tableName, Boolean isMultiSelect, String category, Integer maxColumns) {
        String base = tableName == null ? category + (Boolean.TRUE.equals(isMultiSelect) ? "_udf_ms" : "_udf") : tableName;
        Matcher number = Pattern.compile("^(.*?)_(\\d+)$").matcher(base);
        return number.matches() ? number.group(1) + "_" + (Integer.parseInt(number.group(2)) + 1) : base + "_1";
    }

    /** Makes the table the category's current table (of multi-select fields or of the others). */
    public static void updateCategoryTableName(Long categoryId, String tableName, Boolean isMultiSelect) throws Exception {
        EntityBeanObject config = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryId, null);
        if (config == null) {
            throw new Exception("No configuration of category " + categoryId);
        }
        SDPAPIUtil.invokeUpdateAPI("entity_category_config", config.getId(), null,
                new JSONObject().put("entity_category_config", new JSONObject().put(Boolean.TRUE.equals(isMultiSelect) ? "current_multiselect_table" : "current_table", tableName)),
                null, true, true, false, false, null, false, false);
    }

    /** Sets the field's status (draft when toDraft, else published) and reads its module again. */
    public static void updateStatusAndReloadModule(EntityBeanObject field, Boolean toDraft) throws Exception {
        String status = Boolean.TRUE.equals(toDraft) ? AdditionalFieldConstants.DRAFT : AdditionalFieldConstants.PUBLISHED;
        SDPAPIUtil.invokeUpdateAPI("udf_field", field.getId(), null, new JSONObject().put("udf_field", new JSONObject().put("status", new JSONObject().put("internal_name", status))),
                null, true, true, false, false, null, false, false);
        JSONObject module = field.optJSONObject("module");
        if (module != null && module.has("name")) {
            SDModuleUtil.resetSDModule(module.getString("name"));
        }
    }

    /** Refuses to remove a field that a notification template of the module still uses. */
    public static void checkFieldUsageInFeature(SDModule module, String fieldName) throws Exception {
        DataObject used = DataAccess.get("NotificationTemplateFields", new Criteria(Column.getColumn("NotificationTemplateFields", "FIELDNAME"), "udf_" + fieldName + "_", QueryConstants.STARTS_WITH));
        if (!used.isEmpty()) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.udf.field.used.in.feature", 4001, fieldName);
        }
    }

    /** An HTML field takes inline images unless its definition turns them off (allow_inline_images). */
    public static boolean isInlineImageSupportForField(DynamicField field) {
        return field.getFieldJSON() == null || field.getFieldJSON().optBoolean("allow_inline_images", true);
    }
}
