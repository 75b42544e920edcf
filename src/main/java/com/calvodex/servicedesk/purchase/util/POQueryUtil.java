package com.calvodex.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The criteria of the purchase request list views.
 */
public class POQueryUtil {

    /**
     * "All PRs" has none; "My PRs" the requests the user owns;;
     * "{Status} PRs" (for example "Open PRs") those in that status.
     */
    public static Criteria getPRListViewCriteria(SelectQuery query, String filterBy) throws Exception {
        if (filterBy == null || "All PRs".equals(filterBy)) {
            return null;
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if ("My PRs".equals(filterBy)) {
            return new Criteria(Column.getColumn("PurchaseRequest", "OWNERID"), userId, QueryConstants.EQUAL);
        }
        String statusName = filterBy.endsWith(" PRs") ? filterBy.substring(0, filterBy.length() - 4) : filterBy;
        return new Criteria(Column.getColumn("PurchaseRequest", "STATUSID"), POUtil.getPOStatusID(statusName), QueryConstants.EQUAL);
    }
}
