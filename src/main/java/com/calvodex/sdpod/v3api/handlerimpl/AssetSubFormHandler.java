/*
 * Attaches an asset history group to add, edit and delete of sub form entities, guarded so the
 * group is captured only while AssetHistoryGroupUtil reports it as not yet added for the request.
 * For add and edit it tries three sources in turn: the parent request's group for sub requests,
 * then the parent bean's group when there is navigation info, then a newly created group. Add and
 * edit write the group into input data. Delete captures a group only when
 * isHistoryToBeCapturedForDelete allows it, skips the parent-request lookup and stores the group
 * in navigation info. The superclass operation runs whether or not a group was set.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.bean.AssetHistoryGroupBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.AssetHistoryGroupUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

public class AssetSubFormHandler extends AssetSubHandler
{

    public AssetSubFormHandler(Entity entity) {
        super( entity );
    }

    /**
     * The below functions fetch or create the asset history group before delegating to the parent handler.
     * */
    @Override
    public void add(APIRequest apiRequest) {
        /*
         * The history group is captured only once for the sub form, also across recursive sub requests.
         * */
        AssetHistoryGroupUtil assetHistoryGroupUtil = AssetHistoryGroupUtil.getInstance();
        // Boolean.FALSE.equals means a null flag skips the block just like TRUE does; only an
        // explicit FALSE leads to a lookup or creation.
        if(Boolean.FALSE.equals(assetHistoryGroupUtil.isSubFormHistoryGroupAdded(apiRequest))) {
            AssetHistoryGroupBean assetHistoryGroupBean = null;

            // For sub requests the parent request's group is reused first, so nested sub form
            // requests share one group.
            if(apiRequest.isSubRequest()) {
                assetHistoryGroupBean =  assetHistoryGroupUtil.getHistoryGroupFromParentRequest(apiRequest);
            }

            // The parent bean is consulted only if the parent request gave no group and navigation
            // info exists.
            if(!CommonUtil.isValid(assetHistoryGroupBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))) {
                assetHistoryGroupBean = assetHistoryGroupUtil.getHistoryGroupFromParentBean(apiRequest);
            }
            if( !CommonUtil.isValid( assetHistoryGroupBean ) ) {
                try {
                    DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                    assetHistoryGroupBean = assetHistoryGroupUtil.addRow( dataObject, apiRequest );
                }
                catch( Exception e ) {
                    // Creation errors become a RuntimeException, which stops the add before
                    // super.add is called.
                    throw new RuntimeException( "AssetHistoryGroup cannot be created", e );
                }
            }
            /*
             * Passes the group details on through the request input data.
             * */
            if(CommonUtil.isValid(assetHistoryGroupBean)){
                AssetHistoryUtil.getInstance().setHistoryDetailsInInputData(apiRequest, assetHistoryGroupBean,null);
            }
        }
        // This call is outside the guard, so the superclass add runs even when the group was
        // already added earlier.
        super.add( apiRequest );
    }

    @Override
    public void edit( APIRequest apiRequest )
    {
        AssetHistoryGroupUtil assetHistoryGroupUtil = AssetHistoryGroupUtil.getInstance();
        // Follows the same order as add: parent request group, then parent bean group, then a new
        // group, with input data set before super.edit.
        if(Boolean.FALSE.equals(assetHistoryGroupUtil.isSubFormHistoryGroupAdded(apiRequest))) {
            AssetHistoryGroupBean assetHistoryGroupBean = null;
            if(apiRequest.isSubRequest()) {
                assetHistoryGroupBean =  assetHistoryGroupUtil.getHistoryGroupFromParentRequest(apiRequest);
            }

            if(!CommonUtil.isValid(assetHistoryGroupBean) && CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))) {
                assetHistoryGroupBean = assetHistoryGroupUtil.getHistoryGroupFromParentBean(apiRequest);
            }
            if( !CommonUtil.isValid( assetHistoryGroupBean ) ) {
                try {
                    DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                    assetHistoryGroupBean = assetHistoryGroupUtil.addRow( dataObject, apiRequest );
                }
                catch( Exception e ) {
                    throw new RuntimeException( "AssetHistoryGroup cannot be created", e );
                }
            }
            if(CommonUtil.isValid(assetHistoryGroupBean)){
                AssetHistoryUtil.getInstance().setHistoryDetailsInInputData(apiRequest, assetHistoryGroupBean,null);
            }
        }
        super.edit( apiRequest );
    }

    @Override
    public APIResult delete( APIRequest apiRequest )
    {
        /*
         * For delete of sub form entities, the history group is only added when history is
         * to be captured for the scenario.
         * */
        if(isHistoryToBeCapturedForDelete())
        {
            AssetHistoryGroupUtil assetHistoryGroupUtil = AssetHistoryGroupUtil.getInstance();
            if(Boolean.FALSE.equals(assetHistoryGroupUtil.isSubFormHistoryGroupAdded(apiRequest))) {
                AssetHistoryGroupBean assetHistoryGroupBean = null;

                // Delete does not try the parent request's group, only the parent bean's group and
                // then creation.
                if( CommonUtil.isValid( CommonAPIRequestUtil.getNavigationInfo( apiRequest ) ) ) {
                    assetHistoryGroupBean = assetHistoryGroupUtil.getHistoryGroupFromParentBean( apiRequest );
                }
                if( !CommonUtil.isValid( assetHistoryGroupBean ) ) {
                    try {
                        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
                        assetHistoryGroupBean = assetHistoryGroupUtil.addRow( dataObject, apiRequest );
                    }
                    catch( Exception e ) {
                        throw new RuntimeException( "AssetHistoryGroup cannot be created", e );
                    }
                }
                if( CommonUtil.isValid( assetHistoryGroupBean ) ) {
                    // The group goes into navigation info, where the superclass delete path can
                    // pick it up.
                    assetHistoryGroupUtil.setHistoryGroupInNavigationInfo( apiRequest, assetHistoryGroupBean);
                }
            }
        }
        // Runs even when isHistoryToBeCapturedForDelete returns false; in that case only the group
        // capture is skipped.
        return super.delete( apiRequest );
    }
}
