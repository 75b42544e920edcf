/*
 * Holds the data of one approval action on a purchase request, for PurchaseFactory: the request,
 * approver and level that pick the approvals to act on, and the mail to send about it.
 */
package com.calvodex.servicedesk.purchase.form;

/**
 * An approval action on a purchase request, or the sending of one for approval.
 */
public class PurchaseApprovalForm {

    private Long requestId;
    private Long approverId;
    /**
     * When null, updatePRStatus acts on all of the approver's pending approvals at the level.
     */
    private Long approvalId;
    /**
     * The level number, which updatePRStatus compares with ApprovalLevel.level.
     */
    private Long approvalLevel;
    /**
     * The ApprovalLevel id, which sendApprovalNotification uses both to find the approvals and to
     * build the path.
     */
    private Long approvalLevelId;
    /**
     * Serves as both the approval comment and the mail body; null is sent as empty text.
     */
    private String description;
    /**
     * Recipients of the mail; a blank or null value means no mail even when enableMailNotify is
     * set.
     */
    private String mailIds;
    private String subject;
    private String module;
    /**
     * False unless set, so by default no mail is sent.
     */
    private boolean enableMailNotify;

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getApproverId() {
        return approverId;
    }

    public void setApproverId(Long approverId) {
        this.approverId = approverId;
    }

    public Long getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(Long approvalId) {
        this.approvalId = approvalId;
    }

    public Long getApprovalLevel() {
        return approvalLevel;
    }

    public void setApprovalLevel(Long approvalLevel) {
        this.approvalLevel = approvalLevel;
    }

    public Long getApprovalLevelId() {
        return approvalLevelId;
    }

    public void setApprovalLevelId(Long approvalLevelId) {
        this.approvalLevelId = approvalLevelId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMailIds() {
        return mailIds;
    }

    public void setMailIds(String mailIds) {
        this.mailIds = mailIds;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public boolean isEnableMailNotify() {
        return enableMailNotify;
    }

    public void setEnableMailNotify(boolean enableMailNotify) {
        this.enableMailNotify = enableMailNotify;
    }
}
