package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of comments on an entity (notes, clarifications): sub-entities of the commented
 * entity, with replies under a comment.
 */
public class CommentHandler extends DefaultEntityHandler {

    public CommentHandler(Entity entity) {
        super(entity);
    }
}
