package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One batch of assets (by name or IP address) scanned through Endpoint Central. Endpoint Central
 * answers which assets it scans and which it cannot (excluded, scan disabled, down, without agent,
 * not managed); the ones it cannot scan get failed scan jobs of the scan's token.
 */
public class SDPDCScanBundle {

    private final List<Object> identifiers;
    private final String scanType;
    private final String identifierType;
    private final String auditToken;
    private final String domainName;
    private final Long siteId;
    private final Long domainId;
    private final Long networkId;
    private final Boolean isAgentScan;
    private final Boolean isDCReady;
    private final String dcAPIKey;
    private final List<String> scanned = new ArrayList<>();
    private final List<String> excluded = new ArrayList<>();
    private final List<String> scanDisabled = new ArrayList<>();
    private final List<String> down = new ArrayList<>();
    private final List<String> agentNotInstalled = new ArrayList<>();
    private final List<Object> nonDCAssets = new ArrayList<>();

    public SDPDCScanBundle(List<Object> identifiers, String scanType, String identifierType, String auditToken, String domainName, Long siteId, Long domainId,
            Long networkId, Boolean isAgentScan, Boolean isDCReady, String dcAPIKey) {
        this.identifiers = new ArrayList<>(identifiers);
        this.scanType = scanType;
        this.identifierType = identifierType;
        this.auditToken = auditToken;
        this.domainName = domainName;
        this.siteId = siteId;
        this.domainId = domainId;
        this.networkId = networkId;
        this.isAgentScan = isAgentScan;
        this.isDCReady = isDCReady;
        this.dcAPIKey = dcAPIKey;
    }

    private static void fill(List<String> list, JSONObject response, String key) {
        JSONArray array = response.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.get(i).toString());
        }
    }

    /** Asks Endpoint Central to scan the batch; without Endpoint Central every asset is one it does not manage. */
    public void launchDCScan() throws Exception {
        if (!Boolean.TRUE.equals(isDCReady)) {
            nonDCAssets.addAll(identifiers);
            return;
        }
        JSONObject request = new JSONObject().put(identifierType, new JSONArray(identifiers)).put("scan_type", scanType).put("audit_token", auditToken)
                .put("domain_name", domainName).put("site_id", siteId).put("domain_id", domainId).put("network_id", networkId).put("is_agent_scan", isAgentScan);
        JSONObject response = DCAPIChannel.getInstance().commonAPICallDesktopCentral("/api/" + DCAPIChannel.desktopCentralAPIVersion + "/inventory/scancomputers", true, request.toString())
                .getJSONObject("message_response");
        fill(scanned, response, "scanned");
        fill(excluded, response, "excluded");
        fill(scanDisabled, response, "scan_disabled");
        fill(down, response, "down");
        fill(agentNotInstalled, response, "agent_not_installed");
        List<String> managed = new ArrayList<>(scanned);
        managed.addAll(excluded);
        managed.addAll(scanDisabled);
        managed.addAll(down);
        managed.addAll(agentNotInstalled);
        for (Object identifier : identifiers) {
            if (!managed.contains(identifier.toString())) {
                nonDCAssets.add(identifier);
            }
        }
    }

    private boolean failJobs(List<String> assets, String remarks) throws Exception {
        DataObject token = DataAccess.get("AuditTokens", new Criteria(Column.getColumn("AuditTokens", "AUDITTOKEN"), auditToken, QueryConstants.EQUAL));
        if (token.isEmpty()) {
            return false;
        }
        Map<String, Long> resources = new LinkedHashMap<>();
        for (String asset : assets) {
            resources.put(asset, null);
        }
        SDPJobManager.addJobs(resources, token.getFirstRow("AuditTokens").getLong("TOKENID"), null, "FAILED", remarks);
        return true;
    }

    public Boolean handleJobUpdateForAgentNotInstalledAssets() throws Exception {
        return failJobs(agentNotInstalled, "Agent not installed");
    }

    public Boolean handleJobUpdateForDownedAssets() throws Exception {
        return failJobs(down, "Device is down");
    }

    public Boolean handleJobUpdateForExcludeDevice() throws Exception {
        return failJobs(excluded, "Device excluded in Endpoint Central");
    }

    public Boolean handleJobUpdateForScanDisabledDevice() throws Exception {
        return failJobs(scanDisabled, "Scan disabled in Endpoint Central");
    }

    public boolean hasExcudeList() {
        return !excluded.isEmpty();
    }

    public List<String> getExcludeList() {
        return excluded;
    }

    public boolean hasScanDisabledList() {
        return !scanDisabled.isEmpty();
    }

    public List<String> getScanDisabledList() {
        return scanDisabled;
    }

    public List<Object> getNonDCAssets() {
        return nonDCAssets;
    }

    /** True when Endpoint Central manages the asset (it answered for it in this batch). */
    public Boolean isAssetInDC(Object identifier) {
        return identifiers.contains(identifier) && !nonDCAssets.contains(identifier);
    }
}
