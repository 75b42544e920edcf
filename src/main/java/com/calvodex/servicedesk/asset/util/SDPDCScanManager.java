/*
 * Splits a list of machine identifiers into SDPDCScanBundle batches of at most 25. Every batch
 * shares the same scan type, audit token, site/domain/network ids, DC flags and key. Each
 * operation is then fanned out across the bundles in list order. For "Group Scan", entries
 * accepted as IP addresses are converted and put into one extra bundle typed "resource_ips".
 * handleDomainScan runs the DC scan, the downed, excluded and scan-disabled job updates, and
 * finally the agent-not-installed update.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.discovery.IpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPDCScanManager {

	private Logger logger = Logger.getLogger(SDPDCScanManager.class.getName());
	
	/**
	 * Upper bound on identifiers per bundle.
	 */
	private static final Integer BREAKDOWN_COUNT = 25;
	
	public ArrayList<SDPDCScanBundle> bundleList;
	private String domainName;
	private String scanType;
	private String auditToken;
	private Long siteId = null;
	private Long domainId = null;
	private Long networkId = null;
	private String dcAPIKey = null;
	private Boolean hasExcludeList = false ;
	private Boolean hasScanDisabledList = false;
	private boolean isDCReady = false; 
	
	public SDPDCScanManager(List<Object> identifierList, String scanType, String identifierType, String auditToken,String domName, Long siteId, Long domainId, Long networkId,Boolean isAgentScan,Boolean isDCReady,String dcAPIKey) throws Exception {
		
		if(domName != null) {
			this.domainName = domName;	
		}

		this.scanType = scanType;
		this.auditToken = auditToken;
		this.siteId = siteId;
		this.domainId = domainId;
		this.networkId = networkId;
		this.bundleList = new ArrayList<SDPDCScanBundle>();
		this.dcAPIKey = dcAPIKey;
		
		// When the flag is false the field keeps its default of false and only a log line is
		// written.
		if(isDCReady) {
			this.isDCReady = isDCReady;
		}
		else {
			logger.log(Level.INFO, "DC is not configured/reachable");
		}
		
		List<Object> ipList = new ArrayList<Object>();
		// Every entry must be a String here or the cast fails. Valid IPs go to ipList in converted
		// form and all other names go to newList.
		if("Group Scan".equals(scanType)) {
			List<Object> newList = new ArrayList<>();
			for(int index=0; index<identifierList.size(); index++) {
				String wsName = (String)identifierList.get(index);
				if(ScanUtil.getInstance().isValidIp(wsName)) {
					ipList.add(IpUtil.getAddrLong(wsName));
				}
				else {
					newList.add(wsName);
				}
			}
			// Only the local reference is replaced, so the caller's list is left unchanged.
			identifierList = newList;
		}
		
		// The count covers names only, while the log adds the IPs held aside.
		int totalMachineCount = identifierList.size();
		logger.log(Level.INFO, "Total machine count: {0}", (totalMachineCount+ipList.size()));

		// Trace for 60 names: [0,25), then [25,50), then min=50 and max=75 covers the copied tail
		// [50,60). For 51 names the tail is the single element at index 50, taken through the
		// minIndex==total-1 branch.
		if(totalMachineCount > BREAKDOWN_COUNT) {
			int minIndex = 0;
			int maxIndex = BREAKDOWN_COUNT;
			
			while(maxIndex < totalMachineCount) {
				
				// Full batches are subList views backed by identifierList, whereas the tail
				// bundles receive copied lists.
				List<Object> subList = identifierList.subList(minIndex, maxIndex);
				bundleList.add(new SDPDCScanBundle(subList, this.scanType, identifierType, this.auditToken, domainName, this.siteId, this.domainId, this.networkId, isAgentScan, this.isDCReady, this.dcAPIKey));

				minIndex = minIndex + BREAKDOWN_COUNT;
				maxIndex = maxIndex + BREAKDOWN_COUNT;
				
				if(minIndex==(totalMachineCount-1)) {
					List<Object> subLists = new ArrayList<Object>();
					subLists.add(identifierList.get(totalMachineCount-1));
					bundleList.add(new SDPDCScanBundle(subLists, this.scanType, identifierType, this.auditToken, domainName, this.siteId, this.domainId, this.networkId, isAgentScan, this.isDCReady, this.dcAPIKey));
				}
				else if(maxIndex >= totalMachineCount) {
					List<Object> subLists = new ArrayList<Object>();
					subLists.addAll(identifierList.subList(minIndex, totalMachineCount));
					bundleList.add(new SDPDCScanBundle(subLists, this.scanType, identifierType, this.auditToken, domainName, this.siteId, this.domainId, this.networkId, isAgentScan, this.isDCReady, this.dcAPIKey));
				}
			}
		}
		else {
			// 25 or fewer names, including zero, produce exactly one bundle, which may be empty.
			bundleList.add(new SDPDCScanBundle(identifierList, this.scanType, identifierType, this.auditToken, domainName, this.siteId, this.domainId, this.networkId, isAgentScan, this.isDCReady, this.dcAPIKey));
		}
		
		// All IPs go into one bundle, appended last, and are not split into batches of 25.
		if("Group Scan".equals(scanType) && ipList.size() >0) {
			bundleList.add(new SDPDCScanBundle(ipList, this.scanType, "resource_ips", this.auditToken, domainName, this.siteId, this.domainId, this.networkId, isAgentScan, this.isDCReady, this.dcAPIKey));
		}
	}
	
	public String getScanType() {
		return this.scanType;
	}
	
	public String getAudiToken() {
		return this.auditToken;
	}
	
	public Long getSiteId() {
		return this.siteId;
	}
	
	public void handleDomainScan() throws Exception{
		handleDCManagedScan();
		handleJobUpdateForAgentNotInstalledAssets();
	}

	/**
	 * The Boolean results are discarded, so a false from one step does not stop the next. Only
	 * exceptions end the sequence.
	 */
	public void handleDCManagedScan() throws Exception{
		
		handleDCScan();
		handleJobUpdateForDownedAssets();
		handleJobUpdateForExcludeDevice();
		handleJobUpdateForScanDisabledDevice();
	}
	
	/**
	 * Launches the bundles one after another in the order they were created.
	 */
	public void handleDCScan() throws Exception{
		
		List<SDPDCScanBundle> scanBundles = getAllBundles();
		for(int i=0; i<scanBundles.size(); i++){
			scanBundles.get(i).launchDCScan();
		}
	}
	
	/**
	 * Stops at the first bundle that returns false, and any bundles after it are not processed.
	 * The three job-update methods below follow the same pattern.
	 */
	public Boolean handleJobUpdateForAgentNotInstalledAssets() throws DataAccessException, Exception {
		
		List<SDPDCScanBundle> scanBundles = getAllBundles();
		for(int i=0; i<scanBundles.size(); i++){
			Boolean status = scanBundles.get(i).handleJobUpdateForAgentNotInstalledAssets();
			if(status) {
				continue;
			}
			else {
				logger.log(Level.SEVERE, "Failed to schedule jobs for a sdp dc scan bundle!!!!!");
				return false;
			}
		}
		return true;
	}
	
	public Boolean handleJobUpdateForDownedAssets() throws DataAccessException, Exception {
		
		List<SDPDCScanBundle> scanBundles = getAllBundles();
		for(int i=0; i<scanBundles.size(); i++){
			Boolean status = scanBundles.get(i).handleJobUpdateForDownedAssets();
			if(status) {
				continue;
			}
			else {
				logger.log(Level.SEVERE, "Failed to schedule jobs for a sdp dc scan bundle!!!!!");
				return false;
			}
		}
		return true;
	}
	
	public Boolean handleJobUpdateForExcludeDevice() throws DataAccessException, Exception {
		List<SDPDCScanBundle> scanBundles = getAllBundles();
		for(int i=0; i<scanBundles.size(); i++){
			Boolean status = scanBundles.get(i).handleJobUpdateForExcludeDevice();
			if(status) {
				continue;
			}
			else {
				logger.log(Level.SEVERE, "Failed to schedule jobs for a sdp dc scan bundle!!!!!");
				return false;
			}
		}
		return true;
	}
	
	public Boolean handleJobUpdateForScanDisabledDevice() throws DataAccessException, Exception {
		
		List<SDPDCScanBundle> scanBundles = getAllBundles();
		for(int i=0; i<scanBundles.size(); i++){
			Boolean status = scanBundles.get(i).handleJobUpdateForScanDisabledDevice();
			if(status) {
				continue;
			}
			else {
				logger.log(Level.SEVERE, "Failed to schedule jobs for a sdp dc scan bundle!!!!!");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Only bundles reporting an exclude list contribute, and duplicates across bundles are kept.
	 */
	public ArrayList<String> getExcludeList(){
		List<SDPDCScanBundle> scanBundles = getAllBundles();
		ArrayList<String> returnList = new ArrayList<String>();
		for(int i=0; i<scanBundles.size(); i++){
			if(scanBundles.get(i).hasExcudeList()) {
				returnList.addAll(scanBundles.get(i).getExcludeList());
			}
		}
		return returnList;
	}
	
	public ArrayList<String> getScanDisabledList(){
		
		List<SDPDCScanBundle> scanBundles = getAllBundles();
		ArrayList<String> returnList = new ArrayList<String>();
		for(int i=0; i<scanBundles.size(); i++){
			if(scanBundles.get(i).hasScanDisabledList()) {
				returnList.addAll(scanBundles.get(i).getScanDisabledList());
			}
		}
		return returnList;
	}
	
	/**
	 * Concatenates every bundle's list in bundle order.
	 */
	public ArrayList<Object> getNonDCAssets(){
		
		List<SDPDCScanBundle> scanBundles = getAllBundles();
		ArrayList<Object> returnList = new ArrayList<Object>();
		for(int i=0; i<scanBundles.size(); i++){
			returnList.addAll(scanBundles.get(i).getNonDCAssets());
		}
		return returnList;
	}
	
	/**
	 * Returns the live list, so changes made by a caller show up in this manager.
	 */
	public List<SDPDCScanBundle> getAllBundles(){
		return this.bundleList;
	}
	
	/**
	 * True as soon as any bundle reports the identifier. The identifier is passed through
	 * unchanged.
	 */
	public Boolean isAssetInDC(Object identifier) {
		for(int i=0; i<bundleList.size();i++) {
			SDPDCScanBundle bundle = bundleList.get(i); 
			Boolean status = bundle.isAssetInDC(identifier);
			if(status) {
				return true;
			}
		}
		
		return false;
	}
}
