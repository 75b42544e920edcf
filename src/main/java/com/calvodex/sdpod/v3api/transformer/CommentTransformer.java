package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The transformer of comment entities (notes, clarifications and their replies).
 */
public class CommentTransformer extends DefaultEntityTransformer {

    public CommentTransformer(Entity entity) {
        super(entity);
    }
}
