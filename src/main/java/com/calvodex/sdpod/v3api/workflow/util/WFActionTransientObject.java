package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * What the validation of a rule action leaves for the rest of the request.
 */
public class WFActionTransientObject {

    private String extendedModule;
    private boolean subRuleAction;
    private final Map<WorkFlowConfig.ActionType, Map<String, WorkFlowMetaHolder>> actionMeta = new HashMap<>();

    public void setExtendedModule(String extendedModule) {
        this.extendedModule = extendedModule;
    }

    public String getExtendedModule() {
        return extendedModule;
    }

    public void setIsSubRuleAction(boolean subRuleAction) {
        this.subRuleAction = subRuleAction;
    }

    public void setActionMeta(WorkFlowConfig.ActionType type, String moduleName, WorkFlowMetaHolder holder) {
        actionMeta.computeIfAbsent(type, k -> new HashMap<>()).put(moduleName, holder);
    }
}
