/*
 * Records assets that also carry a UEM agent identity before they are deleted. Each delete variant
 * looks up the asset's other-app id for "UEM Agent" through NodeDiscovery, collects asset-to-agent
 * id pairs and passes them to deleteFromDC. deleteFromDC writes each pair, with the asset name and
 * requesting user, to the TempExcludeDeviceList table in one batch add. Only deleteFromDC lets
 * failures escape; both delete methods log them and return.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.discovery.NodeDiscovery;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.asset.dc.DCAPIException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetEntityAPIUtil {
    protected static final Logger LOGGER = Logger.getLogger(AssetEntityAPIUtil.class.getName());
    private static AssetEntityAPIUtil util = null;
    /**
     * Creates the shared instance on first use; if construction throws, the error is muted and
     * null is returned.
     */
    public static AssetEntityAPIUtil getInstance(){
        if(util == null){
            try{
                if(util == null){
                    util = new AssetEntityAPIUtil();
                }
            }catch(Exception e){
                //mute
            }

        }
        return util;
    }

    /**
     * A null, invalid or empty map writes nothing and only logs at INFO. Rows are gathered in one
     * DataObject and added with a single call, so a failure while building rows means no add is
     * made; any failure is logged and rethrown as DCAPIException.
     */
    public void deleteFromDC(HashMap<Long, Long> dcAssetIDs,APIRequest apiRequest) throws Exception{
        if(CommonUtil.isValidHashMap(dcAssetIDs) && !dcAssetIDs.isEmpty()) {
            try{
                DataObject tempExcludeDeviceListDO = ResourcesUtil.getInstance().constructDataObject();
                for(Map.Entry<Long, Long> entry :dcAssetIDs.entrySet()){
                    Row tempExcludeDeviceListRow = new Row("TempExcludeDeviceList");
                    // The map key is the asset id, used here to look up the device name; the value
                    // is the agent resource id.
                    tempExcludeDeviceListRow.set("DEVICENAME", com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getAssetName(entry.getKey()));
                    tempExcludeDeviceListRow.set("USERID",apiRequest.userId);
                    tempExcludeDeviceListRow.set("UEMRESOURCEID",entry.getValue());
                    tempExcludeDeviceListDO.addRow(tempExcludeDeviceListRow);
                }
                ResourcesUtil.getInstance().add(tempExcludeDeviceListDO);
            }catch(Exception exception) {
                LOGGER.log(Level.SEVERE, AssetEntityAPIUtil.class.getName(), exception);
                throw new DCAPIException("Failed to add to TEMPEXCLUDEDEVICELIST Table",null);
            }
        } else {
            LOGGER.log(Level.INFO,"No DC workstations ,proceeding to normal delete");
        }
    }

    /**
     * Assets without a valid agent id are left out of the map; if none has one, deleteFromDC
     * receives an empty map and only logs. Every exception, including DCAPIException, is logged
     * and swallowed, so the caller cannot see a failed write.
     */
    public void delete(Collection<Long> assetIDs,APIRequest request){
        HashMap<Long, Long> dcAssetIDs = null;
        if(CommonUtil.isValidCollection(assetIDs)){
            try{
                dcAssetIDs =new HashMap<>();
                for (Long assetID : assetIDs) {
                    Long dcAssetID = NodeDiscovery.getInstance().getOtherAppIdForAsset(assetID, "UEM Agent");
                    if (CommonUtil.isValidLong(dcAssetID) ) {
                        dcAssetIDs.put(assetID, dcAssetID);
                    }
                }
                deleteFromDC(dcAssetIDs,request);
            }catch(Exception exception){
                LOGGER.log(Level.SEVERE, AssetEntityAPIUtil.class.getName(), exception);
            }
        }


    }

    /**
     * Calls deleteFromDC only when this asset has a valid agent id, so an asset without one
     * produces no table write and no log entry.
     */
    public void delete(Long assetID,APIRequest request){
        if(CommonUtil.isValidLong(assetID)){
            try{
                Long dcAssetID = NodeDiscovery.getInstance().getOtherAppIdForAsset(assetID, "UEM Agent");
                if(CommonUtil.isValidLong(dcAssetID)){
                    HashMap<Long, Long> dcAssetIDs = new HashMap<>();
                    dcAssetIDs.put(assetID,dcAssetID);
                    deleteFromDC(dcAssetIDs,request);
                }
            }catch(Exception exception){
                LOGGER.log(Level.SEVERE, AssetEntityAPIUtil.class.getName(), exception);
            }
        }
    }
}
