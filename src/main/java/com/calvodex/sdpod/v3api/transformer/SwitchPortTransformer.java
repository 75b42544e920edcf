/*
 * Builds the display name of a switch port record after the parent asset sub-form transform has
 * run. The name joins three parts with underscores: the switch name, a localized switch-port label
 * and the port index when there is one. For a sub-request, the switch name comes from the parent
 * request's current asset instead of the port's own stored switch name.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SwitchPortBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.Map;

public class SwitchPortTransformer extends AssetSubFormTransformer
{
    public SwitchPortTransformer(Entity entity) {
        super(entity);
    }
    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        SwitchPortBean bean = (SwitchPortBean) entityJSON;
        APIRequest apiRequest  = APIContext.getAPIRequest();
        EntityOperation operation = apiRequest.operation;
        String name= "";
        String switch_name = bean.fetchSwitchName("");
        // In a sub-request, the parent's current bean is cast to an asset bean. If CommonUtil
        // accepts it as valid, its name overrides the port's stored switch name.
        if(apiRequest.isSubRequest()){
            APIRequest parentRequest = ((APIRequest.SubApiRequest)apiRequest).getParentRequest();
            if(parentRequest != null){
                AllAssetBean assetBean = (AllAssetBean) parentRequest.inputData.getCurrentBeanObject();
                if(CommonUtil.isValid(assetBean)){
                    switch_name = assetBean.fetchName("");
                }
            }
        }
        name = switch_name + "_" + ServiceDeskUtil.getInstance().getI18nMessageUserLocale("asset.switch.port");
        // Example: switch name CoreSW1, label Port and index 3 give CoreSW1_Port_3; with no index
        // the name stays CoreSW1_Port.
        Long index = bean.fetchIndex(null);
        if(index != null){
            name = name+"_"+index;
        }
        bean.setName(name);

    }
}
