/*
 * Holds an asset operation source whose id and name are resolved from each other through the
 * AssetOperationSourceEntityUtil singleton when only one is stored. The fetch methods may consult
 * the util, while the opt methods read only the stored keys.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.AssetOperationSourceEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class AssetOperationSourceBean extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationSourceBean.class.getName());

    public Long fetchID(Long alt) {
        Long id = null;
        // A stored id short-circuits the lookup even if the name disagrees with it.
        if (has("id")) {
            return optLongObject("id", alt);
        } else {
            // optName keeps this lookup one-directional, so a bean holding neither key asks the
            // util with null and then falls back to alt.
            String name = optName(null);
            id = AssetOperationSourceEntityUtil.getInstance().getID(name);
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
            // Reverse direction of the same rule: optID only reads, so fetchName and fetchID never
            // call each other.
            Long id = optID(null);
            name = AssetOperationSourceEntityUtil.getInstance().getName(id);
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

}
