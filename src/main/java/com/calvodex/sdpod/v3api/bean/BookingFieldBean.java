package com.calvodex.sdpod.v3api.bean;

/**
 * Bean of a booking field: a field of a product type shown when booking.
 */
public class BookingFieldBean extends EntityBeanObject {

    public String getFieldName() {
        return optString("field_name", null);
    }

    public String getGroupName() {
        return optString("group_name", null);
    }

    public Long getProductTypeId() {
        return refID("product_type", null);
    }

    public void setProductType(AssetModuleBean productType) {
        put("product_type", productType);
    }

    public void setDisplayName(String displayName) {
        put("display_name", displayName);
    }
}
