/*
 * Checks workflow actions before they are written. validate first fills the action's rule from its
 * path and its module from that rule, then reads the action type from "type" and hands it to
 * validateAction, which in this class only requires a module or extended module name. Beans that
 * are not WFActionBean get the default validate instead, which returns true.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import org.json.JSONObject;

import java.util.Map;

/**
 * The validator of workflow actions.
 */
public class WFActionValidator extends DefaultEntityValidator {

    public WFActionValidator(Entity entity) {
        super(entity);
    }

    /** Each action names its type; the module and the type are then checked (validateAction). */
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // Any other bean class skips the type and module checks.
        if (!(currentBean instanceof WFActionBean)) {
            return super.validate(diff, currentBean, apiRequest);
        }
        WFActionBean bean = (WFActionBean) currentBean;
        // Runs before the type checks, so that validateAction can already see a module taken from
        // the rule.
        setModuleAndExtendedModuleForAction(bean);
        Object typeValue = bean.opt("type");
        // The type may be given as {"name": ...} or as a bare string; any other value is treated
        // as no type.
        String typeName = typeValue instanceof JSONObject ? ((JSONObject) typeValue).optString("name", null) : typeValue instanceof String ? (String) typeValue : null;
        WorkFlowConfig.ActionType type;
        try {
            type = typeName == null ? null : WorkFlowConfig.ActionType.getValueForString(typeName);
        } catch (IllegalArgumentException e) {
            // A name that getValueForString rejects with IllegalArgumentException fails the write
            // as 4001 on "type".
            throw new SDPAPIException(4001, "type");
        }
        // On an add, a missing type fails the write. On an update, a missing type only skips
        // validateAction.
        if (type == null && apiRequest.operation == EntityOperation.ADD) {
            throw new SDPAPIException(4001, "type");
        }
        if (type != null) {
            validateAction(bean, type, diff, apiRequest);
        }
        return true;
    }

    /** An action of a module: the module must be named. */
    public void validateAction(WFActionBean actionBean, WorkFlowConfig.ActionType type, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        if (actionBean.getModuleName() == null && actionBean.getExtendedModuleName() == null) {
            throw new SDPAPIException(4001, "module");
        }
    }

    /**
     * Takes no isImport and passes false. This has a different signature, so it does not override
     * the four-argument check that doFieldValidation calls.
     */
    protected boolean doInternalFieldCheck(Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException {
        return doInternalFieldCheck(field, oper, false, currentBean);
    }

    /** The action's module: kept as given, else the module of the rule the action belongs to (the rule of its path where it names none). */
    protected void setModuleAndExtendedModuleForAction(WFActionBean bean) throws Exception {
        NavigationInfo parent = bean.getParentInfo();
        Field parentRule = entity.getFieldByName("rule");
        // For example, an action added under a path whose parent id is 7, where the parent entity
        // is the kind the "rule" field refers to, gets "rule": {"id": 7}.
        if (!bean.has("rule") && parentRule != null && parent != null && parent.getParentId() != null && parent.getParentEntity().isA(parentRule.getRefEntityName())) {
            bean.put("rule", new JSONObject().put("id", parent.getParentId()));
        }
        // A module is derived only when the action names none and its rule is a JSON object.
        if (!bean.has("module") && bean.has("rule") && bean.optJSONObject("rule") != null) {
            JSONObject rule = bean.getJSONObject("rule");
            Field ruleField = entity.getFieldByName("rule");
            if (!rule.has("module") && rule.has("id") && ruleField != null && ruleField.getRefEntity() != null
                    && ruleField.getRefEntity().getHandlerInstance() instanceof DefaultEntityHandler) {
                // a reference holds the rule's id only: the rule as stored, with its module
                rule = ((DefaultEntityHandler) ruleField.getRefEntity().getHandlerInstance()).get(Long.valueOf(rule.get("id").toString()));
            }
            // The module is taken from the rule as given or as stored, and is null when the lookup
            // yields no rule.
            bean.put("module", rule == null ? null : rule.opt("module"));
        }
    }
}
