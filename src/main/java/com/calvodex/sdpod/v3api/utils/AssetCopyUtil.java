/*
 * Builds the JSON input for creating a copy of an asset from the asset's current values and the
 * field metadata map under "fields". getInputForCopy walks the fixed key list from
 * getFieldsRequired through constructAllowedValues, which checks each field's metadata flags
 * (mandatory, unique, read_only, collection, lookup, udf type) and keeps only values that a new
 * record may take. UDF groups are filtered per sub-field by checkFields. The shared singleton's
 * canSkipFields decides whether unique or unknown fields are silently dropped or raise
 * SDPAPIException with code 4001, and the copy's name and history text are set last.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetCopyUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetCopyUtil.class.getName());

    /**
     * Created lazily by getInstance and then reused, so canSkipFields changed on it affects every
     * later caller.
     */
    private static AssetCopyUtil util = null;

    public static AssetCopyUtil getInstance() {
        if (util == null) {
            util = new AssetCopyUtil();
        }
        return util;
    }

    /**
     * Keys listed here are exempt from the unique and mandatory checks; "name" can be exempt
     * because getInputForCopy always overwrites it with a fresh value.
     */
    public static final ArrayList<String> FIELDS_TO_IGNORE = new ArrayList<>(Arrays.asList("name"));

    /**
     * When true, a unique field that has a value, or a required key that has no metadata, is left
     * out of the copy; when false, either case throws SDPAPIException with code 4001 and the field
     * key.
     */
    public boolean canSkipFields = true;

    /**
     * With no valid metadata or no "fields" object, the result holds only name and
     * history_description; for an asset named "Laptop-01" the name becomes "Copy of Laptop-01".
     */
    public JSONObject getInputForCopy(JSONObject metaInfoObject, AssetBean assetBean) throws Exception {
        JSONObject inpObj = new JSONObject();
        ArrayList<String> fields_required = getFieldsRequired();
        JSONObject fields = CommonUtil.isValidJSONObject(metaInfoObject) ? metaInfoObject.optJSONObject("fields") : null;
        if (fields != null) {
            inpObj = constructAllowedValues(fields_required, fields, assetBean);
        }
        // These puts come after constructAllowedValues so they replace any name it copied.
        String assetName = assetBean.getName();
        inpObj.put("name", "Copy of " + assetName);
        inpObj.put("history_description", "This Asset is created through copy operation from the Asset " + assetName);
        return inpObj;
    }

    /**
     * The argument is not used; each call returns a new map with the single entry
     * from=CopyOperation.
     */
    public HashMap getTransKeys(EntityBeanObject obj) {
        HashMap transKeys = new HashMap();
        transKeys.put("from", "CopyOperation");
        return transKeys;
    }

    /**
     * A new list is built on each call, so callers may change it; its order is the order in which
     * constructAllowedValues checks keys, which decides which error is thrown first.
     */
    public ArrayList<String> getFieldsRequired() {
        ArrayList<String> fieldsRequired = new ArrayList<>(Arrays.asList(
                "name",
                "product",
                "purchase_cost",
                "vendor",
                "site",
                "retain_user_site",
                "is_loanable",
                "is_asset_depreciation",
                "depreciation_detail",
                "asset_tag",
                "acquisition_date",
                "expiry_date",
                "warranty_expiry",
                "udf_fields",
                "history_description"
        ));
        return fieldsRequired;
    }

    /**
     * Walks the metadata keys of a group, not the data keys, so data entries without metadata are
     * dropped; null fields or data give an empty object.
     */
    public JSONObject checkFields(JSONObject fields, JSONObject data) throws SDPAPIException {
        JSONObject inpObj = new JSONObject();
        if (fields != null && data != null) {
            for (String key : fields.keySet()) {
                JSONObject field = fields.optJSONObject(key, null);
                if (CommonUtil.isValid(data.opt(key)) && field != null) {
                    // Unique values cannot be duplicated into the copy, so they are skipped or
                    // rejected depending on canSkipFields.
                    if (isUnique(field) && !FIELDS_TO_IGNORE.contains(key)) {
                        if (!canSkipFields) {
                            throw new SDPAPIException("asset.copy.unique.error", 4001, key);
                        }
                    } else if (canIncludeField(field)) {
                        // Lookup values are reduced to just id and name; a lookup value that is
                        // neither an array nor an object is left out.
                        if (isLookup(field)) {
                            if (data.get(key) instanceof JSONArray) {
                                JSONArray lookupArray = data.getJSONArray(key);
                                JSONArray newArr = new JSONArray();
                                for (Object jsonObject : lookupArray) {
                                    JSONObject obj = getIDNameJson(((JSONObject) jsonObject));
                                    newArr.put(obj);
                                }
                                inpObj.put(key, newArr);
                            } else {
                                if (data.get(key) instanceof JSONObject) {
                                    JSONObject obj = getIDNameJson(data.getJSONObject(key));
                                    inpObj.put(key, obj);
                                }
                            }
                        } else {
                            // Plain values are copied unchanged.
                            inpObj.put(key, data.get(key));
                        }
                    }
                }
            }
        }
        return inpObj;
    }

    /**
     * For each required key, rejects the copy outright when the field is both mandatory and
     * unique, because the copy can neither leave it empty nor repeat it; this holds even when
     * canSkipFields is true.
     */
    public JSONObject constructAllowedValues(ArrayList<String> fields_required, JSONObject fields, AssetBean bean) throws SDPAPIException {
        JSONObject inpObj = new JSONObject();
        for (Iterator<String> iterator = fields_required.iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            JSONObject field = fields.optJSONObject(key, null);
            if (field != null) {
                if (isMandatoryAndUnique(field) && !FIELDS_TO_IGNORE.contains(key)) {
                    throw new SDPAPIException("asset.copy.mandatory.unique.error", 4001, key);
                }
                //UDF Header
                if ("udf".equals(field.opt("type"))) {
                    JSONObject subFields = field.optJSONObject("fields", new JSONObject());
                    for (String subKey : subFields.keySet()) {
                        JSONObject subField = subFields.optJSONObject(subKey);
                        if (isMandatoryAndUnique(subField) && !FIELDS_TO_IGNORE.contains(subKey)) {
                            throw new SDPAPIException("asset.copy.mandatory.unique.error", 4001, subKey);
                        }
                    }
                }
                if (CommonUtil.isValid(bean.opt(key))) {
                    if (isUnique(field) && !FIELDS_TO_IGNORE.contains(key)) {
                        if (!canSkipFields) {
                            throw new SDPAPIException("asset.copy.unique.error", 4001, key);
                        }
                    } else {
                        // UDF Header
                        if ("udf".equals(field.opt("type"))) {
                            inpObj.put(key, handleGroupFields(bean, field, key));
                        } else if (canIncludeField(field)) {
                            // Only depreciation sub-fields that have a valid value and are neither
                            // read-only nor collections are kept; if the metadata has no
                            // sub-fields or the bean value is not an object, the key is omitted
                            // entirely.
                            if ("depreciation_detail".equals(key)) {
                                JSONObject depreciation_detail = bean.optJSONObject(key);
                                JSONObject depreciationFields = field.optJSONObject("fields");
                                if (depreciationFields != null && depreciation_detail != null) {
                                    JSONObject depObj = new JSONObject();
                                    for (String depKey : depreciationFields.keySet()) {
                                        JSONObject depField = depreciationFields.optJSONObject(depKey, null);
                                        if (CommonUtil.isValid(depreciation_detail.opt(depKey)) && depField != null && canIncludeField(depField)) {
                                            depObj.put(depKey, depreciation_detail.opt(depKey));
                                        }
                                    }
                                    inpObj.put(key, depObj);
                                }
                            } else {
                                inpObj.put(key, bean.opt(key));
                            }
                        }
                    }
                } else {
                    // Missing value: a mandatory field without a default stops the copy; any field
                    // with a default gets it, e.g. {"mandatory":true,"default_value":"x"} yields
                    // "x".
                    if (isMandatory(field) && !hasDefaultValue(field) && !FIELDS_TO_IGNORE.contains(key)) {
                        throw new SDPAPIException("asset.copy.mandatory.error", 4001, key);
                    } else if (hasDefaultValue(field)) {
                        inpObj.put(key, getDefaultValue(field));
                    }
                }
            } else {
                if (!canSkipFields) {
                    throw new SDPAPIException("asset.copy.field.invalid.error", 4001, key);
                }
            }
        }
        return inpObj;
    }

    /**
     * If the metadata has no "fields" or the bean has no object under key, checkFields returns an
     * empty object, so the key is still added with {}.
     */
    public JSONObject handleGroupFields(AssetBean obj, JSONObject field, String key) throws SDPAPIException {
        JSONObject grpfields = field.optJSONObject("fields");
        JSONObject grp = obj.optJSONObject(key);
        JSONObject grpObj = checkFields(grpfields, grp);
        return grpObj;
    }

    /**
     * Read-only and collection fields cannot be written on create, so they are excluded; a null
     * field is also excluded.
     */
    public boolean canIncludeField(JSONObject field) {
        if (field != null && !isReadOnly(field) && !isCollection(field)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Missing id becomes 0 and missing name becomes "" through optLong and optString; an invalid
     * input returns null.
     */
    public JSONObject getIDNameJson(JSONObject obj) {
        if (CommonUtil.isValid(obj)) {
            JSONObject toRet = new JSONObject();
            toRet.put("id", obj.optLong("id"));
            toRet.put("name", obj.optString("name"));
            return toRet;
        }
        return null;
    }

    /**
     * Missing flags count as false, so only fields marked with both flags match.
     */
    public boolean isMandatoryAndUnique(JSONObject field) {
        if (field != null) {
            return (field.optBoolean("mandatory") && field.optBoolean("unique"));
        }
        return Boolean.FALSE;
    }

    public boolean isMandatory(JSONObject field) {
        if (field != null) {
            return field.optBoolean("mandatory");
        }
        return Boolean.FALSE;
    }

    public boolean isUnique(JSONObject field) {
        if (field != null) {
            return field.optBoolean("unique");
        }
        return Boolean.FALSE;
    }

    public boolean isReadOnly(JSONObject field) {
        if (field != null) {
            return field.optBoolean("read_only");
        }
        return Boolean.FALSE;
    }

    public boolean isCollection(JSONObject field) {
        if (field != null) {
            return field.optBoolean("collection");
        }
        return Boolean.FALSE;
    }

    public boolean isLookup(JSONObject field) {
        if (field != null) {
            return "lookup".equals(field.optString("type"));
        }
        return Boolean.FALSE;
    }

    /**
     * Checks only that the key is present, whatever its value.
     */
    public boolean hasDefaultValue(JSONObject field) {
        if (field != null) {
            return field.has("default_value");
        }
        return Boolean.FALSE;
    }

    public Object getDefaultValue(JSONObject field) {
        if (field != null) {
            return field.opt("default_value");
        }
        return null;
    }

}
