/*
 * Customizes the generic entity handler for purchase requests: read authorization, list-view
 * filtering, site scoping, and how history rows and their diff rows are written. isAuthorized
 * first defers to the parent check. For GET requests it then weighs the ViewPR role against
 * approver status and approval level. For vendor-navigated reads it also compares the vendor id in
 * the parent bean with the id in the URL. The history methods skip child history unless the
 * request comes from a client, store status changes as status ids, and for approval-level children
 * reuse a history id the parent request stored as a transient value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.purchase.util.POQueryUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseRequestHandler extends DefaultEntityHandler
{

    public PurchaseRequestHandler(Entity entity) {
        super(entity);
        // COMMENTS is also the column fillHistoryDiffRow checks when it drops a history row whose
        // only diff is that column.
        historyColumns.put("description","COMMENTS");
    }

    @Override
    protected String getHistoryDescription(String operation, EntityBeanObject entityJson)
    {
        // A bean carrying history_comments supplies its own history text; otherwise the parent's
        // default description is used.
        if(entityJson != null && entityJson.has("history_comments")){
            return entityJson.optString("history_comments");
        }
        return super.getHistoryDescription(operation, entityJson);
    }
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria c = super.getFilterCriteria(sq, input, navigationInfo);
        // Parent criteria take precedence; the purchase-request list-view criteria apply only when
        // the parent returns null.
        if (c == null) {
            try {
                String filterBy = null;
                if (input.getFilterBy() != null) {
                    filterBy = input.getFilterName();
                } else {
                    // Without a filter_by in the input, the default "All PRs" view is used.
                    filterBy = "All PRs";
                }
                c = POQueryUtil.getPRListViewCriteria(sq, filterBy);
            } catch (Exception ex) {
                // If building the view criteria fails, the error is logged and null is returned.
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return c;
    }

    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if(!isAuthorized){
            return false;
        }
        EntityOperation oper = info.originalEntityOperation;
        // The id comes from the bean, then from the URL entity id; when both are absent the GET
        // checks below are skipped.
        Long requestId = eob != null ? eob.getId() : apiRequest != null ? apiRequest.entityId : null;
        boolean approverCanView = false;
        if(EntityOperation.GET == oper && requestId != null){
            PurchaseRepository prRepo = new PurchaseRepository();
            boolean hasViewPermission = apiRequest.isUserInRole("ViewPR");
            boolean isApprovalConfigured = prRepo.isPRApprovalConfigured(requestId);
            boolean isApprover = POUtil.getAllApproversIDArrayListOfPurchaseRequest(requestId).contains(apiRequest.userId);
            Long currentPRLevel = prRepo.getInProcessLevel(requestId);
            // A missing in-process level becomes -1 and a missing approver level becomes
            // Long.MAX_VALUE, so either one fails the comparison against a positive level.
            long currentLevel = currentPRLevel != null ? currentPRLevel.longValue() : -1;
            Long userApprovalLevel = prRepo.getApprovalLevelOfApprover(requestId);
            long approverLevel = userApprovalLevel != null ? userApprovalLevel.longValue() : Long.MAX_VALUE;
            // An approver can view once the request has reached their level, e.g. in-process level
            // 2 with approver level 1 gives 2 >= 1, true; approver level 3 gives false.
            approverCanView = isApprovalConfigured && isApprover && currentLevel >= approverLevel;
            String refFieldEntity = null;
            boolean validVendorId = false;
            // When the request is reached through vendor navigation, the parent bean's vendor id
            // must equal convenienceOperationParam parsed as a long. A vendor object without an id
            // yields 0, and a non-numeric parameter throws NumberFormatException.
            if(apiRequest.navigationInfo != null){
                refFieldEntity = apiRequest.navigationInfo.getRefField().getName();
                JSONObject parentBean = apiRequest.navigationInfo.getParentBean();
                boolean hasVendorField = parentBean != null && parentBean.has("vendor");
                if("vendor".equals(refFieldEntity) && hasVendorField){
                    JSONObject vendorObj = parentBean.optJSONObject("vendor");
                    long prVendorId = vendorObj != null ? vendorObj.optLong("id") : 0L;
                    long urlVendorId = Long.parseLong(apiRequest.convenienceOperationParam);
                    validVendorId = prVendorId == urlVendorId;
                }
            }
            // An approver without ViewPR who reads through a vendor is denied on a mismatch, e.g.
            // parent vendor 5 with URL vendor 7. A user with neither ViewPR nor approver
            // visibility is always denied with code 4002.
            boolean invalidVendorAccess = "vendor".equals(refFieldEntity) && approverCanView && !hasViewPermission && !validVendorId;
            if (!hasViewPermission && !approverCanView || invalidVendorAccess) {
                throw new SDPAPIException("sdp.api.unauthorized", 4002);
            }
        }
        // Approver visibility bypasses both the site restriction and the attachment role check
        // below.
        if(!approverCanView) {
            boolean isRestricted = ServiceDeskUtil.getInstance().isRestrictedAccess();
            // Under restricted access, a bean with no site object, or with a site the technician
            // cannot access, is refused.
            if (isRestricted && eob != null) {
                JSONObject siteObj = eob.optJSONObject("site");
                Long siteId = siteObj != null ? Long.valueOf(siteObj.optLong("id")) : null;
                boolean siteAllowed = siteId != null ? TechSiteMappingUtil.getInstance().siteTechAccessibility(siteId) : false;
                if (!siteAllowed) {
                    return false;
                }
            }
            // Reading attachments through navigation additionally requires the ViewPR role.
            if(apiRequest.navigationInfo != null && "attachments".equals(apiRequest.navigationInfo.getRefField().getName())){
                 return apiRequest.isUserInRole("ViewPR");
            }
        }
        return true;
    }

    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // The site restriction on PurchaseRequest.SITEID is merged with whatever criteria the
        // query already holds, and only when restricted access is on.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria("PurchaseRequest", "SITEID")));
        }
    }

    protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String,Long>entityIDMap, JSONObject additionalInfo) throws Exception
    {
        r.set("OPERATION", operation);
        r.set("OPERATIONOWNERID", userId);
        // The request id is taken from entityIDMap under "purchase_request"; the DataObject,
        // partial child and additionalInfo arguments are not read.
        r.set("REQUESTID", entityIDMap.get("purchase_request"));
        r.set("COMMENTS", desc);
        r.set("OPERATIONTIME", getOperTimeForHistory());
    }

    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception
    {
        String operation = (String)historyRow.get("OPERATION");
        if(historyDiffValues!=null && entityObj.getName().equals("purchase_request")){
            for(FieldDiff fieldDiff: historyDiffValues){
                // A history row whose only diff is COMMENTS is removed from newDO, so a
                // comment-only change records no history entry.
                if(historyDiffValues.size() == 1 && "COMMENTS".equals(fieldDiff.getFieldOrColName())) {
                    newDO.deleteRow(historyRow);
                }
                // Status diffs are stored as status ids, derived by POUtil.getPOStatusID from the
                // string form of the old and new values.
                if("STATUSID".equals(fieldDiff.getFieldOrColName())){
                    Row historyDiffRow = new Row(hisDiff);
                    historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    historyDiffRow.set("COLUMNNAME", "STATUSID");
                    historyDiffRow.set("PREV_VALUE", POUtil.getPOStatusID(fieldDiff.getOldValue().toString()));
                    historyDiffRow.set("CURRENT_VALUE", POUtil.getPOStatusID(fieldDiff.getNewValue().toString()));
                    newDO.addRow(historyDiffRow);
                }
            }
        }
        else  if(historyDiffValues!=null && (entityObj.getName().equals("approval_level") || entityObj.getName().equals("pr_approval_level")) && "approval_level_delete".contains(operation)){
            for(FieldDiff fieldDiff: historyDiffValues){
                if("level".equals(fieldDiff.getFieldOrColName())) {
                    Row historyDiffRow = new Row(hisDiff);
                    historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
                    historyDiffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
                    historyDiffRow.set("CURRENT_VALUE", fieldDiff.getNewValue());
                    historyDiffRow.set("OPERATION", "R");
                    newDO.addRow(historyDiffRow);
                }
            }
        }
        else {
            APIRequest apiRequest = APIContext.getAPIRequest();
            // Any other entity gets the parent's diff rows only for client requests.
            if(apiRequest.requestPolicy.fromClient) {
                super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
            }
        }
    }

    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String,Long> entityIDMap, JSONObject additionalInfo) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Requests not coming from a client write no child history at all.
        if(!apiRequest.requestPolicy.fromClient){
            return;
        }
        // Children other than approval levels use the parent's behavior.
        if(!childEntity.getName().equals("approval_level") && !childEntity.getName().equals("pr_approval_level")){
            super.addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo,entityIDMap,additionalInfo );
        }
        else {
            DataObject dobj = ResourcesUtil.getInstance().getPersistenceLite().constructDataObject();
            Long userId = APIContext.getLoggedInUserId();
            if(entity.getHistoryTable() == null) {
                return;
            }
            if (dobj != null) {
                APIRequest parentRequest = null;
                Object historyID = null;
                // For a sub-request, the HISTORYID the parent request stored as a transient value
                // is reused, so the diff rows attach to the parent's history row. Otherwise a new
                // history row is built and its HISTORYID is read from that row.
                if (apiRequest.isSubRequest()) {
                    parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
                    historyID = parentRequest.getTransientValue("HISTORYID");
                }
                if (historyID == null) {
                    Row prHistoryRow = new Row(entity.getHistoryTable());
                    historyID = prHistoryRow.get("HISTORYID");
                    fillHistoryRow(prHistoryRow, operationName, userId, desc, newdo, null,entityIDMap,additionalInfo);
                    prHistoryRow.set(entity.getHistoryFKCol(), parentId);
                    dobj.addRow(prHistoryRow);
                }
                boolean isHistory = false;
                if (entity.getHistoryDiffTable() != null && differingValues != null) {
                    for (FieldDiff fieldDiff : differingValues) {
                        // Only STATUSID and rule diffs are recorded, each tagged with the
                        // ApprovalLevel level from newdo as its relative column value.
                        if("STATUSID".equals(fieldDiff.getFieldOrColName()) || "rule".equals(fieldDiff.getFieldOrColName())){
                            Row poHistoryDiffRow = new Row(entity.getHistoryDiffTable());
                            poHistoryDiffRow.set("HISTORYID", historyID);
                            poHistoryDiffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
                            poHistoryDiffRow.set("OPERATION", "U");
                            poHistoryDiffRow.set("CURRENT_VALUE", fieldDiff.getNewValue());
                            poHistoryDiffRow.set("PREV_VALUE", fieldDiff.getOldValue());
                            poHistoryDiffRow.set("RELATIVECOLUMN", "level");
                            poHistoryDiffRow.set("RELATIVECOLUMN_VALUE", newdo.getFirstValue("ApprovalLevel", "level"));
                            dobj.addRow(poHistoryDiffRow);
                            isHistory = true;
                        }
                    }

                }
                // dobj is saved only when at least one diff row was added, so a newly built
                // history row is never stored on its own.
                if (isHistory) {
                    DataAccessUtil.getInstance().add(dobj);
                }
            }
        }
    }
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String,Long> entityIDMap) throws Exception
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // History for child operations is written only for client requests.
        if(apiRequest.requestPolicy.fromClient) {
            super.addHistoryForChildOperation(parentId,childEntity,operation,desc, childObj, childDO, entityIDMap);
        }
    }

    @Override
    public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) {
        // Returns true for every call, whatever the parent or request.
        return true;
    }

}
