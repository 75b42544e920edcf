/*
 * Models an asset state whose id and name are resolved from each other through AssetStateDOUtil
 * when only one is stored, and which also carries an is_ownership_mandatory flag. A new empty
 * instance comes from the entity registered as asset_state. As in the operation beans, the fetch
 * methods may consult the util while opt and get read only stored keys.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetStateDOUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

import java.util.logging.Logger;

public class AssetStateBean extends EntityBeanObject {

    private static final Logger LOGGER = Logger.getLogger(AssetStateBean.class.getName());

    public static AssetStateBean getEntityBeanObject() throws Exception {
        // Declares Exception, so callers must handle it. The cast throws ClassCastException if the
        // asset_state entity yields another bean type.
        Entity assetState = Entity.getByName("asset_state");
        return (AssetStateBean) assetState.getNewBeanObject();
    }

    public Long fetchID(Long alt) {
        Long id = null;
        if (has("id")) {
            return optLongObject("id", alt);
        } else {
            // optName keeps the id lookup from recursing into fetchName. Resolution uses
            // AssetStateDOUtil's resource-state methods rather than an entity util.
            String name = optName(null);
            id = AssetStateDOUtil.getInstance().getResourceStateID(name);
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
            // A missing id reaches the resource-state lookup as null, and only a name accepted by
            // isValidString replaces alt.
            name = AssetStateDOUtil.getInstance().getResourceStateName(id);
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

    public String getName() {
        return optString("name");
    }

    public void setName(String name) {
        // A rejected name is silently dropped and any earlier name stays.
        // AssetStateHistoryBean.setName, by contrast, writes an explicit JSON null.
        if (CommonUtil.isValidString(name)) {
            put("name", name);
        }
    }


    public Boolean getIsOwnershipMandatory() {
        return optBooleanObject("is_ownership_mandatory");
    }

    public Boolean fetchIsOwnershipMandatory(Boolean alt) {
        // Same shape as the other fetch methods: a present flag is read with the fallback, and an
        // absent one returns the fallback directly.
        if (hasIsOwnershipMandatory()) {
            return optBooleanObject("is_ownership_mandatory", alt);
        }
        return alt;
    }

    public Boolean hasIsOwnershipMandatory() {
        return has("is_ownership_mandatory");
    }

}
