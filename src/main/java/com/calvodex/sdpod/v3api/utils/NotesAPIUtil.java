/*
 * Supports the notes listener across a note's write. Attachment validation and mention parsing
 * fill a NotesTransientObject stored on the request. After the write, sendMentionNotifications
 * queues a one-time mail job carrying the mentioned users and the note's rows.
 * sendImmediateMentionNotification builds and sends a mail from a template, falling back to the
 * note text. Instances carry only a module name, which is used when no entity name is given.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.NotesBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notes of a module's records: attachment limits, @-mentions in the note text and the notifications
 * sent to the mentioned users.
 */
public class NotesAPIUtil {

    /**
     * Matches either HTML mention markup such as data-mention-id="42" (group 1) or the plain form
     * @[7] (group 2); only the digits are captured.
     */
    private static final Pattern MENTION = Pattern.compile("data-mention-id=\"(\\d+)\"|@\\[(\\d+)\\]");

    private final String module;

    private NotesAPIUtil(String module) {
        this.module = module;
    }

    /**
     * Each call builds a new instance bound to the given module; nothing is shared between
     * instances.
     */
    public static NotesAPIUtil getInstance(String module) {
        return new NotesAPIUtil(module);
    }

    public static NotesTransientObject getNotesTransientObjFromEntityEvent(EntityEvent event) {
        // The object is kept as a request transient value, so every step of the same request sees
        // the same instance. A missing value, or one of another type, is replaced by a fresh
        // object.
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
        // The limit is read from the system property on each call, defaulting to 10. With the
        // default, 11 attachments fail with 4001 before any id is collected.
        if (attachments.length() > Integer.getInteger("sdp.notes.max.attachments", 10)) {
            throw new SDPAPIException(4001, "attachments");
        }
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.optJSONObject(i);
            // Entries that are not objects or lack an id are skipped, and ids are appended without
            // a duplicate check.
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
            // Exactly one group is set per match. A digit run too long for a long makes
            // Long.valueOf throw NumberFormatException.
            Long userId = Long.valueOf(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            // Repeats are skipped, so a user mentioned twice appears once and first-mention order
            // is kept. Users collected by an earlier call on the same object stay in the list.
            if (!transientObject.getMentionedUsers().contains(userId)) {
                transientObject.getMentionedUsers().add(userId);
            }
        }
    }

    public String getNotifyTypeForDynamicNotification(String entityName) {
        return "notes_mention_" + entityName;
    }

    public String getModuleNameForDynamicNotification(String entityName) {
        // Falls back to the module the instance was built for when no entity name is passed.
        return entityName != null ? entityName : module;
    }

    /**
     * Queues the mention job of the note (COMMON_MAIL_NOTIFICATION_JOB): a mail to the mentioned users' addresses and a
     * technician-space notification for each of them.
     */
    public void sendMentionNotifications(NotesBean note, NotesTransientObject transientObject, String parentModule, Long parentId, Entity noteEntity) throws Exception {
        // Without mentions, no job is queued and no user lookup is made.
        if (transientObject.getMentionedUsers().isEmpty()) {
            return;
        }
        List<String> emails = new ArrayList<>();
        for (Long userId : transientObject.getMentionedUsers()) {
            // Users without a mail address are left out of MENTION_EMAILS but remain listed in
            // MENTION_USERS.
            String email = ServiceDeskUtil.getInstance().getUserEMailID(userId);
            if (email != null && !email.isEmpty()) {
                emails.add(email);
            }
        }
        JSONObject input = new JSONObject().put("ENTITY_NAME", "NOTES").put("MENTION_EMAILS", String.join(",", emails)).put("PARENT_ENTITY", parentModule)
                .put("PARENT_ENTITY_ID", parentId).put("NOTIFY_TEMPLATE", "NotesMentionNotification").put("BASE_TABLE", noteEntity.getTableName())
                .put("NOTE_ENTITY", noteEntity.getName()).put("MENTION_USERS", new JSONArray(transientObject.getMentionedUsers()));
        JobInputObjectStore objects = new JobInputObjectStore();
        // The note's rows are fetched by the entity's key column and the note id, then handed to
        // the job under "NotesDO", so the job works from the note as stored when it was queued.
        objects.addObject("NotesDO", DataAccess.get(noteEntity.getTableName(), new Criteria(Column.getColumn(noteEntity.getTableName(), noteEntity.getKeyColumn()), note.getId(), QueryConstants.EQUAL)));
        JobQueue.addOneTimeJobToQueue(new JobInput(input), objects, JobExecutorEnum.COMMON_MAIL_NOTIFICATION_JOB);
    }

    /**
     * Mails the note to the mentioned addresses with the template's subject and content.
     */
    public void sendImmediateMentionNotification(String template, String toAddress, String mode, DataObject notesDO, JSONObject extra,
            String parentEntity, Long parentEntityId, String baseTable, Entity securityEntity) throws Exception {
        // A null or empty recipient list sends nothing.
        if (toAddress == null || toAddress.isEmpty()) {
            return;
        }
        // The description is read only when the data object holds the base table. Otherwise it
        // stays null, and a fallback body becomes the text "null".
        Object description = notesDO != null && notesDO.containsTable(baseTable) ? notesDO.getFirstValue(baseTable, "DESCRIPTION") : null;
        String[] content = NotificationFactory.getInstance().getNotificationContent(template, extra != null ? extra : new JSONObject());
        // Template output supplies the subject (index 0) and body (index 1). A missing subject
        // becomes the parent entity and id, such as "request 42". A missing body becomes the note
        // description.
        String subject = content != null && content.length > 0 && content[0] != null ? content[0] : parentEntity + " " + parentEntityId;
        String body = content != null && content.length > 1 && content[1] != null ? content[1] : String.valueOf(description);
        NotificationFactory.getInstance().sendMailNotification(toAddress, subject, body, null, "text/html");
    }
}
