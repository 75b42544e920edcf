/*
 * Builds the JSON that the older purchase request API answers with, from v3 API calls made as the
 * signed-in user and from approval rows read through PurchaseRepository. getPurchaseRequestDetails
 * fetches one record, adds request_status and, when asked, level_details and approval_details. It
 * returns the whole record or one of its sub-entities under the given name, as plain maps and
 * lists unless JSON is asked for. The list methods run the v3 list call and repack its rows under
 * "purchaserequests". validatePRApproval checks, in a fixed order, whether an approver may act on
 * a level now.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.calvodex.sdpod.v3api.utils.CommonDOUtil.eq;

/**
 * Purchase requests as the older API shows them: the record of the v3 entity purchase_request
 * (with its status also as request_status), and its approval levels and approvals.
 */
public class PurchaseRequestRepository {

    private static final String ENTITY = "purchase_request";

    public String getPROwnerMailID(Long requestId) throws Exception {
        // Null for a missing request or one without an owner.
        DataObject dataObject = DataAccess.get("PurchaseRequest", eq("PurchaseRequest", "REQUESTID", requestId));
        Object owner = dataObject.isEmpty() ? null : dataObject.getFirstValue("PurchaseRequest", "OWNERID");
        return owner == null ? null : ServiceDeskUtil.getInstance().getUserEMailID((Long) owner);
    }

    public JSONObject getPurchaseRequestDetails(Long requestId, Boolean withHistory, Boolean withConversation, Boolean withApprovals) throws Exception {
        // Gives the whole record under "purchaserequests", with list-valued fields dropped and
        // values as maps.
        return getPurchaseRequestDetails(requestId, withHistory, withConversation, withApprovals, true, "purchaserequests", null, false);
    }

    public JSONObject getPurchaseRequestDetails(Long requestId, Boolean withHistory, Boolean withConversation, Boolean withApprovals, Boolean fetchOneToOneAlone, String moduleName, String subEntityName) throws Exception {
        // Same as the full form, with values always as maps and lists rather than JSON.
        return getPurchaseRequestDetails(requestId, withHistory, withConversation, withApprovals, fetchOneToOneAlone, moduleName, subEntityName, false);
    }

