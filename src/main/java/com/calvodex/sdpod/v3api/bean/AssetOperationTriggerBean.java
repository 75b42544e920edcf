/*
 * Holds an asset operation trigger whose id and name are resolved from each other through the
 * AssetOperationTriggerEntityUtil singleton when only one is stored. Fetch methods may consult the
 * util, while the opt methods and the display name read only stored keys.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.AssetOperationTriggerEntityUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class AssetOperationTriggerBean extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(AssetOperationTriggerBean.class.getName());

    public Long fetchID(Long alt) {
        Long id = null;
        // Stored id takes priority; the util is consulted only when id is absent.
        if (has("id")) {
            return optLongObject("id", alt);
        } else {
            // Reads the name with optName so resolving an id never triggers a name lookup in turn;
            // with no name stored the util is asked with null.
            String name = optName(null);
            id = AssetOperationTriggerEntityUtil.getInstance().getID(name);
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
            // optID guards the reverse path, and the util's answer must pass isValidString or alt
            // is returned.
            Long id = optID(null);
            name = AssetOperationTriggerEntityUtil.getInstance().getName(id);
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
