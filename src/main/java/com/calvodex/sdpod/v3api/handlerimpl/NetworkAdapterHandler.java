/*
 * Handles deletion of network adapters belonging to an asset. Import requests that target a
 * specific adapter skip the delete entirely. When the delete is reached through a parent resource
 * that has exactly one adapter, that workstation's DNS info rows are merged into the data object
 * being deleted.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.logging.Logger;

public class NetworkAdapterHandler extends AssetSubFormHandler {

    protected static final Logger LOGGER = Logger.getLogger(NetworkAdapterHandler.class.getName());

    public NetworkAdapterHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        if(apiRequest.requestPolicy.isImport && apiRequest.entityId != null) {
            return;
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);
        // navigationInfo gives the parent resource whose adapter count decides whether its DNS
        // info rows join entityDO.
        if(apiRequest.navigationInfo != null) {
            Long resourceId = apiRequest.navigationInfo.getParentId();
            int adapterCount = AssetApiUtil.networkAdapterCount(resourceId);
            if(adapterCount == 1) {
                Criteria dnsCriteria = new Criteria(Column.getColumn("NetworkDnsInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL);
                DataObject dataObject = DataAccessUtil.getInstance().get("NetworkDnsInfo", dnsCriteria);
                entityDO.merge(dataObject);
            }
        }
    }
}
