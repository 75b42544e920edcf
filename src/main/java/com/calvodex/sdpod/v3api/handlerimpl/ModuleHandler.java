package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * The handler of module entities (asset modules, CI types, custom modules): the modules of one
 * category (the registry's "category").
 */
public class ModuleHandler extends DynamicEntityHandler {

    public ModuleHandler(Entity entity) {
        super(entity);
    }

    protected String getCategoryName() {
        return entity.getDefinition().optString("category", entity.getName());
    }

    /** The criteria of the history of the module record. */
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        String historyTable = entity.getHistoryTable();
        return historyTable == null ? null : new Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), entityId, QueryConstants.EQUAL);
    }
}
