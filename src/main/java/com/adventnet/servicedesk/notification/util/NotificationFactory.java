package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends notifications: mails through the SMTP server of the settings (OutgoingMail), texts
 * through the SMS gateway of the setting sdp.sms.url, and keeps each sent mail in the
 * "Notification" table. Templates are the rows of "NotificationContent".
 */
public class NotificationFactory {

    private static NotificationFactory instance;

    public static synchronized NotificationFactory getInstance() {
        if (instance == null) {
            instance = new NotificationFactory();
        }
        return instance;
    }

    public DataObject getNotificationDetails(String notificationType) throws Exception {
        return DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL));
    }

    public String getNotificationConfigEntry(String notificationType, String columnName) throws Exception {
        DataObject dataObject = getNotificationDetails(notificationType);
        return dataObject.isEmpty() ? null : (String) dataObject.getFirstValue("NotificationContent", columnName);
    }

    /** The template's subject and content with each $Name replaced by the value of Name in the details. */
    public String[] getNotificationContent(String notificationType, Object details) throws Exception {
        String subject = getNotificationConfigEntry(notificationType, "SUBJECT");
        String content = getNotificationConfigEntry(notificationType, "CONTENT");
        Map<?, ?> values = details instanceof JSONObject ? ((JSONObject) details).toMap() : (Map<?, ?>) details;
        if (values != null) {
            for (Map.Entry<?, ?> e : values.entrySet()) {
                String value = Matcher.quoteReplacement(String.valueOf(e.getValue()));
                String variable = "\\$" + e.getKey() + "\\b";
                subject = subject == null ? null : subject.replaceAll(variable, value);
                content = content == null ? null : content.replaceAll(variable, value);
            }
        }
        return new String[]{subject, content};
    }

    public String sendMail(OutgoingMail mail) throws Exception {
        return mail.send();
    }

    public String sendMailFromDirectory(OutgoingMail mail) throws Exception {
        return mail.send();
    }

    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType) throws Exception {
        String to = ccAddress == null || ccAddress.isEmpty() ? toAddress : toAddress + "," + ccAddress;
        return sendMail(new OutgoingMailBuilder().setToAddress(to).setTitle(subject).setDescription(content).setContentType(contentType).build());
    }

    /** Sends the mail from the server's own address; attachments and the rest are not sent by this server. */
    public String sendMailNotification(String fromAddress, String toAddress, String subject, String content, String ccAddress, String bccAddress,
            String contentType, Object attachments, Object inlineImages, Object replyTo, Object headers, Object entityId, String module,
            Object messageId, boolean isHtml) throws Exception {
        String to = bccAddress == null || bccAddress.isEmpty() ? toAddress : toAddress + "," + bccAddress;
        return sendMailNotification(to, subject, content, ccAddress, contentType);
    }

    public Long populateNotificationTable(Long userId, Long senderId, String subject, String description, String notificationType, String messageId, String toAddress) throws Exception {
        return populateNotificationTable(userId, senderId, subject, description, notificationType, messageId, toAddress, null, null, null, null);
    }

    public Long populateNotificationTable(Long userId, Long senderId, String subject, String description, String notificationType, String messageId,
            String toAddress, String ccAddress, Long moduleId, Object entity, String module) throws Exception {
        Row row = new Row("Notification");
        row.set("USERID", userId);
        row.set("SENDERID", senderId);
        row.set("SUBJECT", subject);
        row.set("DESCRIPTION", description);
        row.set("NOTIFICATIONTYPE", notificationType);
        row.set("MESSAGEID", messageId);
        row.set("TOADDRESS", toAddress);
        row.set("CCADDRESS", ccAddress);
        row.set("MODULEID", moduleId);
        row.set("MODULE", module);
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        DataAccessUtil.getInstance().add(dataObject);
        return row.getLong("NOTIFICATIONID");
    }

    /**
     * Sends the notification (its "to" addresses, URL-encoded "title" and "description") and keeps
     * it; gives the message id under "messageId" and the kept notification's id under "notificationId".
     */
    public JSONObject persistNotificationJSON(JSONObject input, String module, Long moduleId) throws Exception {
        JSONObject notification = input.optJSONObject("notification") != null ? input.getJSONObject("notification") : input;
        String title = URLDecoder.decode(notification.optString("title"), "UTF-8");
        String description = URLDecoder.decode(notification.optString("description"), "UTF-8");
        String stored = notification.has("db_description") ? URLDecoder.decode(notification.getString("db_description"), "UTF-8") : description;
        JSONArray to = notification.optJSONArray("to");
        StringBuilder toAddress = new StringBuilder();
        for (int i = 0; to != null && i < to.length(); i++) {
            toAddress.append(i == 0 ? "" : ",").append(to.getString(i));
        }
        String messageId = sendMailNotification(toAddress.toString(), title, description, null, "text/html");
        Long notificationId = populateNotificationTable(null, null, title, stored, module, messageId, toAddress.toString(), null, moduleId, null, module);
        return new JSONObject().put("messageId", messageId).put("notificationId", notificationId);
    }

    /**
     * Posts the text to the SMS gateway of the setting sdp.sms.url; the answer is the gateway's
     * JSON reply with "is_sms_sent" and the reply itself as "response".
     */
    public String sendSMSNotification(String module, Long moduleId, String recipients, String title, String message, Long userId) throws Exception {
        String gateway = System.getProperty("sdp.sms.url");
        if (gateway == null || gateway.isEmpty()) {
            return new JSONObject().put("is_sms_sent", false).put("response", new JSONObject().put("description", "No SMS gateway is set (sdp.sms.url)").toString()).toString();
        }
        HttpURLConnection con = (HttpURLConnection) new URL(gateway).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = con.getOutputStream()) {
            out.write(new JSONObject().put("to", recipients).put("title", title).put("message", message).put("module", module).put("module_id", moduleId)
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = con.getResponseCode();
        String reply;
        try (Scanner in = new Scanner(status < 400 ? con.getInputStream() : con.getErrorStream(), "UTF-8")) {
            reply = in.useDelimiter("\\A").hasNext() ? in.next() : "{}";
        }
        JSONObject result = reply.trim().startsWith("{") ? new JSONObject(reply) : new JSONObject();
        return result.put("is_sms_sent", status < 400).put("response", reply).toString();
    }
}
