/*
 * Adds the site name to the support group embedded in a support-group role association, looking
 * the name up from the site id. The parent transformer is not called in this override.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class RoleAssociationTransformer extends EntityTransformer {

    public RoleAssociationTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // Any other entity, or an association without a support_group key, passes through
        // unchanged.
        if ("support_group_role_association".equals(entity.getName()) && entityJSON.has("support_group")) {
            JSONObject supGroupJSON = entityJSON.getEntityBeanObject("support_group");
            // optJSONObject gives null for a JSON null or non-object site, so a group whose site
            // is null is skipped rather than failing on getLong.
            if (supGroupJSON.has("site") && supGroupJSON.optJSONObject("site") != null) {

                Long siteID = supGroupJSON.getJSONObject("site").getLong("id");
                JSONObject siteJSON = supGroupJSON.getJSONObject("site");
                // siteJSON is the object stored under site, so adding the name changes it in place
                // and the putOpt calls below store the enriched objects again.
                siteJSON.put("name", ServiceDeskUtil.getInstance().getSiteName(siteID));
                supGroupJSON.putOpt("site",siteJSON);
                entityJSON.putOpt("support_group", supGroupJSON);
            }
        }
    }
}
