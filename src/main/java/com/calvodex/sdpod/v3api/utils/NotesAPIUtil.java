package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notes of a module's records: attachment limits, @-mentions in the note text and the notifications
 * sent to the mentioned users.
 */
public class NotesAPIUtil {

    private static final Pattern MENTION = Pattern.compile("data-mention-id=\"(\\d+)\"|@\\[(\\d+)\\]");

    private final String module;

    private NotesAPIUtil(String module) {
        this.module = module;
    }

    public static NotesAPIUtil getInstance(String module) {
        return new NotesAPIUtil(module);
    }

    public static NotesTransientObject getNotesTransientObjFromEntityEvent(EntityEvent event) {
        Object transientObject = event.request.getTransientValue("NOTES_TRANSIENT_OBJECT");
        if (!(transientObject instanceof NotesTransientObject)) {
            transientObject = new NotesTransientObject();
            event.request.setTransientValue("NOTES_TRANSIENT_OBJECT", transientObject);
        }
        return (NotesTransientObject) transientObject;
    }

    /**
     * A note holds at most sdp.notes.max.attachments (10) attachments.
     */
    public void notesAttachmentValidations(NotesBean note, NotesTransientObject transientObject) throws SDPAPIException {
        JSONArray attachments = note != null ? note.optJSONArray("attachments") : null;
        if (attachments == null) {
            return;
        }
        if (attachments.length() > Integer.getInteger("sdp.notes.max.attachments", 10)) {
            throw new SDPAPIException(4001, "attachments");
        }
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.optJSONObject(i);
            if (attachment != null && attachment.has("id")) {
                transientObject.getAttachments().add(attachment.optLong("id"));
            }
        }
    }

    /**
     * Collects the users mentioned in the note's description.
     */
    public void parseAndSetMentionsInTransientObject(NotesBean note, NotesTransientObject transientObject, HashMap<Object, Object> extra, String parentModule) {
        String description = note != null ? note.optString("description", "") : "";
        Matcher matcher = MENTION.matcher(description);
        while (matcher.find()) {
            Long userId = Long.valueOf(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            if (!transientObject.getMentionedUsers().contains(userId)) {
                transientObject.getMentionedUsers().add(userId);
            }
        }
    }

    public String getNotifyTypeForDynamicNotification(String entityName) {
        return "notes_mention_" + entityName;
    }

    public String getModuleNameForDynamicNotification(String entityName) {
        return entityName != null ? entityName : module;
    }

    /**
     * A technician-space notification for each mentioned user of the note.
     */
    public void sendMentionNotifications(NotesBean note, NotesTransientObject transientObject, String parentModule, Long parentId, Entity noteEntity) throws Exception {
        if (transientObject.getMentionedUsers().isEmpty()) {
            return;
        }
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row notification = new Row("DynamicNotifications");
        notification.set("MODULEID", parentId);
        notification.set("MODULE", getModuleNameForDynamicNotification(parentModule));
        notification.set("NOTIFY_TIME", System.currentTimeMillis());
        notification.set("NOTIFY_TYPE", getNotifyTypeForDynamicNotification(parentModule));
        notification.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
        dataObject.addRow(notification);
        for (Long userId : transientObject.getMentionedUsers()) {
            Row userNotification = new Row("UserNotifications");
            userNotification.set("DYNAMICNOTIFICATIONID", notification.get("DYNAMICNOTIFICATIONID"));
            userNotification.set("USERID", userId);
            userNotification.set("ISREAD", false);
            dataObject.addRow(userNotification);
        }
        DataAccess.add(dataObject);
    }

    /**
     * Mails the note to the mentioned addresses with the template's subject and content.
     */
    public void sendImmediateMentionNotification(String template, String toAddress, String mode, DataObject notesDO, JSONObject extra,
            String parentEntity, Long parentEntityId, String baseTable, Entity securityEntity) throws Exception {
        if (toAddress == null || toAddress.isEmpty()) {
            return;
        }
        Object description = notesDO != null && notesDO.containsTable(baseTable) ? notesDO.getFirstValue(baseTable, "DESCRIPTION") : null;
        String[] content = NotificationFactory.getInstance().getNotificationContent(template, extra != null ? extra : new JSONObject());
        String subject = content != null && content.length > 0 && content[0] != null ? content[0] : parentEntity + " " + parentEntityId;
        String body = content != null && content.length > 1 && content[1] != null ? content[1] : String.valueOf(description);
        NotificationFactory.getInstance().sendMailNotification(toAddress, subject, body, null, "text/html");
    }
}
