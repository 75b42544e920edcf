package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Which vendor offers which service ("ServiceVendor": SERVICEVENDORID, VENDORID, SERVICEINFOID);
 * services are "ServiceDefinition" (SERVICEID, NAME), vendors "VendorDefinition" (VENDORID, NAME).
 */
public class VendorServicesUtil {

    private static VendorServicesUtil instance;

    public static synchronized VendorServicesUtil getInstance() {
        if (instance == null) {
            instance = new VendorServicesUtil();
        }
        return instance;
    }

    /** The associations matching each given value (vendor, service, association id); null values match all. */
    public DataObject getAssociatedVendorServiceDO(Long vendorId, Long serviceId, Long associationId) throws Exception {
        Criteria criteria = null;
        Object[][] filters = {{"VENDORID", vendorId}, {"SERVICEINFOID", serviceId}, {"SERVICEVENDORID", associationId}};
        for (Object[] filter : filters) {
            if (filter[1] != null) {
                Criteria c = new Criteria(Column.getColumn("ServiceVendor", (String) filter[0]), filter[1], QueryConstants.EQUAL);
                criteria = criteria == null ? c : criteria.and(c);
            }
        }
        return DataAccessUtil.getInstance().get("ServiceVendor", criteria);
    }

    /** The id of the input's object under the key, given by "id" or by "name". */
    private static Long inputId(APIRequest apiRequest, String key, String table, String idColumn) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON();
        JSONObject ref = input == null ? null : input.optJSONObject(key);
        if (ref == null) {
            return null;
        }
        if (ref.has("id") && !ref.isNull("id")) {
            return ref.getLong("id");
        }
        DataObject dataObject = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "NAME"), ref.optString("name"), QueryConstants.EQUAL, false));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(table).getLong(idColumn);
    }

    private static APIResult unassociated(String name, String table, String idColumn, String associatedColumn, DataObject associations, Criteria extra) throws Exception {
        Set<Long> associated = new HashSet<>();
        Iterator<Row> it = associations.getRows("ServiceVendor");
        while (it.hasNext()) {
            associated.add(it.next().getLong(associatedColumn));
        }
        JSONArray result = new JSONArray();
        Iterator<Row> rows = DataAccessUtil.getInstance().get(table, extra).getRows(table);
        while (rows.hasNext()) {
            Row row = rows.next();
            if (!associated.contains(row.getLong(idColumn))) {
                result.put(new JSONObject().put("id", row.getLong(idColumn)).put("name", row.getString("NAME")));
            }
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name, false);
        er.setData(result);
        return new APIResult(er);
    }

    /** The services the vendor of the input ("vendor") does not offer yet. */
    public APIResult getUnassociatedServicesforVendor(APIRequest apiRequest) throws Exception {
        Long vendorId = inputId(apiRequest, "vendor", "VendorDefinition", "VENDORID");
        return unassociated("get_unassociated_services", "ServiceDefinition", "SERVICEID", "SERVICEINFOID", getAssociatedVendorServiceDO(vendorId, null, null), null);
    }

    /** The vendors (not deleted) that do not offer the service of the input ("service") yet. */
    public APIResult getUnassociatedVendorsforService(APIRequest apiRequest) throws Exception {
        Long serviceId = inputId(apiRequest, "service", "ServiceDefinition", "SERVICEID");
        return unassociated("get_unassociated_vendors", "VendorDefinition", "VENDORID", "VENDORID", getAssociatedVendorServiceDO(null, serviceId, null),
                new Criteria(Column.getColumn("VendorDefinition", "ISDELETED"), false, QueryConstants.EQUAL));
    }
}
