package com.calvodex.servicedesk.purchase.core;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.framework.dto.DataTransferObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.dto.PRDataTransferObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds, changes and deletes purchase requests (through the v3 entity purchase_request) and their
 * approvals (ApprovalLevel, PR_ApprovalLevel, ApprovalDetails).
 */
public class PurchaseRequestFactory {

    private static final String ENTITY = "purchase_request";

    private static String failure(APIRequest request, EntityOperation operation) {
        return request == null || request.er == null ? "Operation failed" : request.er.getResultJSON(operation).toString();
    }

    /** Adds the request given under "purchaserequests". */
    public PRDataTransferObject addPurchaseRequest(JSONObject input) throws Exception {
        APIRequest request = SDPAPIUtil.invokeAddAPI(ENTITY, null, new JSONObject().put(ENTITY, input.getJSONObject("purchaserequests")),
                ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, true);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            return new PRDataTransferObject(400, failure(request, EntityOperation.ADD), null);
        }
        Long id = request.er.getResultJSON(EntityOperation.ADD).getJSONObject(ENTITY).getLong("id");
        return new PRDataTransferObject(200, "Purchase request added", id);
    }

    /** Changes the request with the fields given under "purchaserequests". */
    public PRDataTransferObject updatePurchaseRequest(Long requestId, JSONObject input) throws Exception {
        APIRequest request = SDPAPIUtil.invokeUpdateAPI(ENTITY, requestId, null, new JSONObject().put(ENTITY, input.getJSONObject("purchaserequests")),
                ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, true);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            return new PRDataTransferObject(400, failure(request, EntityOperation.UPDATE), requestId);
        }
        return new PRDataTransferObject(200, "Purchase request updated", requestId);
    }

    public DataTransferObject deletePR(Long[] requestIds) throws Exception {
        List<Long> ids = new ArrayList<>();
        for (Long id : requestIds) {
            if (id != null) {
                ids.add(id);
            }
        }
        APIRequest request = SDPAPIUtil.invokeBulkDelete(ENTITY, ids.toArray(new Long[0]), null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null, false);
        return SDPAPIUtil.isAPICallSuccessfull(request) ? new DataTransferObject(200, "Purchase requests deleted") : new DataTransferObject(400, failure(request, EntityOperation.DELETE));
    }

    /** Removes the request's attachments. */
    public DataTransferObject deleteFileAttachments(Long requestId) throws Exception {
        APIRequest request = SDPAPIUtil.invokeUpdateAPI(ENTITY, requestId, null, new JSONObject().put(ENTITY, new JSONObject().put("attachments", new JSONArray())),
                ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, true);
        return SDPAPIUtil.isAPICallSuccessfull(request) ? new DataTransferObject(200, "Attachments deleted") : new DataTransferObject(400, failure(request, EntityOperation.UPDATE));
    }

    /**
     * Adds approvers to the request (through the v3 approvals of its levels) and sends them for
     * approval: "purchaserequests" holds approval_details, each with a level (default 1) and an
     * approver ({id}); a new level is made for a level number not yet there. The new approvals of
     * the level now in process are sent (send_notification); the later levels follow it.
     */
    public DataTransferObject addApprovalDetails(Long requestId, JSONObject input) throws Exception {
        if (requestId == null) {
            return new DataTransferObject(404, "No such purchase request");
        }
        JSONArray approvals = input.getJSONObject("purchaserequests").optJSONArray("approval_details");
        if (approvals == null || approvals.length() == 0) {
            return new DataTransferObject(400, "approval_details is missing");
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String levels = "/purchase_requests/" + requestId + "/approval_levels";
        Map<Long, List<Long>> added = new LinkedHashMap<>();
        for (int i = 0; i < approvals.length(); i++) {
            JSONObject approval = approvals.getJSONObject(i);
            int levelNumber = approval.optInt("level", 1);
            Long levelId = levelId(requestId, levelNumber);
            if (levelId == null) {
                APIRequest level = SDPAPIUtil.invokeAddAPI("approval_level", levels, new JSONObject().put("approval_level", new JSONObject().put("name", "Level " + levelNumber).put("level", levelNumber)),
                        userId, false, false, false, false, null, false, true);
                if (!SDPAPIUtil.isAPICallSuccessfull(level)) {
                    return new DataTransferObject(400, failure(level, EntityOperation.ADD));
                }
                levelId = level.er.getResultJSON(EntityOperation.ADD).getJSONObject("approval_level").getLong("id");
            }
            APIRequest request = SDPAPIUtil.invokeAddAPI("approval", levels + "/" + levelId + "/approvals", new JSONObject().put("approval", new JSONObject().put("approver", approval.getJSONObject("approver"))),
                    userId, false, false, false, false, null, false, true);
            if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
                return new DataTransferObject(400, failure(request, EntityOperation.ADD));
            }
            added.computeIfAbsent(levelId, k -> new ArrayList<>()).add(request.er.getResultJSON(EntityOperation.ADD).getJSONObject("approval").getLong("id"));
        }
        JSONObject notification = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(ENTITY).getNotificationJSON(requestId, userId);
        for (Long levelId : MultiLevelApprovalUtil.getInstance().getCurrentLevelIds(requestId, ENTITY, null)) {
            if (added.containsKey(levelId)) {
                APIRequest request = SDPAPIUtil.invokeConvenienceOperation("approval", added.get(levelId).toArray(new Long[0]), levels + "/" + levelId + "/approvals/send_notification", EntityOperation.UPDATE,
                        new JSONObject().put("approval", new JSONObject().put("notification", notification)), userId, false, false, "send_notification", null, false, false, null, false);
                if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
                    return new DataTransferObject(400, failure(request, EntityOperation.UPDATE));
                }
            }
        }
        return new DataTransferObject(200, "Approvers added");
    }

    /** The level of that number of the request, or null. */
    private Long levelId(Long requestId, int levelNumber) throws Exception {
        Iterator<Row> links = DataAccess.get("PR_ApprovalLevel", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("PR_ApprovalLevel", "EntityID"), requestId, com.adventnet.ds.query.QueryConstants.EQUAL)).getRows("PR_ApprovalLevel");
        while (links.hasNext()) {
            Long levelId = links.next().getLong("LevelID");
            DataObject level = DataAccess.get("ApprovalLevel", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ApprovalLevel", "id"), levelId, com.adventnet.ds.query.QueryConstants.EQUAL));
            if (!level.isEmpty() && ((Number) level.getFirstValue("ApprovalLevel", "level")).intValue() == levelNumber) {
                return levelId;
            }
        }
        return null;
    }

    /** Removes every approval level and approval of the request. */
    public DataTransferObject deleteApprovalDetails(Long requestId) throws Exception {
        List<Long> levelIds = new ArrayList<>();
        Iterator<Row> links = DataAccess.get("PR_ApprovalLevel", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("PR_ApprovalLevel", "EntityID"), requestId, com.adventnet.ds.query.QueryConstants.EQUAL)).getRows("PR_ApprovalLevel");
        while (links.hasNext()) {
            levelIds.add(links.next().getLong("LevelID"));
        }
        DataAccess.delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ApprovalDetails", "MODULE"), ENTITY, com.adventnet.ds.query.QueryConstants.EQUAL)
                .and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ApprovalDetails", "ENTITYID"), requestId, com.adventnet.ds.query.QueryConstants.EQUAL)));
        DataAccess.delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("PR_ApprovalLevel", "EntityID"), requestId, com.adventnet.ds.query.QueryConstants.EQUAL));
        if (!levelIds.isEmpty()) {
            DataAccess.delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ApprovalLevel", "id"), levelIds.toArray(), com.adventnet.ds.query.QueryConstants.IN));
        }
        return new DataTransferObject(200, "Approvals deleted");
    }
}
