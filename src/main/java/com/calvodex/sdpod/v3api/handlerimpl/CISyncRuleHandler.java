/*
 * Limits data-sync rules to those whose destination entity belongs to the "cmdb" category, and
 * narrows the module choices offered for a rule. Entity scope joins each sync rule to its
 * destination entity definition and filters on that category before the parent scope runs. Source
 * modules leave out the "cmdb" entity, and destination modules are limited to the cmdb category
 * without "cmdb" itself. Sub-modules leave out "asset_asset".
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class CISyncRuleHandler extends SyncRuleHandler {

    public CISyncRuleHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        Long categoryId = CustomModuleUtil.getCategoryId("cmdb");
        // A left join keeps sync rules that have no matching destination entity. The category
        // filter below then drops them, because their CATEGORY_ID is null.
        Join destEntjoin = new Join("DataSync", "EntityDefinition", new String[]{"DESTINATION_ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN);
        Criteria criteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
        query.addJoin(destEntjoin);
        // The join and category criteria are in place before the parent scope runs on the same
        // query.
        query.setCriteria(criteria);

        super.applyEntityScope(query);
    }

    @Override
    protected Criteria getCriteriaForSourceModule() throws Exception {
        Criteria baseCriteria = super.getCriteriaForSourceModule();
        return SDPAPIUtil.mergeCriteria(baseCriteria, new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "cmdb", QueryConstants.NOT_EQUAL));
    }

    @Override
    protected Criteria getCriteriaForDestinationModule(APIRequest apiRequest) throws Exception {
        Criteria baseCriteria = super.getCriteriaForDestinationModule(apiRequest);
        Long categoryId = CustomModuleUtil.getCategoryId("cmdb");
        Criteria catCriteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
        // Both conditions must hold: the entity is in the cmdb category and its API name is not
        // "cmdb".
        catCriteria = SDPAPIUtil.mergeCriteria(catCriteria, new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "cmdb", QueryConstants.NOT_EQUAL));
        return SDPAPIUtil.mergeCriteria(baseCriteria, catCriteria);
    }

    @Override
    protected Criteria getCriteriaForSubModule(APIRequest apiRequest) throws Exception {
        Criteria baseCriteria = super.getCriteriaForSubModule(apiRequest);
        return SDPAPIUtil.mergeCriteria(baseCriteria, new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "asset_asset", QueryConstants.NOT_EQUAL));
    }
}
