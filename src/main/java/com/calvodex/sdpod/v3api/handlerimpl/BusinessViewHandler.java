/*
 * Limits which relationship views an API caller can see, list and delete, and adds a delete
 * message to the system log entry. Row scoping admits private views created by the current user,
 * or public views that pass a site check built as a subquery on the view's permitted sites. List
 * queries of users holding "Restrict site access" but not "SDAdmin" also get a site filter on the
 * CI site column. Deletes need the parent's role check and then a per-view permission check.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.cmdb.util.BusinessViewUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class BusinessViewHandler extends DefaultEntityHandler {

    public BusinessViewHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        // A null request gets only the parent's scoping; none of the visibility rules below apply.
        if(apiRequest != null) {
            Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
            Criteria privateCriteria = new Criteria(Column.getColumn("RelationshipView", "VISIBILITY"), "private", QueryConstants.EQUAL);
            // A private view is visible only to the user in its CREATEDBY column.
            privateCriteria = privateCriteria.and(new Criteria(Column.getColumn("RelationshipView", "CREATEDBY"), currentUserId, QueryConstants.EQUAL));
            Criteria publicCriteria = new Criteria(Column.getColumn("RelationshipView", "VISIBILITY"), "public", QueryConstants.EQUAL);
            Criteria siteCriteria = TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(currentUserId, "RelationshipViewPermittedSites", "SITEID");
            // A non-null site criteria refers to the permitted-sites table, so it is moved into a
            // subquery that returns matching view IDs. The outer query then filters with ID IN
            // (subquery) and needs no join of its own.
            if(siteCriteria != null) {
                SelectQuery subQuery = new SelectQueryImpl(Table.getTable("RelationshipView"));
                subQuery.addSelectColumn(Column.getColumn("RelationshipView", "ID"));
                // A left join keeps views that have no permitted-site rows, so the site criteria
                // alone decides whether they match.
                subQuery.addJoin(new Join("RelationshipView", "RelationshipViewPermittedSites", new String[]{ "ID" }, new String[]{ "VIEWID" }, Join.LEFT_JOIN));
                subQuery.setCriteria(siteCriteria);
                // The subquery gets the same helpdesk criteria treatment as a top-level query.
                MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
                DerivedColumn derivedColumn = new DerivedColumn("SUBCOLUMN", subQuery);
                siteCriteria = new Criteria(Column.getColumn("RelationshipView", "ID"), derivedColumn, QueryConstants.IN);
            }
            publicCriteria = publicCriteria.and(siteCriteria);
            // The result reads (private AND creator is me) OR (public AND site check), and it is
            // set as the query's criteria.
            Criteria criteria = privateCriteria.or(publicCriteria);
            query.setCriteria(criteria);
        }
    }

    @Override
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        SelectQuery selectQuery = super.modifyListQuery(input, query, apiRequest);
        // Admins skip this block, as do users without the restricting role.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) {
            Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
            Criteria criteria = selectQuery.getCriteria();
            criteria = SDPAPIUtil.mergeCriteria(criteria, TechSiteMappingUtil.getInstance().getSiteRestrictedCriteria(currentUserId, "baseci_CI", "SITEID"));
            selectQuery.setCriteria(criteria);
        }
        return selectQuery;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
            throws Exception {
        boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
        // A failed parent check ends here, so the per-view check runs only for callers who already
        // hold the defined roles.
        if (!isAuth) {
            return false;
        }
        // The check keys on the original operation, so a request that began as a delete is checked
        // even if its operation changed later.
        if (EntityOperation.DELETE.equals(info.originalEntityOperation)) {
            Long viewId = eob.getId();
            isAuth = BusinessViewUtil.getInstance().isAllowed(ServiceDeskUtil.getInstance().getUserId(), viewId);
        }
        return isAuth;
    }

    @Override
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
        if (EntityOperation.DELETE.equals(operation)) {
            Long viewId = resultJSON.getId();
            // The view ID is appended to the message, for example "View deleted successfully 42".
            sysLogInfo.put("message", "View deleted successfully " + viewId);
        }
        return sysLogInfo;
    }
}
