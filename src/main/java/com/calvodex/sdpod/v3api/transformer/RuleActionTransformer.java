/*
 * Chooses how a rule action field's display value is produced: a workflow rule helper registered
 * for the rule's module takes over, otherwise the inherited workflow-action logic runs.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

public class RuleActionTransformer extends WFActionTransformer {

    public RuleActionTransformer(Entity entity) {
        super(entity);
    }


    @Override
    protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity,Entity ruleModuleEntity) throws Exception {
        // getInstance returns an Optional keyed by the rule module's name and is looked up twice,
        // once to test and once to use; moduleEntity only reaches the parent path.
        if (WorkFlowRuleUtil.getInstance(ruleModuleEntity.getName()).isPresent()) {
            return WorkFlowRuleUtil.getInstance(ruleModuleEntity.getName()).get().getDisplayValueForRule(field, inputFieldName, fieldValue);
        }
        return super.getDisplayValue(field, inputFieldName, fieldValue,moduleEntity,ruleModuleEntity);
    }
}
