/*
 * Runs one SolarWinds connector scan for the default helpdesk and records it under a per-run audit
 * token. Certificate and trust-store checks run first, then the connection test and the
 * integration key check. The configuration then has its secrets encrypted and is written to a JSON
 * file, and a platform script is launched with a one-minute wait on its output. Each failure path
 * records a coded error through updateFailureAudit, which closes the audit as failed and may send
 * a notification. The helpdesk thread local is always cleared at the end.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.common.util.IntegrationKeyUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.asset.util.SolarwindsUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.zoho.framework.utils.crypto.EnDecryptAESImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SolarwindsTask implements Task {
	
	private Logger logger = Logger.getLogger(SolarwindsTask.class.getName());

	public void executeTask(TaskContext context) {
		logger.log(Level.INFO, "Solarwinds task executed");
		Long startTime = System.currentTimeMillis();
		// The random token links the start audit, any failure audit and the AUDIT_ID passed to the
		// connector for this run.
		String auditId = "SOLARWINDS_" + UUID.randomUUID().toString();
		JSONObject errorJson = new JSONObject();
		try {
			// The token is registered before the edition check, so even the early return below
			// leaves one.
			ScanUtil.getInstance().addAuditTokenForScan(auditId, 0, "Solarwinds Connector");
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				logger.log(Level.INFO, "Solarwinds is not supported for standard edition");
				return;
			}
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			// One instance encrypts every secret placed in the connection file.
			EnDecryptAESImpl enDecryptAES = new EnDecryptAESImpl(2048 , 256);
			ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Solarwinds Integration", "Solarwinds schedule started", "", 2, 2);
			SolarwindsUtil solarwindsUtil = new SolarwindsUtil();
			JSONObject obj = solarwindsUtil.getSolarwindsConfiguration();
			String serverName = obj.getString("SERVER_NAME");
			long swPort = obj.getLong("PORT");
			HashMap<String, Object> auditStart = new HashMap<String, Object>();
			auditStart.put("startTime", new Timestamp(startTime));
			auditStart.put("auditToken", auditId);
			// The start audit is written before any check, so each failure path below can close it
			// through updateFailureAudit.
			solarwindsUtil.updateSWScanStartAudit(auditStart);
			Set<String> failedUrlsArr = new HashSet<String>();
			String pkixFailedUrls = serverName+" : " + swPort;
			// A flag left set by an earlier run means the SolarWinds certificate is still
			// required, so that host and port are queued for the report.
			if(obj.optBoolean("isTrustStoreNeeded")) {
				failedUrlsArr.add(pkixFailedUrls);
			}
			// A non-null result means the SDP server itself changed. This check wins over the
			// SolarWinds certificate branch, and it reports code 9 with every queued URL.
			String failedUrls = solarwindsUtil.checkSdp(false, new JSONObject());
			if(failedUrls != null) {
				logger.log(Level.INFO, "SDP server changed due to sdp protocol change");
				errorJson.put("errorCode", 9L); //NO I18N
				failedUrlsArr.add(failedUrls);
				errorJson.put("failedUrl", failedUrlsArr); //NO I18N
				errorJson.put("Msg", "CustomTrustStore warning due to sdp server changed"); //NO I18N
				updateFailureAudit(auditId, errorJson.toString());
				// The configuration is re-read and saved with the flag set, so later runs stop at
				// the certificate check with code 10 until the flag is cleared elsewhere.
				obj = solarwindsUtil.getSolarwindsConfiguration();
				obj.put("isTrustStoreNeeded", true);
				solarwindsUtil.updateSolarwindsConfiguration(obj);
				return;
			}
			else if(!failedUrlsArr.isEmpty()) {
				logger.log(Level.INFO, "Solarwinds Certificate required");
				errorJson.put("errorCode", 10L); //NO I18N
				errorJson.put("failedUrl", failedUrlsArr); //NO I18N
				errorJson.put("Msg", "CustomTrustStore required for SolarWinds trusted certificate"); //NO I18N
				updateFailureAudit(auditId, errorJson.toString());
				obj = solarwindsUtil.getSolarwindsConfiguration();
				obj.put("isTrustStoreNeeded", true);
				solarwindsUtil.updateSolarwindsConfiguration(obj);
				return;
			}
			// These keys are removed before the object is sent on. PASSWORD arrives as a numeric
			// id and is swapped for the value getPassword returns; it is encrypted again further
			// down.
			obj.remove("SCHEDULE_ID");
			obj.remove("isCheckBoxEnable");
			obj.remove("isTrustStoreNeeded");
			obj.put("PASSWORD",solarwindsUtil.getPassword(obj.getLong("PASSWORD")));
			String server = ServiceDeskUtil.getInstance().getSDWebUrl();
			// With a result such as "host:8080", index 0 is the host and index 1 parses to 8080. A
			// result with no colon or a non-numeric port throws, and the outer catch turns that
			// into error code -1.
			String []sdpServerConfs = solarwindsUtil.sdpUrl(server).split(":");
			int port=Integer.parseInt(sdpServerConfs[1]);
			String scheme = ServiceDeskUtil.getInstance().getScheme();
			String auditURL = "/api/v3/ConnectorServlet";
			if(solarwindsUtil.testConnection(obj, obj)) {
				// The helpdesk id is passed only on a non-asset build.
				if(!ServiceDeskUtil.getInstance().isAssetBuild()) {
					obj.put("helpDeskID", MDHThreadLocal.getHelpdesk());
				}
				// A trust-store password is added, encrypted, only when a custom trust store is
				// set up for that module. The check runs once for SDP and once for SolarWinds.
				if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("sdp_solarwinds_integration")) {
				JSONObject moduleDetailsForSDP = PKIXPathUtil.getInstance().fetchValuesForModuleName("sdp_solarwinds_integration");
				String keyStorePassForSDP =	moduleDetailsForSDP.getString("password");
				obj.put("keyStorePassForSDP", enDecryptAES.encrypt(keyStorePassForSDP, "ENCRYPTION_KEY_PLACEHOLDER"));
				}
				if(PKIXPathUtil.getInstance().isCustomTrustStoreConfigured("solarwinds_integration")) {
				JSONObject moduleDetailsForSolarwinds = PKIXPathUtil.getInstance().fetchValuesForModuleName("solarwinds_integration");
				String keyStorePassForSolarwinds = moduleDetailsForSolarwinds.getString("password");
				obj.put("keyStorePassForSolarwinds", enDecryptAES.encrypt(keyStorePassForSolarwinds,"ENCRYPTION_KEY_PLACEHOLDER"));
				}
				String swHostName=obj.getString("SERVER_NAME");
				obj.put( "SERVER_NAME" , SecurityUtil.getInstance().removeURLCharacters(swHostName));
				obj.put("AUDIT_ID", auditId);
				obj.put("AUDIT_URL", auditURL);
				obj.put("SDP_SERVER_NAME",sdpServerConfs[0]);
				obj.put("SDP_PROTOCOL",scheme);
				// The SDP port parsed above is stored under the key SDP_PROT.
				obj.put("SDP_PROT",port);
				String solarwindsApiKey = null;
				JSONObject integrationKeyJson = solarwindsUtil.getApiKey();
				// Only a Success status lets the scan go on, and the key must also have the
				// SDAdmin role (code 8 if not). InActive gives code 1, Expired gives 2 and any
				// other status gives 3.
				if (integrationKeyJson.getString("status").equalsIgnoreCase("Success")) {
					solarwindsApiKey = integrationKeyJson.getString("API_KEY");
					if(!IntegrationKeyUtil.getInstance().isIntegrationKeyHasRole(solarwindsApiKey, "SDAdmin")){
						logger.log(Level.INFO, "Integration Key created for solarwinds does not have administrator privilege");
						errorJson.put("errorCode", 8L); //NO I18N
						errorJson.put("Msg", "Integration Key created for solarwinds does not have administrator privilege"); //NO I18N
						updateFailureAudit(auditId, errorJson.toString());
						return;
					}
					obj.put("API_KEY",enDecryptAES.encrypt(solarwindsApiKey,"ENCRYPTION_KEY_PLACEHOLDER"));
				}else if (integrationKeyJson.getString("status").equalsIgnoreCase("InActive")) {
					logger.log(Level.INFO, "Integration Key created for solarwinds is in InActive status");
					errorJson.put("errorCode", 1L); //NO I18N
					errorJson.put("Msg", "Integration key already created for solarwinds is in InActive status"); //NO I18N
					updateFailureAudit(auditId, errorJson.toString());
					return;
				}
				else if(integrationKeyJson.getString("status").equalsIgnoreCase("Expired")) {
					logger.log(Level.INFO, "Integration Key created for solarwinds Expired");
					errorJson.put("errorCode", 2L); //NO I18N
					errorJson.put("Msg", "Integration key already created for solarwinds expired."); //NO I18N
					updateFailureAudit(auditId, errorJson.toString());
					return;
				}
				else {	
					logger.log(Level.INFO, "Integration key doesn't exists for Solarwinds, kindly create a new one");
					errorJson.put("errorCode", 3L); //NO I18N
					errorJson.put("Msg", "Integration key doesn't exists for Solarwinds, kindly create a new one."); //NO I18N
					updateFailureAudit(auditId, errorJson.toString());
					return;
				}
				
				// The password is encrypted here, so the file written below holds it encrypted and
				// never in plain text.
				String swPassword = obj.getString("PASSWORD");
				obj.put("PASSWORD",enDecryptAES.encrypt(swPassword,"ENCRYPTION_KEY_PLACEHOLDER"));
				logger.log(Level.INFO, "Connection has been established with the Solarwinds Connector");
				String runSolarwindsWindows = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "integration" + File.separator + "solarwinds" + File.separator + "SolarwindsScheduler.bat";
				String runSolarwindsLinux = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "integration" + File.separator + "solarwinds" + File.separator + "SolarwindsScheduler.sh";
				
				logger.log(Level.INFO, "Url for Solarwinds to report is {0}", auditURL);
				// The connection file is written before the script is launched.
				writeSWServerDetails(obj);
				ProcessBuilder procBuilder = null;
				Process proc = null;
				 if (System.getProperty("os.name").indexOf("Windows") != -1) {
					 procBuilder = new ProcessBuilder(runSolarwindsWindows);
				}else {
					procBuilder = new ProcessBuilder(runSolarwindsLinux);
				}
				proc = procBuilder.start();
				logger.log(Level.INFO, "Solarwinds Scanner is lauched. Log file is created in directory: ROOT/logs/SolarwindsLogs/");
				// After a fixed one-minute wait, the output is read only if something is already
				// buffered; otherwise the connector is logged as reachable. Once reading starts,
				// readLine blocks until the script closes its output.
				if(proc != null) {
					String output = "";
			        BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			        Thread.sleep(60000);
			        if (reader.ready()) {
			        	String line = null;
			            while((line=reader.readLine()) != null) {
			            	output += line + "\n";
			            }
			            reader.close();
			            logger.log(Level.INFO,"Output from command prompt {0}", output);
			            // Output starting with this message is recorded as code 4 on an asset
			            // build and code 5 otherwise.
			            if(output.startsWith("Incorrect configuration details found")) {
			            	if(ServiceDeskUtil.getInstance().isAssetBuild()) {
			            		errorJson.put("errorCode", 4L); //NO I18N
				            	errorJson.put("Msg", "AssetExplorer was not reachable from the connector"); //NO I18N
				            	updateFailureAudit(auditId, errorJson.toString());
			            	}else {
			            		errorJson.put("errorCode", 5L); //NO I18N
				            	errorJson.put("Msg", "ServiceDesk Plus was not reachable from the connector"); //NO I18N
				            	updateFailureAudit(auditId, errorJson.toString());
			            	}
			            }else {
				            logger.log(Level.INFO, "Application is reachable from SolarWinds Connector");
			            }
					}else {
						logger.log(Level.INFO, "Application is reachable from SolarWinds Connector");
					}
				}
			}
			else {
				logger.log(Level.SEVERE, "Connection to Solarwinds Server failed");
            	errorJson.put("errorCode", 6L); //NO I18N
            	errorJson.put("Msg", "Connection check with Solarwinds server failed. The server may not be running or unreachable"); //NO I18N
            	updateFailureAudit(auditId, errorJson.toString());
			}
			// Not reached after an early return or an exception, so the end log marks only runs
			// that went all the way through.
			ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Solarwinds Integration", "Solarwinds schedule ended", "", 2, 2);
		}catch(Exception e) {
			e.printStackTrace();
			try {
				errorJson.put("errorCode", -1L); //NO I18N
				errorJson.put("Msg", e.getMessage());  //NO I18N
				updateFailureAudit(auditId, errorJson.toString());
			}catch(Exception e1) {
				e1.printStackTrace();
			}
		}finally{
			// Runs on the early returns too, so the default helpdesk never stays set on the
			// thread.
			MDHThreadLocal.removeHelpdesk();
		}
		// This sits after the try, so an early return skips it. attachments.zip is deleted only
		// when the try block finished normally or its exception was caught.
		try {
			String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+"integration" + File.separator + "solarwinds" + File.separator + "attachments" + File.separator + "attachments.zip";
			File file = new File(filePath);
			if(file.exists()){
				file.delete();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void stopTask() {

	}
	
	/**
	 * Creates the attachments folder with mkdir, which makes a single level and so needs the
	 * parent folders to exist. It then overwrites SolarwindsConnection.json with the given JSON.
	 */
	private void writeSWServerDetails(JSONObject obj) throws Exception {
		String path = ServiceDeskUtil.getInstance().getServerHomeDir()+"integration" + File.separator + "solarwinds" + File.separator + "attachments";
		File file = new File(path);
		if(!file.exists()) {
			file.mkdir();
		}
		file = new File(path + File.separator + "SolarwindsConnection.json");
		FileWriter connectionFile = new FileWriter(file);
		connectionFile.write(obj.toString());
		connectionFile.close();
	}
	
	/**
	 * Closes the run's audit as failed with all counts at zero and the error JSON as its comment.
	 * It sends the failure notification only when Notify_Solarwinds_Failure is enabled, then logs
	 * the failure. Exceptions go back to the caller.
	 */
	private void updateFailureAudit(String auditId, String msg) throws Exception {
		Map<String, Object> endScanAudit = new HashMap<>();
		long endTime    = System.currentTimeMillis();
		endScanAudit.put("auditToken", auditId);
		endScanAudit.put("endTime", new Timestamp(endTime));
		endScanAudit.put("scanStatus", false);
		endScanAudit.put("addedCount", 0L);
		endScanAudit.put("deletedCount", 0L);
		endScanAudit.put("totalScanned", 0L);
		endScanAudit.put("totalSuccess", 0L);
		endScanAudit.put("systemSuccessCount", 0L);
		endScanAudit.put("networkDevicesSuccessCount", 0L);
		endScanAudit.put("systemFailedCount", 0L);
		endScanAudit.put("networkDevicesFailedCount", 0L);
		endScanAudit.put("unknownOidsCount", 0L);
		endScanAudit.put("comment", msg);
		endScanAudit.put("addedList","");
		endScanAudit.put("removedList", "");
		new SolarwindsUtil().updateSWScanEndAudit(endScanAudit);
		AssetNotificationUtil anuObj = AssetNotificationUtil.getInstance();
        boolean isNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_Solarwinds_Failure");
        if(isNotify){
            anuObj.notifySolarwindsScheduleFailure(msg);
        }
        ServiceDeskUtil.getInstance().populateSystemLog("Scan", "Solarwinds Integration", "Solarwinds Scan failed", "INFO", 3, 1); //NO I18N
	}

}
