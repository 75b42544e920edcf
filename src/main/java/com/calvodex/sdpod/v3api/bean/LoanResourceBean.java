/*
 * Reads a loan resource's referred asset and loan, its comments, its return flag and its loan
 * period from the bean's JSON.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * Bean of one loaned asset of a loan.
 */
public class LoanResourceBean extends EntityBeanObject {

    public JSONObject getAsset() {
        return optJSONObject("asset");
    }

    public JSONObject getLoan() {
        return optJSONObject("loan");
    }

    public String getComments() {
        return optString("comments", null);
    }

    /**
     * False when the key is absent.
     */
    public boolean getIsReturned() {
        return optBoolean("is_returned", false);
    }

    /**
     * Both period getters accept {"value": n} or a bare number, and give null when unset.
     */
    public Long getLoanStartDateValue() {
        return getDateTimeValue("start_time");
    }

    public Long getLoanEndDateValue() {
        return getDateTimeValue("end_time");
    }
}
