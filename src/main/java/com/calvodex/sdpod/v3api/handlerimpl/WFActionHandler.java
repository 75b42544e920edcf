package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import org.json.JSONObject;

import java.util.Map;

/**
 * The handler of the actions of workflow rules, which are sub-entities of their rule.
 */
public class WFActionHandler extends AdminEntityHandler {

    public WFActionHandler(Entity entity) {
        super(entity);
    }

    /** The URL of the meta info of an action type: that of the action entity. */
    protected String getURLForActionMeta(WorkFlowConfig.ActionType type, APIRequest parentRequest) throws Exception {
        return "/api/v3/" + entity.getPluralName() + "/_metainfo";
    }

    /** The history foreign key of a child's history: the parent request's entity and its id. */
    @Override
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> fkColMap) {
        JSONObject cols = new JSONObject();
        APIRequest request = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
        if (request instanceof APIRequest.SubApiRequest) {
            APIRequest parent = ((APIRequest.SubApiRequest) request).getParentRequest();
            if (parent.entity != null && parent.entity.getHistoryFKCol() != null) {
                cols.put(parent.entity.getHistoryFKCol(), fkColMap != null ? fkColMap.get(parent.entity.getName()) : null);
            }
        }
        return cols;
    }
}
