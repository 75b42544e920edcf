/*
 * Builds relationship types from the association type list, giving each association type two
 * entries, one for the forward direction and one for the inverse. The inverse entry uses the
 * negated id as a string, and each entry points at its counterpart through inverse_type.
 * Allowed-value lookups expose the id, name and inverse_name fields.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelationshipTypeHandler extends CachedEntityHandler {

    public RelationshipTypeHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String[] getFieldsForAllowedValues(){
        return new String[]{"id","name","inverse_name"};
    }

    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
    {
        JSONArray toReturn = new JSONArray();
        // Reuses the caller's list_info to list association types as the current user. The
        // relationship list therefore pages and sorts the same way.
        APIRequest associationType = SDPAPIUtil.invokeListAPICall("association_type", new JSONObject().put("list_info", listInfo.getListInfo()), null,null,null, ServiceDeskUtil.getInstance().getUserId(), false, true, null, null, null, false);
        if(SDPAPIUtil.isAPICallSuccessfull(associationType)){
            JSONObject[] response = (JSONObject[]) associationType.er.getData();
            for (JSONObject associationTypeObj : response) {
                JSONObject relationshipType = new JSONObject();
                relationshipType.put("id", associationTypeObj.opt("id"));
                relationshipType.put("name", associationTypeObj.opt("name"));
                relationshipType.put("description", associationTypeObj.opt("description"));
                relationshipType.put("is_inverse", false);
                // The inverse id is the negated association id as a string. For example, id 5
                // gives an inverse of -5, which lets a single record represent both directions.
                relationshipType.put("inverse_type", new JSONObject().put("id", String.valueOf(-associationTypeObj.optLong("id"))).put("name", associationTypeObj.opt("inverse_name")));
                toReturn.put(relationshipType);

                JSONObject inverseRelationshipType = new JSONObject();
                inverseRelationshipType.put("id", String.valueOf(-associationTypeObj.optLong("id")));
                inverseRelationshipType.put("name", associationTypeObj.opt("inverse_name"));
                inverseRelationshipType.put("description", associationTypeObj.opt("description"));
                inverseRelationshipType.put("is_inverse", true);
                // The inverse entry's counterpart is the original association type, with its id
                // and name as listed.
                inverseRelationshipType.put("inverse_type", new JSONObject().put("id", associationTypeObj.opt("id")).put("name", associationTypeObj.opt("name")));
                toReturn.put(inverseRelationshipType);
            }
        }
        else
        {
            // When the association list call fails, the error is only logged and an empty array is
            // returned.
            Logger.getLogger(RelationshipTypeHandler.class.getName()).log(Level.INFO,"Error in fetching association type:"+associationType.er.getResultJSON(EntityOperation.GET));
        }

        return toReturn;
    }


}
