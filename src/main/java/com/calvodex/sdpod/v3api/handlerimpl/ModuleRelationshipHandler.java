package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The handler of relationships between modules.
 */
public class ModuleRelationshipHandler extends DefaultEntityHandler {

    public ModuleRelationshipHandler(Entity entity) {
        super(entity);
    }

    /** The categories whose modules may not be associated (the registry's "excluded_categories"). */
    protected ArrayList<Long> getCategoryListToExcludeAssociation() throws Exception {
        ArrayList<Long> ids = new ArrayList<>();
        JSONArray arr = entity.getDefinition().optJSONArray("excluded_categories");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            ids.add(arr.getLong(i));
        }
        return ids;
    }
}
