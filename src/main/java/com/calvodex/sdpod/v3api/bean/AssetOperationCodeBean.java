/*
 * Holds an asset operation code whose id and name can each be resolved from the other. When only
 * one of them is stored, the lookup goes through the AssetOperationCodeEntityUtil singleton. The
 * fetch methods may do that lookup, while the opt methods read only the stored keys. The link is
 * read as stored, with no lookup.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.AssetOperationCodeEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class AssetOperationCodeBean extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationCodeBean.class.getName());

    public Long fetchID(Long alt) {
        Long id = null;
        // A stored id wins even when name is also present, and the util is asked only when id is
        // missing.
        if (has("id")) {
            return optLongObject("id", alt);
        } else {
            // optName, not fetchName, so a bean with neither key cannot bounce between the two
            // lookups; the util then gets null, and alt is returned unless it yields a valid long.
            String name = optName(null);
            id = AssetOperationCodeEntityUtil.getInstance().getID(name);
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
            Long id = optID(null);
            name = AssetOperationCodeEntityUtil.getInstance().getName(id);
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

    public String fetchCodeLink(String alt) {
        if (has("link")) {
            return optString("link", alt);
        }
        return alt;
    }
}
