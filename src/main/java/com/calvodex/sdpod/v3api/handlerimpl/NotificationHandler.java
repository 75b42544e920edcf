package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The handler of notifications: templates whose $field placeholders are filled from an entity.
 */
public class NotificationHandler extends DefaultEntityHandler {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{?([a-zA-Z_][a-zA-Z0-9_.]*)\\}?");

    public NotificationHandler(Entity entity) {
        super(entity);
    }

    /**
     * A notification added is mailed to its recipients (an approval's mail with its approval link), as the other
     * notifications are; its row keeps the recipients' addresses and the mail's message id.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        NotificationBean notifyBean = (NotificationBean) apiRequest.inputData.getCurrentBeanObject();
        String to = notifyBean.getEmailTOAsString();
        if (to != null && !to.isEmpty()) {
            Object mailDescription = apiRequest.getTransientValue("mail_desc_appvl_link");
            notifyBean.put("to", to);
            notifyBean.put("message_id", NotificationFactory.getInstance().sendMailNotification(to, notifyBean.optString("subject"),
                    mailDescription != null ? mailDescription.toString() : notifyBean.optString("description"), null, notifyBean.optString("content_type", "text/html")));
        }
        return super.convertToDO(apiRequest);
    }

    /** Puts the description and subject with each $field (or ${field.sub}) replaced by the bean's value. */
    public void replaceTemplateDollarVariables(String description, String subject, EntityBeanObject bean, JSONObject resultJson, String templateType, NotificationBean notifyBean, String mode) throws Exception {
        resultJson.put("description", replace(description, bean));
        resultJson.put("subject", replace(subject, bean));
    }

    private String replace(String text, EntityBeanObject bean) {
        if (text == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object cur = bean;
            for (String part : m.group(1).split("\\.")) {
                cur = cur instanceof JSONObject ? ((JSONObject) cur).opt(part) : null;
            }
            if (cur instanceof JSONObject) {
                JSONObject obj = (JSONObject) cur;
                cur = obj.has("name") ? obj.opt("name") : obj.opt("display_value");
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(cur == null || cur == JSONObject.NULL ? m.group() : cur.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
