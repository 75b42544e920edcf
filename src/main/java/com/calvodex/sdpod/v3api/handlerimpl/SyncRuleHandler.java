/*
 * Checks the modules that a sync rule names when it is added or edited, and also narrows the
 * allowed-value lookups of its module fields. The three criteria hooks supply the rules for the
 * source, destination and sub-module fields, and both paths use them. On writes, checkModules
 * queries EntityDefinition for each named module before the base handler builds or updates the
 * data object. On lookups, the override ANDs the same criteria into the reference-entity filter of
 * the matching field.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The handler of data sync rules, which copy records of a source module to a destination module
 * (and its sub-modules). The allowed modules of those fields are narrowed by the criteria that the
 * subclasses give; the base allows every module.
 */
public class SyncRuleHandler extends AdminEntityHandler {

    public SyncRuleHandler(Entity entity) {
        super(entity);
    }

    /**
     * A null result means no restriction, so the source module is not checked on write and its
     * lookup is not narrowed.
     */
    protected Criteria getCriteriaForSourceModule() throws Exception {
        return null;
    }

    /**
     * Takes the request so a subclass can base the destination rule on the input; null disables
     * the check.
     */
    protected Criteria getCriteriaForDestinationModule(APIRequest apiRequest) throws Exception {
        return null;
    }

    /**
     * Same contract for the sub-module: null means any module is accepted.
     */
    protected Criteria getCriteriaForSubModule(APIRequest apiRequest) throws Exception {
        return null;
    }

    /** The modules a written rule names meet the criteria of their fields. */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // The modules are validated before the data object is built, so an invalid module fails
        // the request before anything is persisted.
        checkModules(apiRequest);
        return super.convertToDO(apiRequest);
    }

    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
        // Edits are checked the same way, before the base handler applies the input to the
        // existing data object.
        checkModules(apiRequest);
        super.updateDOForEdit(apiRequest, dObj);
    }

    /**
     * Reads the current input bean, so only the modules that this request sends are checked;
     * fields that are absent are left alone.
     */
    private void checkModules(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        for (String name : new String[]{"source_module", "destination_module", "sub_module"}) {
            JSONObject module = bean.optJSONObject(name);
            // Each field name is paired with its own criteria hook, in a fixed order, so the first
            // failing field is the one reported.
            Criteria criteria = "source_module".equals(name) ? getCriteriaForSourceModule()
                    : "destination_module".equals(name) ? getCriteriaForDestinationModule(apiRequest) : getCriteriaForSubModule(apiRequest);
            // The check is skipped when the module is absent, has no id, or its hook returns null.
            // Otherwise the id must match an EntityDefinition row that also meets the criteria.
            // For example, with source_module {"id": 5} and no matching row with ENTITY_ID 5, the
            // request fails. An id that is not numeric makes Long.valueOf throw
            // NumberFormatException.
            if (module != null && module.has("id") && criteria != null && DataAccess.get("EntityDefinition", criteria.and(
                    new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), Long.valueOf(module.get("id").toString()), QueryConstants.EQUAL))).isEmpty()) {
                // Error code 4001, with the offending field name as its argument.
                throw new SDPAPIException("api.invalid.value", 4001, name);
            }
        }
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // The base criteria are computed first, and the module criteria are then ANDed onto them.
        Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        // A null field becomes an empty name, which matches none of the three module fields.
        String name = referringField != null ? referringField.getName() : "";
        Criteria module = "source_module".equals(name) ? getCriteriaForSourceModule()
                : "destination_module".equals(name) ? getCriteriaForDestinationModule(apiRequest)
                : "sub_module".equals(name) ? getCriteriaForSubModule(apiRequest) : null;
        // Fields other than the three module fields pass null as the module criteria to mergeAnd.
        return mergeAnd(crit, module);
    }
}
