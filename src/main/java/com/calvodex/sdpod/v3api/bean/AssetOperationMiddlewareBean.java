/*
 * Represents a middleware entry whose id and name are resolved from each other through the
 * AssetOperationMiddlewareEntityUtil singleton when only one is stored. The data source info bean
 * reads its middleware id through this bean's fetchID. Fetch methods may look values up, while opt
 * methods and the display name read only stored keys.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.AssetOperationMiddlewareEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class AssetOperationMiddlewareBean extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationMiddlewareBean.class.getName());

    public Long fetchID(Long alt) {
        Long id = null;
        if (has("id")) {
            return optLongObject("id", alt);
        } else {
            // Uses optName rather than fetchName because fetchName calls back toward id; this
            // keeps the id and name lookups from recursing when both keys are absent.
            String name = optName(null);
            id = AssetOperationMiddlewareEntityUtil.getInstance().getID(name);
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
            // optID likewise avoids re-entering fetchID. With neither key stored the util is given
            // null, and alt comes back unless the util returns a valid name.
            Long id = optID(null);
            name = AssetOperationMiddlewareEntityUtil.getInstance().getName(id);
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
