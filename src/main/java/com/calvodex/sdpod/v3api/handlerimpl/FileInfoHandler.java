package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The handler of files uploaded through the API (their details; FileHandler serves the content).
 */
public class FileInfoHandler extends DefaultEntityHandler {

    public FileInfoHandler(Entity entity) {
        super(entity);
    }
}
