/*
 * Narrows data-sync rule handling to rules that move records from the CMDB module into asset
 * modules. When rules are listed, each rule is joined to its destination entity definition and
 * kept only if that module is in the asset category. When a rule is set up, the three criteria
 * builders decide which entity definitions are valid source, destination and sub modules.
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

public class AssetSyncRuleHandler extends SyncRuleHandler{

    public AssetSyncRuleHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        Long categoryId = CustomModuleUtil.getCategoryId("asset");
        // LEFT_JOIN from DataSync to EntityDefinition on DESTINATION_ENTITY_ID, so the category of
        // each rule's destination module can be filtered on.
        Join destEntjoin = new Join("DataSync","EntityDefinition",new String[]{"DESTINATION_ENTITY_ID"},new String[]{"ENTITY_ID"},Join.LEFT_JOIN);
        Criteria criteria = new Criteria(Column.getColumn("EntityDefinition","CATEGORY_ID"),categoryId,QueryConstants.EQUAL);
        query.addJoin(destEntjoin);
        query.setCriteria(criteria);
        super.applyEntityScope(query);
    }

    @Override
    protected Criteria getCriteriaForSourceModule() throws Exception{
        CustomModuleUtil.getCategoryId("cmdb");
        // Only the module whose API_NAME is exactly "cmdb" qualifies as a source.
        Criteria baseCriteria = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"),"cmdb",QueryConstants.EQUAL);
        return baseCriteria;
    }


    @Override
    protected Criteria getCriteriaForDestinationModule(APIRequest apiRequest) throws Exception {
        Criteria baseCriteria=super.getCriteriaForDestinationModule(apiRequest);
        Long categoryId = CustomModuleUtil.getCategoryId("asset");
        Criteria catCriteria = new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
        // Destination candidates are modules in the asset category except the one with API_NAME
        // "asset_asset", and this pair is then merged with the parent's criteria.
        catCriteria=SDPAPIUtil.mergeCriteria(catCriteria,new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "asset_asset", QueryConstants.NOT_EQUAL));
        return SDPAPIUtil.mergeCriteria(baseCriteria,catCriteria);
    }

    @Override
    protected Criteria getCriteriaForSubModule(APIRequest apiRequest) throws Exception {
        Criteria baseCriteria= super.getCriteriaForSubModule(apiRequest);
        Long categoryId = CustomModuleUtil.getCategoryId("cmdb");
        // Sub modules are the modules in the CMDB category other than the "cmdb" module itself,
        // merged onto the parent's criteria.
        baseCriteria=SDPAPIUtil.mergeCriteria(baseCriteria,new Criteria(Column.getColumn("EntityDefinition", "CATEGORY_ID"),categoryId,QueryConstants.EQUAL));
        return SDPAPIUtil.mergeCriteria(baseCriteria,new Criteria(Column.getColumn("EntityDefinition","API_NAME"),"cmdb",QueryConstants.NOT_EQUAL));
    }
}
