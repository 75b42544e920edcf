/*
 * Cached V3 API handler for acknowledgement configuration props. It denies access on asset builds
 * unless the request policy skips authorization, and it reports asset_asset as the referred
 * entity. For GET requests on acknowledgement_config_prop fields, it narrows the allowed-values
 * criteria so that the EntityDefinition row whose API_NAME is asset_asset is excluded.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * V3 API Handler for the Acknowledgement Configuration Props.
 */
public class AcknowledgementConfigPropsHandler extends CachedEntityHandler {

    public AcknowledgementConfigPropsHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
            throws Exception {
        // The skip flag is checked first, so such requests are allowed even on an asset build.
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        // The parent's role check runs first; an asset build then turns any grant into a denial.
        if (isAuthorized && ServiceDeskUtil.getInstance().isAssetBuild()) {
            isAuthorized = false;
        }
        return isAuthorized;
    }

    /**
     * Always returns the asset_asset entity, whatever bean is passed in.
     */
    public Entity getRefferedEntity(EntityBeanObject beanObj) {
        return Entity.getByName("asset_asset");
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
                                                                 Field referringField, Object referEntData, Object currentValueInDB,
                                                                 ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
       // The parent's criteria are built first, and the exclusion below is ANDed onto them rather
       // than replacing them.
       baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData,
                currentValueInDB, joins, apiRequest);
        Criteria c = null;
        // The exclusion is added only when the referring field belongs to
        // acknowledgement_config_prop and the operation is GET; every other case gets the parent's
        // criteria unchanged.
        if (referringField.getEntity().getName().equals("acknowledgement_config_prop")
                && EntityOperation.GET.equals(apiRequest.operation)) {
            c = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"),
                    "asset_asset", QueryConstants.NOT_EQUAL);
            // When the parent returned no criteria, the exclusion alone becomes the whole
            // criteria.
            if(baseCrit!=null) {
            	baseCrit = baseCrit.and(c);
            	return baseCrit;
            }
            return c;
        }
        return baseCrit;
    }
}
