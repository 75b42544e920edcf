/*
 * Fills in a display name for data-source info beans that have none, in both the list form and the
 * single-id form of partial data. The name is built from the middleware protocol's display name
 * and the middleware's display name. For delta sources it also includes the localized delta label
 * wrapped in parentheses. The beans returned by the base handler are changed in place.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AssetOperationDataSourceInfoBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import org.json.JSONArray;

public class AssetOperationDataSourceInfoHandler extends AssetHistoryFieldHandler {
    public AssetOperationDataSourceInfoHandler(Entity entity) {
        super(entity);
    }

    @Override
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        JSONArray partialData = super.getPartialData(valArr, fieldName);
        for (Object partialObject : partialData) {
            // Only AssetOperationDataSourceInfoBean entries with an invalid name are changed;
            // every other entry passes through untouched.
            if (partialObject instanceof AssetOperationDataSourceInfoBean bean && CommonUtil.isInValidString(bean.fetchName(null))) {
                String middlewareName = bean.fetchMiddleware(null).fetchDisplayName(null);
                String protocolName = bean.fetchMiddlewareProtocol(null).fetchDisplayName(null);
                Boolean isDelta = bean.fetchIsDelta(false);
                // deltaString stays null for non-delta sources. For delta sources, the label and
                // its parentheses are handed to CommonUtil.getString with a space separator.
                String deltaString = isDelta ? CommonUtil.getString(" ", new String[]{"(", ServiceDeskUtil.getInstance().getI18nMessageUserLocale("asset.operation.middleware.delta"), ")"}) : null;
                String name = CommonUtil.getString(" ", new String[]{protocolName, middlewareName, deltaString});
                bean.setName(name);
            }
        }
        return partialData;
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        EntityBeanObject partialData = super.getPartialData(id);
        // instanceof is false for null, so a null result is returned as it is.
        if (partialData instanceof EntityBeanObject) {
            // The cast expects the base handler to return this bean type for the entity.
            AssetOperationDataSourceInfoBean bean = (AssetOperationDataSourceInfoBean) partialData;
            if (CommonUtil.isInValidString(bean.fetchName(null))) {
                String middlewareName = bean.fetchMiddleware(null).fetchDisplayName(null);
                String protocolName = bean.fetchMiddlewareProtocol(null).fetchDisplayName(null);
                Boolean isDelta = bean.fetchIsDelta(false);
                String deltaString = isDelta ? CommonUtil.getString(" ", new String[]{"(", ServiceDeskUtil.getInstance().getI18nMessageUserLocale("asset.operation.middleware.delta"), ")"}) : null;
                String name = CommonUtil.getString(" ", new String[]{protocolName, middlewareName, deltaString});
                bean.setName(name);
            }
        }
        return partialData;
    }
}
