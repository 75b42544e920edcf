package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

/**
 * The validator of comments: a reply (a request on .../replies) is checked with its parent
 * comment, which is read and kept on the request as "parentCommentBean".
 */
public class CommentValidator extends DefaultEntityValidator {

    public CommentValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && apiRequest.reqPath != null && apiRequest.reqPath.endsWith("replies")
                && apiRequest.navigationInfo != null) {
            setParentCommentBean(apiRequest, apiRequest.navigationInfo.getParentId(), entity);
        }
        super.validateAndPreProcess(oldBean, newBean);
    }

    protected void setParentCommentBean(APIRequest apiRequest, Long parentId, Entity entity) throws Exception {
        EntityBeanObject parent = ((EntityHandler) entity.getHandlerInstance()).get(parentId);
        apiRequest.setTransientValue("parentCommentBean", parent);
    }
}
