/*
 * Extends APIHandler with two ways to read a single record as a bean: by its id, or from an API
 * request.
 */
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * A handler that reads single entities.
 */
public interface EntityHandler extends APIHandler {

    EntityBeanObject get(Long id) throws Exception;

    EntityBeanObject get(APIRequest apiRequest) throws Exception;
}
