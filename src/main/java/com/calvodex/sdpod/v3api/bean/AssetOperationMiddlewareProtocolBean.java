/*
 * Represents a middleware protocol whose id and name are resolved from each other through the
 * AssetOperationMiddlewareProtocolEntityUtil singleton when only one is stored. The data source
 * info bean obtains its protocol id from this bean's fetchID. Display name is read as stored,
 * without a lookup.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.AssetOperationMiddlewareProtocolEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class AssetOperationMiddlewareProtocolBean extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationMiddlewareProtocolBean.class.getName());

    public Long fetchID(Long alt) {
        Long id = null;
        // A stored id is returned directly; only its absence triggers the name lookup.
        if (has("id")) {
            return optLongObject("id", alt);
        } else {
            // optName reads only the stored key, so this lookup never calls back into fetchName
            // and cannot loop.
            String name = optName(null);
            id = AssetOperationMiddlewareProtocolEntityUtil.getInstance().getID(name);
            if (CommonUtil.isValidLong(id)) {
                return id;
            }
        }
        return alt;
    }

    public Long optID(Long alt) {
        if (has("id")) {
            return optLongObject("id", alt);
        }
        return alt;
    }

    public String fetchName(String alt) {
        String name = null;
        if (has("name")) {
            return optString("name", alt);
        } else {
            // optID mirrors that guard from the other side. A missing id sends null to the util,
            // and its answer is used only if isValidString accepts it.
            Long id = optID(null);
            name = AssetOperationMiddlewareProtocolEntityUtil.getInstance().getName(id);
            if (CommonUtil.isValidString(name)) {
                return name;
            }
        }
        return alt;
    }

    public String optName(String alt) {
        if (has("name")) {
            return optString("name", alt);
        }
        return alt;
    }

    public String fetchDisplayName(String alt) {
        if (has("display_name")) {
            return optString("display_name", alt);
        }
        return alt;
    }
}
