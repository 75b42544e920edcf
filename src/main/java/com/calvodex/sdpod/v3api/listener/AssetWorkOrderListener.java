package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener class for updating the WO tables while the assets get deleted.
 */
public class AssetWorkOrderListener implements EntityListener{

    private static final Logger LOGGER = Logger.getLogger(AssetWorkOrderListener.class.getName());

    /**
     * Method extended to perform actions before base module event initiation.
     *
     * @param event
     * @throws Exception
     */
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        // Failures are logged and not rethrown, so the asset delete goes ahead even when the WO
        // tables could not be updated.
        try {
            // Bulk deletes are skipped here; bulkInitiationEvent handles them with the full list
            // of entity IDs in one call.
            APIRequest apiRequest = event.request;
            /* On a single (non bulk) delete, updates the WO tables for the deleted asset */
            if (!apiRequest.isBulkOperation() && (EventType.DELETE.equals(event.getType())
                    || EntityOperation.DELETE.equals(event.request.operation))) {
                // The WO tables are touched only on a service desk build; on other builds this
                // listener does nothing.
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                    Long assetID = event.request.entityId;
                    ArrayList<Long> assetIDs = new ArrayList<>();
                    assetIDs.add(assetID);
                    // The bridge class is loaded by name at runtime, and a new instance is made
                    // per call; if it cannot be loaded, the catch below logs the error.
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    sdpBridge.updateWOTablesOnAssetDeletion(assetIDs);
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while updating the WO Tables in Asset Delete: ", exception);
        }
    }

    /**
     * Method extended to perform actions before base module bulk delete
     *
     * @param event
     * @throws Exception
     */
    @Override
    @ListenerEvent(eventType = EventType.DELETE, policyType = PolicyType.ALL)
    public void bulkInitiationEvent(EntityEvent event) throws Exception {
        try {
            if (EventType.DELETE.equals(event.getType()) || EntityOperation.DELETE.equals(event.request.operation)) {
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    // The entity ID array is copied into a mutable ArrayList, which is the type
                    // the bridge method takes.
                    ArrayList<Long> assetIds = new ArrayList<>(Arrays.asList(event.request.inputData.getEntityIDs()));
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    sdpBridge.updateWOTablesOnAssetDeletion(assetIds);
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception while updating the WO Tables in Asset Delete: ", exception);
        }
    }
}
