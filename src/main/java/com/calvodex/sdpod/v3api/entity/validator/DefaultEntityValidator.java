package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Checks an entity before it is written: references resolved to ids, mandatory fields present on
 * add and not emptied on update, read-only, internal and non-editable fields left alone, values
 * of the right type and unique fields unique; then the entity's own validate and preProcess.
 */
public class DefaultEntityValidator {

    protected final Entity entity;

    public DefaultEntityValidator(Entity entity) {
        this.entity = entity;
    }

    /**
     * The fields of the new bean whose values differ from the old bean's (all of them without an old bean); a
     * reference to one record differs by its id, which the diff holds.
     */
    public static Map<String, FieldDiff> getFieldDiffs(EntityBeanObject oldBean, EntityBeanObject newBean) {
        Map<String, FieldDiff> diff = new LinkedHashMap<>();
        if (newBean == null) {
            return diff;
        }
        for (String key : newBean.keySet()) {
            Object newVal = newBean.opt(key);
            Object oldVal = oldBean != null ? oldBean.opt(key) : null;
            if (oldBean == null || !sameValue(oldVal, newVal)) {
                Field field = newBean.getBeanEntity() != null ? newBean.getBeanEntity().getFieldByName(key) : null;
                boolean ref = field != null && field.getRefEntityName() != null && !field.isCollection();
                diff.put(key, new FieldDiff(key, ref ? refId(oldVal) : oldVal, ref ? refId(newVal) : newVal));
            }
        }
        return diff;
    }

    private static Object refId(Object value) {
        return value instanceof JSONObject && ((JSONObject) value).has("id") ? Long.valueOf(((JSONObject) value).get("id").toString())
                : value == JSONObject.NULL ? null : value;
    }

