package com.calvodex.servicedesk.purchase.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps a purchase request's or order's status (POStatus) with its approvals: Pending Approval once
 * a level is sent, Rejected when an approver rejects, Approved when its last level is approved.
 */
public class PurchaseApprovalListener extends MLAModuleListener {

    private static final PurchaseApprovalListener INSTANCE = new PurchaseApprovalListener();

    public static PurchaseApprovalListener getInstance() {
        return INSTANCE;
    }

    private static void setStatus(String module, Long moduleId, String statusName) throws Exception {
        MLAModuleHandler handler = MultiLevelApprovalUtil.getInstance().getMlaModuleHandler(module);
        UpdateQuery query = new UpdateQueryImpl(handler.getBaseTableName());
        query.setUpdateColumn("STATUSID", POUtil.getPOStatusID(statusName));
        query.setCriteria(new Criteria(Column.getColumn(handler.getBaseTableName(), handler.getBaseColumnName()), moduleId, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().update(query);
    }

    @Override
    public void postDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String operation, Map<String, List<String>> unresolvedRoles) throws Exception {
        Object levelStatus = levelId == null ? null : DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL)).getFirstValue("ApprovalLevel", "status_id");
        if (MultiLevelApprovalUtil.pending.equals(levelStatus) || MultiLevelApprovalUtil.pending_clarification.equals(levelStatus)) {
            setStatus(module, moduleId, "Pending Approval");
        }
    }

    @Override
    public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId) throws Exception {
        if (MultiLevelApprovalUtil.denied.equals(statusId)) {
            setStatus(module, moduleId, "Rejected");
        }
    }

    @Override
    public void postApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId) throws Exception {
        if (MultiLevelApprovalUtil.getInstance().getCurrentLevelIds(moduleId, module, null).isEmpty()) {
            setStatus(module, moduleId, "Approved");
        }
    }
}
