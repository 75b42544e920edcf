/*
 * Deletes impact entries through the cached handler and then removes the priority matrix rows that
 * refer to the deleted impact ids.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;

public class ImpactHandler extends CachedEntityHandler {

    public ImpactHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> apiReqList) throws SDPAPIException {
        // The base deletion runs first; if it throws, the priority matrix cleanup is never
        // attempted.
        super.markAsDeleted(entity, ids, apiReqList);
        try {
            if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
                // Priority matrix rows for every given impact are removed, except in
                // asset builds.
                ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PriorityMatrix","IMPACTID"), ids,QueryConstants.IN));
            }
        } catch(Exception ex){
            // A cleanup failure is printed and rethrown as SDPAPIException with code 4004, after
            // the base deletion has already run.
            ex.printStackTrace();
            throw new SDPAPIException(4004);
        }
    }
}
