/*
 * Adjusts region records after the parent transform. Asset builds drop role_associations. Every
 * other build gets operational-hour data added through OperationalHourUtil, using the navigation
 * info and the region id. The two conditions are negations of each other, so exactly one branch
 * runs per record.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.util.Map;

public class RegionEntityTransformer extends EntityTransformer {

    public RegionEntityTransformer(Entity entity){
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {

        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            entityJSON.remove("role_associations");
        }

        if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
            // The helper receives the region JSON itself, which it presumably fills in place;
            // nothing is returned here.
            OperationalHourUtil.getInstance().getOHDataForAssociationBasedOnType(navInfo, entityJSON.getId(), entityJSON);
        }

    }
}
