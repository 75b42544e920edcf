/*
 * Reads and writes an asset loan record held as JSON. References (booking, the loaned_to user,
 * site and department) go through refID and setRef, while plain values such as comments, status
 * and custom_id are put or read by key. The start, end and extended-to times each have two
 * readers: one gives the raw JSON object and one gives the Long from getDateTimeValue.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean of an asset loan: loaned_to user, loaned_assets, start_time/end_time/extended_to, status, site.
 */
public class AssetLoanBean extends EntityBeanObject {

    public Long getBookingId() {
        return refID("booking", null);
    }

    public String getComments() {
        return optString("comments", null);
    }

    public JSONObject getLoanStart() {
        return optJSONObject("start_time");
    }

    public Long getLoanStartDateValue() {
        return getDateTimeValue("start_time");
    }

    public JSONObject getLoanEnd() {
        return optJSONObject("end_time");
    }

    public Long getLoanEndDateValue() {
        return getDateTimeValue("end_time");
    }

    public JSONObject getExtendedTo() {
        return optJSONObject("extended_to");
    }

    public void setExtendedTo(JSONObject extendedTo) {
        put("extended_to", extendedTo);
    }

    public Long getExtendedToValue() {
        return getDateTimeValue("extended_to");
    }

    public JSONArray getLoanedAssets() {
        return optJSONArray("loaned_assets");
    }

    public JSONObject getLoanedToUser() {
        return optJSONObject("loaned_to");
    }

    public Long getUserID() {
        // The borrower's id is read from the loaned_to reference, not from a user key.
        return refID("loaned_to", null);
    }

    public Long getSiteID() {
        return refID("site", null);
    }

    public void setSite(Long siteID) {
        setRef("site", siteID);
    }

    public void setDepartment(Long departmentID) {
        setRef("department", departmentID);
    }

    public String getStatus() {
        return optString("status", null);
    }

    public void setStatus(String status) {
        put("status", status);
    }

    public void setCustomId(Long customID) {
        // custom_id is put as a raw value, not as a reference.
        put("custom_id", customID);
    }
}
