package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * Bean of a purchase order; its status is a referred status whose name is returned.
 */
public class PurchaseOrderBean extends EntityBeanObject {

    public String getStatus() {
        Object status = opt("status");
        return status instanceof JSONObject ? ((JSONObject) status).optString("name", null) : optString("status", null);
    }
}
