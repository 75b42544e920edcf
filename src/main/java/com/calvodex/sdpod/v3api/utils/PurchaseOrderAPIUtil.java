package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

/**
 * Whether a user may approve a purchase order or request: he is one of its approvers whose approval is
 * still pending (ApprovalDetails: MODULE, ENTITYID, APPROVERID, STATUSID).
 */
public class PurchaseOrderAPIUtil extends CommonDOUtil {

    private static PurchaseOrderAPIUtil util = null;

    public static synchronized PurchaseOrderAPIUtil getInstance() {
        if (util == null) {
            util = new PurchaseOrderAPIUtil();
        }
        return util;
    }

    private boolean isPendingApprover(String module, Long id, Long userId) throws Exception {
        Criteria criteria = eq("ApprovalDetails", "MODULE", module).and(eq("ApprovalDetails", "ENTITYID", id)).and(eq("ApprovalDetails", "APPROVERID", userId))
                .and(eq("ApprovalDetails", "STATUSID", MultiLevelApprovalUtil.pending));
        return !values("ApprovalDetails", "APPROVERID", criteria).isEmpty();
    }

    public boolean canApprovePO(Long purchaseOrderId, Long userId) throws Exception {
        return isPendingApprover("purchase_order", purchaseOrderId, userId);
    }

    public boolean canApprovePR(Long purchaseRequestId, Long userId) throws Exception {
        return isPendingApprover("purchase_request", purchaseRequestId, userId);
    }
}
