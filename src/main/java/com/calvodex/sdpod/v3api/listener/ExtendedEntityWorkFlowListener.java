package com.calvodex.sdpod.v3api.listener;

/**
 * A workflow listener with a step that runs right after the pre-DB flows of each write.
 */
public class ExtendedEntityWorkFlowListener extends WorkFlowListener {

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        super.beforeDBEvent(event);
        procedureTrailingToPreDBFlows(event);
    }

    protected void procedureTrailingToPreDBFlows(EntityEvent event) throws Exception {
        event.request.setTransientValue("pre_db_flows_done", Boolean.TRUE);
    }
}
