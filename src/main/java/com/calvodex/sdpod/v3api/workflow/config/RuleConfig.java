package com.calvodex.sdpod.v3api.workflow.config;

import java.util.List;

/**
 * The configuration of a kind of rule: the action types its rules may have (null: any).
 */
public class RuleConfig {

    private final List<WorkFlowConfig.ActionType> supportedActions;

    public RuleConfig(List<WorkFlowConfig.ActionType> supportedActions) {
        this.supportedActions = supportedActions;
    }

    public List<WorkFlowConfig.ActionType> getSupportedActions() {
        return supportedActions;
    }
}
