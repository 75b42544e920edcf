/*
 * Reads and changes module relationships and the instance links between records. The bean form of
 * a relationship describes each end module through AssetModuleEntityUtil, and association types
 * give their name or inverse name by id. One method removes all links of an instance, and another
 * copies a module's status onto the INACTIVE flag of every relationship it takes part in. Database
 * errors reach the caller.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Relationships between modules (ModuleRelationship: ENTITY_ID, SOURCE_MODULEID, DESTINATION_MODULEID,
 * ASSOCIATION_TYPEID), their association types (AssociationType: ASSOCIATION_TYPEID, NAME, INVERSE_NAME)
 * and the instance links they allow (EntityInstanceAssociation).
 */
public class AssociationUtil extends CommonDOUtil {

    private static AssociationUtil util = null;

    public static synchronized AssociationUtil getInstance() {
        if (util == null) {
            util = new AssociationUtil();
        }
        return util;
    }

    public String getAssociationTypeNameForId(Long associationTypeId, boolean inverse) throws Exception {
        return (String) firstValue("AssociationType", inverse ? "INVERSE_NAME" : "NAME", eq("AssociationType", "ASSOCIATION_TYPEID", associationTypeId));
    }

    /**
     * The relationships in which the module is the source or the destination.
     */
    public List<Long> getModRelIdForModule(Long moduleId) throws Exception {
        List<Long> ids = new ArrayList<>();
        // A relationship from the module to itself is a single row, so its id appears once.
        Criteria criteria = eq("ModuleRelationship", "SOURCE_MODULEID", moduleId).or(eq("ModuleRelationship", "DESTINATION_MODULEID", moduleId));
        for (Object id : values("ModuleRelationship", "ENTITY_ID", criteria)) {
            ids.add(CommonUtil.getLong(id));
        }
        return ids;
    }

    public ModuleRelationship getModuleRelationshipBean(Long relationshipId) throws Exception {
        DataObject dataObject = DataAccess.get("ModuleRelationship", eq("ModuleRelationship", "ENTITY_ID", relationshipId));
        Row row = dataObject.containsTable("ModuleRelationship") ? dataObject.getFirstRow("ModuleRelationship") : null;
        if (row == null) {
            return null;
        }
        ModuleRelationship bean = new ModuleRelationship();
        bean.setId(relationshipId);
        // Each end is a JSON object with the module id and, when known, its API name and display
        // name; putOpt leaves out null values.
        bean.put(ModuleRelationship.ModuleRelationshipField.SOURCE_MODULE.getName(), module(row.getLong("SOURCE_MODULEID")));
        bean.put(ModuleRelationship.ModuleRelationshipField.DESTINATION_MODULE.getName(), module(row.getLong("DESTINATION_MODULEID")));
        bean.put("association_type", new JSONObject().put("id", row.get("ASSOCIATION_TYPEID")));
        bean.getTrackedJSONKeys().clear();
        return bean;
    }

    private static JSONObject module(Long moduleId) {
        AssetModuleEntityUtil modules = AssetModuleEntityUtil.getInstance();
        return new JSONObject().put("id", moduleId).putOpt("name", modules.getApiName(moduleId)).putOpt("display_name", modules.getDisplayName(moduleId));
    }

    public boolean isSelfAssociation(ModuleRelationship relationship) {
        // False when the source is null, even if the destination is null too.
        return relationship != null && relationship.getSourceModuleID() != null && relationship.getSourceModuleID().equals(relationship.getDestinationModuleID());
    }

    /**
     * Removes every link of the instance, whether it is the linked or the associated end.
     */
    public void dissociateAllAssociations(Entity entity, Long instanceId) throws Exception {
        Long entityId = AssetModuleEntityUtil.getInstance().getID(entity.getName());
        // The criterion groups as (INSTANCE_ID and ENTITY_ID) or (ASSOCIATED_INSTANCE_ID and
        // ASSOCIATED_ENTITY_ID), so a link is deleted whichever end the instance is on.
        Criteria criteria = eq("EntityInstanceAssociation", "INSTANCE_ID", instanceId).and(eq("EntityInstanceAssociation", "ENTITY_ID", entityId))
                .or(eq("EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", instanceId).and(eq("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", entityId)));
        DataAccess.delete(criteria);
    }

    /**
     * A module that is no longer active keeps no relationships that others can use: its relationship
     * rows are marked inactive with it.
     */
    public void handleStatusUpdate(EntityBeanObject module) throws Exception {
        Object status = module.opt("status");
        // Status may be an object carrying a name, or any other value turned into text. A missing
        // status becomes the text "null" and so counts as inactive.
        String statusName = status instanceof JSONObject ? ((JSONObject) status).optString("name", "") : String.valueOf(status);
        // Only "active" or "published", in any letter case, count as active; a status named Draft,
        // for example, marks the rows inactive.
        boolean active = "active".equalsIgnoreCase(statusName) || "published".equalsIgnoreCase(statusName);
        Criteria criteria = eq("ModuleRelationship", "SOURCE_MODULEID", module.getId()).or(eq("ModuleRelationship", "DESTINATION_MODULEID", module.getId()));
        DataObject dataObject = DataAccess.get("ModuleRelationship", criteria);
        if (dataObject.containsTable("ModuleRelationship")) {
            dataObject.getRows("ModuleRelationship").forEachRemaining(row -> {
                // The flag is set either way, so reactivating a module also clears INACTIVE on its
                // relationships.
                row.set("INACTIVE", !active);
                try {
                    dataObject.updateRow(row);
                } catch (Exception e) {
                    // updateRow throws a checked exception the lambda cannot pass on, so it is
                    // rethrown unchecked, ending the loop before anything is written.
                    throw new IllegalStateException(e);
                }
            });
            // All changed rows are written in one update; with no matching rows nothing is
            // written.
            DataAccess.update(dataObject);
        }
    }
}
