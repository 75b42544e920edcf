/*
 * Shapes asset acknowledgement JSON according to the caller, after the default transformation.
 * System users and holders of the ViewInventoryWS role get reminder eligibility filled in by
 * AcknowledgementUtil. Everyone else has the reminder bookkeeping fields stripped from the JSON.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AcknowledgementUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class AssetAcknowledgementTransformer extends DefaultEntityTransformer {

    private static final Logger LOGGER = Logger.getLogger( AssetAcknowledgementTransformer.class.getName());
    /**
     * These are reminder bookkeeping fields, hidden from callers who have no asset view access.
     */
    private static final List<String> INTERNAL_FIELDS_FOR_REQUESTER = Arrays.asList("is_reminder_eligible","interval",
            "reminded_on", "reminder_count");

    public AssetAcknowledgementTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        boolean hasAssetViewAccess = false;
        boolean isSystemUser = false;
        // A failure is logged, and any flag not yet set stays false. If the system-user check
        // throws, both flags are false and the fields are removed.
        try {
            isSystemUser = ServiceDeskUtil.getInstance().isSystemUserInAPI();
            hasAssetViewAccess = ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS");
        } catch(Exception e) {
            LOGGER.warning("Error checking asset view permission in AssetAcknowledgementTransformer: " + e.getMessage());
        }

        if (isSystemUser || hasAssetViewAccess) {
            AcknowledgementUtil.getInstance().assetAcknowledgementReminderEligible(0L, entityJSON);
        } else {
            // Fields are removed only if present, so JSON without them passes through unchanged.
            for (String field : INTERNAL_FIELDS_FOR_REQUESTER) {
                if (entityJSON.has(field)) {
                    entityJSON.remove(field);
                }
            }
        }
    }
}