    /**
     * The request under the module name (or the named sub-entity under its own name). The values
     * are maps and lists (an empty map when the request is not found), or JSON objects and arrays
     * when asJSON is set. With fetchOneToOneAlone the list-valued fields are left out.
     */
    public JSONObject getPurchaseRequestDetails(Long requestId, Boolean withHistory, Boolean withConversation, Boolean withApprovals, Boolean fetchOneToOneAlone, String moduleName, String subEntityName, Boolean asJSON) throws Exception {
        JSONObject record = null;
        // A failed call, or a result without a purchase_request object, leaves record null.
        APIRequest request = SDPAPIUtil.invokeGetAPI(ENTITY, requestId, null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
        if (SDPAPIUtil.isAPICallSuccessfull(request)) {
            record = request.er.getResultJSON(EntityOperation.GET).optJSONObject(ENTITY);
        }
        JSONObject result = new JSONObject();
        // For a missing request the caller still gets its key, holding an empty map or, with
        // asJSON, an empty object.
        if (record == null) {
            result.put(subEntityName == null ? moduleName : subEntityName, Boolean.TRUE.equals(asJSON) ? (Object) new JSONObject() : new LinkedHashMap<>());
            return result;
        }
        if (record.has("status")) {
            Object status = record.get("status");
            // A plain status id becomes an object with its id and POStatus name; for example, 3
            // gives {"id": 3, "name": <name of status 3>}. An object or JSON null is copied as it
            // is.
            record.put("request_status", status instanceof JSONObject || JSONObject.NULL.equals(status) ? status : new JSONObject().put("id", status).put("name", PurchaseRepository.statusName(Long.valueOf(status.toString()))));
        }
        // Approvals are also loaded when one of their sub-entities is asked for, even without
        // withApprovals, because that sub-entity is read from the record just below.
        if (Boolean.TRUE.equals(withApprovals) || "level_details".equals(subEntityName) || "approval_details".equals(subEntityName)) {
            record.put("level_details", getLevels(requestId));
            record.put("approval_details", getApprovals(requestId));
        }
        if (subEntityName != null) {
            Object sub = record.opt(subEntityName);
            // Arrays become lists and objects become maps; any other or missing value becomes an
            // empty map.
            Object value = sub instanceof JSONArray ? ((JSONArray) sub).toList() : sub instanceof JSONObject ? ((JSONObject) sub).toMap() : new LinkedHashMap<>();
            // With asJSON the raw value is kept, unless the key is absent, in which case the empty
            // map is used.
            result.put(subEntityName, Boolean.TRUE.equals(asJSON) && sub != null ? sub : value);
            return result;
        }
        if (Boolean.TRUE.equals(fetchOneToOneAlone)) {
            // The keys are copied first, because removing from the record while iterating its own
            // key set could throw.
            for (String key : new ArrayList<>(record.keySet())) {
                if (record.get(key) instanceof JSONArray) {
                    record.remove(key);
                }
            }
        }
        // With asJSON the record is returned as JSON; otherwise its map is copied into a
        // LinkedHashMap.
        result.put(moduleName, Boolean.TRUE.equals(asJSON) ? (Object) record : new LinkedHashMap<>(record.toMap()));
        return result;
    }

    private JSONArray getLevels(Long requestId) throws Exception {
        JSONArray levels = new JSONArray();
        // Lists the levels in ascending number, each reduced to id, level, name and status_id.
        for (Row level : PurchaseRepository.levels(requestId)) {
            levels.put(new JSONObject().put("id", level.get("id")).put("level", level.get("level")).put("name", level.get("name")).put("status_id", level.get("status_id")));
        }
        return levels;
    }

    private JSONArray getApprovals(Long requestId) throws Exception {
        JSONArray approvals = new JSONArray();
        DataObject info = new PurchaseRepository().getPRApprovalInfo(requestId);
        Iterator<Row> rows = info.getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            // Deleted approvals are left out.
            if (Boolean.TRUE.equals(row.get("ISDELETED"))) {
                continue;
            }
            Long approverId = (Long) row.get("APPROVERID");
            // The approver's name is looked up for each row.
            approvals.put(new JSONObject().put("id", row.get("APPROVALID")).put("approval_level_id", row.get("approval_level_id"))
                    .put("approver", new JSONObject().put("id", approverId).put("name", ServiceDeskUtil.getInstance().getUserName(approverId)))
                    .put("status_id", row.get("STATUSID")));
        }
        return approvals;
    }

    /** The requests of the list view (list_info of the input) under "purchaserequests"; an empty map when there are none. */
    public JSONObject getPurchaseRequestList(JSONObject input) throws Exception {
        JSONObject result = list(input);
        // When there are no rows, the empty array is replaced by an empty map.
        if (result.getJSONArray("purchaserequests").length() == 0) {
            result.put("purchaserequests", (Object) new LinkedHashMap<>());
        }
        return result;
    }

    /** The request of that id as the list view shows it, under "purchaserequests" (an array). */
    public JSONObject getPurchaseRequestList(Long requestId, JSONObject input) throws Exception {
        // Copied through its text so that the caller's input and its list_info stay unchanged.
        JSONObject filtered = new JSONObject(input.toString());
        JSONObject listInfo = filtered.optJSONObject("list_info") == null ? new JSONObject() : filtered.getJSONObject("list_info");
        // Replaces any search the caller gave with a match on this id, while the other list
        // settings are kept.
        listInfo.put("search_criteria", new JSONObject().put("field", "id").put("condition", "is").put("value", requestId));
        filtered.put("list_info", listInfo);
        return list(filtered);
    }

