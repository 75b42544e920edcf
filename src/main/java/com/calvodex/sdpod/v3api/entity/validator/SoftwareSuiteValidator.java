/*
 * Validates software suite beans on add and update, after the checks inherited from the plain
 * software validator pass. The suite itself must have a non-negative rule value and compliance
 * enabled. Each listed component is then loaded as a software entity and must be
 * compliance-enabled, share the suite's manufacturer, and be neither a suite nor a component of a
 * suite. On update, the component checks run only when suite_components changed, and components
 * already stored on the suite are skipped.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SoftwareBean;
import com.calvodex.sdpod.v3api.bean.SoftwareSuiteBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

public class SoftwareSuiteValidator extends SoftwareValidator
{
    
    public SoftwareSuiteValidator(Entity entity)
    {
        super(entity);
    }

    @Override
    public boolean validate(Map<String,FieldDiff> diff, EntityBeanObject currentBean,APIRequest req) throws Exception
    {
        // Parent checks run first, and a false result from them ends validation with false before
        // any suite rule is applied.
        if(!super.validate(diff, currentBean,req))
        {
            return false;
        }
        // An update that changes no field skips every suite check, so a no-op update succeeds
        // without re-checking the stored suite.
        if(req.operation == EntityOperation.UPDATE && diff.isEmpty())
        {
            return true;
        }
        SoftwareSuiteBean swBean = (SoftwareSuiteBean)currentBean;
    	// Both rules apply to each add and update that reaches this point, whether or not these
    	// fields changed. A rule value of 0 passes and -1 fails.
    	if(req.operation == EntityOperation.ADD || req.operation == EntityOperation.UPDATE)
    	{
            if(swBean.getRuleValue() < 0)
            {
                throw new SDPAPIException("sdp.sw.suite.rule.value.error", 4001);
            }
            if(!swBean.isComplianceEnabled())
            {
                throw new SDPAPIException("sdp.sw.manufacturer.license.metric.map.add.error.suite.managed", 4001);
            }
        }
        // Components are checked on every add, but on update only when suite_components is in the
        // diff.
        if(req.operation == EntityOperation.ADD || (req.operation == EntityOperation.UPDATE && diff.containsKey("suite_components")))
        {
        	ArrayList<Long> components = swBean.getComponents();
            if(components != null)
            {
            	// A one-element list is rejected only on add, so an update can reduce a suite to a
            	// single component.
            	if(components.size() == 1 && req.operation == EntityOperation.ADD)
            	{
            		throw new SDPAPIException("sdp.sw.add.group.error", 4001);
            	}
            	ArrayList<Long> availableComponents = null;
            	// When suite_components is in the diff, the stored suite is reloaded by id so that
            	// components it already holds can be skipped below. For example, stored [10, 11]
            	// and new [10, 11, 12] check only 12.
            	if(diff != null && diff.containsKey("suite_components")){
            		SoftwareSuiteBean suiteBean = (SoftwareSuiteBean) SDPAPIUtil.getEntityBeanObject("software_suite", swBean.getId());
            		availableComponents = suiteBean.getComponents();
            	}
            	for(Long component:components)
                {
                    // Each component id is loaded as a software bean, and that bean's id is what
                    // gets compared with the stored list.
                    SoftwareBean componentBean = (SoftwareBean)SDPAPIUtil.getEntityBeanObject("software", component);
                    if(availableComponents != null && availableComponents.contains(componentBean.getId())){
                    	continue;
                    }
                    if(!componentBean.isComplianceEnabled())
                    {
                        throw new SDPAPIException("sdp.sw.manufacturer.license.metric.map.add.error.non.managed", 4001);
                    }
                    // Objects.equals lets two null manufacturer ids match, while a null on only
                    // one side fails.
                    if(!Objects.equals(swBean.getManufacturerId(), componentBean.getManufacturerId()))
                    {
                        throw new SDPAPIException("sdp.software.suite.add.error", 4001);
                    }
                    // Components already stored on this suite never reach these last two checks,
                    // which refuse suites and suite components as members.
                    if(CommonAssetUtil.getInstance().isSuiteSoftware(componentBean.getId()))
                    {
                        throw new SDPAPIException("sdp.software.suite.add.error.suite.component", 4001);
                    }
                    if(CommonAssetUtil.getInstance().isSuiteComponentSoftware(componentBean.getId()))
                    {
                        throw new SDPAPIException("sdp.sw.manufacturer.license.metric.map.add.error.suite.component", 4001);
                    }
                }
            }
        }
        return true;
    }
    
}
