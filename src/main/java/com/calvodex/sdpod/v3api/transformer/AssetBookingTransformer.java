/*
 * Sets an asset booking's display name to the names of its booked product types, but only for
 * client requests that ask for all fields or for product_type. The names are read from a cache
 * keyed by booking id. On a miss, one query loads every booking with its items and active
 * component types, a name list is cached for each booking found, and the cache is read again. The
 * list is copied into a JSON array, and the base transformer then runs for every request.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.AssetBookingBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;

public class AssetBookingTransformer extends DefaultEntityTransformer {
    public AssetBookingTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        if(APIContext.getAPIRequest().requestPolicy.fromClient){
            // A null required-field list means every field is wanted, so the product types are
            // filled in then too.
            if(listInfo != null && ((listInfo.getRequiredFields() == null) || (listInfo.getRequiredFields() != null && listInfo.getRequiredFields().contains("product_type")))) {
                AssetBookingBean bean = (AssetBookingBean)entityJSON;
                bean.setDisplayName(getProductTypeNames(bean.getId().toString()));
            }
        }
        // Runs whether or not the display name was set, so the base handling is never skipped.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
    }

    public JSONArray getProductTypeNames(String bookingId) {
        //used cacheutil to store the details
        Object cacheObj = CacheUtil.getFromCache("BOOKING_LISTVIEW_DATA",bookingId);
        if(cacheObj == null) {
            // These table names are passed with each cached entry written below.
            ArrayList tableNames = new ArrayList();
            tableNames.add("AssetBooking");
            tableNames.add("BookingItem");
            tableNames.add("ComponentType");

            String[] bookingIds = new String[]{"BOOKINGID"};
            String[] ptypeIds = new String[]{"PRODUCTTYPEID"};
            String[] statusIds = new String[]{"STATUSID"};
            String[] comptypeIds = new String[]{"COMPONENTTYPEID"};

            SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("AssetBooking"));
            // Left joins keep a booking in the join even when it has no item, type or status row,
            // before the criteria are applied.
            sQuery.addJoin(new Join("AssetBooking", "BookingItem", bookingIds, bookingIds, Join.LEFT_JOIN));
            sQuery.addJoin(new Join("BookingItem", "ComponentType", ptypeIds, comptypeIds, Join.LEFT_JOIN));
            // The status table is joined only so the filter can test its internal name; none of
            // its columns are selected.
            sQuery.addJoin(new Join("BookingItem", "AssetBookingStatus", statusIds, statusIds, Join.LEFT_JOIN));

            sQuery.addSelectColumn(Column.getColumn("AssetBooking", "BOOKINGID"));
            sQuery.addSelectColumn(Column.getColumn("BookingItem", "BOOKINGID"));
            sQuery.addSelectColumn(Column.getColumn("BookingItem", "ITEMID"));
            sQuery.addSelectColumn(Column.getColumn("BookingItem", "PRODUCTTYPEID"));
            sQuery.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
            sQuery.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"));

            // A missing status row gives a null internal name, so the first branch keeps items
            // that have no status as well as those not Canceled.
            Criteria cri = new Criteria(Column.getColumn("AssetBookingStatus", "INTERNAL_NAME"), null, QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn("AssetBookingStatus", "INTERNAL_NAME"), "Canceled", QueryConstants.NOT_EQUAL));
            Criteria visibleCri = new Criteria(Column.getColumn("ComponentType", "INACTIVE"), Boolean.valueOf(false), QueryConstants.EQUAL);
            // A row must have an active component type and pass the status test.
            sQuery.setCriteria(visibleCri.and(cri));

            try {
                DataObject daOb = DataAccessUtil.getInstance().get(sQuery);
                if (!daOb.isEmpty()) {
                    // The query has no booking id filter, so this loop fills the cache for every
                    // booking returned, not only the one asked for.
                    Iterator itr = daOb.getRows("AssetBooking");
                    while (itr.hasNext()) {
                        Row row = (Row) itr.next();
                        Long id = row.getLong("BOOKINGID");
                        String idStr = id.toString();

                        ArrayList product_types = new ArrayList();
                        Criteria itemCri = new Criteria(Column.getColumn("BookingItem", "BOOKINGID"), id, QueryConstants.EQUAL);
                        // Items are filtered in memory from the fetched DataObject rather than by
                        // a new query.
                        Iterator itemItr = daOb.getRows("BookingItem", itemCri);
                        while (itemItr.hasNext()) {
                            Row itemRow = (Row) itemItr.next();
                            Long typeId = itemRow.getLong("PRODUCTTYPEID");
                            Criteria pTypeCri = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), typeId, QueryConstants.EQUAL);
                            Iterator ptypeItr = daOb.getRows("ComponentType", pTypeCri);
                            while (ptypeItr.hasNext()) {
                                Row ptypeRow = (Row) ptypeItr.next();
                                String pType = ptypeRow.getString("COMPONENTTYPENAME");
                                // Keeps one copy of each name in first-seen order; two items of
                                // the same type, for example, add one name.
                                if(!product_types.contains(pType)) {
                                    product_types.add(pType);
                                }
                            }
                        }
                        CacheUtil.addToCache("BOOKING_LISTVIEW_DATA", idStr, product_types, tableNames);
                    }
                }
            } catch (Exception e) {
                // A failure is only logged; the cache is still read again below, and if no entry
                // exists an empty array is returned.
                LOGGER.log(Level.SEVERE, "Exception while getting booking listview producttypes: ", e);
            }
            // Still null when the requested booking had no rows passing the criteria.
            cacheObj = CacheUtil.getFromCache("BOOKING_LISTVIEW_DATA",bookingId);
        }
        ArrayList type_names = (ArrayList)cacheObj;
        JSONArray display_names = new JSONArray();
        // A null or empty list gives an empty JSON array, so callers never receive null.
        if (type_names != null && type_names.size() > 0) {
            int len = type_names.size();
            for (int i = 0; i < len; i++) {
                display_names.put(type_names.get(i));
            }
        }
        return display_names;
    }
}