    private JSONObject list(JSONObject input) throws Exception {
        APIRequest request = SDPAPIUtil.invokeListAPICall(ENTITY, input, null, null, null, ServiceDeskUtil.getInstance().getUserId(), false, false, null, null, null, false);
        if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
            // A failed list call is raised with its result JSON instead of returning an empty
            // list.
            throw new Exception(request.er.getResultJSON(EntityOperation.GET).toString());
        }
        JSONObject response = request.er.getResultJSON(EntityOperation.GET);
        // Rows sit under the entity's plural name; a missing array or list_info is answered as
        // empty.
        JSONArray rows = response.optJSONArray(request.entity.getPluralName());
        return new JSONObject().put("purchaserequests", rows == null ? new JSONArray() : rows).put("list_info", response.optJSONObject("list_info") == null ? new JSONObject() : response.getJSONObject("list_info"));
    }

    /** True when a purchase order was raised from the request. */
    public Boolean isPOAlreadyCreated(Long requestId) throws Exception {
        // True for any order that names the request, whatever that order's status.
        return !DataAccess.get("PurchaseOrder", eq("PurchaseOrder", "REQUESTID", requestId)).isEmpty();
    }

    /** Shows the comments of the request's purchase orders in the user's language. */
    public void translatePOComments(JSONObject data) throws Exception {
        // Orders are taken from the top level or, failing that, from under a "purchaserequests"
        // object.
        Object orders = data.opt("purchase_orders");
        if (orders == null && data.opt("purchaserequests") instanceof JSONObject) {
            orders = data.getJSONObject("purchaserequests").opt("purchase_orders");
        }
        // A JSONArray is copied to a list only to get its length, and a List is used as it is.
        // Anything else gives no orders.
        List<Object> list = orders instanceof JSONArray ? ((JSONArray) orders).toList() : orders instanceof List ? (List<Object>) orders : new ArrayList<>();
        for (int i = 0; orders instanceof JSONArray && i < list.size(); i++) {
            // Edits the array's own objects, so the change shows in data; a non-object entry makes
            // getJSONObject throw.
            JSONObject order = ((JSONArray) orders).getJSONObject(i);
            if (order.has("comments") && !order.isNull("comments")) {
                // The stored comment is taken as a resource key and replaced by its message.
                order.put("comments", SDResourceBundle.getI18nMsg(order.getString("comments")));
            }
        }
        // Runs only for a List of orders; entries that are maps with a comment are changed in
        // place.
        for (Object order : orders instanceof List ? list : new ArrayList<>()) {
            if (order instanceof Map && ((Map) order).get("comments") != null) {
                ((Map) order).put("comments", SDResourceBundle.getI18nMsg(String.valueOf(((Map) order).get("comments"))));
            }
        }
    }

    /**
     * Checks that the approver may act on the request at that level now: the request is Pending
     * Approval, the level is the one in process and the approver has a pending approval in it.
     * The map holds "errormessage" (null when he may act).
     */
    public Map<String, Object> validatePRApproval(Long requestId, Long approvalLevel, Long approverId, String statusName, SDResourceBundle bnd) throws Exception {
        Map<String, Object> result = new HashMap<>();
        String error = null;
        // The checks run in order and the first one that fails gives the message: the status
        // first, then the level, then the approver's pending approval.
        if (!"Pending Approval".equals(statusName)) {
            error = bnd.getString("sdp.purchase.request.approval.not.pending");
        } else if (approvalLevel == null || !approvalLevel.equals(new PurchaseRepository().getInProcessLevel(requestId))) {
            error = bnd.getString("sdp.purchase.request.approval.level.not.in.process");
        } else {
            // Reached only when the given level is the lowest unapproved one; level 2 while level
            // 1 is still open is refused above.
            boolean pending = false;
            DataObject info = new PurchaseRepository().getPRApprovalInfo(requestId);
            Iterator<Row> rows = info.getRows("ApprovalDetails");
            while (rows.hasNext()) {
                Row row = rows.next();
                Row level = info.getRow("ApprovalLevel", eq("ApprovalLevel", "id", row.get("approval_level_id")));
                // One pending approval of the approver at that level number is enough. approverId
                // must not be null here.
                pending |= approverId.equals(row.get("APPROVERID")) && level != null && approvalLevel.equals(((Number) level.get("level")).longValue())
                        && MultiLevelApprovalUtil.pending.equals(row.get("STATUSID"));
            }
            // The approver has nothing pending at the level: his approvals there are already
            // decided, or he has none.
            error = pending ? null : bnd.getString("sdp.purchase.request.approval.already.actioned");
        }
        // The key is always present and holds null when the approver may act.
        result.put("errormessage", error);
        return result;
    }
}
