package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.bean.FlowStatementBean;

import java.util.HashMap;

/**
 * What a request that writes a rule (or flow) keeps for its history: the statements as they were before
 * the write, by id.
 */
public class WFRuleTransientObject {

    private final HashMap<Long, FlowStatementBean> statementsForHistory = new HashMap<>();

    public HashMap<Long, FlowStatementBean> getStatementsDataForHistory() {
        return statementsForHistory;
    }

    public void addToStatementObjForHistory(FlowStatementBean statement) {
        statementsForHistory.put(statement.getId(), statement);
    }
}
