/*
 * Sends password-related emails from a task-engine job whose user object is a JSON payload.
 * executeTask reads the payload and, unless the notification is common, puts the payload's portal
 * id into MDHThreadLocal. It then takes one of three paths chosen by the "from" value: a success
 * mail, a forgot-password mail carrying a reset link, or the requester-login template carrying the
 * same link. Each path fills placeholders through replacePlaceholders and sends through sendMail,
 * which can fall back to directory mail. The finally block puts back the portal id the thread had
 * before the task started.
 */
package com.calvodex.servicedesk.setup.task;

import com.adventnet.ds.query.Column;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PasswordResetNotificationTask implements Task {

    Logger logger = Logger.getLogger(PasswordResetNotificationTask.class.getName());

    @Override
    public void executeTask(TaskContext context)
    {
        logger.log(Level.INFO, "PasswordResetNotificationTask.executeTask() start");
        logger.log(Level.INFO,"Thread name is : {0}", Thread.currentThread().getName());
        // Saved before any change so that the finally block can restore it, whichever return or
        // exception ends the task.
        Long oldPortalID = MDHThreadLocal.getHelpdesk();
        try
        {
            JSONObject data = (JSONObject)context.getUserObject();
            String from = data.optString("from");
            // getLong and getString throw when the key is missing, and the outer catch only logs
            // that; the optString and optBoolean fields fall back to an empty string or false.
            Long userId = data.getLong("userId");
            String username = data.getString("username");
            String email = data.getString("email");
            String domain = data.optString("domain");
            String fullname = data.optString("fullname");
            
            boolean isCommonNotification = data.optBoolean("isCommonNotification");
            
            //Forcefully set Portal ID into the ThreadLocal for fetching configurations that are accessed by the downstream methods
            if (!isCommonNotification) {
                
                // With no PORTAL_ID in the payload, null is set, which clears any portal id the
                // thread already carried.
                Long portalID = null;
                if (data.has("PORTAL_ID")) {
                    portalID = data.getLong("PORTAL_ID");
                }
                MDHThreadLocal.setHelpdeskId(portalID);
            }
            
            JSONObject userJSON = data.optJSONObject("userJson");
            if (userJSON == null) {
                userJSON = new JSONObject();
            }
            // Template titles and bodies are looked up through a bundle built for this user id.
            SDResourceBundle bnd = new SDResourceBundle(userId);
            // replacePlaceholders reads userId with getLong under an MSP license to resolve the
            // account URL, so without this put that call would throw.
            if(ServiceDeskUtil.isMSPLicense()) {
                userJSON.put("userId", userId);
            }
            userJSON.put("login_name", (domain == null || domain.trim().isEmpty() || "-".equals(domain)) ? username : domain + "\\" + username);
            // The success mail needs no reset link, so it skips the uuid lookup that every other
            // "from" value requires.
            if ("success_mail".equals(from)) {
                String title = bnd.getString("auth.forgotPassword.successEmail.template.title");
                title = replacePlaceholders(userJSON, title);
                String content = bnd.getString("auth.forgotPassword.successEmail.template.content");
                content = replacePlaceholders(userJSON, content);
                sendMail(email, title, content, isCommonNotification);
            } else {
                // getString throws here if uuid is absent, so any non-success payload must carry
                // one.
                String uuid = data.getString("uuid");
                String link = null;
                if(ServiceDeskUtil.isMSPLicense()) {
                    link = MSPFactory.getAccountUtil().getAccountBasedUrlForUserId(userId, false);
                    link = AuthenticationUtil.getPasswordResetLink(link, uuid);
                } else {
                    link = AuthenticationUtil.getPasswordResetLink(uuid);
                }
                String linkValidity = AuthenticationUtil.getForgotPasswordLinkValidity(bnd);
                // Both values are stored so that replacePlaceholders can fill $PasswordResetLink
                // and $LinkValidity.
                userJSON.put("password_reset_link", link);
                userJSON.put("link_validity", linkValidity);
                if ("forgot_password".equals(from)) {
                    String title = bnd.getString("auth.forgot.password.email.template.title");
                    title = replacePlaceholders(userJSON, title);
                    String content = bnd.getString("auth.forgot.password.email.template.content");
                    content = replacePlaceholders(userJSON, content);
                    sendMail(email, title, content, isCommonNotification);
                    // The early return skips storing a notification record, but the finally block
                    // still restores the portal id.
                    logger.log(Level.INFO, "PasswordResetNotificationTask.executeTask() end");
                    return;
                }
                // Any other "from" value, including a missing one, sends the requester-login
                // template.
                String content = null, title = null;
                String templateName = "RequesterLogin_E-Mail";
                if(ServiceDeskUtil.isMSPLicense()) {
                    MSPDeskUtilStub mspDeskUtil = MSPFactory.getMSPDeskUtil();
                    Long notifyAccountId = MSPFactory.getAccountUtil().getRequesterAccount(userId);
                    content = mspDeskUtil.getNotificationContent(templateName, Column.getColumn("NotificationContent", "CONTENT"), notifyAccountId);
                    title = mspDeskUtil.getNotificationContent(templateName, Column.getColumn("NotificationContent", "SUBJECT"), notifyAccountId);
                    String url = MSPFactory.getAccountUtil().getAccountBasedUrlForAccountID(notifyAccountId);
                    // The requester's account URL is filled in here, before replacePlaceholders,
                    // which would otherwise fill it with the URL it resolves from the user id.
                    // Quoting the pattern and the replacement keeps "$" and "\" literal on both
                    // sides.
                    content = content.replaceAll(Pattern.quote("$ServerAliasURL"), Matcher.quoteReplacement(url));
                }
                else {
                    content = NotificationStringParser.getInstance().getContentConfiguration(templateName);
                    title = NotificationStringParser.getInstance().getSubjectConfiguration(templateName);
                }
                title = replacePlaceholders(userJSON, title);
                content = replacePlaceholders(userJSON, content);
                String messageID = null;
                // A send failure on this path goes to the admin error log, and the task ends
                // without storing anything.
                try {
                    messageID = sendMail(email, title, content, isCommonNotification);
                }
                catch (Exception e) {
                    String msg = "Exception while trying to send notification for self-service access details";
                    logger.log(Level.SEVERE, msg, e);
                    ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg + " " + e.getMessage(), "");
                    return;
                }
                logger.log(Level.FINE, "MessageID of the mail notification sent to the user is {0}", messageID);
                // A null message id skips the record without any log above FINE.
                if(messageID != null) {
                    try {
                        NotificationFactory.getInstance().populateNotificationTable(userId, null, title, content, null, messageID, email);           
                    } catch(ServiceDeskException e) {
                        String msg = "Exception while trying to store the notification sent for self-service access to " + fullname;
                        logger.log(Level.SEVERE, msg, e);
                        ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg+" "+e.getMessage(),"");
                        // This return and the one above skip the final "end" log.
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE,"Exception occurred while executing PasswordResetNotificationTask", e);
        }
        finally {
            // Runs on every exit, including returns from inside the try, and restores null as well
            // when the thread had no portal id.
            MDHThreadLocal.setHelpdeskId(oldPortalID);  
        }
        logger.log(Level.INFO, "PasswordResetNotificationTask.executeTask() end");
    }

    /**
     * Builds a system notification addressed to one recipient. The HTML content type is set only
     * when HTML notifications are enabled. Returns the message id reported by NotificationFactory.
     */
    private String sendMail(String email, String title, String content, boolean isCommonNotification) throws Exception {
        OutgoingMailBuilder mailBuilder = new OutgoingMailBuilder();

        mailBuilder.setSystemNotification(true)
                .setToAddress(email)
                .setTitle(title)
                .setDescription(content);

        if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
            mailBuilder.setContentType("text/html");
        }
        OutgoingMail mail = mailBuilder.build();

        String messageId = null;

        try {
            // Common notifications go straight to directory mail, while the others try the current
            // portal's mail first.
            messageId = isCommonNotification ? NotificationFactory.getInstance().sendMailFromDirectory(mail) : NotificationFactory.getInstance().sendMail(mail);
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while mailing from corresponding portal {0}", MDHThreadLocal.getHelpdesk());
            logger.log(Level.SEVERE,"Exception trace -", e);
            // A portal send that fails is retried once through directory mail, and an exception
            // from that retry propagates. A common notification has already used directory mail,
            // so its exception is rethrown.
            if(!isCommonNotification){
                messageId = NotificationFactory.getInstance().sendMailFromDirectory(mail);
            } else {
                throw e;
            }
        }
        return messageId;
    }

    /**
     * Returns "" for a null string or a null or empty userJSON. When called from executeTask,
     * userJSON always holds login_name by then, so only a null template string gives "".
     */
    private String replacePlaceholders(JSONObject userJSON, String notifString) throws Exception {
        logger.log(Level.INFO, "String to be parsed : {0}",notifString);
        if(notifString == null || userJSON == null || userJSON.length() == 0) {
            return "";
        }
        // With returnDelims set to true, the tokenizer serves only for the count log and the
        // emptiness test, so an empty template returns "" below.
        StringTokenizer st=new StringTokenizer(notifString,"$",true);
        logger.log(Level.FINE,"Token count : {0}",st.countTokens());
        StringBuilder sb = new StringBuilder();

        if(!st.hasMoreTokens()) {
            return sb.toString();
        }

        String originalString = notifString;
        String serverUrl = null;
        if(ServiceDeskUtil.isMSPLicense()) {
            Long userId = userJSON.getLong("userId");
            serverUrl = MSPFactory.getAccountUtil().getAccountBasedUrlForUserId(userId, true);
        } else {
            serverUrl = ServiceDeskUtil.getInstance().getSDWebUrlWithProtocol();
        }


        // Every placeholder is matched literally and its value inserted literally. A missing key
        // becomes an empty string through optString, so for example "Hi $FirstName" with no
        // first_name becomes "Hi ".
        notifString = notifString.replaceAll(Pattern.quote("$ServerAliasURL"), Matcher.quoteReplacement(serverUrl));
        notifString = notifString.replaceAll(Pattern.quote("$LastName"), Matcher.quoteReplacement(userJSON.optString("last_name")));
        notifString = notifString.replaceAll(Pattern.quote("$MiddleName"), Matcher.quoteReplacement(userJSON.optString("middle_name")));
        notifString = notifString.replaceAll(Pattern.quote("$FirstName"), Matcher.quoteReplacement(userJSON.optString("first_name")));
        notifString = notifString.replaceAll(Pattern.quote("$LoginName"), Matcher.quoteReplacement(userJSON.optString("login_name")));
        // $RequesterName is filled from first_name as well, not from a separate key.
        notifString = notifString.replaceAll(Pattern.quote("$RequesterName"), Matcher.quoteReplacement(userJSON.optString("first_name")));
        notifString = notifString.replaceAll(Pattern.quote("$ProductName"), Matcher.quoteReplacement(SDDataManager.getInstance().getProductName()));
        if(ServiceDeskUtil.isSCPLicense()) {
            // Under any other license, $ContactName stays in the text unchanged.
            notifString = notifString.replaceAll(Pattern.quote("$ContactName"), Matcher.quoteReplacement(userJSON.optString("name")));
        }

        String link = userJSON.optString("password_reset_link");
        // For example, link "L" becomes "<a href='L' rel='noopener noreferrer'>L</a>". On the
        // success-mail path there is no link, so the anchor is empty and appears only if the
        // template uses the placeholder.
        link = "<a href='"+link+"' rel='noopener noreferrer'>"+link+"</a>";
        // String.replace treats both arguments literally, so no quoting is needed here.
        notifString = notifString.replace("$PasswordResetLink", link);
        notifString = notifString.replaceAll(Pattern.quote("$LinkValidity"), userJSON.optString("link_validity"));
        // Only log parsed text that carries neither the reset link nor the login name
        if(!originalString.contains("$PasswordResetLink") && !originalString.contains("$LoginName")) {
            logger.log(Level.FINE,"Return value for parsed string : {0}", notifString);
        }
        return notifString;
    }

    public void stopTask() {
        // Only logs, since the task keeps no running state to stop.
        logger.log(Level.INFO, "PasswordResetNotificationTask.stopTask()");
    }

}
