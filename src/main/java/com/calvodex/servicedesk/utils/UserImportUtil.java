/*
 * Helpers for creating users during external sign-in. Field-map and additional-field metadata are
 * read from the database into JSON keyed by field name; getJsonForUserApi merges default and
 * additional field values into the body of the user add API, and addDynamicUser sends that body as
 * the system user and returns the new user's id. Each metadata method queries the database on
 * every call.
 */
package com.calvodex.servicedesk.utils;

import java.util.Iterator;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Builds and adds the users that a sign-in (SAML, OAuth) brings in, from the field maps of the
 * identity providers (OAuthFieldMap) and the user additional fields (ColumnAliases of UserAdditionalFields).
 */
public class UserImportUtil {

    /**
     * Cuts a value to at most length characters: "abcdef" with 4 gives "abcd"; null and values no
     * longer than length come back unchanged.
     */
    public static String limitField(String value, int length) {
        return value == null || value.length() <= length ? value : value.substring(0, length);
    }

    public static JSONObject getAdditionalFieldsMeta() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ColumnAliases"));
        sq.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "UserAdditionalFields", QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(sq);
        JSONObject meta = new JSONObject();
        for (Iterator<?> it = dobj.getRows("ColumnAliases"); it.hasNext();) {
            Row row = (Row) it.next();
            // Keyed by API_NAME; a later row with the same API_NAME replaces an earlier one.
            meta.put((String) row.get("API_NAME"), new JSONObject().put("name", row.get("API_NAME")).put("display_name", row.get("ALIASNAME")));
        }
        return meta;
    }

    public static String getUdfDisplayName(String fieldName) throws Exception {
        // Only the part after the first dot is looked up: "udf.region" checks "region". With no
        // matching field, the full name passed in comes back.
        String name = fieldName.contains(".") ? fieldName.substring(fieldName.indexOf('.') + 1) : fieldName;
        JSONObject field = getAdditionalFieldsMeta().optJSONObject(name);
        return field == null ? fieldName : field.optString("display_name", fieldName);
    }

    public static JSONObject getOAuthFieldMapFromCache(Long providerId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("OAuthFieldMap"));
        sq.addSelectColumn(Column.getColumn("OAuthFieldMap", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("OAuthFieldMap", "PROVIDER_ID"), providerId, QueryConstants.EQUAL));
        DataObject dobj = DataAccess.get(sq);
        JSONObject map = new JSONObject();
        for (Iterator<?> it = dobj.getRows("OAuthFieldMap"); it.hasNext();) {
            Row row = (Row) it.next();
            // Each product field name maps to the provider's field name and an import flag; the
            // flag is true only for a Boolean TRUE, so null reads as false.
            map.put((String) row.get("SDFIELDNAME"), new JSONObject().put("value", row.get("OAUTHFIELDNAME")).put("import", Boolean.TRUE.equals(row.get("IMPORT"))));
        }
        return map;
    }

    /** The input of the user add API: the default fields, the additional fields, and department/site by name when imported. */
    public static JSONObject getJsonForUserApi(JSONObject defaultJson, JSONObject udfJson, String source, JSONObject fieldsNeedSpcHandling) {
        JSONObject user = new JSONObject();
        for (String key : defaultJson.keySet()) {
            // Keys listed in fieldsNeedSpcHandling are sent as {"name": value} when their import
            // flag is set and dropped otherwise; other keys are copied as they are. Example:
            // department "IT" with import true becomes "department": {"name": "IT"}.
            JSONObject special = fieldsNeedSpcHandling.optJSONObject(key);
            if (special == null) {
                user.put(key, defaultJson.get(key));
            } else if (special.optBoolean("import")) {
                user.put(key, new JSONObject().put("name", defaultJson.get(key)));
            }
        }
        // An empty additional-field object is left out rather than sent.
        if (!udfJson.isEmpty()) {
            user.put("udf_fields", udfJson);
        }
        user.put("user_source", source);
        return new JSONObject().put("user", user);
    }

    public static long addDynamicUser(JSONObject userApiJson) throws Exception {
        APIRequest request = SDPAPIUtil.invokeAddAPI("user", "/users", userApiJson, ServiceDeskUtil.getInstance().getSystemUser(), true, true, false, false, null, false, false);
        // On failure, the add result JSON goes into the exception message.
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            throw new Exception("User could not be added: " + request.er.getResultJSON(EntityOperation.ADD));
        }
        return request.er.getResultJSON(EntityOperation.ADD).getJSONObject("user").getLong("id");
    }
}
