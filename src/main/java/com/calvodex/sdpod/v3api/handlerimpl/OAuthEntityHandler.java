/*
 * Adapts the generic admin entity handler to OAuth features, providers and field-map entries.
 * Non-GET provider calls carry a thread-local flag for exactly the span of the base handling.
 * Convenience operations either answer from live SSO settings or post-process the base result.
 * Most list-search and audit-history hooks read the "AUTHENTICATION" context param from the root
 * request to scope queries and tag rows, while the diff and history-JSON hooks relabel field names
 * and values for display.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.authentication.oauthsso.OAuthSsoUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.UserImportUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class OAuthEntityHandler extends AdminEntityHandler {
    public static final Logger LOGGER = Logger.getLogger(OAuthEntityHandler.class.getName());

    public OAuthEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        // The flag is set before the base call and cleared in finally, so it never outlives this
        // request on the thread, even when the base handler throws.
        try {
            if(request.getEntityOrRelationshipName().equals("oauth_provider") && !request.operation.equals(EntityOperation.GET)) {
                MDHThreadLocal.setAdditionalInfo("user_profile_pic_add", "true");
            }
            super.handleAPICall(request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while handling operation",e);
            // Rethrown after logging so the caller still receives the original failure.
            throw e;
        } finally {
            if(request.getEntityOrRelationshipName().equals("oauth_provider") && !request.operation.equals(EntityOperation.GET)) {
                MDHThreadLocal.removeAdditionalInfo("user_profile_pic_add");
            }
        }
    }

	/**
	 * Returns true regardless of entity or request.
	 */
	public boolean isSubReqErrorMsgNeeded() {
        return true;
    }

    @Override
    public Field getPrimaryField(Entity entityObj) {
        // Each OAuth entity names its own primary field; any other entity falls back to the base
        // choice.
        if(entityObj.getName().equals("oauth_feature")) {
            return EntityFields.getFieldByName(entityObj, "feature_name");
        } else if(entityObj.getName().equals("oauth_provider")) {
            return EntityFields.getFieldByName(entityObj, "provider_name");
        }
        else if(entityObj.getName().equals("oauth_field_map_entry")) {
            return EntityFields.getFieldByName(entityObj, "sd_field_name");
        }
        return super.getPrimaryField(entityObj);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operationName = apiRequest.convenienceOperationName;
        // Answered entirely here, without the base handler, as one JSON object of current SSO
        // settings.
        if("get_sso_status".equals(operationName)) {
        	EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getName());
            JSONObject resultJson = new JSONObject();
            resultJson.put("oauth_sso_status", AuthenticationUtil.isOAuthSsoEnabled());
            resultJson.put("collapse_login_form", AuthenticationUtil.canCollapseLoginForm());
            resultJson.put("show_dynamic_user_addition_alert", AuthenticationUtil.isOAuthSsoAllowed() && ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled());
            // aliasUpdated is static and shared across requests: it is reported, then cleared, so
            // the alert shows once and later calls see false until something sets it again.
            resultJson.put("show_redirect_url_alert", OAuthSsoUtil.aliasUpdated);
            if(OAuthSsoUtil.aliasUpdated) {
                OAuthSsoUtil.aliasUpdated = Boolean.FALSE;
            }
            String sameSiteValue = SecurityUtil.getInstance().getSameSiteValue(false);
            // True only when a SameSite value exists and is not "None" (any case), e.g. "Lax"
            // gives true while null or "none" give false.
            resultJson.put("show_samesite_warning", sameSiteValue != null && ! "None".equalsIgnoreCase(sameSiteValue));
            er.setData(resultJson);
            return new APIResult(er);
        } else if("get_records_for_history".equals(operationName)) {
            // History records come from the base handler; the cast assumes its data is an array of
            // JSONObject.
            APIResult result = super.handleOperation(apiRequest);
            JSONObject[] json = (JSONObject[]) result.er.getData();
            for(JSONObject innerJson : json) {
                // Provider records get a generic "name" copied from provider_name, and records
                // without it are left as they are.
                if(innerJson.has("provider_name")) {
                    innerJson.put("name", innerJson.get("provider_name"));
                }
            }
            result.er.setData(json);
            return result;
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        try {
            // Delegates the actual delete; only the error handling differs.
            super.handleDelete(entityDO, apiRequest, entityJSON);
        } catch (DataAccessException e) {
            // A foreign-key failure is detected by message text and turned into API error 4004
            // with a localized "referenced" message; other data-access errors propagate unchanged.
            if(e.getMessage().contains("ForeignKey constraint fails")) {
                throw new SDPAPIException("sdp.admin.common.delete.failure.referenced", new Object[]{SDPAPIUtil.getI18NString("zia.entry")}, 4004, (String) null);
            }
            throw e;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception occurred while deleting entity",e);
            throw e;
        }
    }

    @Override
    protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        // Reads the primary field from the first row of that field's table in the given
        // DataObject; that row must exist and the column must hold a String.
        Field field = getPrimaryField(entityObj);
        Row newRow = dataObject.getRow(field.getTableName());
        return (String) newRow.get(field.getColumnName());
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        Criteria ret = super.getSearchCriteria(input, query);
        try {
            // Filtering applies only when the root request's context param is "AUTHENTICATION";
            // other contexts keep the base criteria.
            if("AUTHENTICATION".equals(getContextParam())) {
                Criteria primaryCriteria = new Criteria(Column.getColumn("OAuthFeatures", "NAME"), "AUTHENTICATION", QueryConstants.EQUAL);
                if (entity.getName().equals("oauth_feature")) {
                    // Feature listings are restricted to features named AUTHENTICATION.
                    ret = APIFrameworkUtil.mergeCriteria(ret, primaryCriteria);
                } else if (entity.getName().equals("oauth_provider")) {
                    // The joined feature ID is selected so the criterion below can test it.
                    query.addSelectColumn(Column.getColumn("OAuthFeatures", "ID"));
                    // Assumes the query already has at least one join; the first one is
                    // overwritten with this criteria.
                    Join join = query.getJoins().get(0);
                    Criteria secondaryCriteria = new Criteria(Column.getColumn("OAuthFeatures", "PROVIDER_ID"), Column.getColumn("OAuthProviders", "ID"), QueryConstants.EQUAL);
                    // The join now matches only AUTHENTICATION features belonging to the same
                    // provider row.
                    join.setCriteria(primaryCriteria.and(secondaryCriteria));
                    // Providers are then filtered on that joined feature ID compared against null.
                    ret = APIFrameworkUtil.mergeCriteria(ret, new Criteria(Column.getColumn("OAuthFeatures", "ID"), null, QueryConstants.EQUAL));
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed; the result is the base criteria plus whatever was
            // merged before the failure.
            LOGGER.log(Level.SEVERE,"Exception occurred while getting search criteria",e);
        }
        return ret;
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject meta = super.getMetaInfoFor(apiRequest);
        if(apiRequest.entity.getName().equals("oauth_field_map_entry")) {
            // Field-map metadata also lists the default and user-defined fields that a mapping can
            // target.
            JSONObject udfMeta = UserImportUtil.getAdditionalFieldsMeta();
            meta.put("default_fields", udfMeta.get("default_fields"));
            meta.put("user_defined_fields", udfMeta.get("user_defined_fields"));
        } else if(apiRequest.entity.getName().equals("oauth_feature")) {
            JSONObject fields = meta.getJSONObject("fields");
            for (String fieldName : fields.keySet()) {
                // The redirect URL field's default is built as scheme + "://" + web URL + the
                // OAuth response servlet path.
                if ("feature_redirect_url".equals(fieldName)) {
                    JSONObject field = fields.getJSONObject(fieldName);
                    String protocol = ServiceDeskUtil.getInstance().getScheme();
                    String host = ServiceDeskUtil.getInstance().getSDWebUrl();
                    String redirectUri = protocol + "://" + host + "/servlet/OAuthResponseServlet";
                    field.put("default_value", redirectUri);
                }
            }
        }
        return meta;
    }

    // Context param is read from the top-level request, walking up through sub-requests
    public static String getContextParam() {
        APIRequest apiRequest =  APIContext.getAPIRequest();
        while(apiRequest instanceof APIRequest.SubApiRequest) {
            apiRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
        }
        // Every sub-request therefore sees the root request's value, and this relies on APIContext
        // holding a current request.
        return apiRequest.inputData.getContextParam();
    }

    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diff = super.getDiff(olddo, newdo);
        return diff.stream().filter(field -> {
            // feature_info changes are dropped from the diff entirely.
            if("feature_info".equals(field.getFieldOrColName())) {
                return false;
            }
            return true;
        }).map(field -> {
            // import and oauth_field_name diffs are relabelled with the mapped SD field name read
            // from the old DataObject's OAuthFieldMap row, e.g. changing oauth_field_name from a
            // to b on the mapping for field X yields a diff X: a to b.
            if("import".equals(field.getFieldOrColName()) || "oauth_field_name".equals(field.getFieldOrColName())) {
                try {
                    String fieldName = (String) olddo.getFirstValue("OAuthFieldMap","SDFIELDNAME");
                    // For import the old value is dropped to null, so only the new value is shown.
                    Object oldValue = "import".equals(field.getFieldOrColName()) ? null : field.getOldValue();
                    return new FieldDiff(fieldName, null, oldValue, field.getNewValue());
                } catch (DataAccessException e) {
                    // If the field name cannot be read, the error is logged and the unmodified
                    // diff is kept.
                    LOGGER.log(Level.SEVERE,"Exception occurred while getting diff",e);
                }
            }
            return field;
        }).collect(Collectors.toList());
    }

    @Override
    protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap, additionalInfo);
        // Rows written in the authentication context are tagged with that module; otherwise the
        // base value stays.
        if("AUTHENTICATION".equals(getContextParam())) {
            historyRow.set("MODULE", "AUTHENTICATION");
        }
    }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
        String operation = (String) historyRow.get("OPERATION");
        // Deleting an oauth_feature is recorded as a change on oauth_provider, using the old bean
        // stored in authInfo for the current request.
        if ("delete".equals(operation) && "oauth_feature".equals(historyRow.get("ENTITY"))) {
            // The first row of the history-diff table receives the provider name as its previous
            // value.
            Row histDiffRow = newDO.getFirstRow(hisDiff);
            APIRequest apiRequest = APIContext.getAPIRequest();
            String providerName = apiRequest.authInfo.oldBean.getJSONObject("provider").getString("provider_name");
            // ENTITYID comes from the old bean's own id, while the name is read from its nested
            // provider object.
            long providerId = apiRequest.authInfo.oldBean.getLong("id");
            historyRow.set("ENTITYID", providerId);
            historyRow.set("ENTITY", "oauth_provider");
            historyRow.set("MODULE", "AUTHENTICATION");
            histDiffRow.set("PREV_VALUE", providerName);
            histDiffRow.set("COLUMNNAME", "oauth_provider");
        }
    }

    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        Criteria baseCriteria = super.getHistoryScopeCriteria(navigationInfo);
        // Outside the authentication context, history rows whose OPERATION ends with OAUTH are
        // hidden.
        if(! "AUTHENTICATION".equals(getContextParam())) {
            baseCriteria = APIFrameworkUtil.mergeCriteria(baseCriteria, new Criteria(Column.getColumn("AdminAuditHistory", "OPERATION"), "OAUTH", QueryConstants.NOT_ENDS_WITH, false));
        }
        return baseCriteria;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        JSONObject jsonObject = super.transformHistoryJson(historyJson, historyRowData);
        JSONObject entityData = jsonObject.optJSONObject("oauth_provider");
        if(entityData != null) {
            // Adds a generic "name" from provider_name, or an empty string when that key is
            // missing.
            entityData.put("name",entityData.optString("provider_name"));
        }
        return jsonObject;
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        JSONObject jsonObject = super.transformHistoryDiffJson(histDiff);
        JSONObject inputField = jsonObject.getJSONObject("field");
        String fieldName = inputField.getString("name");
        ApiInterface apiBnd = ApiInterfaceUtil.getApiInterfaceImpl();
        // The custom-fields group gets a localized label, and both values are mapped to UDF
        // display names.
        if("additional_fields".equals(fieldName)) {
            inputField.put("display_name", apiBnd.getI18nMsg("sdp.admin.leftpanel.customfields.home"));
            jsonObject.put("previous_value", UserImportUtil.getUdfDisplayName(jsonObject.optString("previous_value")));
            jsonObject.put("current_value", UserImportUtil.getUdfDisplayName(jsonObject.optString("current_value")));
        } else if(fieldName.startsWith("default_fields") ||fieldName.startsWith("user_defined_fields")) {
            inputField.put("display_name", UserImportUtil.getUdfDisplayName(fieldName));
            String currentValue = jsonObject.optString("current_value");
            if("true".equals(currentValue) || "false".equals(currentValue)) {
                jsonObject.put("current_value", apiBnd.getI18nMsg(currentValue.equals("true") ? "common.enabled" : "common.disabled"));
            }
        } else if("oauth_sso_enabled".equals(fieldName) || "collapse_login_form".equals(fieldName)) {
            // SSO toggles show only the new state, so the previous value is removed.
            jsonObject.remove("previous_value");
            inputField.put("display_name", "oauth_sso_enabled".equals(fieldName) ? apiBnd.getI18nMsg("sso.mode.title", new String[]{apiBnd.getI18nMsg("auth.oauth.common.authtype.oauth")}) : apiBnd.getI18nMsg("loginform.collapse"));
            // current_value must be present; "true" maps to enabled and any other string to
            // disabled.
            jsonObject.put("current_value", apiBnd.getI18nMsg(jsonObject.getString("current_value").equals("true") ? "common.enabled" : "common.disabled"));
        }
        return jsonObject;
    }
}
