package com.calvodex.servicedesk.notification.util;

import java.util.List;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * The technicians' bell notifications (UserNotification rows, one per user; their kinds in NotificationAttributes).
 */
public class TechnicianSpaceUtil {

    private static final TechnicianSpaceUtil INSTANCE = new TechnicianSpaceUtil();

    public static TechnicianSpaceUtil getInstance() {
        return INSTANCE;
    }

    /** Gives each user a notification of notifyType about the record (module, entityId) from the sender; data is kept with it. */
    public void addUsersNotification(String module, Long entityId, String notifyType, Long senderId, List<Long> users, JSONObject data) throws Exception {
        if (users == null || users.isEmpty()) {
            return;
        }
        WritableDataObject dobj = new WritableDataObject();
        long now = System.currentTimeMillis();
        for (Long user : users) {
            Row row = new Row("UserNotification");
            row.set("MODULE", module);
            row.set("ENTITY_ID", entityId);
            row.set("NOTIFY_TYPE", notifyType);
            row.set("SENDER", senderId);
            row.set("USERID", user);
            row.set("CREATEDTIME", now);
            row.set("IS_READ", false);
            row.set("DATA", data == null ? null : data.toString());
            dobj.addRow(row);
        }
        DataAccess.add(dobj);
    }

    /** {"display_message": the text of the notification kind naming the sender}. */
    public JSONObject getDisplayMessage(String senderName, Long moduleId, String notifyType, Long userId) {
        return new JSONObject().put("display_message", SDPAPIUtil.getI18NString("sdp.notification." + notifyType, new Object[]{senderName}))
                .put("notify_type", notifyType).put("module_id", moduleId == null ? JSONObject.NULL : moduleId);
    }

    public DataObject getNotificationAttributesDO() throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NotificationAttributes"));
        sq.addSelectColumn(Column.getColumn("NotificationAttributes", "*"));
        return DataAccess.get(sq);
    }

    /** The user audit entry of an operation of the request: its action, module and record. */
    public JSONObject getUserAuditJSON(APIRequest request, String operationName) {
        JSONObject audit = new JSONObject().put("action", operationName != null ? operationName : String.valueOf(request.operation))
                .put("module", request.entity.getName()).put("name", operationName != null ? operationName : request.entity.getName());
        if (request.entityId != null) {
            audit.put("module_id", request.entityId);
        }
        return audit;
    }
}
