package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

import org.json.JSONArray;

/**
 * The scan data of a scanned asset (SystemInfo, SoftwareInfo, ScanJobs rows) as links of its API
 * record.
 */
public class ScanDataAPIUtil {

    private static final ScanDataAPIUtil INSTANCE = new ScanDataAPIUtil();

    public static ScanDataAPIUtil getInstance() {
        return INSTANCE;
    }

    private static boolean has(String table, String column, Long id) throws Exception {
        return !DataAccess.get(table, new Criteria(Column.getColumn(table, column), id, QueryConstants.EQUAL)).isEmpty();
    }

    /** Adds the link to the asset's scan information when the asset was scanned. */
    public JSONArray processLinks(APIRequest apiRequest, JSONArray links) throws Exception {
        Long assetId = apiRequest.entityId;
        if (assetId != null && has("SystemInfo", "WORKSTATIONID", assetId)) {
            links.put(apiRequest.er.getLinkAsObject("scan_info", "/" + apiRequest.entity.getPluralName() + "/" + assetId + "/scan_info", EntityOperation.GET.getHttpMethod()));
        }
        return links;
    }

    /** Adds the links of the parts of the asset's scan information: system, software and scans. */
    public void getScanInfoLinks(APIRequest apiRequest, JSONArray links) throws Exception {
        Long assetId = apiRequest.entityId != null ? apiRequest.entityId : apiRequest.navigationInfo.getParentId();
        String base = "/" + (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null ? apiRequest.navigationInfo.getParentEntity().getPluralName() : apiRequest.entity.getPluralName()) + "/" + assetId;
        if (has("SystemInfo", "WORKSTATIONID", assetId)) {
            links.put(apiRequest.er.getLinkAsObject("system_info", base + "/system_info", EntityOperation.GET.getHttpMethod()));
        }
        if (has("SoftwareInfo", "WORKSTATIONID", assetId)) {
            links.put(apiRequest.er.getLinkAsObject("software", base + "/software", EntityOperation.GET.getHttpMethod()));
        }
        DataObject resource = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, QueryConstants.EQUAL));
        if (!resource.isEmpty() && !DataAccess.get("ScanJobs", new Criteria(Column.getColumn("ScanJobs", "RESOURCENAME"), resource.getFirstValue("Resources", "RESOURCENAME"), QueryConstants.EQUAL)).isEmpty()) {
            links.put(apiRequest.er.getLinkAsObject("scan_jobs", base + "/scan_jobs", EntityOperation.GET.getHttpMethod()));
        }
    }

    /** A virtual machine whose platform was cleared is no longer hosted: its VMHosts row goes. */
    public void handleVMPlatformUpdate(Long resourceId) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL));
    }
}
