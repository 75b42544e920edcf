/*
 * Holds an asset operation status whose id and name are resolved from each other through the
 * AssetOperationStatusEntityUtil singleton when only one is stored. Fetch methods may consult the
 * util, while the opt methods and the display name read only stored keys.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.AssetOperationStatusEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class AssetOperationStatusBean extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationStatusBean.class.getName());

    public Long fetchID(Long alt) {
        Long id = null;
        // Precedence is fixed: a stored id is returned without checking the name.
        if (has("id")) {
            return optLongObject("id", alt);
        } else {
            // optName rather than fetchName stops the two lookups recursing into each other; a
            // name missing too reaches the util as null.
            String name = optName(null);
            id = AssetOperationStatusEntityUtil.getInstance().getID(name);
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
            // A name is resolved from the stored id only. If no id is stored or the util returns
            // an invalid name, alt is returned.
            Long id = optID(null);
            name = AssetOperationStatusEntityUtil.getInstance().getName(id);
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
