package com.calvodex.sdpod.v3api.notification;

/**
 * How a request that writes a notification (mail) should treat it: set by the code that makes the
 * request, read by the notification listener and handlers.
 */
public class NotificationTransientObject {

    private boolean inBoundedMail;
    private String sentimentAnalysisMode;
    private boolean skipSendNotification;
    private boolean skipSetVisibilityMode;
    private String threadedReason;
    private String inReplyTo;
    private boolean moduleHistoryNeeded = true;
    private boolean systemUserForSender;
    private boolean skipReplaceNotificationTypes;

    public boolean getIsInBoundedMail() {
        return inBoundedMail;
    }

    public String getSentimentAnalysisMode() {
        return sentimentAnalysisMode;
    }

    public boolean getSkipSendNotification() {
        return skipSendNotification;
    }

    public boolean getSkipSetVisibilityMode() {
        return skipSetVisibilityMode;
    }

    public String getThreaded_reason() {
        return threadedReason;
    }

    public void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    public void setIsModuleHistoryNeeded(boolean needed) {
        this.moduleHistoryNeeded = needed;
    }

    public void setIsSystemUserForSender(boolean systemUser) {
        this.systemUserForSender = systemUser;
    }

    public void setSkipReplaceNotificationTypes(boolean skip) {
        this.skipReplaceNotificationTypes = skip;
    }
}
