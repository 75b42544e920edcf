package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/**
 * Whether a user may approve a purchase order or request: he is one of its approvers whose approval is
 * still pending (POApproverDetails / PRApproverDetails: APPROVERID, APPROVERSTATUS).
 */
public class PurchaseOrderAPIUtil extends CommonDOUtil {

    private static PurchaseOrderAPIUtil util = null;

    public static synchronized PurchaseOrderAPIUtil getInstance() {
        if (util == null) {
            util = new PurchaseOrderAPIUtil();
        }
        return util;
    }

    private boolean isPendingApprover(String table, String idColumn, Long id, Long userId) throws Exception {
        Criteria criteria = eq(table, idColumn, id).and(eq(table, "APPROVERID", userId))
                .and(new Criteria(Column.getColumn(table, "APPROVERSTATUS"), new String[]{"Pending", "Pending Approval"}, 8));
        return !values(table, "APPROVERID", criteria).isEmpty();
    }

    public boolean canApprovePO(Long purchaseOrderId, Long userId) throws Exception {
        return isPendingApprover("POApproverDetails", "PURCHASEORDERID", purchaseOrderId, userId);
    }

    public boolean canApprovePR(Long purchaseRequestId, Long userId) throws Exception {
        return isPendingApprover("PRApproverDetails", "REQUESTID", purchaseRequestId, userId);
    }
}
