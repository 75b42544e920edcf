/*
 * Declares the one hook a module overrides to reshape an approval entity's JSON before it is
 * returned, given list, navigation and entity details.
 */
package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

/**
 * How a module shows its approval levels and approvals.
 */
public abstract class MLAModuleTransformer {

    public abstract void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception;
}
