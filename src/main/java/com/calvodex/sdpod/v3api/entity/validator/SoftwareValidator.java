/*
 * Adds software-specific steps to the default entity validation. Before validation,
 * validateAndPreProcess fills in a manufacturer id from the manufacturer name when an add or
 * update names the manufacturer without giving an id. On update, validate then blocks manufacturer
 * changes to suite components unless the request carries a fromSuite transient value. It also
 * blocks type changes to suites, to suite components and to software that has a license.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SoftwareBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;

import java.util.Map;

public class SoftwareValidator extends DefaultEntityValidator
{
    
    public SoftwareValidator(Entity entity)
    {
        super(entity);
    }
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception 
    {
        // Default preprocessing runs before the manufacturer lookup.
        super.validateAndPreProcess(oldBean, newBean);
        SoftwareBean swBean = (SoftwareBean)newBean;
        //      Set Manufacturer Id from Manufacturer name if Id not available
        EntityBeanObject manufacturer = swBean.getEntityBeanObject("manufacturer");
        APIRequest apiRequest = APIContext.getAPIRequest();
        // An explicit id always wins, and the name is looked up only when id is absent and name is
        // present. The operation is read from the request in the current API context rather than
        // passed in.
        if((EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation)) && !manufacturer.has("id") && manufacturer.has("name"))
        {
            Long manufacturerID = SoftwareUtil.getInstance().getSoftwareManufacturerId(manufacturer.optString("name"));
            // If no manufacturer matches the name, the bean keeps no id and later validation sees
            // the manufacturer as the client sent it.
            if(manufacturerID != null)
            {
                manufacturer.put("id", manufacturerID);
                // The updated manufacturer object is written back under the manufacturer key of
                // the bean.
                swBean.put("manufacturer",manufacturer);
            }
        }
    }
    
    @Override
    public boolean validate(Map<String,FieldDiff> diff, EntityBeanObject currentBean,APIRequest req) throws Exception
    {
        if(!super.validate(diff, currentBean,req))
        {
            return false;
        }
        // Only updates that carry a diff are checked here, so adds pass once the parent validation
        // succeeds.
        if(req.operation == EntityOperation.UPDATE && diff!=null)
        {
        	Long softwareId = currentBean.getId();
            // A request with a non-null fromSuite transient value is exempt from this check. Any
            // other manufacturer edit on a suite component fails with 4004.
            if(diff.containsKey("manufacturer") && CommonAssetUtil.getInstance().isSuiteComponentSoftware(softwareId) && req.getTransientValue("fromSuite") == null)
            {
                throw new SDPAPIException("sdp.sw.suite.component.manufacturer.update.error", 4004);
            }
            // A type change is refused for suites and suite components first, and then for any
            // software that has a license.
            if(diff.containsKey("type"))
            {
                if(CommonAssetUtil.getInstance().isSuiteComponentSoftware(softwareId) || CommonAssetUtil.getInstance().isSuiteSoftware(softwareId))
                {
                    throw new SDPAPIException("sdp.sw.suite.component.type.update.error", 4004);
                }
                if(SoftwareAPIUtil.getInstance().isSoftwareHasLicense(softwareId))
                {
                    throw new SDPAPIException("sdp.sw.license.type.update.error", 4004);
                }
            }
        }
        return true;
    }
    
}
