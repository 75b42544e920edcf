/*
 * Validates and prepares booking items that reserve loanable assets for an asset booking.
 * checkAndFillRefEntityIDs turns a status given only by internal name into a status reference
 * before the inherited reference filling runs. validate checks the item's criteria against its
 * product type on non-add operations, then runs the inherited checks with the criteria taken off
 * the bean. On add, preProcess reloads the parent booking's time window, user and site, lets
 * createBookedAsset pick matching loanable assets, and then rewrites the criteria through
 * AssetBookingUtil.getCriteriaWithName.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.BookedAssetBean;
import com.calvodex.sdpod.v3api.bean.BookingItemBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssetBookingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingItemValidator extends DefaultEntityValidator {
    public BookingItemValidator(Entity entity) {
        super(entity);
    }
    /**
     * The status lookup happens before the inherited reference filling, so the status is already
     * on the bean when that runs; an explicit status ID skips the lookup.
     */
    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean,APIRequest req)throws Exception {
        BookingItemBean bean = (BookingItemBean)newBean;
        if(bean.getInternalStatusName()!=null&&bean.getStatusId()==null){
            String statusname = bean.getInternalStatusName();
            // Only the first asset_booking_status found for the internal_name = value search is
            // used; if none match, optJSONObject(0) gives null and null is set as the status.
            JSONObject searchJSON = new JSONObject().put("field", "internal_name").put("value", statusname).put("condition", "=");
            JSONObject list_info = new JSONObject();
            list_info.put("search_criteria", searchJSON);
            EntityBeanObject status = (EntityBeanObject)SDPAPIUtil.getJSONArrayForEntity("asset_booking_status",list_info, null, false, false).optJSONObject(0);
            bean.setStatus(status);
        }
        super.checkAndFillRefEntityIDs(oldBean, newBean, req);
    }

    /**
     * Returns true without any check when the request policy skips basic validation; otherwise an
     * SDPAPIException with code 4001 on field criteria rejects criteria that isValidCriteria
     * refuses for the product type.
     */
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception {
        boolean isValid =false;
        if(req.requestPolicy.skipBasicValidation){
            isValid = true;
        }else {
            BookingItemBean bean = (BookingItemBean) currentBean;
            JSONObject criteria = bean.getCriteria();
            Long productTypeId = bean.getProductTypeId();
            if(!req.operation.equals(EntityOperation.ADD)){
                Boolean isValidCriteria = AssetBookingUtil.getInstance().isValidCriteria(criteria,productTypeId);
                if(!isValidCriteria){
                    throw new SDPAPIException("booking.criteria.invalid",4001,"criteria");
                }
            }
            // The criteria is taken off the bean while the inherited validation runs and is set
            // back after it returns, so the generic field checks never see it.
            bean.setCriteria(null);
            isValid = super.validate(diff, currentBean, req);
            bean.setCriteria(criteria);
        }
        return isValid;
    }

    /**
     * Acts only on add, and reads the operation from the request held in APIContext because no
     * request is passed in.
     */
    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        BookingItemBean bean = (BookingItemBean)currentBean;
        APIRequest req = APIContext.getAPIRequest();
        if(req.operation.equals(EntityOperation.ADD))
        {
            AssetBookingBean bookingBean = bean.getBooking();
            // The booking is reloaded by ID from its entity to get its start time, end time, user
            // and site, which the booked assets need.
            bookingBean = (AssetBookingBean) APIFrameworkUtil.getRefEntityPartialData(Entity.getByName(bookingBean.getEntityOrRelationName()),bookingBean.getId());
            long start = bookingBean.getStartTime();
            long end = bookingBean.getEndTime();
            Long userId = bookingBean.getUserID();
            Long siteId = bookingBean.getSiteID();
            bean = createBookedAsset(bean, userId, siteId, start, end);
            // The criteria is rewritten only after assets are chosen, so asset selection uses the
            // criteria as submitted.
            JSONObject criteria = AssetBookingUtil.getInstance().getCriteriaWithName(bean.getProductTypeId(), bean.getCriteria());
            bean.setCriteria(criteria);
        }
    }

    /**
     * Fetches loanable asset IDs for the user, time window, product type and criteria, and fails
     * with 4001 on total_count when fewer than the item's count come back; for example, a count of
     * 3 with 2 found fails, while a count of 3 with 5 found books the first 3.
     */
    public BookingItemBean createBookedAsset(BookingItemBean bean,Long userId,Long siteId,Long startTime,Long endTime) throws Exception
    {
        Long productTypeId = bean.getProductTypeId();
        JSONObject criteria = bean.getCriteria();
        int requiredCount = bean.getCount();
        JSONArray assetArray = AssetBookingUtil.getInstance().getLoanableAssets(userId,startTime,endTime,productTypeId,criteria,requiredCount);
        int availableCount = assetArray.length();
        JSONArray bookedAssets = new JSONArray();
        if(availableCount<requiredCount){
            throw new SDPAPIException("booking.count.failure", 4001,"total_count");
        }
        for(int i=0;i<requiredCount;i++){
            // Each entry is read as an asset ID; the booked_asset links the item's booking to a
            // new asset_asset bean that holds only that ID.
            Long resourceId = assetArray.optLong(i);
            AssetBean assetJSON = (AssetBean)EntityBeanObject.getNewBeanObject(Entity.getByName("asset_asset"));
            assetJSON.setId(resourceId);
            BookedAssetBean assetbean = (BookedAssetBean)EntityBeanObject.getNewBeanObject(Entity.getByName("booked_asset"));
            assetbean.setAssetBooking(bean.getBooking());
            assetbean.setAsset(assetJSON);
            bookedAssets.put(assetbean);
        }
        // Sets the built array as the item's booked assets and returns the same bean that was
        // passed in.
        bean.setBookedAssets(bookedAssets);
        return bean;
    }
}