    private static boolean sameValue(Object a, Object b) {
        a = a == JSONObject.NULL ? null : a;
        b = b == JSONObject.NULL ? null : b;
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject ja = (JSONObject) a;
            JSONObject jb = (JSONObject) b;
            if (ja.has("id") && jb.has("id")) {
                return ja.get("id").toString().equals(jb.get("id").toString());
            }
            if (ja.has("value") && jb.has("value")) {
                return ja.get("value").toString().equals(jb.get("value").toString());
            }
            return ja.similar(jb);
        }
        if (a instanceof JSONObject && b != null) {
            Object v = ((JSONObject) a).has("value") ? ((JSONObject) a).get("value") : ((JSONObject) a).opt("id");
            return v != null && v.toString().equals(b.toString());
        }
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    /** The checks of a write of the new bean over the old one (null for an add), in order. */
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        fillPlaceHolders(oldBean, newBean, apiRequest);
        for (Field field : entity.getFields()) { // a size given as a number, as the checks read it: {value, base_value}
            Object size = newBean.opt(field.getName());
            if (field.getFieldType() == FieldType.MEMORY && !isEmpty(size) && !(size instanceof JSONObject && ((JSONObject) size).has("base_value"))) {
                newBean.put(field.getName(), FieldType.MEMORY.getValueToDisplay(size, field));
            }
        }
        Map<String, FieldDiff> diff = getFieldDiffs(oldBean, newBean);
        if (!apiRequest.requestPolicy.skipBasicValidation) {
            doFieldValidation(diff, apiRequest, newBean);
        }
        // the entity's own checks get the differing fields (all given ones on an add); its changes none on an add
        if (!validate(diff, newBean, apiRequest)) {
            throw new SDPAPIException("api.invalid.input", 4001, entity.getName());
        }
        preProcess(oldBean == null ? null : diff, newBean);
        checkAndUpdateCustomFields(oldBean, newBean, apiRequest);
    }

    /**
     * On update, the stored record's fields that the input leaves out, so that the entity's checks
     * and listeners see the whole record (the handler drops them again before the write unless one
     * of them changed them); a field stored in the column of a field the input gives is left out too. An object
     * field that the registry marks "merged" keeps the stored keys that the input's object leaves out.
     */
    public void mergeStoredFields(EntityBeanObject oldBean, EntityBeanObject newBean) {
        if (oldBean == null || newBean == null) {
            return;
        }
        for (Field field : entity.getFields()) {
            String name = field.getName();
            if (field.getFieldJSON().optBoolean("merged") && oldBean.opt(name) instanceof JSONObject && newBean.opt(name) instanceof JSONObject) {
                JSONObject merged = new JSONObject(newBean.getJSONObject(name).toString());
                oldBean.getJSONObject(name).keySet().forEach(key -> merged.put(key, merged.has(key) ? merged.get(key) : oldBean.getJSONObject(name).get(key)));
                newBean.put(name, merged);
            }
            if (!field.isIdentifier() && !field.isReadOnly() && !field.isInternal() && oldBean.has(name) && !oldBean.isNull(name) && !newBean.has(name)
                    && entity.getFields().stream().noneMatch(given -> newBean.has(given.getName()) && given.getColumnName() != null
                    && given.getColumnName().equals(field.getColumnName()) && given.getTableName().equals(field.getTableName()))) {
                newBean.put(name, oldBean.get(name));
                newBean.getTrackedJSONKeys().remove(name); // stored, not given
            }
        }
    }

    /** The entity's own checks; true when the bean may be written. */
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        return true;
    }

    /** Changes to the bean before it is written. */
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    }

    /** Each field's checks (see the class comment) for the request's operation. */
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        EntityOperation oper = apiRequest.operation;
        boolean isImport = apiRequest.requestPolicy.isImport;
        // a key that the input gives must be a field (the handlers keep their own values on the bean too)
        JSONObject single = apiRequest.inputData.getEntityJSON();
        JSONArray bulk = apiRequest.inputData.getEntityJSONArray();
        for (String key : currentBean.keySet()) {
            if (entity.getFieldByName(key) == null && (single == null && bulk == null || single != null && single.has(key)
                    || bulk != null && bulk.toList().stream().anyMatch(o -> o instanceof Map && ((Map<?, ?>) o).containsKey(key)))) {
                throw new SDPAPIException("api.invalid.field", 4001, key);
            }
        }
        for (Field field : entity.getFields()) {
            doNullableCheck(field, oper, currentBean);
            doReadOnlyFieldCheck(field, oper, isImport, currentBean);
            doInternalFieldCheck(field, oper, isImport, currentBean);
            doNonEditableCheck(field, oper, diff, isImport, currentBean);
            if (diff.containsKey(field.getName())) {
                doTypeCheck(field, currentBean);
            }
            doIndividualUniqueCheck(field, oper, diff, currentBean);
        }
        return true;
    }

    private static boolean isEmpty(Object value) {
        return value == null || value == JSONObject.NULL || (value instanceof String && ((String) value).trim().isEmpty())
                || (value instanceof JSONObject && ((JSONObject) value).isEmpty());
    }

    /** A mandatory field must be given on add and may not be emptied on update (4012). */
    protected boolean doNullableCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
        if (field.isNullable() || field.isIdentifier()) {
            return true;
        }
        boolean missing = oper == EntityOperation.ADD ? isEmpty(currentBean.opt(field.getName()))
                : currentBean.has(field.getName()) && isEmpty(currentBean.opt(field.getName()));
        if (missing) {
            throw new SDPAPIException("api.validation.mandatory", 4012, field.getName());
        }
        return true;
    }

    /** A read-only field may not be given (4001); imports may set it on add. */
    protected boolean doReadOnlyFieldCheck(Field field, EntityOperation operation, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {
        if (field.isReadOnly() && !field.isIdentifier() && currentBean.has(field.getName()) && !(isImport && operation == EntityOperation.ADD)) {
            throw new SDPAPIException("api.validation.readonly", 4001, field.getName());
        }
        return true;
    }

    protected boolean doReadOnlyCheck(Field field, EntityBeanObject currentBean) throws SDPAPIException {
        return doReadOnlyFieldCheck(field, EntityOperation.UPDATE, false, currentBean);
    }

    /** An internal field may not be given by a client. */
    protected boolean doInternalFieldCheck(Field field, EntityOperation oper, boolean isImport, EntityBeanObject currentBean) throws SDPAPIException {
        APIRequest request = APIContext.getAPIRequest();
        if (field.isInternal() && currentBean.has(field.getName()) && request != null && request.requestPolicy.fromClient) {
            throw new SDPAPIException("api.validation.internal", 4001, field.getName());
        }
        return true;
    }

    /** A field the registry lists as non-editable may not change on update. */
    protected boolean doNonEditableCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, boolean isImport, EntityBeanObject currentBean) throws Exception {
        JSONArray nonEditable = entity.getDefinition().optJSONArray("non_editable");
        if (oper == EntityOperation.UPDATE && nonEditable != null && diff.containsKey(field.getName())) {
            for (int i = 0; i < nonEditable.length(); i++) {
                if (field.getName().equals(nonEditable.getString(i))) {
                    throw new SDPAPIException("api.validation.noneditable", 4001, field.getName());
                }
            }
        }
        return true;
    }

    /** The value must be of the field's type (4001). */
    private void doTypeCheck(Field field, EntityBeanObject currentBean) throws SDPAPIException {
        Object value = currentBean.opt(field.getName());
        if (isEmpty(value) || field.getRefEntityName() != null || field.isCollection()) {
            return;
        }
        try {
            field.getFieldType().valueOf(field, value);
        } catch (RuntimeException e) {
            throw new SDPAPIException("api.invalid.value", 4001, field.getName());
        }
    }

    /** A unique field's new value may not be another entity's (4008). */
    protected boolean doIndividualUniqueCheck(Field field, EntityOperation oper, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws DataAccessException, Exception {
        if (!field.isUnique() || field.getColumnName() == null || !diff.containsKey(field.getName()) || isEmpty(currentBean.opt(field.getName()))) {
            return true;
        }
        Object value = field.getFieldType().valueOf(field, currentBean.get(field.getName()));
        Criteria crit = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, QueryConstants.EQUAL, !(value instanceof String));
        APIRequest request = APIContext.getAPIRequest();
        if (request != null && request.entityId != null && entity.getTableName().equals(field.getTableName())) {
            crit = crit.and(new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), request.entityId, QueryConstants.NOT_EQUAL));
        }
        if (!DataAccess.get(field.getTableName(), crit).isEmpty()) {
            throw new SDPAPIException("api.validation.unique", new Object[]{value}, 4008, field.getName());
        }
        return true;
    }

    /** The reference as the entity's checks read it: the id and the referred record's primary field (its name). */
    private static EntityBeanObject refObject(Entity ref, Object id) throws Exception {
        EntityBeanObject bean = ref.getNewBeanObject();
        bean.put("id", id.toString());
        DefaultEntityHandler handler = (DefaultEntityHandler) ref.getHandlerInstance();
        Field primary = handler.getPrimaryField(ref);
        EntityBeanObject partial = primary == null || primary.isIdentifier() ? null : handler.getPartialData(Long.valueOf(id.toString()));
        if (partial != null && partial.has(primary.getName())) {
            bean.put(primary.getName(), partial.get(primary.getName()));
        }
        return bean;
    }

    /**
     * Resolves each reference of the new bean ({"id"} or the referred entity's primary field,
     * e.g. {"name"}) to the referred entity's id; an unknown one fails the write (4001).
     */
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest req) throws Exception {
        if (newBean == null) {
            return;
        }
        for (Field field : entity.getFields()) {
            Entity ref = field.getRefEntity();
            Object value = newBean.opt(field.getName());
            if (ref == null || isEmpty(value) || !(ref.getHandlerInstance() instanceof DefaultEntityHandler)
                    || oldBean != null && value == oldBean.opt(field.getName())) {
                continue;
            }
            if (JSONDOConverter.getNestedRecords(entity, field, value) != null || oldBean != null && JSONDOConverter.isOwnRecords(entity, field, value)) {
                // new records of the child entity, written after this one: beans of the child with their references resolved
                JSONArray records = new JSONArray();
                for (Object element : (JSONArray) value) {
                    if (oldBean != null && element instanceof JSONObject && ((JSONObject) element).has("id")) {
                        // an update's stored record: as stored, with the fields given over it (those it tracks)
                        EntityBeanObject stored = ((DefaultEntityHandler) ref.getHandlerInstance()).get(Long.valueOf(((JSONObject) element).get("id").toString()));
                        EntityBeanObject record = ref.getNewBeanObject();
                        for (String key : stored.keySet()) {
                            record.put(key, stored.get(key));
                        }
                        record.getTrackedJSONKeys().clear();
                        for (String key : ((JSONObject) element).keySet()) {
                            record.put(key, ((JSONObject) element).get(key));
                        }
                        ref.getValidator().checkAndFillRefEntityIDs(stored, record, req);
                        element = record;
                    } else if (element instanceof JSONObject && !((JSONObject) element).has("id")) {
                        EntityBeanObject record = ref.getNewBeanObject();
                        for (String key : ((JSONObject) element).keySet()) {
                            record.put(key, ((JSONObject) element).get(key));
                        }
                        ref.getValidator().checkAndFillRefEntityIDs(null, record, req);
                        for (Field recordField : ref.getFields()) {
                            Object refValue = record.opt(recordField.getName());
                            if (recordField.getRefEntity() != null && !recordField.isCollection() && refValue instanceof JSONObject && ((JSONObject) refValue).has("id")
                                    && recordField.getRefEntity().getHandlerInstance() instanceof DefaultEntityHandler) {
                                // the referred record as stored, for the parent's checks of its records
                                record.put(recordField.getName(), ((DefaultEntityHandler) recordField.getRefEntity().getHandlerInstance()).get(((JSONObject) refValue).getLong("id")));
                            }
                        }
                        element = record;
                    }
                    records.put(element);
                }
                newBean.put(field.getName(), records);
                continue;
            }
            if (JSONDOConverter.isNestedRecord(entity, field, value)) {
                // a new record of the referred entity, written before this one: a bean of it with its references resolved
                EntityBeanObject record = ref.getNewBeanObject();
                for (String key : ((JSONObject) value).keySet()) {
                    record.put(key, ((JSONObject) value).get(key));
                }
                ref.getValidator().checkAndFillRefEntityIDs(null, record, req);
                newBean.put(field.getName(), record);
                continue;
            }
            DefaultEntityHandler refHandler = (DefaultEntityHandler) ref.getHandlerInstance();
            if (value instanceof JSONObject) {
                Long id = refHandler.checkAllowedValueAndGetID(entity, field, req != null ? req.entityId : null, (JSONObject) value, null);
                newBean.put(field.getName(), refObject(ref, id));
            } else if (value instanceof JSONArray) {
                JSONArray ids = refHandler.checkAllowedValuesAndGetIDs(entity, field, req != null ? req.entityId : null, (JSONArray) value, null);
                JSONArray refs = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    refs.put(refObject(ref, ids.get(i)));
                    if (req != null && ((JSONArray) value).getJSONObject(i).optBoolean("primary") && InlineImageUtil.getInstance().getImageFields(entity).contains(field)) {
                        Object marked = req.getTransientValue("primaryImages"); // the primary images of image fields, as ImageTransformer reads them
                        req.setTransientValue("primaryImages", (marked == null ? "" : marked + "|") + field.getName() + ":" + ids.get(i));
                    }
                }
                newBean.put(field.getName(), refs);
            } else {
                Long id = refHandler.checkAllowedValueAndGetID(entity, field, req != null ? req.entityId : null, new JSONObject().put("id", value.toString()), null);
                newBean.put(field.getName(), refObject(ref, id));
            }
        }
    }

    /**
     * Fills the registry's defaults ("default" of a field; "$(current_user)" is the signed-in user, "$(current_time)" now) of fields an added
     * bean leaves out, and on update those of "update_default" that the input leaves out.
     */
    public void fillPlaceHolders(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        if (newBean == null) {
            return;
        }
        String key = oldBean == null ? "default" : "update_default";
        for (Field field : entity.getFields()) {
            if (!newBean.has(field.getName()) && field.getFieldJSON().has(key)) {
                Object value = field.getFieldJSON().get(key);
                if ("$(current_user)".equals(value)) {
                    value = field.getRefEntity() != null ? new JSONObject().put("id", String.valueOf(apiRequest.userId)) : apiRequest.userId;
                } else if (value instanceof String && ((String) value).startsWith("$(")) {
                    value = PlaceHolderUtil.autoFill((String) value, newBean, oldBean == null ? EntityOperation.ADD : EntityOperation.UPDATE);
                    value = field.getFieldType() == FieldType.DATETIME ? new JSONObject().put("value", value) : value;
                }
                newBean.put(field.getName(), value);
            }
        }
    }

    /**
     * The values of the user-defined fields (the object of a "udf_holder" field: {name: value} of the holder's
     * "fields"): a name the holder has not fails the write (4001), and each value takes its field's type (4001 if not).
     */
    public void checkAndUpdateCustomFields(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            JSONObject values = newBean.optJSONObject(holder.getName());
            Map<String, Field> fields = UDFValueHandler.getDynamicFields(holder);
            for (String name : values == null ? new ArrayList<String>() : new ArrayList<>(values.keySet())) {
                if (!fields.containsKey(name)) {
                    throw new SDPAPIException("api.invalid.field", 4001, name);
                }
                try {
                    Object value = fields.get(name).getFieldType().valueOf(fields.get(name), values.get(name));
                    values.put(name, value == null ? JSONObject.NULL : value);
                } catch (RuntimeException e) {
                    throw new SDPAPIException("api.invalid.value", 4001, name);
                }
            }
        }
    }
}
