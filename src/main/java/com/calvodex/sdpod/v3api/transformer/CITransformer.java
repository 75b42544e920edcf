/*
 * Reshapes CI records produced by the v3 API after the default entity transformation has run.
 * Unless the request comes from data sync, a numeric linked instance id is expanded into that
 * instance's partial data plus a view-permission flag. For requester users who are not the API
 * system user, restricted keys are also stripped. When the request path starts with "cis", the
 * record is cut down to a few keys and its module becomes a ci_type object, using the linked
 * instance's product if expansion already produced one.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.Ci;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Map;

import org.json.JSONObject;

public class CITransformer extends DefaultEntityTransformer {

    public CITransformer(Entity entity) {
        super(entity);
    }

    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The parent runs first so the default fields exist before the CI-specific edits read or
        // remove them.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest req = APIContext.getAPIRequest();
        // Data sync requests skip both the linked instance expansion and the requester filtering,
        // so they see the raw stored values.
        if(!DataSyncUtil.getInstance().isReqFromDataSync(req)){
            updateLinkedInstanceData(entityJSON);
            
            if("Requester".equals(MDHUsers.getInstance().getUserType(MDHThreadLocal.getUserId())) && !ServiceDeskUtil.getInstance().isSystemUserInAPI()){
                CMDBApiUtil.getInstance().removeRestrictedKeysForRequester((Ci)entityJSON);
            }
        }
        // This runs for data sync requests too, but there linked_instance is still a plain id, so
        // ci_type gets no mapped product.
        if("cis".equals(req.firstTokenInPath)){
            convertNewToOldFormat(entityJSON);
        }
    }
    
    private void updateLinkedInstanceData(EntityBeanObject entityBeanObject) throws Exception{
        // optLong yields 0 for a missing or non-numeric value, so zero is treated as having no
        // linked instance.
        if(entityBeanObject.has("linked_instance") && entityBeanObject.optLong("linked_instance") != 0){
            Long instanceId = entityBeanObject.optLong("linked_instance");
            Long entityId;
            // An already present linked_entity object supplies the module id; otherwise it is
            // looked up through data sync by this record's id and the entity's module id.
            if(entityBeanObject.optJSONObject("linked_entity") != null){
                entityId = entityBeanObject.optJSONObject("linked_entity").optLong("id");
            } else {
                JSONObject linkedInstanceData = DataSyncUtil.getInstance().getLinkedInstanceData(entityBeanObject.getId(), ((DynamicEntity)entity).getModuleId());
                entityId = linkedInstanceData.optLong("linked_entity");
            }
                
            SDModule moduleDetail = SDModuleUtil.getModuleDetails(entityId);
            JSONObject entityInstanceJSON = getRefEntityPartialData(Entity.getByName(moduleDetail.getName()), instanceId);
            // With no partial data found, linked_instance keeps its original numeric id.
            if(entityInstanceJSON == null) return;

            Boolean canViewLinkedInstance = CMDBApiUtil.getInstance().canViewAssociatedInstance(entityInstanceJSON, entityId);
            entityInstanceJSON.put("can_view_associated_instance", canViewLinkedInstance);
            entityBeanObject.put("linked_instance", entityInstanceJSON);
        }
    } 
    
    private void convertNewToOldFormat(EntityBeanObject entityJson) {
        //handling backward compatibity
        for(String key: entityJson.toMap().keySet()){
    		// Only site, name, id, description, module and linked_instance survive; every other
    		// key is dropped.
    		if(!"site".equals(key) && !"name".equals(key) && !"id".equals(key) && !"description".equals(key) && !"module".equals(key) && !"linked_instance".equals(key)){
    			entityJson.remove(key); 
    		}
    		else{
    			if("module".equals(key)){
    				JSONObject module = entityJson.getJSONObject("module");
    				JSONObject citype = new JSONObject();
    				citype.put("id",module.get("id"));
    				// Both name and internal_name take the module's display_name, and
    				// mapped_to_product defaults to JSON null.
    				citype.put("name", module.get("display_name"));
    				citype.put("internal_name", module.get("display_name"));
    				citype.put("mapped_to_product", JSONObject.NULL);
    				
    				entityJson.remove(key);
                    if(entityJson.optJSONObject("linked_instance") != null){
                        JSONObject linkedInstance = new JSONObject();
                        linkedInstance = entityJson.getJSONObject("linked_instance");
                        // Example: a linked instance holding product {"id": 5} gives
                        // ci_type.mapped_to_product = {"id": 5}, and linked_instance is then
                        // removed from the record.
                        if(linkedInstance.has("product") && !linkedInstance.isNull("product") && linkedInstance.getJSONObject("product").has("id")){
                            citype.put("mapped_to_product", new JSONObject().put("id", linkedInstance.getJSONObject("product").getLong("id")));
                            entityJson.remove("linked_instance");
                        }
                    }
                    entityJson.put("ci_type", citype);
    			}
    		}
    	}
    }
}
