package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The handler of comments on an entity (notes, clarifications): sub-entities of the commented
 * entity, with replies under a comment.
 */
public class CommentHandler extends DefaultEntityHandler {

    public CommentHandler(Entity entity) {
        super(entity);
    }

    /** A reply ({comment}/reply): a new comment of the same record, the comment of the path its parent. */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if (!"reply".equals(apiRequest.convenienceOperationName) || apiRequest.entityId == null || apiRequest.inputData.getEntityJSON() == null) {
            return super.handleOperation(apiRequest);
        }
        apiRequest.setTransientValue("parentCommentBean", get(apiRequest.entityId));
        apiRequest.inputData.getEntityJSON().put("parent", new JSONObject().put("id", apiRequest.entityId));
        apiRequest.entityId = null;
        apiRequest.inputData.setEntityId(null);
        apiRequest.operation = EntityOperation.ADD;
        return handleCRUDOperation(apiRequest);
    }
}
