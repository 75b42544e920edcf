/*
 * Checks a delimiter record before it is saved: it works out the module, checks the delimiter's
 * format against a pattern chosen by module, and rejects a value already held by another record.
 * Modules starting with "cm_" get an upper-cased delimiter checked against CM_DELIMITER_PATTERN
 * and stored that way, "BaseDelimiter" in any case is checked against BASE_DELIMITER_PATTERN
 * unchanged, and any other module is refused.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.setup.util.DelimiterUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public class DelimiterValidator extends DefaultEntityValidator
{
    public DelimiterValidator(Entity entity)
    {
        super(entity);
    }
    
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        String module = currentBean.optString("module");
        String delimiter = currentBean.optString("delimiter");
        EntityOperation operation = apiRequest.operation;
        // On an add made as a nested request with no module given, the module is taken from the
        // name in the grandparent request's bean; the casts assume both this request and its
        // parent are SubApiRequest.
        if(module.isEmpty() && operation.equals(EntityOperation.ADD) && apiRequest.navigationInfo.getGrandParentInfo() != null){
            APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
            EntityBeanObject grandParentBean = ((APIRequest.SubApiRequest) parentRequest).getParentRequest().inputData.getCurrentBeanObject();
            if(grandParentBean.has("name")){
                module = grandParentBean.getString("name");
                currentBean.put("module", module);
            }
        }
        if (super.validate(diff, currentBean, apiRequest))
        {
            if (operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE))
            {
                HashMap<Long , String> delimiterMap = DelimiterUtil.getInstance().getIdVsDelimiterMap();
                // On update the record's own id is dropped from the map so its current delimiter
                // does not count as a clash with itself.
                if (operation.equals(EntityOperation.UPDATE))
                {
                    delimiterMap.remove(currentBean.optLong("id"));
                }
                
                if (module.isEmpty())
                {
                    throw new SDPAPIException("sdp.common.error.empty", SDResourceBundle.getI18nMsg(entity.getFieldByName("module").getDisplayKey()), 4001, "module");
                }
                if(module.startsWith("cm_")){
                    delimiter = delimiter.toUpperCase();
                    Matcher matcher = DelimiterUtil.CM_DELIMITER_PATTERN.matcher(delimiter);
                    if (!matcher.matches())
                    {
                        throw new SDPAPIException("delimiter.valid", 4001, "delimiter");
                    }
                    currentBean.put("delimiter",delimiter);
                }else if("BaseDelimiter".equalsIgnoreCase(module))
                {
                    Matcher matcher = DelimiterUtil.BASE_DELIMITER_PATTERN.matcher(delimiter);
                    if (!matcher.matches())
                    {
                        throw new SDPAPIException("delimiter.allowedChar", 4001, "delimiter");
                    }
                }else
                {
                    throw new SDPAPIException("mail.delimiter.default.module.error", 4001, "delimiter");
                }

                // The comparison uses the upper-cased delimiter against the map's values; a match
                // is reported as not unique with code 4008 rather than 4001.
                if (delimiterMap.containsValue(delimiter.toUpperCase()))
                {
                    throw new SDPAPIException("api.not.unique", SDResourceBundle.getI18nMsg(entity.getFieldByName("delimiter").getDisplayKey()), 4008, "delimiter");
                }
            }
            return true;
        }
        return false;
    }
}
