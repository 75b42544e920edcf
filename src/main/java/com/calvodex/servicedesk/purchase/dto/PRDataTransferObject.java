package com.calvodex.servicedesk.purchase.dto;

import com.calvodex.framework.dto.DataTransferObject;

/**
 * The outcome of adding or changing a purchase request, with the request's id.
 */
public class PRDataTransferObject extends DataTransferObject {

    private final Long requestId;

    public PRDataTransferObject(Integer statusCode, String message, Long requestId) {
        super(statusCode, message);
        this.requestId = requestId;
    }

    public Long getRequestId() {
        return requestId;
    }
}
