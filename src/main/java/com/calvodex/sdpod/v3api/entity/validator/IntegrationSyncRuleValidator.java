/*
 * Validates integration sync rules, which copy records from a source device type into a
 * destination module. On creation, validateAndPreProcess builds the rule's name from the source
 * device type and the destination module, and rejects an inactive asset destination before the
 * parent's preprocessing runs. validate runs the parent checks first. It then checks each
 * identifier rule tree and each condition against the "fields" object of the source metadata. When
 * mappings change or the rule is being enabled, it also requires every non-nullable layout field
 * of the destination to be mapped, with each source and destination field used once. Each failure
 * is thrown as an SDPAPIException rather than returned as false.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.IntegrationFieldMapping;
import com.calvodex.sdpod.v3api.bean.IntegrationSyncRule;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.AssetModuleEntityDOUtil;
import com.calvodex.sdpod.v3api.utils.IntegrationDataSyncUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationSyncRuleValidator extends DefaultEntityValidator{

    public IntegrationSyncRuleValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Only a new rule (no old bean) gets a derived name; updates keep the stored one. For
        // example, device type name "Laptop" and destination display value "Workstations" give
        // "Laptop to Workstations".
        if (oldBean == null) {
            IntegrationSyncRule newSyncRuleObj = (IntegrationSyncRule) newBean;
            Long sourceModuleID = newSyncRuleObj.getSourceModuleID();
            Long destinationModuleID = newSyncRuleObj.getDestinationModuleID();
            SDModule destinationModule = SDModuleUtil.getModuleDetails(destinationModuleID);
            String name = IntegrationDataSyncUtil.getInstance().getDeviceTypeName(sourceModuleID) + " to " + destinationModule.getDisplayValue();
            newBean.put("name", name);
            // Only destinations in the "asset" category are checked for being active; modules of
            // any other category pass without this check.
            if ("asset".equals(destinationModule.getCategoryName()) && !AssetModuleEntityDOUtil.getInstance().isActive(destinationModuleID)) {
                throw new SDPAPIException("sync.asset.module.inactive.error", 4001);
            }
        }
        // The parent preprocessing runs after the name is set, so it sees the derived name on new
        // rules.
        super.validateAndPreProcess(oldBean, newBean);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean isValid = super.validate(diff, currentBean, apiRequest);
        // When the parent validation fails, none of the sync-specific checks below run and false
        // is returned.
        if (!isValid) {
            return false;
        }
        // Identifier rules are checked on every call whatever the diff holds, while conditions are
        // checked only on add or when the condition changes.
        validateIdentificationRuleField(diff, (IntegrationSyncRule) currentBean, apiRequest);
        validateConditionField(diff, (IntegrationSyncRule) currentBean, apiRequest);
        // A null diff, a change to field_mapping, or is_enabled changing to true triggers the
        // mapping checks; turning a rule off skips them.
        if (diff == null || diff.containsKey("field_mapping") || (diff.containsKey("is_enabled") && currentBean.getBoolean("is_enabled"))) {
            isAllMandatoryFieldMapped(((IntegrationSyncRule) currentBean).getFieldMappingList(), ((IntegrationSyncRule) currentBean).getSourceModuleID(), ((IntegrationSyncRule) currentBean).getDestinationModuleID());
            checkIfDuplicateFieldExists(((IntegrationSyncRule) currentBean).getFieldMappingList());
        }
        return true;
    }

    /**
     * The source metadata is fetched once and passed to every node of the recursive check. A
     * missing identifier rule is treated as an empty array, so nothing is checked.
     */
    private void validateIdentificationRuleField(Map<String, FieldDiff> diff, IntegrationSyncRule bean, APIRequest apiRequest) throws Exception {
        Long sourceModuleId = bean.getSourceModuleID();
        Long destinationModuleId = bean.getDestinationModuleID();
        JSONObject metaInfo = IntegrationDataSyncUtil.getInstance().getMetaInfo(sourceModuleId);
        JSONArray identificationRules = bean.getIdentifierRule() != null ? (JSONArray) bean.getIdentifierRule() : new JSONArray();
        for (Object identificationRule : identificationRules) {
            validateIdentifierRuleObject((JSONObject) identificationRule, metaInfo, destinationModuleId);
        }
    }

    /**
     * Every node must name a source_field present in the metadata's fields, a destination_field
     * that exists on the destination entity, and a condition among the IS, SW, EW and LIKE keys. A
     * missing key makes getString throw before these checks.
     */
    private void validateIdentifierRuleObject(JSONObject identificationRule, JSONObject metaInfo, Long destinationModuleId) throws Exception {
        String sourceField = identificationRule.getString("source_field");
        if (!metaInfo.getJSONObject("fields").has(sourceField)) {
            throw new SDPAPIException(4001, "identifier_rule");
        }
        String destinationField = identificationRule.getString("destination_field");
        String destinationModule = SDModuleUtil.getEntityName(destinationModuleId);
        if (EntityFields.getFieldByName(Entity.getByName(destinationModule), destinationField) == null) {
            throw new SDPAPIException(4001, "identifier_rule");
        }
        HashSet<String> allowedConditionsForIdentificationRule = new HashSet<>(Arrays.asList(Operation.Conditions.IS.getKey(), Operation.Conditions.SW.getKey(), Operation.Conditions.EW.getKey(), Operation.Conditions.LIKE.getKey()));
        String condition = identificationRule.getString("condition");
        if (!allowedConditionsForIdentificationRule.contains(condition)) {
            throw new SDPAPIException(4001, "identifier_rule");
        }
        // Children are validated depth-first with the same metadata; an absent or empty children
        // array ends the recursion for that branch.
        if (identificationRule.optJSONArray("children") != null && identificationRule.optJSONArray("children").length() > 0) {
            JSONArray children = identificationRule.getJSONArray("children");
            for (Object child : children) {
                validateIdentifierRuleObject((JSONObject) child, metaInfo, destinationModuleId);
            }
        }
    }

    private void validateConditionField(Map<String, FieldDiff> diff, IntegrationSyncRule bean, APIRequest apiRequest) throws Exception {
        // Conditions are only checked when adding, or when an update's diff contains "condition".
        if (EntityOperation.ADD.equals(apiRequest.operation) || (EntityOperation.UPDATE.equals(apiRequest.operation) && diff.containsKey("condition"))) {
            Long deviceTypeID = bean.getSourceModuleID();
            JSONObject metaInfo = IntegrationDataSyncUtil.getInstance().getMetaInfo(deviceTypeID);
            JSONArray condition = bean.getCondition() != null ? (JSONArray) bean.getCondition() : new JSONArray();
            for (Object conditionObject : condition) {
                JSONObject conditionObjectJson = (JSONObject) conditionObject;
                String field = conditionObjectJson.getString("field");
                if (!metaInfo.getJSONObject("fields").has(field)) {
                    throw new SDPAPIException(4001, "condition");
                }
                JSONObject fieldMeta = metaInfo.getJSONObject("fields").getJSONObject(field);
                // The field's key is written into its own metadata as "name" so the Field built
                // from it carries that name; this modifies the JSONObject returned by getMetaInfo.
                fieldMeta.put("name", field);
                // The condition key is resolved to an Operation whose symbol is then matched
                // against the field type's allowed symbols.
                Operation conditions = Operation.Conditions.getConditions(conditionObjectJson.getString("condition")).createNewInstance();
                boolean isValidOp = isOperatorValid(conditions, fieldMeta);
                if (!isValidOp) {
                    throw new SDPAPIException(4001, "condition");
                }
            }
        }
    }

    /**
     * Maps the field's type to a list of allowed operator symbols. Numeric and date types allow
     * equality, ordering and ranges. Text-like types allow equality and like, nl, sw and ew.
     * Boolean and reference fields allow only = and !=. For example, "between" passes on a DATE
     * field, while ">" fails on a STRING field.
     */
    private boolean isOperatorValid(Operation operator, JSONObject fieldMeta) throws Exception {
        List<String> NUMERIC_SYMBOLS = Arrays.asList("=", "!=", ">", "<", "gt", "lt", "between", "not between", ">=", "<=");
        List<String> DATE_SYMBOLS = Arrays.asList("=", "!=", ">", "<", "between", "not between", ">=", "<=", "lt", "gt");
        List<String> EQUALITY_SYMBOLS = Arrays.asList("=", "!=");
        List<String> TEXT_SYMBOLS = Arrays.asList("=", "!=", "like", "nl", "sw", "ew");
        List<String> BOOLEAN_SYMBOLS = Arrays.asList("=", "!=");
        List<String> REFERENCE_SYMBOLS = Arrays.asList("=", "!=");
        Field field = new Field(fieldMeta);
        if (field == null) {
            return false;
        }
        FieldType fieldType = field.getFieldType();
        String opSymbol = operator.getSymbol();
        switch(fieldType){
            case INT:
            case FLOAT: 
            case DOUBLE:
            case LONG:
            case SEQUENCE_NUMBER:
            case COST:
            case MEMORY:
               return NUMERIC_SYMBOLS.contains(opSymbol);
            case BOOLEAN: return BOOLEAN_SYMBOLS.contains(opSymbol);
            case STRING:
            case I18N_STRING:
            case EMAIL:
            case MULTI_SELECT:
            case PASSWORD:
            case HTML:
            case IP_ADDRESS:
            case COLOR:
                return TEXT_SYMBOLS.contains(opSymbol);
            case DATE:
            case DATETIME:
                return DATE_SYMBOLS.contains(opSymbol);
            case REFERED_FIELD: return REFERENCE_SYMBOLS.contains(opSymbol);
            // Any field type not listed above accepts only the "=" symbol.
            default: return opSymbol.equals("=");
        }
    }

    /**
     * Collects the required destination fields from the default layouts of the destination module
     * and all its parent modules, then removes each mapped destination field; anything left over
     * fails with code 4012.
     */
    private void isAllMandatoryFieldMapped(List<IntegrationFieldMapping> fieldMappingList, Long deviceTypeID, Long destinationEntityId) throws Exception {
        List<Long> parentModuleList = SDModuleUtil.getParentModules(destinationEntityId);
        // The destination itself is appended to the list returned by getParentModules, so its own
        // layout is scanned too.
        parentModuleList.add(destinationEntityId);
        Entity destinationEntity = Entity.getByName(SDModuleUtil.getEntityName(destinationEntityId));
        String syncTo = IntegrationDataSyncUtil.getInstance().getSyncToByDeviceTypeID(deviceTypeID);
        // The layout entity depends on the sync target: all_product_type for "asset", ci_type for
        // any other value.
        Entity moduleEntity = "asset".equals(syncTo) ? Entity.getByName("all_product_type") : Entity.getByName("ci_type");
        Set<String> fieldNames = new HashSet<>();
        for (Long parentId : parentModuleList) {
            JSONObject parentLayout = SDModuleUtil.getDefaultLayout(moduleEntity, parentId);
            // A missing layout, or one with null sections, adds no required fields.
            if (parentLayout != null && !parentLayout.isNull("sections")) {
                for (Object section : parentLayout.getJSONArray("sections")) {
                    JSONObject secObj = (JSONObject) section;
                    JSONArray fields = secObj.getJSONArray("fields");
                    for (Object field : fields) {
                        JSONObject fieldObj = (JSONObject) field;
                        String fieldName = fieldObj.getString("name");
                        Field fieldProp = EntityFields.getFieldByName(destinationEntity, fieldName);
                        // A field counts as mandatory only if it exists on the destination entity
                        // and is not nullable. "name" is always excluded, and "state" is excluded
                        // for asset targets.
                        if (fieldProp != null && !fieldProp.isNullable() && !"name".equals(fieldName) && !("asset".equals(syncTo) && "state".equals(fieldName))) {
                            fieldNames.add(fieldName);
                        }
                    }
                }
            }
        }
        for (IntegrationFieldMapping fieldMapping : fieldMappingList) {
            String destinationField = fieldMapping.getDestinationField();
            if (fieldNames.contains(destinationField)) {
                fieldNames.remove(destinationField);
            }
        }
        // For example, if the layouts require serial_no and model but the mappings cover only
        // serial_no, model remains in the set and the error is thrown.
        if (!fieldNames.isEmpty()) {
            throw new SDPAPIException("sync.mandatory.field.map.error", 4012);
        }
    }

    /**
     * Uses one pass with two seen-sets. A destination duplicate is checked before a source
     * duplicate, so a mapping that repeats both reports the destination error. For example,
     * mappings a→x then b→x fail on the second one.
     */
    private void checkIfDuplicateFieldExists(List<IntegrationFieldMapping> fieldMappingList) throws Exception {
        Set<String> sourceFieldName = new HashSet<>();
        Set<String> destinationFieldName = new HashSet<>();
        for (IntegrationFieldMapping fieldMapping : fieldMappingList) {
            String destinationField = fieldMapping.getDestinationField();
            String sourceField = fieldMapping.getSourceField();
            if (destinationFieldName.contains(destinationField)) {
                throw new SDPAPIException("sync.duplicate.destination.field.error", 4001);
            } else if (sourceFieldName.contains(sourceField)) {
                throw new SDPAPIException("sync.duplicate.source.field.error", 4001);
            }
            destinationFieldName.add(destinationField);
            sourceFieldName.add(sourceField);
        }
    }

}
