/*
 * Lists module relationships. Under a parent module, it keeps only those where the parent is the
 * source or the destination, ANDed with the base filter. It also reads the categories excluded
 * from association from the registry's "excluded_categories".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The handler of relationships between modules.
 */
public class ModuleRelationshipHandler extends DefaultEntityHandler {

    public ModuleRelationshipHandler(Entity entity) {
        super(entity);
    }

    /** Under a module, the relationships it is the source or the destination of. */
    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        // Null navigation is passed so the base filter adds no parent scope of its own; without a
        // parent id that base criteria is returned unchanged.
        Criteria criteria = super.getFilterCriteria(sq, input, null);
        if (navigationInfo == null || navigationInfo.getParentId() == null) {
            return criteria;
        }
        Field source = entity.getFieldByName("source_module");
        Field destination = entity.getFieldByName("destination_module");
        // For parent id 5 the list keeps rows with source_module = 5 OR destination_module = 5.
        return mergeAnd(criteria, new Criteria(Column.getColumn(source.getTableName(), source.getColumnName()), navigationInfo.getParentId(), QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn(destination.getTableName(), destination.getColumnName()), navigationInfo.getParentId(), QueryConstants.EQUAL)));
    }

    /** The categories whose modules may not be associated (the registry's "excluded_categories"). */
    protected ArrayList<Long> getCategoryListToExcludeAssociation() throws Exception {
        ArrayList<Long> ids = new ArrayList<>();
        JSONArray arr = entity.getDefinition().optJSONArray("excluded_categories");
        // A missing key gives an empty list; each entry is read as a long.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            ids.add(arr.getLong(i));
        }
        return ids;
    }
}
