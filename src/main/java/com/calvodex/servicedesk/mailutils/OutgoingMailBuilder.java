/*
 * Collects the mail fields through chained setters that each return the builder, and build turns
 * them into an OutgoingMail.
 */
package com.calvodex.servicedesk.mailutils;

/**
 * Builds an OutgoingMail.
 */
public class OutgoingMailBuilder {

    String toAddress;
    String title;
    String description;
    /**
     * Default when setContentType is not called; OutgoingMail appends the UTF-8 charset itself.
     */
    String contentType = "text/plain";
    boolean hasBase64InlineImage;
    boolean systemNotification;

    public OutgoingMailBuilder setToAddress(String toAddress) {
        this.toAddress = toAddress;
        return this;
    }

    public OutgoingMailBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public OutgoingMailBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public OutgoingMailBuilder setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public OutgoingMailBuilder setHasBase64InlineImage(boolean hasBase64InlineImage) {
        this.hasBase64InlineImage = hasBase64InlineImage;
        return this;
    }

    public OutgoingMailBuilder setSystemNotification(boolean systemNotification) {
        this.systemNotification = systemNotification;
        return this;
    }

    public OutgoingMail build() {
        // The recipient is the only required field: a null or blank address fails here, before any
        // connection is made, while null title or description are allowed.
        if (toAddress == null || toAddress.trim().isEmpty()) {
            throw new IllegalStateException("A mail needs a to address");
        }
        return new OutgoingMail(this);
    }
}
