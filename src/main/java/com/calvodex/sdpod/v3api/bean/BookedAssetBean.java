package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of an asset booked under a booking item of an asset booking.
 */
public class BookedAssetBean extends EntityBeanObject {

    public Long getAssetId() {
        return refID("asset", null);
    }

    public void setAsset(AssetBean asset) {
        put("asset", asset);
    }

    public Long getBookingItemId() {
        return refID("booking_item", null);
    }

    public Long getAssetBookingId() {
        return refID("booking", null);
    }

    public void setAssetBooking(AssetBookingBean booking) {
        put("booking", booking);
    }
}
