package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The configuration items (of every CI type; a CI type lists its own and those of the types under it): the operations
 * on a CI's relationships. "_get_all_relationships" gives them both ways, by relationship type (the inverse type of
 * those to the CI under the type's id negated) and then by the related CIs' type: {type: {name, count, CI type id:
 * {display_name, ci_name: [{id, name, instance_relationship_id}]}}};
 * "ci_relationships" is the earlier API of them (CiRelationshipHandler).
 */
public class CIHandler extends HierarchicalEntityHandler {

    public CIHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if ("ci_relationships".equals(apiRequest.convenienceOperationName)) {
            return CiRelationshipHandler.getInstance().handleOperation(apiRequest);
        }
        if (!"_get_all_relationships".equals(apiRequest.convenienceOperationName)) {
            return super.handleOperation(apiRequest);
        }
        Long ciId = apiRequest.entityId;
        JSONObject relationships = new JSONObject();
        Criteria criteria = new Criteria(Column.getColumn("InstanceRelationship", "INSTANCE_ID"), ciId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("InstanceRelationship", "RELATED_INSTANCE_ID"), ciId, QueryConstants.EQUAL));
        for (Iterator<?> it = DataAccess.get("InstanceRelationship", criteria).getRows("InstanceRelationship"); it.hasNext();) {
            Row relationship = (Row) it.next();
            boolean inverse = !ciId.equals(relationship.get("INSTANCE_ID"));
            DataObject relatedCI = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), relationship.get(inverse ? "INSTANCE_ID" : "RELATED_INSTANCE_ID"), QueryConstants.EQUAL));
            if (relatedCI.isEmpty()) {
                continue;
            }
            Row related = relatedCI.getFirstRow("CI");
            Row type = getAssociationType(relationship.get("MODULE_RELATIONSHIPID"));
            String key = type == null ? (String) relationship.get("RELATIONSHIP_NAME") : (inverse ? "-" : "") + type.get("ID");
            String name = type == null ? (String) relationship.get("RELATIONSHIP_NAME") : (String) type.get(inverse ? "INVERSE_NAME" : "NAME");
            JSONObject group = relationships.has(key) ? relationships.getJSONObject(key) : new JSONObject().put("name", name).put("count", 0);
            String ciType = String.valueOf(related.get("ENTITY_ID"));
            if (!group.has(ciType)) {
                SDModule module = SDModuleUtil.getModuleDetails((Long) related.get("ENTITY_ID"));
                group.put(ciType, new JSONObject().put("display_name", module != null ? module.getDisplayValue() : ""));
            }
            group.getJSONObject(ciType).append("ci_name", new JSONObject().put("id", related.get("CIID")).put("name", related.get("CINAME"))
                    .put("instance_relationship_id", relationship.get("RELATIONSHIPID")));
            relationships.put(key, group.put("count", group.getInt("count") + 1));
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_all_relationships", false);
        er.setData(relationships);
        er.addMessages(new EntityMessages(ciId));
        return new APIResult(er);
    }

    /** The relationship type of a relationship between CI types (ModuleRelationship), or null. */
    private Row getAssociationType(Object moduleRelationshipId) throws Exception {
        DataObject moduleRelationship = moduleRelationshipId == null ? null : DataAccess.get("ModuleRelationship", new Criteria(Column.getColumn("ModuleRelationship", "ENTITY_ID"), moduleRelationshipId, QueryConstants.EQUAL));
        Object typeId = moduleRelationship == null || moduleRelationship.isEmpty() ? null : moduleRelationship.getFirstRow("ModuleRelationship").get("ASSOCIATION_TYPEID");
        DataObject type = typeId == null ? null : DataAccess.get("AssociationType", new Criteria(Column.getColumn("AssociationType", "ID"), typeId, QueryConstants.EQUAL));
        return type == null || type.isEmpty() ? null : type.getFirstRow("AssociationType");
    }
}
