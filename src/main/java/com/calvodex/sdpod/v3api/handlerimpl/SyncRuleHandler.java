package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

/**
 * The handler of data sync rules, which copy records of a source module to a destination module
 * (and its sub-modules). The allowed modules of those fields are narrowed by the criteria that the
 * subclasses give; the base allows every module.
 */
public class SyncRuleHandler extends AdminEntityHandler {

    public SyncRuleHandler(Entity entity) {
        super(entity);
    }

    protected Criteria getCriteriaForSourceModule() throws Exception {
        return null;
    }

    protected Criteria getCriteriaForDestinationModule(APIRequest apiRequest) throws Exception {
        return null;
    }

    protected Criteria getCriteriaForSubModule(APIRequest apiRequest) throws Exception {
        return null;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        String name = referringField != null ? referringField.getName() : "";
        Criteria module = "source_module".equals(name) ? getCriteriaForSourceModule()
                : "destination_module".equals(name) ? getCriteriaForDestinationModule(apiRequest)
                : "sub_module".equals(name) ? getCriteriaForSubModule(apiRequest) : null;
        return mergeAnd(crit, module);
    }
}
