/*
 * Derives a switch port's name before the inherited subform preprocessing runs. On add, or
 * whenever index is in the diff, the name is built from three parts: the parent asset's name when
 * the request is a sub-request, a localized switch port label, and the port index.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SwitchPortBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.Map;

public class SwitchPortValidator extends AssetSubFormValidator
{
	public SwitchPortValidator(Entity entity)
    {
        super(entity);
    }
	
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {

		SwitchPortBean bean = (SwitchPortBean) currentBean;
		APIRequest apiRequest = APIContext.getAPIRequest();
        EntityOperation operation = apiRequest.operation;
        // On these two paths any name the client sent is overwritten.
        if ((EntityOperation.ADD.equals(operation) && bean != null) || (diff != null && diff.containsKey("index")))
        {
        	String name = "";
        	String switch_name = "";
        	// Outside a sub-request, or without a valid parent asset, switch_name stays empty and
        	// the name starts with an underscore.
        	if(apiRequest.isSubRequest())
        	{
        		APIRequest.SubApiRequest req = (APIRequest.SubApiRequest)apiRequest;
        		APIRequest parentRequest = req.getParentRequest();
        		if(parentRequest != null)
        		{
        			AllAssetBean assetBean = (AllAssetBean) parentRequest.inputData.getCurrentBeanObject();
        			if(CommonUtil.isValid(assetBean))
        			{
        				switch_name = assetBean.fetchName("");
        			}
        		}
        	}
        	// For example, a parent asset named core1, the label Port and index 3 give
        	// core1_Port_3. Without an index, the last suffix is left off.
        	name = switch_name+"_"+ServiceDeskUtil.getInstance().getI18nMessageUserLocale("asset.switch.port");
			Long index = bean.fetchIndex(null);
			if(index != null)
			{
				name = name+"_"+index;
			}
			bean.setName(name);
        }

		// Parent preprocessing runs after the name is set, so it sees the derived name.
		super.preProcess(diff, currentBean);
	}

}
