/*
 * Adapts the generic entity handling for asset loans. It widens or narrows authorization, adds
 * loan action links, and scopes list queries by site when access is restricted. It also reshapes
 * the history that is recorded. getDiff, getHistoryDescription and getOperationNameForHistory all
 * read the current request from APIContext: its operation, its current input bean, and the tracked
 * keys and transient values of that bean. The "status" field also accepts a derived "Expired"
 * filter.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AssetLoanBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetLoanEntityHandler extends DefaultEntityHandler {
    public AssetLoanEntityHandler(Entity entity) {
        super(entity);
        // Adds a mapping from the field name "description" to the column "DESCRIPTION" in the
        // inherited historyColumns map.
        historyColumns.put("description", "DESCRIPTION");
    }

    @Override
    protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {
        // For returned_by, the current value is expected to be a String that holds a numeric user
        // id, and it is swapped for a user object. If the cast or the number parse fails, the
        // stack trace is printed and the raw value passes on unchanged. The previous value is
        // never converted.
        if (fieldOrColumnName.equals("returned_by")) {
            if (currentValue != null) {
                try {
                    currentValue = getUserObject(null, new Long((String) currentValue));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Object obj = super.transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
        return obj;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The checks below only run once the base handler allows access. They are tried in order:
        // metainfo and _links; a ViewInventoryWS holder reached through the loaned_to or site
        // field; upload, which needs ViewInventoryWS on the request; and finally the
        // restricted-access checks.
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (isAuthorized) {
            EntityOperation oper = info.originalEntityOperation;
            boolean viewInventoryWS = ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS");
            if ("metainfo".equals(info.operationName) || "_links".equals(info.operationName)) {
                return true;
            }
            else if (viewInventoryWS && (info.referringField != null) && ((info.referringField.getName().equals("loaned_to") || (info.referringField.getName().equals("site"))) )) {
                return true;
            }else if("upload".equals(info.operationName)){
                if(!apiRequest.isUserInRole("ViewInventoryWS")){
                    return false;
                }
                return true;
            } else if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                if (eob != null) {
                    AssetLoanBean bean = (AssetLoanBean) eob;
                    // On ADD, each loaned asset's asset.id is checked against
                    // AssetUtil.isUserAllowed. Entries that are not objects, have no "asset"
                    // object, or have an id of 0 are skipped. For example,
                    // [{"asset":{"id":5}},{"asset":{}}] checks only id 5. A single disallowed
                    // asset denies the whole request.
                    if (oper.equals(EntityOperation.ADD)) {
                        JSONArray loaned_assets = bean.getLoanedAssets();

                        for (int i = 0; i < loaned_assets.length(); i++) {
                            JSONObject loaned_asset = loaned_assets.optJSONObject(i);
                            if (loaned_asset != null) {
                                JSONObject loan_res_JSON = loaned_asset.optJSONObject("asset");
                                if (loan_res_JSON != null) {
                                    Long resourceId = loan_res_JSON.optLong("id");
                                    if (resourceId != 0 && !AssetUtil.getInstance().isUserAllowed(apiRequest.userId, resourceId)) {
                                        return false;
                                    }
                                }
                            }
                        }
                    } else {

                        // For operations other than ADD, the bean is fetched again by entity name
                        // and id. The site check therefore uses the site of the fetched bean.
                        bean = (AssetLoanBean) SDPAPIUtil.getEntityBeanObject(eob.getEntityOrRelationName(), bean.getId());
                        Long siteId = bean.getSiteID();
                        if (!TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId)) {
                            return false;
                        }
                    }
                } else if (info.isGetList) {
                    return true;
                } else {
                    return false;
                }
            }

        }
        // Reached when the base handler denied access, or when no earlier branch returned. In both
        // cases the result from the base handler decides.
        return isAuthorized;
    }

    @Override
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        // The base links are copied into a new array, one by one. The three loan action links are
        // appended only for a Technician who holds ModifyInventoryWS on a helpdesk that is not
        // retired.
        JSONArray newLinks = new JSONArray();
        boolean isRetiredHelpdesk = MDHSettings.getInstance().isRetiredHelpdesk(MDHThreadLocal.getHelpdesk());
        JSONArray links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
        int len = links.length();
        for (int i = 0; i < len; i++) {
            JSONObject link = links.optJSONObject(i);
            newLinks.put(link);

        }
        boolean modifyInventoryWS = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS");
        if (!isRetiredHelpdesk && ServiceDeskUtil.getInstance().getUserType().equals("Technician") && modifyInventoryWS) {
            newLinks.put(new JSONObject().put("method", "get").put("name", "new_loan").put("key", "sdp.asset.loan.new"));
            newLinks.put(new JSONObject().put("method", "get").put("name", "return_loan").put("key", "sdp.asset.loan.return"));
            newLinks.put(new JSONObject().put("method", "get").put("name", "email_users").put("key", "email.users"));
        }
        return newLinks;
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // If the restricted-access lookup throws, the exception is swallowed and the flag stays
        // false. In that case no site criterion is added.
        Boolean isRestrictedAccess = false;
        try {
            isRestrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess();
        } catch (Exception e) {
            e.getMessage();
        }
        if (isRestrictedAccess) {
            Criteria cri = query.getCriteria();
            Criteria siteCri = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("Loan", "SITEID");
            // The site criterion on Loan.SITEID is merged with whatever criteria the query already
            // has, instead of replacing it.
            cri = SDPAPIUtil.mergeCriteria(cri, siteCri);
            query.setCriteria(cri);
        }
    }

    protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        //No need of parent history for child updates during a sub entity operation
        if (APIContext.getAPIRequest().isSubRequest() || !entity.isHistoryNeeded() || !entity.isSubEntityHistoryNeeded()) {
            return;
        }
        super.addHistoryForChildUpdate(id, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
    }

    /**
     * The empty body means this handler records nothing for child operations.
     */
    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {

    }

    /**
     * The base diff is extended for ADD and filtered for UPDATE. Both branches read the operation
     * and the input bean from the current request, not from the two data objects.
     */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
        EntityOperation operation = APIContext.getAPIRequest().operation;
        EntityBeanObject newBean = APIContext.getAPIRequest().inputData.getCurrentBeanObject();
        if (operation == EntityOperation.ADD) {
            AssetLoanBean loanBean = (AssetLoanBean) newBean;
            // Asset ids are collected only from object entries that have an "asset" object with a
            // non-zero id. For [{"asset":{"id":7}},"x",{"asset":{}}], only 7 is collected.
            ArrayList assetIds = new ArrayList();
            JSONArray loaned_assets = loanBean.getLoanedAssets();

            for (int i = 0; i < loaned_assets.length(); i++) {
                Object obj = loaned_assets.opt(i);
                // returns null if it can't be found
                if (obj instanceof JSONObject) {
                    JSONObject loaned_assetJSON = loaned_assets.optJSONObject(i);
                    JSONObject assetJSON = loaned_assetJSON.optJSONObject("asset");
                    Long assetId = assetJSON != null ? assetJSON.optLong("id") : 0L;
                    if (assetId != 0L) {
                        assetIds.add(assetId);
                    }
                }
            }
            // getAssetNames maps asset ids to names. Each entry adds an "asset" diff with a null
            // old value and the name as the new value, in the map's iteration order. Ids that are
            // missing from the map produce no diff.
            HashMap assetNames = AssetUtil.getInstance().getAssetNames(assetIds);
            if (!assetNames.isEmpty()) {
                Long assetId;
                String assetName;
                for (Iterator itr = assetNames.keySet().iterator(); itr.hasNext(); ) {
                    assetId = (Long) itr.next();
                    assetName = (String) assetNames.get(assetId);
                    FieldDiff f = new FieldDiff("asset", null, assetName);
                    historyDiffValues.add(f);
                }
            }

            // The loaned-to user's id is read as a string and recorded as a USERID diff with a
            // null old value.
            JSONObject userJSON = loanBean.getLoanedToUser();
            String newVal = userJSON.optString("id");
            historyDiffValues.add(new FieldDiff("USERID", null, newVal));
        }
        // On UPDATE, COMMENTS diffs are dropped unless COMMENTS is the only diff. For example,
        // [COMMENTS, STATUS] becomes [STATUS], while [COMMENTS] alone is kept as it is.
        if (operation.equals(EntityOperation.UPDATE) && historyDiffValues.isEmpty() == false) {
            if (historyDiffValues.size() == 1 && historyDiffValues.get(0).getFieldOrColName().equals("COMMENTS")) {
                //do nothing. keep original list of history diff values since there is only comments update available in this case.
            } else {
                List<FieldDiff> historyDiffValuesChild = new ArrayList<FieldDiff>();
                for (FieldDiff fieldDiff : historyDiffValues) {
                    String fieldOrColName = fieldDiff.getFieldOrColName();
                    if (fieldOrColName.equals("COMMENTS")) {
                        continue;
                    }
                    historyDiffValuesChild.add(fieldDiff);
                }
                historyDiffValues = historyDiffValuesChild;
            }
        }
        return historyDiffValues;
    }

    protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
        // The history description is the bean's "comments" value, whatever the operation.
        return entityJson.optString("comments");
    }

    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        // "add" becomes "Created" and "edit" becomes "Updated". An edit that tracks extended_to,
        // or whose transient "subRequest" is "extend", becomes "Extended". A non-zero returned_on
        // then overrides either result with "Closed", because that check runs last. Other
        // operation names are returned unchanged.
        if (operation.equals("add")) {
            operation = "Created";
        } else if (operation.equals("edit")) {
            operation = "Updated";
            AssetLoanBean currBean = (AssetLoanBean) APIContext.getAPIRequest().inputData.getCurrentBeanObject();
            List tracked_keys = currBean.getTrackedJSONKeys();
            String internal_operation = (String) APIContext.getAPIRequest().getTransientValue("subRequest");
            if (tracked_keys.contains("extended_to") || "extend".equals(internal_operation)) //Loan extend operation.
            {
                operation = "Extended";
            }
            if (currBean.optLong("returned_on") != 0L) //Loan return operation
            {
                operation = "Closed";
            }
        }

        return operation;
    }

    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        // A "status" filter of "Expired", in any letter case, becomes STATUS = "On Loan" AND
        // EXTENDEDTO <= the current time in milliseconds. The comparator passed in is ignored for
        // this case. Every other field or value goes to the base handler.
        if (field.getName().equals("status") && "Expired".equalsIgnoreCase(String.valueOf(val))) {
            return new Criteria(Column.getColumn("Loan", "EXTENDEDTO"), System.currentTimeMillis(), QueryConstants.LESS_EQUAL).and(new Criteria(Column.getColumn("Loan", "STATUS"), "On Loan", QueryConstants.EQUAL));
        } else {
            return super.getCriteriaForField(field, val, comparator);
        }
    }
}
