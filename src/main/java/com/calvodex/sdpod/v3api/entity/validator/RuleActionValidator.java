/*
 * Validates workflow rule actions by adding rule-specific checks on top of the generic action
 * validator. Both overridden hooks read the workflow meta details and the action transient object
 * held for the current API request. They fill these in first and then hand over to the parent, so
 * the parent sees the extended module, the sub-rule flag and the per-action meta set here.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WFActionTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;

public class RuleActionValidator extends WFActionValidator {
	public RuleActionValidator(Entity entity) {
		super(entity);
	}

	/**
	 * When the meta details carry an extended module, it is copied onto both the transient object
	 * and the action bean before the parent sets the module.
	 */
	protected void setModuleAndExtendedModuleForAction(WFActionBean bean) throws Exception {
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil
				.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
		WFActionTransientObject transObj = WorkFlowRuleUtil
				.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if ((metaDetails != null) && (metaDetails.getExtendedModule() != null)) {
			transObj.setExtendedModule(metaDetails.getExtendedModule());
			bean.setExtendedModule(metaDetails.getExtendedModule());
		}
		super.setModuleAndExtendedModuleForAction(bean);
	}

	public void validateAction(WFActionBean actionBean, WorkFlowConfig.ActionType type, Map<String, FieldDiff> diff,
			APIRequest apiRequest) throws Exception {
		WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
		WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(apiRequest);
		// Without meta details, none of the rule checks run and only the parent's validation
		// applies.
		if (metaDetails != null) {
			if (metaDetails.getRuleConfigObj().isPresent()) {
				RuleConfig ruleConf = metaDetails.getRuleConfigObj().get();
				// A null supported-actions list allows every action type; otherwise an unlisted
				// type fails with 4001 naming the action. A rule built as a sub-rule may not
				// itself carry a SUB_RULES action.
				if ((ruleConf.getSupportedActions() != null) && (!ruleConf.getSupportedActions().contains(type))) {
					throw new SDPAPIException(4001, type.getActionAPIName());
				}
				if ((metaDetails.getForSubRule()) && (WorkFlowConfig.ActionType.SUB_RULES == type)) {
					throw new SDPAPIException(4001, type.getActionAPIName());
				}
			}
			transObj.setIsSubRuleAction(metaDetails.getForSubRule());

			// The extended module name is used when it is non-null and non-empty; otherwise the
			// bean's module name is used. Meta for this action type is then recorded under that
			// name.
			String moduleName = ((actionBean.getExtendedModuleName() != null)
					&& (!actionBean.getExtendedModuleName().isEmpty())) ? actionBean.getExtendedModuleName()
							: actionBean.getModuleName();
			if ((metaDetails.getActionMetaDetails() != null) && (metaDetails.getActionMetaDetails().containsKey(type))) {
				transObj.setActionMeta(type, moduleName, metaDetails.getActionMetaDetails().get(type));
			}
		}
		super.validateAction(actionBean, type, diff, apiRequest);
	}

	protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean)
			throws SDPAPIException {
		// The name field is accepted without the internal check; every other field goes through
		// the parent's check.
		if ("name".equals(field.getName())) {
			return true;
		}
		return super.doInternalFieldCheck(field, oper, currentBean);
	}
}
