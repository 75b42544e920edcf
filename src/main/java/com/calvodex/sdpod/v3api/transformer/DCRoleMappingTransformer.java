/*
 * After the default transform, adds to each user role mapping the user's associated roles and a
 * missing_roles list of the labels Admin, Inventory and Remote. Each label is decided by
 * isRoleMissing from the mapping's own boolean flag and the roles implied for the user.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class DCRoleMappingTransformer extends DefaultEntityTransformer {
	
    public DCRoleMappingTransformer(Entity entity) {
		super(entity);
	}
    
    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // The user id and the three has_* flags must be present, since getJSONObject, getLong and
        // getBoolean throw when a key is absent.
        long userID=entityJSON.getJSONObject("user").getLong("id");
        ArrayList<String> sdpRoleList=RoleUtils.getInstance().getImpliedRolesForUserId(userID);
        Hashtable userRoles = ServiceDeskUtil.getInstance().getAssociatedRolesForUser(userID);
        // Only the role table's values are exposed; its keys are dropped.
        entityJSON.put("associated_roles", userRoles.values());
        ArrayList<String> missingRoles = new ArrayList<>();
        if(isRoleMissing(entityJSON.getBoolean("has_admin_role"),sdpRoleList,new String[]{"SDAdmin"})){
        	missingRoles.add("Admin");
        }
        if(isRoleMissing(entityJSON.getBoolean("has_inventory_role"),sdpRoleList,new String[]{"ViewInventoryWS"})){
        	missingRoles.add("Inventory");
        }
        if(isRoleMissing(entityJSON.getBoolean("has_remote_role"),sdpRoleList,new String[]{"AERemoteControl", "Scan Now"})){
        	missingRoles.add("Remote");
        }
        entityJSON.put("missing_roles", missingRoles);
        
    }

     /**
      * Returns false as soon as any checked role is absent from the implied list. Only when every
      * checked role is implied does the result follow the flag, true when the flag is false. For
      * example, with "AERemoteControl" and "Scan Now" both implied and has_remote_role false, it
      * returns true and "Remote" is added. If "Scan Now" is not implied, it returns false.
      */
     private Boolean isRoleMissing(boolean hasRole, ArrayList<String> sdpRoleList, String[] roleToCheck) {
    	 for (String role : roleToCheck) {
			if(!sdpRoleList.contains(role)) return false;
		}
		return !hasRole;
	}
}
