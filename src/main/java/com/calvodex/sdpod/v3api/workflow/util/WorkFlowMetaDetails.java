package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * What a request that writes rule actions knows of the rule: its configuration, the module it extends,
 * whether it is a sub-rule, and the meta details of each action type.
 */
public class WorkFlowMetaDetails {

    private RuleConfig ruleConfig;
    private String extendedModule;
    private boolean forSubRule;
    private final Map<WorkFlowConfig.ActionType, WorkFlowMetaHolder> actionMetaDetails = new HashMap<>();

    public Optional<RuleConfig> getRuleConfigObj() {
        return Optional.ofNullable(ruleConfig);
    }

    public String getExtendedModule() {
        return extendedModule;
    }

    public void setExtendedModule(String extendedModule) {
        this.extendedModule = extendedModule;
    }

    public boolean getForSubRule() {
        return forSubRule;
    }

    public Map<WorkFlowConfig.ActionType, WorkFlowMetaHolder> getActionMetaDetails() {
        return actionMetaDetails;
    }
}
