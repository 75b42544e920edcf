/*
 * Carries per-request settings about a notification between the code that makes the request and
 * the code that reads them. All methods are plain getters and setters with no checks or side
 * effects. Every boolean starts false except moduleHistoryNeeded, which starts true, and every
 * string starts null.
 */
package com.calvodex.sdpod.v3api.notification;

/**
 * How a request that writes a notification (mail) should treat it: set by the code that makes the
 * request, read by the notification listener and handlers.
 */
public class NotificationTransientObject {

    private boolean inBoundedMail;
    /**
     * Holds null until set, and no value is checked.
     */
    private String sentimentAnalysisMode;
    private boolean skipSendNotification;
    private boolean skipSetVisibilityMode;
    private String threadedReason;
    private String inReplyTo;
    /**
     * This is the only flag that defaults to true, so history stays on unless a caller passes
     * false.
     */
    private boolean moduleHistoryNeeded = true;
    private boolean systemUserForSender;
    private boolean skipReplaceNotificationTypes;

    /**
     * With the "getIs" prefix, JavaBeans introspection reads this property as "isInBoundedMail",
     * not "inBoundedMail".
     */
    public boolean getIsInBoundedMail() {
        return inBoundedMail;
    }

    public void setIsInBoundedMail(boolean inBoundedMail) {
        this.inBoundedMail = inBoundedMail;
    }

    public String getSentimentAnalysisMode() {
        return sentimentAnalysisMode;
    }

    public void setSentimentAnalysisMode(String mode) {
        this.sentimentAnalysisMode = mode;
    }

    public boolean getSkipSendNotification() {
        return skipSendNotification;
    }

    public void setSkipSendNotification(boolean skip) {
        this.skipSendNotification = skip;
    }

    public boolean getSkipSetVisibilityMode() {
        return skipSetVisibilityMode;
    }

    public void setSkipSetVisibilityMode(boolean skip) {
        this.skipSetVisibilityMode = skip;
    }

    /**
     * The accessor keeps the underscore form, so bean introspection names the property
     * "threaded_reason", not after the threadedReason field.
     */
    public String getThreaded_reason() {
        return threadedReason;
    }

    public void setThreaded_reason(String reason) {
        this.threadedReason = reason;
    }

    public String getInReplyTo() {
        return inReplyTo;
    }

    public void setInReplyTo(String inReplyTo) {
        this.inReplyTo = inReplyTo;
    }

    /**
     * Returns true unless setIsModuleHistoryNeeded(false) was called.
     */
    public boolean getIsModuleHistoryNeeded() {
        return moduleHistoryNeeded;
    }

    public void setIsModuleHistoryNeeded(boolean needed) {
        this.moduleHistoryNeeded = needed;
    }

    public boolean getIsSystemUserForSender() {
        return systemUserForSender;
    }

    public void setIsSystemUserForSender(boolean systemUser) {
        this.systemUserForSender = systemUser;
    }

    public boolean getSkipReplaceNotificationTypes() {
        return skipReplaceNotificationTypes;
    }

    public void setSkipReplaceNotificationTypes(boolean skip) {
        this.skipReplaceNotificationTypes = skip;
    }
}
