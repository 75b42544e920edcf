/*
 * Lists a record's conversations by building a nested GET request on the entity that the record's
 * "notifications" field refers to. The request is placed under the record through a
 * NavigationInfo, and that entity's handler runs it. The nested request's result is returned, and
 * the caller's APIContext request is restored afterwards.
 */
package com.calvodex.sdpod.v3api.notification;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONObject;

/**
 * The conversations of a record: the notifications (mails) sent and received for it, listed through the
 * record's "notifications" sub-entity.
 */
public class ConversationAPIUtil {

    /**
     * The instance is created lazily; the synchronized getInstance creates it only once across
     * threads.
     */
    private static ConversationAPIUtil util = null;

    public static synchronized ConversationAPIUtil getInstance() {
        if (util == null) {
            util = new ConversationAPIUtil();
        }
        return util;
    }

    public APIResult getAllConversationDetailsAsListResponse(APIRequest apiRequest) throws Exception {
        Field notifications = apiRequest.entity.getFieldByName("notifications");
        Entity notificationEntity = notifications != null ? notifications.getRefEntity() : null;
        // An entity with no "notifications" field, or one that refers to no entity, gives
        // SDPAPIException 4007.
        if (notificationEntity == null) {
            throw new SDPAPIException(4007);
        }
        NavigationInfo parent = new NavigationInfo(apiRequest.entity, apiRequest.entityId, notifications, apiRequest.navigationInfo);
        // The caller's list_info is reused when given, otherwise a default of 100 rows applies.
        JSONObject listInfo = apiRequest.inputData != null && apiRequest.inputData.getListInfo() != null
                ? apiRequest.inputData.getListInfo().getListInfo() : new JSONObject().put("row_count", 100);
        APIRequest listRequest = APIRequest.getInstance(new InputData(notificationEntity, listInfo), parent, false, EntityOperation.GET, false, apiRequest.userId);
        // The context is switched to the nested request while the handler runs, so code reading
        // APIContext sees it; the finally block restores the caller's request even when the
        // handler throws.
        APIRequest current = APIContext.getAPIRequest();
        try {
            APIContext.setAPIrequest(listRequest);
            EntityLocator.getEntityHandler(notificationEntity).handleAPICall(listRequest);
        } finally {
            APIContext.setAPIrequest(current);
        }
        return listRequest.result;
    }
}
