package com.calvodex.sdpod.v3api.bean;

import java.util.List;

/**
 * Bean of a comment. The mentions, the parent comment and the parent entity name are set by the listener
 * from the request for the rest of the operation.
 */
public class CommentBean extends EntityBeanObject {

    private List<Long> mentions;
    private CommentBean parentBean;
    private String parentEntity;

    public Long getCommentOwner() {
        return refID("created_by", null);
    }

    public List<Long> getMentions() {
        return mentions;
    }

    public void setMentions(List<Long> mentions) {
        this.mentions = mentions;
    }

    public CommentBean getParentBean() {
        return parentBean;
    }

    public void setParentBean(CommentBean parentBean) {
        this.parentBean = parentBean;
    }

    public void setParentEntityId(Long parentEntityId) {
        put("parent_entity_id", parentEntityId);
    }

    public String getParentEntity() {
        return parentEntity;
    }

    public void setParentEntity(String parentEntity) {
        this.parentEntity = parentEntity;
    }
}
