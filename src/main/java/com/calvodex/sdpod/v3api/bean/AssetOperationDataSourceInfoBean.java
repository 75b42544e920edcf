/*
 * Describes a data source for asset operations by a nested middleware, a nested protocol and a
 * delta flag. When no id is stored, fetchID resolves the middleware id and the protocol id through
 * their own beans. It then passes those two ids, together with the flag, to the
 * AssetOperationDataSourceInfoEntityUtil singleton. Name is the only field written here, and only
 * when CommonUtil.isValidString accepts it.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.AssetOperationDataSourceInfoEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class AssetOperationDataSourceInfoBean extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationDataSourceInfoBean.class.getName());

    public Long fetchID(Long alt) {
        Long id = null;
        if (has("id")) {
            return optLongObject("id", alt);
        } else {
            // Each part resolves in turn: the nested middleware bean's own fetchID may itself look
            // the id up by name. A missing part arrives as null, while a missing is_delta counts
            // as false.
            Long middlewareID = fetchMiddlewareID(null);
            Long protocolID = fetchMiddlewareProtocolID(null);
            Boolean isDelta = fetchIsDelta(false);
            id = AssetOperationDataSourceInfoEntityUtil.getInstance().getID(middlewareID, protocolID, isDelta);
            if (CommonUtil.isValidLong(id)) {
                return id;
            }
        }
        return alt;
    }

    public AssetOperationMiddlewareBean fetchMiddleware(AssetOperationMiddlewareBean alt) {
        if (has("middleware")) {
            // The cast requires the stored middleware entry to already be an
            // AssetOperationMiddlewareBean instance; any other JSONObject there throws
            // ClassCastException.
            return (AssetOperationMiddlewareBean) optJSONObject("middleware", alt);
        }
        return alt;
    }

    public Long fetchMiddlewareID(Long alt) {
        AssetOperationMiddlewareBean assetOperationMiddlewareBean = fetchMiddleware(null);
        if (CommonUtil.isValid(assetOperationMiddlewareBean)) {
            return assetOperationMiddlewareBean.fetchID(alt);
        }
        return alt;
    }

    public AssetOperationMiddlewareProtocolBean fetchMiddlewareProtocol(AssetOperationMiddlewareProtocolBean alt) {
        if (has("protocol")) {
            // Same precondition as the middleware: the protocol entry must already be an
            // AssetOperationMiddlewareProtocolBean or the cast throws.
            return (AssetOperationMiddlewareProtocolBean) optJSONObject("protocol", alt);
        }
        return alt;
    }

    public Long fetchMiddlewareProtocolID(Long alt) {
        AssetOperationMiddlewareProtocolBean assetOperationMiddlewareProtocolBean = fetchMiddlewareProtocol(null);
        if (CommonUtil.isValid(assetOperationMiddlewareProtocolBean)) {
            return assetOperationMiddlewareProtocolBean.fetchID(alt);
        }
        return alt;
    }

    public Boolean fetchIsDelta(Boolean alt) {
        if (has("is_delta")) {
            return optBooleanObject("is_delta");
        }
        return alt;
    }

    public void setName(String name) {
        // A rejected name is ignored rather than stored, so any earlier name is kept.
        if (CommonUtil.isValidString(name)) {
            put("name", name);
        }
    }

    public String fetchName(String alt) {
        if (has("name")) {
            return optString("name", alt);
        }
        return alt;
    }
}
