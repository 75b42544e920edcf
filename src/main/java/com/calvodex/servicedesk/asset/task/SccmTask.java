/*
 * Runs one scheduled SCCM scan from start to finish. It looks up the SCCM configuration linked to
 * the schedule and tests a database connection built from that configuration's host, port and
 * credentials. It then writes the configuration as JSON to Attachments/SCCM/SCCMGet/<auditId>.json
 * and starts an external scheduler script, passing it a validation key, the audit token and a
 * callback URL. After that it polls Attachments/SCCM/SCCMUpdate/<auditId>.json for up to 240
 * minutes and turns what it finds into an end-of-scan audit. A start audit is written before the
 * connection test, and each outcome of that test writes an end audit. The helpdesk thread-local is
 * switched to the default helpdesk for the run and restored afterwards.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.security.Encoder;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.asset.util.DBConnectorUtil;
import com.calvodex.servicedesk.asset.util.SCCMUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no state apart from its logger, so each run depends only on the TaskContext it is given.
 */
public class SccmTask implements Task {

	private Logger logger = Logger.getLogger(SccmTask.class.getName());

	/**
	 * Every exception is caught and logged here and never rethrown. An exception that reaches the
	 * outer catches after the start audit stops the run without writing an end audit.
	 */
	@Override
	public void executeTask(TaskContext taskContext) {	 
		
		// The caller's helpdesk id is saved so the finally block can restore it after the scan has
		// run under the default helpdesk id.
		Long currHelpdeskId = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
		try {

			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());

			Long startTime = System.currentTimeMillis();
			logger.log(Level.INFO, "SCCM Schedule invoked.");
			SimpleDateFormat updateDateformat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			DataObject customScheduleDO = taskContext.getTaskInputDO();
			// The value is cast to Long and unboxed. A value of another type raises
			// ClassCastException, which the outer catch logs as a cast failure.
			long currSchId = (long) customScheduleDO.getFirstValue("Task_Input", "SCHEDULE_ID");
			Long sccmConfigId = getSccmConfigId(currSchId);
			// getSccmConfigId returns 0 when no row matches or the query fails, so 0 marks a
			// schedule with no configuration.
			if (sccmConfigId != 0) {
				logger.log(Level.INFO,
						"*********************SCCM Scan is started*************************");

				DataObject sccmDO = SCCMUtil.getSCCMDetailsDO(sccmConfigId);
				long sccmPort = (long) sccmDO.getFirstValue("SCCMConfigInfo", "PORT");
				String sccmPortNum = Long.toString(sccmPort);
				String sccmDbName = (String) sccmDO.getFirstValue("SCCMConfigInfo", "DBNAME");
				String sccmName = (String) sccmDO.getFirstValue("SCCMConfigInfo", "NAME");
				logger.log(Level.INFO, "SCCM scan invoked for: {0}", sccmName);
				String sccmHostName = (String) sccmDO.getFirstValue("SCCMConfigInfo", "HOSTNAME");
				Long credId = (Long) sccmDO.getFirstValue("SCCMConfigInfo", "CREDENTIALID");
				Long sccmSiteId = new Long("-1");
				// The site id stays -1 when the column is null or holds the text "null".
				if ((sccmDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE") != null)
						&& (!("null").equals(sccmDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE")))) {
					sccmSiteId = (Long) sccmDO.getFirstValue("SCCMConfigInfo", "ASSOCIATEDTOSITE");
				}
				// For config id 5 and a start time of 123456 ms the token is "SCCM_5_123456". This
				// token names the SCCMGet and SCCMUpdate JSON files, is passed to the script, and
				// keys both audits.
				String auditId = "SCCM_"+ sccmConfigId.toString() + "_";
				auditId = auditId + startTime.toString();
				ScanUtil.getInstance().addAuditTokenForScan(auditId,0,"SCCM Connector");
				String scheme = ServiceDeskUtil.getInstance().getScheme();
				String server = ServiceDeskUtil.getInstance().getSDWebUrl();
				// The server part goes through removeOSCommandInjectionChars before it is placed
				// in the shell command built below.
				String auditURL = scheme + "://"+SecurityUtil.getInstance().removeOSCommandInjectionChars(server)+"/ConnectorServlet";
		
				// dbAuth stays "true" when the configuration has no credential. With a credential
				// id it becomes "false" and domain, username and password are added.
				Properties prop = new Properties();
				prop.setProperty("hostName", sccmHostName);
				prop.setProperty("databaseName", sccmDbName);
				prop.setProperty("port", sccmPortNum);
				String dbAuth = "true";
				if (credId != null) {
					String sccmUserName = (String) sccmDO.getFirstValue("Credentials", "USERNAME");
					String sccmDomain = (String) sccmDO.getFirstValue("SCCMCredentials", "DOMAIN");
					String sccmAuthMode = (String) sccmDO.getFirstValue("SCCMCredentials", "AUTHMODE");
					// SQL auth mode forces the domain to "-". That value, like a stored "-",
					// becomes an empty domain property.
					if (SCCMUtil.SCCMSQL.equals(sccmAuthMode)) {
						sccmDomain = "-";
					}
					String sccmPassword = (String) sccmDO.getFirstValue("PasswordInfo", "DOMAINPASSWORD");
					prop.setProperty("domain", "-".equals(sccmDomain) ? "" : sccmDomain);
					prop.setProperty("username", sccmUserName);
					// The stored password is decoded with Encoder.convertFromBase before it is
					// handed to the connector.
					prop.setProperty("password", Encoder.convertFromBase(sccmPassword));
					dbAuth = "false";
				}
				prop.setProperty("dbAuth", dbAuth);
				DBConnectorUtil connectionTester = new DBConnectorUtil(prop, false);
				HashMap<String, Object> auditStart = new HashMap<String, Object>();
				auditStart.put("sccmId", sccmConfigId);
				auditStart.put("sccmName", sccmName);
				auditStart.put("startTime", new Timestamp(startTime));
				auditStart.put("auditToken", auditId);
				// The start audit is written before connecting, so a failed connection still has a
				// start record with the same audit token.
				SCCMUtil.updateSCCMScanStartAudit(auditStart);
				boolean connected = connectionTester.testConnection();
				// Because of short-circuit evaluation, setSCCMData runs only after a successful
				// connection. The else branch reads connected to tell which of the two steps
				// failed.
				if (connected && setSCCMData(sccmConfigId,auditId)) {
					String otp = SCCMUtil.generateValidationKeyForSCCM(sccmConfigId);
					logger.log(Level.INFO, "Connection has been established with the required SCCM");
					// Each command is the script name followed by three space-separated arguments:
					// key, audit token and callback URL.
					String runSccmWindows = "SCCMScheduler.bat "+otp + " " + auditId + " " + auditURL;
					String runSccmLinux = "sh SCCMScheduler.sh "+otp + " " + auditId + " " + auditURL;
					logger.log(Level.INFO,"Url for SCCM to report is {0}" ,auditURL);
					try {
						String os=System.getProperty("os.name");
						Process process;
						ProcessBuilder processBuilder;
						// Any os.name containing "Windows" runs the .bat through cmd.exe /c. Every
						// other OS runs the .sh through bash -c.
						if(os.indexOf("Windows")!=  -1) {
							
							SecurityUtil.logRemoteCommand("Scan : SCCM Windows Scheduler",runSccmWindows);
							
							processBuilder = new ProcessBuilder("cmd.exe", "/c", runSccmWindows);
							
							process = processBuilder.start();
							
						}
						else{

							SecurityUtil.logRemoteCommand("Scan : SCCM Non-Windows Scheduler",runSccmLinux);
							
							processBuilder = new ProcessBuilder("bash", "-c", runSccmLinux);
							
							process = processBuilder.start();
							
						}
		
						// The process is not waited on. After one minute, only output that is
						// ready at that moment is read and logged as error text. If nothing is
						// ready, nothing is read.
						if(process != null) {
							String errorOutput = "";
							BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
							
							//Waiting for execution to complete
							Thread.sleep(1*60000);
							
							//check if any error msg
							if (reader.ready()) {    
								String line = null;
								while ((line = reader.readLine()) != null) {
				                	errorOutput += line + "\n";
				                }
								reader.close();
							}
							if(!errorOutput.equals("")){
								logger.log(Level.INFO,"Error occur "+errorOutput);
							}
						}
		
					} catch (IOException | InterruptedException e) {
						logger.log(Level.INFO,"Error executing the command",e);
					}
					logger.log(Level.INFO, "SCCM Scanner is lauched. Log file is created in directory: ROOT/logs/SCCMLogs/");

					String sccmIdStr = null;
					String pass = null;
					Map<String,Object> endScanAudit = new HashMap<String,Object>();
					try {
						// This call blocks for up to 240 minutes. If no file arrives it returns an
						// empty JSONObject, so optString gives "" and parseLong throws into the
						// catch below, which records a failed scan.
						JSONObject res = getSCCMUpdate(auditId);
						sccmIdStr = res.optString("sccmid");
						Long sccmId = Long.parseLong(sccmIdStr);
						pass = res.optString("audittoken");
						// The sccmid and audittoken taken from the update file must pass
						// verifyAuditUpdate. Otherwise the thrown exception leads to a failed end
						// audit.
						if (!(SCCMUtil.verifyAuditUpdate(sccmId,pass))) {
							logger.log(Level.INFO,"SCCM: {0} Passphrase is invalid. Ignoring audit update." ,sccmIdStr);
							throw new Exception("Passphrase invalid in sccm update");
						}
						logger.log(Level.INFO, "Passphrase validated, accepting audit update.");
						String auditSettings = res.optString("auditUpdate");
						if (auditSettings == null) {
							logger.log(Level.SEVERE, "SCCM: {0} NULL value in sccm update" ,sccmIdStr);
							throw new Exception("Null value in sccm update");
						}
						// The auditUpdate object needs endTime, totalScanned, newlyAdded,
						// totalDeleted and totalSuccess. The int casts need JSON integers, and any
						// other type throws ClassCastException into the catch below.
						JSONObject audits = new JSONObject(auditSettings);
						endScanAudit.put("sccmId", sccmId);
						endScanAudit.put("auditToken", pass);
						String endTimeScan = audits.get("endTime").toString();
						// endTime must match dd/MM/yyyy HH:mm:ss. Otherwise the ParseException is
						// handled by the catch below, which writes a failed end audit.
						Date stopDate = updateDateformat.parse(endTimeScan);
						long stopTimeL = stopDate.getTime();
						endScanAudit.put("endTime", new Timestamp(stopTimeL));
						endScanAudit.put("scanStatus", true);
						endScanAudit.put("totalScanned",(int) audits.get("totalScanned"));
						int newlyAdded = (int) audits.get("newlyAdded");
						endScanAudit.put("addedCount",newlyAdded);
						int totalDeleted = (int) audits.get("totalDeleted");
						endScanAudit.put("deletedCount",totalDeleted);
						endScanAudit.put("totalSuccess",(int) audits.get("totalSuccess"));
						endScanAudit.put("comment", "SCCM Scan Executed successfully.");
						// With newlyAdded = 3, addedList is taken from newlyAddedList. With 0 it
						// is "" and newlyAddedList is never read. totalDeleted and deletedList
						// work the same way.
						if (newlyAdded > 0) {
							endScanAudit.put("addedList", (String) audits.get("newlyAddedList"));
						}
						else {
							endScanAudit.put("addedList", "");
						}
						if (totalDeleted > 0) {
							endScanAudit.put("removedList", (String) audits.get("deletedList"));
						}
						else {
							endScanAudit.put("removedList", "");
						}
						SCCMUtil.updateSCCMScanEndAudit(endScanAudit);
						logger.log(Level.INFO, "SCCM: {0} SCCM Scan is successfully executed. SCCM audit histpry updated.",sccmIdStr);
					}
					catch(Exception e) {
						logger.log(Level.SEVERE, "SCCM: {0} SCCMUpdate is interrupted: " , sccmIdStr);
						e.printStackTrace();
						endScanAudit.clear();
						endScanAudit.put("sccmId", sccmConfigId);
						endScanAudit.put("auditToken", auditId);
						endScanAudit.put("endTime", new Timestamp(System.currentTimeMillis()));
						endScanAudit.put("scanStatus", false);
						endScanAudit.put("addedCount",0);
						endScanAudit.put("deletedCount",0);
						endScanAudit.put("totalScanned",0);
						endScanAudit.put("totalSuccess",0);
						endScanAudit.put("comment", "SCCM update was not received or could not be processed.");
						endScanAudit.put("addedList", "");
						endScanAudit.put("removedList", "");
						SCCMUtil.updateSCCMScanEndAudit(endScanAudit);
					}
					
				}
				else {
					// The failure path logs a warning, writes an end audit with status false, adds
					// a system log entry, and sends a notification only when the
					// Notify_Sccm_Failure setting is on.
					logger.log(Level.WARNING, connected ? "Failed to set SCCM data for the following SCCM: {0}" : "Failed to connect to the following SCCM: {0}" , sccmName);
					Map<String,Object> endScanAudit = new HashMap<String,Object>();
					long endTime = System.currentTimeMillis();
					endScanAudit.put("sccmId", sccmConfigId);
					endScanAudit.put("auditToken", auditId);
					endScanAudit.put("endTime", new Timestamp(endTime));
					endScanAudit.put("scanStatus", false);
					endScanAudit.put("addedCount",0);
					endScanAudit.put("deletedCount",0);
					endScanAudit.put("totalScanned",0);
					endScanAudit.put("totalSuccess",0);
					endScanAudit.put("comment", connected ? "Failed to write the SCCM details file." : "Failed to connect to the specified SCCM Server.");
					endScanAudit.put("addedList", "");
					endScanAudit.put("removedList", "");
					SCCMUtil.updateSCCMScanEndAudit(endScanAudit);
					String sccmScanMsg = (connected ? "Failed to set SCCM data for the follwing SCCM: " : "Failed to connect ot the follwing SCCM: ")+sccmName;
					ServiceDeskUtil.getInstance().populateSystemLog("Scan","SCCM",sccmScanMsg,"INFO",3,4);
					
					AssetNotificationUtil anuObj = AssetNotificationUtil.getInstance();
					boolean isNotify = ServiceDeskUtil.getInstance().getAssetNotification("Notify_Sccm_Failure");
					if (isNotify) {
						anuObj.notifySccmScheduleFailure(sccmName);
					}
				}
			}
			else {
				// This is reached when no SCCMConfigInfo row has this schedule id or the lookup
				// failed. Neither audit is written.
				logger.log(Level.SEVERE, "Orphan SCCM Scan has been registered without any configurations. Severe error has occured during creation of any one of the SCCM configurations." );			
			}
		}
		catch (InterruptedException e) {
			logger.log(Level.WARNING, "SCCM Task is interrupted." ,e );
		}
		catch (SQLException e) {
			logger.log(Level.WARNING, "Database error has occured during SCCM scan. Aborting!!!" ,e );
		}
		catch (ClassCastException e) {
			logger.log(Level.INFO, "Instance ID cast failed during SCCM scan. Aborting.",e );
		}
		catch(ParseException e ) {
			logger.log(Level.WARNING, "Failed to capture time of SCCM Scan.",e);
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Unknown error. failed during SCCM scan. Aborting.",e );
		}
		finally {
			// The caller's helpdesk id is restored on every path out of the try, including the
			// exception paths.
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
		logger.log(Level.INFO, "**********************Finished SCCM scan***************************" );
	}
	
	/**
	 * This method is empty, so a stop request through it does not affect a running executeTask.
	 */
	@Override
	public void stopTask() {	
	
	}

	/**
	 * The query selects SCCMID from SCCMConfigInfo where SCHEDULE_ID equals the argument and
	 * returns the first value if several rows match. It returns 0 for no match and for any
	 * exception.
	 */
	private long getSccmConfigId(long currSchId) {
		try {
			String tableName = "SCCMConfigInfo";
			SelectQuery sccmIdQuery = new SelectQueryImpl(Table.getTable(tableName));
			sccmIdQuery.addSelectColumn(Column.getColumn("SCCMConfigInfo", "SCCMID"));
			// comparator 0: equal
			Criteria c = new Criteria(Column.getColumn("SCCMConfigInfo", "SCHEDULE_ID"), currSchId,
					QueryConstants.EQUAL);
			sccmIdQuery.setCriteria(c);
			DataObject sccmIdDO = DataAccessUtil.getInstance().get(sccmIdQuery);
			if ((sccmIdDO == null) || sccmIdDO.isEmpty()) {
				return 0L;
			}
			if (sccmIdDO.containsTable("SCCMConfigInfo")) {
				long sccmId = ((Long) sccmIdDO.getFirstValue("SCCMConfigInfo", "SCCMID")).longValue();
				return sccmId;
			}
			return 0L;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Database exception has occured." );
			return 0L;
		}
	}
	
	/**
	 * This writes the configuration JSON to a file named from the audit token and returns true
	 * only after the write succeeds. Any failure is logged and gives false.
	 */
	private boolean setSCCMData(Long sccmId,String auditId) {
		Boolean retVal = false;
		try {
			logger.log(Level.INFO, "Going to set SCCM data...");
			JSONObject respJSON = SCCMUtil.getSCCMDetailsAsJSON(sccmId);
			// The path is relative to the process working directory, for example
			// ./Attachments/SCCM/SCCMGet/ when the separator is "/".
			String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("SCCM").append(File.separator).append("SCCMGet").append(File.separator).toString();
			String fileName = auditId+".json";

			File myObj = new File(filePath,fileName);
			FileWriter fileWrite = null;
			
			//Create SCCMGet directory if it doesn't exist
			File sccmDir  = new File(filePath);
			// Missing directories are created. If mkdirs fails, the exception makes the method
			// return false.
			if(!sccmDir.isDirectory()) {
				if (sccmDir.mkdirs()) {
					logger.log(Level.INFO, "SCCMGet directory created successfully");
				} else {
					logger.log(Level.INFO, "SCCMGet directory not created"); 
					throw new Exception ("Unable to create SCCMGet directory"); 
				}
			} else {
				logger.log(Level.INFO, "SCCMGet directory already exists"); 
			}
			
			//Create SCCMGet file if it doesn't exist
			if (myObj.createNewFile()) {
				logger.log(Level.INFO, "SCCMGet file created successfully");
			} else {
				logger.log(Level.INFO, "SCCMGet file not created"); 
				throw new Exception ("Unable to create SCCMGet file"); 
			}
			
			//Write the details to file
			if (myObj.exists()) {
				try {
					fileWrite = new FileWriter(myObj);
					fileWrite.write(respJSON.toString());
					retVal = true;
					logger.log(Level.INFO, "SCCM data successfully set");
				} catch (Exception e) {
					logger.log(Level.INFO, "Unable to set SCCM data");
					e.printStackTrace();
				} finally {
					if (fileWrite != null) {
						fileWrite.close();
					}
				}
			} else {
				logger.log(Level.INFO, "File is not present to set SCCM data");
			}
		} catch(Exception e1) {
			logger.log(Level.INFO, "Excepton occured while setting SCCM data");
			e1.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * This polls for the update file once a minute for up to 240 checks, then joins its lines and
	 * parses them as JSON. It returns an empty JSONObject when the file never appears or cannot be
	 * parsed. The file is deleted afterwards whether or not parsing worked.
	 */
	private JSONObject getSCCMUpdate(String auditId) {
		int time = 0;
		Scanner myReader = null;
		String data="";
		File myObj = null;
		JSONObject resJson = new JSONObject();
		String filePath = new StringBuffer().append(".").append(File.separator).append("Attachments").append(File.separator).append("SCCM").append(File.separator).append("SCCMUpdate").append(File.separator).toString();
		String fileName = auditId+".json";
		Long oneMin = (long) 60000;
		try {
			//wait for update or 4 hr
			myObj = new File (filePath+fileName);
			// If the file appears after three sleeps, the loop ends with time = 3. If it never
			// appears, the loop sleeps 240 times and then exits.
			while (!(myObj.exists()) && (time < 240)) {
				time++;
				logger.log(Level.INFO, "Waiting for SCCM update: {0}",auditId);
				Thread.sleep(oneMin);
			}
			if (myObj.exists()) {
				myReader = new Scanner(myObj);
				while (myReader.hasNextLine()) {
					// Lines are joined without separators. This keeps valid JSON intact, because
					// newlines between tokens are only whitespace.
					data = data + myReader.nextLine();
				}
				logger.log(Level.INFO, "Successfully read SCCM update");
			}
			// When no file was read, data is "". Parsing it throws, the exception is caught, and
			// the empty resJson is returned.
			resJson = new JSONObject(data);
		} catch(Exception e) {
			e.printStackTrace();
		}finally {
			if (myReader != null) {
				myReader.close();
			}
			// Deletion is tried even when the file never appeared. In that case it fails and only
			// a log line is written.
			if (myObj != null) {
				if (myObj.delete()) {
					logger.log(Level.INFO, "Successfully removed SCCM update");
				} else {
					logger.log(Level.INFO, "Failed to remove SCCM update");
				}
			}
		}
		return resJson;
	}

}
