/*
 * Adjusts organisation role records in listings filtered as change or release, and leaves
 * department roles and other filters with only the parent transform. For matching roles it adds a
 * localized associatedentity name, copies the id into associated_columnname, and renames the role
 * from a fixed message or the role cache.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONObject;

public class OrgRoleTransformer extends EntityTransformer {

    public OrgRoleTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if (listInfo != null && ("change".equals(listInfo.getFilterName()) || "release".equals(listInfo.getFilterName()))) {
            // The lower-cased associated_entity builds the resource key. For example, "Site"
            // becomes sdp.admin.orgrole.roles.site.
            String roleCategory = entityJSON.getString("associated_entity").toLowerCase();
            if(!roleCategory.equals("department")) {
                entityJSON.put("associatedentity", new JSONObject().put("name", SDResourceBundle.getI18nMsg("sdp.admin.orgrole.roles." + roleCategory)));
                // The role id is written as associated_columnname before the name is replaced
                // below.
                entityJSON.put("associated_columnname", entityJSON.getString("id"));
                // Role id 2 is the requester's manager role
                entityJSON.put("name", (entityJSON.getLong("id") == 2L) ?
                        SDPAPIUtil.getI18NString("notification.change.requester.manager") : RoleUtils.getInstance().getRoleNameFromId(entityJSON.getLong("id")));
            }
        }
    }
}
