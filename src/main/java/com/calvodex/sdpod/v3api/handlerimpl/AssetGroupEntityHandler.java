/*
 * Narrows asset-group queries when restricted access is on and the request carries a user id. The
 * filter keeps only ResourceGroup rows whose CREATEDBY is the requesting user, or rows matched by
 * the technician criterion from TechSiteMappingUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

public class AssetGroupEntityHandler extends CachedEntityHandler {
    public AssetGroupEntityHandler(Entity entity) {
        super(entity);
    }
    @Override
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
        APIRequest apiReq = APIContext.getAPIRequest();
        if(ServiceDeskUtil.getInstance().isRestrictedAccess() && apiReq.userId != null){
            Criteria cri = new Criteria(Column.getColumn("ResourceGroup", "CREATEDBY"), apiReq.userId, QueryConstants.EQUAL);
            // This replaces the query's criteria with the OR of two parts. The first is the
            // requester's own CREATEDBY match. The second is the CREATEDBY criterion built for the
            // user id that MDHUsers returns.
            sql.setCriteria(cri.or(TechSiteMappingUtil.getInstance().getLogicalTechForLoggedInTech(MDHUsers.getInstance().getUserId(), "ResourceGroup","CREATEDBY", true)));
        }
        return sql;
    }

}
