/*
 * Wraps one booking item's fields (criteria, product type, booked assets, booking, counts, status
 * and order) as typed getters and setters over keys of the inherited entity object. Getters use
 * opt lookups, so a missing key gives null or a default rather than an exception. getProductType
 * is the only method that calls outside the object. When the product type has a name but no id, it
 * resolves the id through AssetUtil and writes it back, so getProductTypeId then sees it.
 */
package com.calvodex.sdpod.v3api.bean;

import com.adventnet.servicedesk.asset.util.AssetUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingItemBean extends EntityBeanObject {

	private static final Logger LOGGER = Logger.getLogger(BookingItemBean.class.getName());
	
	public BookingItemBean() {
		super();
	}
	
	public JSONObject getCriteria() {
		return optJSONObject("criteria");
	}
	
	public void setCriteria(JSONObject criteria) {
		put("criteria",criteria);
	}
	
	/**
	 * Expects product_type to hold a JSON object; returns null when it does not.
	 */
	public String getEntityName() {
		JSONObject productType = optJSONObject("product_type");
		return productType != null ? productType.optString("entity_name") : null;
	}

	public JSONArray getAssets() {
		return optJSONArray("booked_assets");
	}
	
	/**
	 * Returns the ID of ProductType
	 * @return ProductTypeId
	 */
	public Long getProductTypeId(){
	
		Long id = null;
		// Goes through getProductType, so this call may run the name-to-id lookup and store its
		// result on the product type object.
		ProductTypeBean bean = getProductType();
		if (bean != null) {
			id = bean.getId();
		}
		return id;
	}

	/**
	 * Returns the ProductTypeBean
	 * @return ProductTypeBean
	 */
	public ProductTypeBean getProductType(){
		ProductTypeBean bean = null;
		if (has("product_type")) {
			bean = (ProductTypeBean)optJSONObject("product_type");
			// Only a product type given by name without an id is resolved. The found id is written
			// back, so a later call skips the lookup. If the lookup throws, the error is logged
			// and the bean is returned without an id.
			if (bean != null && !bean.has("id") && bean.has("name")) {
				Long productTypeId = null;
				try {
					productTypeId = AssetUtil.getInstance().getComponentTypeId(bean.getName(), false);
					bean.setId(productTypeId);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while getting booking ProductType details for name: " + bean.getName(), e);
				}
				
			}
		}
		return bean;
	}
	
	
	
	/**
	 * Returns the AssetBookingBean
	 * @return AssetBookingBean
	 */
	public AssetBookingBean getBooking(){
		return (AssetBookingBean)optJSONObject("booking");
	}
	
	public Long getBookingID() {
		// Returns null when there is no booking object. org.json's optLong gives 0 when it has no id, so 0 rather
		// than null comes back.
		JSONObject booking = optJSONObject("booking");
		return booking != null ? Long.valueOf(booking.optLong("id")) : null;
	}
	
	public int getCount() {
		return optInt("total_count");
	}
	public int getLoanedCount() {
		return optInt("loaned_count");
	}

	public void setCount(int count) {
		put("total_count",count);
	}
	
	public void setBookedAssets(JSONArray bookedAssets) {
		put("booked_assets",bookedAssets);
	}
	
	
	public String getStatusName() {
		String statusname = null;
		JSONObject status = optJSONObject("status");
		// Each status getter gives null when status is absent or lacks the requested key.
		if (status != null && status != JSONObject.NULL) {
			if (status.has("name")) {
				statusname = status.optString("name");
			}
		}
		return statusname;
	}

	public Long getStatusId() {
		Long statusId = null;
		JSONObject status = optJSONObject("status");
		if (status != null && status != JSONObject.NULL) {
			// The has check keeps a missing id as null, while a present but non-numeric id comes
			// back as 0 from org.json's optLong.
			if (status.has("id")) {
				statusId = status.optLong("id");
			}
		}
		return statusId;
	}

	public String getInternalStatusName() {
		String statusname = null;
		JSONObject status = optJSONObject("status");
		if (status != null && status != JSONObject.NULL) {
			if (status.has("internal_name")) {
				statusname = status.optString("internal_name");
			}
		}
		return statusname;
	}
	
	public void setStatus(EntityBeanObject status) {
		// Stored under the same status key that the three status getters read.
		put("status", status);
	}

	public void setOrderNo(int orderno) {
		put("order",orderno);
	}
}
