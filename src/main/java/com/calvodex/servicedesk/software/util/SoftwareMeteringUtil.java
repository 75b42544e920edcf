/*
 * Loads a workstation's software inventory, merges per-user usage figures read from an XML node
 * into it, and offers read-only lookups for metering schedule, suite usage and metering
 * configuration. For the merge, UpdateReconciledSw maps each reported software name to its
 * reconciled name. getSoftwareInfoDO loads rows for one workstation, limited to those reconciled
 * names. getMeteredSoftwareDetails then walks the same XML and adds or updates SWMeteringData rows
 * inside the DataObject it is given. It expects the name map and DataObject to have that shape,
 * and it returns the changed DataObject without writing it to the database.
 */
package com.calvodex.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.software.constants.SoftwareMeteringConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoftwareMeteringUtil {
	private static final Logger LOGGER = Logger.getLogger(SoftwareMeteringUtil.class.getName());
	private static SoftwareMeteringUtil instance = null;
	
	/**
	 * Lazily creates one shared instance on the first call and returns that same object
	 * afterwards.
	 */
	public static SoftwareMeteringUtil getInstance() {
		if (instance == null) {
			LOGGER.log(Level.INFO, "SoftwareMeteringUtil class initiated"); 
			instance = new SoftwareMeteringUtil();
		}
		return instance;
	}
	
	/**
	 * Returns the workstation's SoftwareInfo rows whose software name is one of the map's values,
	 * that is, the reconciled names rather than the names reported in XML.
	 */
	private DataObject getSoftwareInfoDO(Long workstationId,HashMap<String, String> swNameMap) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SystemInfo"));

		String[] workstationIdCol = { "WORKSTATIONID" };
		String[] swInfoIdCol = { "SOFTWAREINFOID" };
		String[] softwareIdCol = { "SOFTWAREID" };

		// SoftwareInfo is left-joined, but the criteria below filter on its WORKSTATIONID, so only
		// systems with matching installations come back.
		sq.addJoin(new Join("SystemInfo", "SoftwareInfo", workstationIdCol, workstationIdCol, Join.LEFT_JOIN));
		sq.addJoin(
				new Join("SoftwareInfo", "SWMeteringData", swInfoIdCol, swInfoIdCol,
						Join.LEFT_JOIN));
		sq.addJoin(
				new Join("SoftwareInfo", "SoftwareList", softwareIdCol, softwareIdCol, Join.LEFT_JOIN));
		// Brings every account of the workstation into the result, so getMeteredSoftwareDetails
		// can resolve an XML SID to a USERID without another query.
		sq.addJoin(
				new Join("SystemInfo", "UsersAccountInfo", workstationIdCol, workstationIdCol, Join.LEFT_JOIN));

		sq.setCriteria(new Criteria(
				Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SoftwareList", "SOFTWARENAME"),
						swNameMap.values().toArray(), QueryConstants.IN)));

		// All SWMeteringData columns are selected so existing rows can be changed in place and
		// saved as updates.
		sq.addSelectColumns(Arrays.asList(
				Column.getColumn("SystemInfo", "WORKSTATIONID"), 
				Column.getColumn("SystemInfo", "WORKSTATIONNAME"),
				Column.getColumn("SoftwareList", "SOFTWAREID"),
				Column.getColumn("SoftwareList", "SOFTWARENAME"),
				Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"),
				Column.getColumn("SoftwareInfo", "WORKSTATIONID"),
				Column.getColumn("SoftwareInfo", "SOFTWAREID"),
				Column.getColumn("UsersAccountInfo", "USERID"),
				Column.getColumn("UsersAccountInfo", "WORKSTATIONID"),
				Column.getColumn("UsersAccountInfo", "SID"),
				Column.getColumn("SWMeteringData", "*")
		));

		return DataAccessUtil.getInstance().get(sq);
	}
	
	/**
	 * Collects the Name attribute of each child whose node name contains METER_SOFTWARE, skipping
	 * children without attributes; duplicates are dropped and first-seen order is kept.
	 */
	private ArrayList<String>  getSwNameArray(Node meterSoftwareNode){
		NodeList nodeList = meterSoftwareNode.getChildNodes();
		ArrayList<String> swList=new ArrayList<String>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node currNode = nodeList.item(i);
			if (currNode.getNodeName().contains(SoftwareMeteringConstants.METER_SOFTWARE)) {
				if (currNode.hasAttributes()) {
					NamedNodeMap attributes = currNode.getAttributes();
					String swName = attributes.getNamedItem("Name").getNodeValue();
					if(!swList.contains(swName)) {
						swList.add(swName);
					}
				}
			}
		}
		return swList;
	}
	/**
	 * Builds a map from each reported name to the name to look up in the database. Names with no
	 * reconciliation entry map to themselves; for example, reported A and B with A reconciled to X
	 * give {A=X, B=B}.
	 */
	private HashMap<String, String> UpdateReconciledSw(Node meterSoftwareNode) throws Exception{
		ArrayList<String> swList=getSwNameArray(meterSoftwareNode);
		HashMap<String, String> reconciledSwMap=SoftwareUtil.getInstance().getReconciledSoftwareMap(swList);
		// A null result becomes an empty map, so every reported name still maps to itself below.
		if(reconciledSwMap==null) {
			reconciledSwMap=new HashMap<String, String>();
		}
		for(int j=0;j<swList.size();j++) {
			// putIfAbsent keeps a reconciled name already in the map and only fills the gaps with
			// the name itself.
			reconciledSwMap.putIfAbsent(swList.get(j),swList.get(j));
		}
		return reconciledSwMap;
	}

	/**
	 * Matches each metered software node to a SoftwareInfo row through its reconciled name. It
	 * then matches each user child to an account by SID and fills a new or existing SWMeteringData
	 * row from the user's attributes.
	 */
	private DataObject getMeteredSoftwareDetails(Node meteredSWNode, HashMap<String, String> swNameMap,
			DataObject softwareInfoDataObject) throws Exception {
		ArrayList<String> swList=getSwNameArray(meteredSWNode);
		NodeList nodeList = meteredSWNode.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node currNode = nodeList.item(i);
			if (currNode.getNodeName().contains(SoftwareMeteringConstants.METER_SOFTWARE)) {
				if (currNode.hasAttributes()) {
					NamedNodeMap swMeterAttributes = currNode.getAttributes();
					String softwareNameFromNode = swMeterAttributes.getNamedItem("Name").getNodeValue();
					String swNameInDBFromHashmap = swNameMap.get(softwareNameFromNode);
					//Checks if the software name from the node is same as the reconciled name in the DB, if not checks if reconciled name had existed even before reconciliation
					if(softwareNameFromNode.equals(swNameInDBFromHashmap) || !(swList.contains(swNameInDBFromHashmap))) {
						Long swInfoIdFromDO = null;
						// Resolves the installation as reconciled name, then SoftwareList row,
						// then linked SoftwareInfo row; if any step finds nothing, swInfoIdFromDO
						// stays null and the node's users are ignored.
						if (softwareInfoDataObject.containsTable("SoftwareInfo")) {
							final Row swListRow = softwareInfoDataObject.getRow("SoftwareList",
									new Criteria(Column.getColumn("SoftwareList","SOFTWARENAME"), swNameInDBFromHashmap, QueryConstants.EQUAL));
							if(swListRow!=null) {
								final Row swInfoRow = softwareInfoDataObject.getRow("SoftwareInfo",swListRow);
								swInfoIdFromDO = swInfoRow.getLong("SOFTWAREINFOID");
							}
						}
						if (swInfoIdFromDO != null) {
							NodeList swUsers = currNode.getChildNodes();
							for (int j = 0; j < swUsers.getLength(); j++) {
								Node currUserNode = swUsers.item(j);
								// Only children whose name contains METER_USER carry usage; other
								// children are skipped.
								if (currUserNode.getNodeName().contains(SoftwareMeteringConstants.METER_USER)) {
									NamedNodeMap swMeterUserAttributes = currUserNode.getAttributes();
									String sidFromNode = swMeterUserAttributes.getNamedItem("SID").getNodeValue();						
									Row swMeteringDataRow  = null;
									// When the DataObject has no UsersAccountInfo table, this
									// lookup is bypassed and a new metering row is started without
									// a matched user.
									if (softwareInfoDataObject.containsTable("UsersAccountInfo")) {
										Row userAccountRow = softwareInfoDataObject.getRow("UsersAccountInfo",new Criteria(
												Column.getColumn("UsersAccountInfo", "SID"), sidFromNode, QueryConstants.EQUAL));
										if (userAccountRow == null) {
											// A SID with no account on this workstation is
											// skipped, so no row is created for it.
											continue;
										}						
										Long userIdFromDO = userAccountRow.getLong("USERID");
										// An existing row is identified by the pair of
										// software-info id and user id; finding one turns this
										// into an update.
										if (softwareInfoDataObject.containsTable("SWMeteringData")) {
											swMeteringDataRow = softwareInfoDataObject
													.getRow("SWMeteringData",
															new Criteria(Column.getColumn("SWMeteringData", "SOFTWAREINFOID"),
																	swInfoIdFromDO, QueryConstants.EQUAL)
																	.and(new Criteria(
																			Column.getColumn("SWMeteringData", "USERID"),
																			userIdFromDO, QueryConstants.EQUAL)));
										}							
									}
									Boolean isAddOperation = false;
									if(swMeteringDataRow == null)
									{
										// A new row gets only SOFTWAREINFOID here; USERID and the
										// usage values come from the attribute loop.
										swMeteringDataRow = new Row("SWMeteringData");
										if (swInfoIdFromDO != null) {
											swMeteringDataRow.set("SOFTWAREINFOID",swInfoIdFromDO);
										}
										isAddOperation = true;
									}
									// Each recognised attribute is copied into its column, and
									// unknown attributes are ignored. Long.valueOf throws
									// NumberFormatException on a non-numeric value, and that
									// propagates out of the method.
									for (int k = 0; k < swMeterUserAttributes.getLength(); k++) {
										Node attribute = swMeterUserAttributes.item(k);
										String attributeName = attribute.getNodeName();
										if (SoftwareMeteringConstants.START_TIME.equals(attributeName)) {
											swMeteringDataRow.set("STARTUSEDTIME", Long.valueOf(attribute.getNodeValue()));
										} else if (SoftwareMeteringConstants.LAST_USED.equals(attributeName)) {
											swMeteringDataRow.set("LASTUSED", Long.valueOf(attribute.getNodeValue()));
										} else if (SoftwareMeteringConstants.RUN_COUNT.equals(attributeName)) {
											swMeteringDataRow.set("RUNCOUNT", Long.valueOf(attribute.getNodeValue()));
										} else if (SoftwareMeteringConstants.RUN_TIME_XML.equals(attributeName)) {
											swMeteringDataRow.set("RUNTIME", Long.valueOf(attribute.getNodeValue()));
										} else if (SoftwareMeteringConstants.SID.equals(attributeName)) {
											String sid = attribute.getNodeValue();								
											// The SID is trimmed for this lookup; USERID is set
											// only when an account matches.
											final Long userId = (Long) softwareInfoDataObject.getValue("UsersAccountInfo", "USERID", new Criteria(Column.getColumn("UsersAccountInfo", "SID"), sid.trim(), QueryConstants.EQUAL));
											if(userId!=null) {
												swMeteringDataRow.set("USERID", userId);
											}										
										}
									}							
									// Rows are only staged in the DataObject as added or updated;
									// the caller must persist it.
									if(isAddOperation) {
										softwareInfoDataObject.addRow(swMeteringDataRow);
									} else {
										softwareInfoDataObject.updateRow(swMeteringDataRow);
									}							
								}
							}
						}
					}
				}
			}
		}
		return softwareInfoDataObject;
	}
	

	/**
	 * Reads the next run time of the schedule named SoftwareMeteringCalculatorSchedule from its
	 * Task_Input row. It formats that time with the current user's date format and returns it
	 * under next_schedule_time.
	 */
	public JSONObject getNextScheduleForSwMetering() throws Exception {
		JSONObject responseJSON = new JSONObject();
		SelectQuery swMeteringScheduleSq = new SelectQueryImpl(Table.getTable("Schedule"));
		String[] scheduleIdCol = {"SCHEDULE_ID"};
		swMeteringScheduleSq.addJoin(new Join("Schedule","Task_Input",scheduleIdCol,scheduleIdCol,Join.LEFT_JOIN));
		swMeteringScheduleSq.setCriteria(new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME"),"SoftwareMeteringCalculatorSchedule",QueryConstants.EQUAL));
		swMeteringScheduleSq.addSelectColumn(Column.getColumn("Schedule","SCHEDULE_ID"));
		swMeteringScheduleSq.addSelectColumn(Column.getColumn("Schedule","SCHEDULE_NAME"));
		swMeteringScheduleSq.addSelectColumn(Column.getColumn("Task_Input","INSTANCE_ID"));
		swMeteringScheduleSq.addSelectColumn(Column.getColumn("Task_Input","SCHEDULE_TIME"));
		DataObject swMeteringScheduleDO = DataAccessUtil.getInstance().get(swMeteringScheduleSq);
		// Only the first Task_Input row is used, in case the schedule has more than one.
		Long nextScheduleTime = swMeteringScheduleDO.getFirstRow("Task_Input").getTimestamp("SCHEDULE_TIME").getTime();
		SimpleDateFormat userDateFormat = new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
	    String nextSchedule = userDateFormat.format(nextScheduleTime);
	    responseJSON.put("next_schedule_time",nextSchedule);
	    return responseJSON;
	}

	/**
	 * Lists usage totals for the components of a suite, using the components' own installations on
	 * the given workstation; each entry holds component_sw, run_count and run_time.
	 */
	public JSONArray getUsageDetailsForSuiteInstallationTab(Long swInfoId, Long wsId) throws Exception {
		JSONArray responseJSON = new JSONArray();
		SelectQuery suiteSq = new SelectQueryImpl(Table.getTable("SoftwareInfo"));

		String[] softwareId = { "SOFTWAREID" };
		String[] suiteSoftwareId = { "SUITESOFTWAREID" };
		String Suite_Software = "Suite_Software";
		String Software_Installation = "Software_Installation";

		suiteSq.addJoin(
				new Join("SoftwareInfo", "SoftwareList", softwareId, softwareId, Join.LEFT_JOIN));
		// Matches the suite's SOFTWAREID to SUITESOFTWAREID, and the next join follows
		// SuiteSoftwares.SOFTWAREID to a second SoftwareList copy aliased Suite_Software, which
		// holds the component entries.
		suiteSq.addJoin(new Join("SoftwareList", "SuiteSoftwares", softwareId, suiteSoftwareId, Join.LEFT_JOIN));
		suiteSq.addJoin(new Join("SuiteSoftwares","SoftwareList",softwareId,softwareId,"SuiteSoftwares",Suite_Software,Join.LEFT_JOIN));
		// A second SoftwareInfo copy, aliased Software_Installation, holds each component's
		// installations; the criteria keep those on wsId.
		suiteSq.addJoin(new Join("SoftwareList","SoftwareInfo",softwareId,softwareId,Suite_Software,Software_Installation,Join.LEFT_JOIN));
		
		String[] softwareInfoId = { "SOFTWAREINFOID" };
		// Usage totals hang off the component installation, not off the suite's own SoftwareInfo
		// row.
		suiteSq.addJoin(new Join("SoftwareInfo","SWUsageInfo",softwareInfoId,softwareInfoId,Software_Installation,"SWUsageInfo",Join.LEFT_JOIN));
		
		suiteSq.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), swInfoId,
				QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(Software_Installation, "WORKSTATIONID"), wsId, QueryConstants.EQUAL)));
		
		suiteSq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
		suiteSq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWARENAME"));
		suiteSq.addSelectColumn(Column.getColumn(Suite_Software,"SOFTWAREID"));
		suiteSq.addSelectColumn(Column.getColumn(Suite_Software,"SOFTWARENAME"));
		
		suiteSq.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREINFOID"));
		suiteSq.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));
		suiteSq.addSelectColumn(Column.getColumn("SoftwareInfo","WORKSTATIONID"));
		
		suiteSq.addSelectColumn(Column.getColumn(Software_Installation,"SOFTWAREINFOID"));
		suiteSq.addSelectColumn(Column.getColumn(Software_Installation,"SOFTWAREID"));
		suiteSq.addSelectColumn(Column.getColumn(Software_Installation,"WORKSTATIONID"));
		
		suiteSq.addSelectColumn(Column.getColumn("SWUsageInfo","SOFTWAREINFOID"));
		suiteSq.addSelectColumn(Column.getColumn("SWUsageInfo","OVERALLRUNCOUNT"));
		suiteSq.addSelectColumn(Column.getColumn("SWUsageInfo","OVERALLRUNTIME"));
		DataObject suiteDO = DataAccessUtil.getInstance().get(suiteSq);
		
		if(suiteDO.containsTable("SWUsageInfo")) {
			// Each usage row is walked back to its component installation and then to the
			// component's name.
			Iterator swUsageInfoItr = suiteDO.getRows("SWUsageInfo");
			while(swUsageInfoItr.hasNext()) {
				JSONObject usageObj = new JSONObject();
				Row swUsageRow = (Row)swUsageInfoItr.next();
				final Row compSwInfoRow = suiteDO.getRow(Software_Installation,swUsageRow);
				final Row swRow = suiteDO.getRow(Suite_Software,compSwInfoRow);
				String compSwName = swRow.getString("SOFTWARENAME");
				usageObj.put("component_sw",compSwName);
				usageObj.put("run_count",swUsageRow.getLong("OVERALLRUNCOUNT"));
				// OVERALLRUNTIME is read as a string, while the run count is read as a Long.
				usageObj.put("run_time",swUsageRow.getString("OVERALLRUNTIME"));
				responseJSON.put(usageObj);
			}
		}
		return responseJSON;
	}
	
	/**
	 * Returns the CONFIGID of the first mapping row for the software, or null when it is in no
	 * metering configuration.
	 */
	public Long getConfigIdForSoftware(Long swId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("MeteringConfigToSWMapping"));
		sq.addSelectColumn(Column.getColumn("MeteringConfigToSWMapping","CONFIGID"));
		sq.addSelectColumn(Column.getColumn("MeteringConfigToSWMapping","SOFTWAREID"));
		sq.setCriteria(new Criteria(Column.getColumn("MeteringConfigToSWMapping","SOFTWAREID"),swId,QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		if(dObj.containsTable("MeteringConfigToSWMapping")) {
			return dObj.getFirstRow("MeteringConfigToSWMapping").getLong("CONFIGID");
		}
		return null; 
	}
	
	/**
	 * Counts the software mapped to a configuration, or returns null when the result is empty.
	 */
	public Long getCountOfSoftwaresInConfig(Long configId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("MeteringConfigToSWMapping"));
		Column countColumn = Column.getColumn("MeteringConfigToSWMapping","SOFTWAREID").count();
		// The COUNT column gets the table alias and column name SOFTWAREID so its value can be
		// read back below with getFirstValue under those names.
		countColumn.setColumnAlias("SOFTWAREID");
		countColumn.setTableAlias("MeteringConfigToSWMapping");
		countColumn.setColumnName("SOFTWAREID");
		sq.addSelectColumn(countColumn);
		sq.setCriteria(new Criteria(Column.getColumn("MeteringConfigToSWMapping","CONFIGID"),configId,QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		if(!dObj.isEmpty() && dObj.containsTable("MeteringConfigToSWMapping")) {
			// The cast goes through Number because the numeric type of a COUNT result depends on
			// the database driver.
			return ((Number)dObj.getFirstValue("MeteringConfigToSWMapping","SOFTWAREID")).longValue();
		}
		return null;
	}
	
	/**
	 * Returns the configuration's name, or null when no configuration has that id.
	 */
	public String getConfigNameFromConfigId(Long configId) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SWMeteringConfiguration"));
		sq.addSelectColumn(Column.getColumn("SWMeteringConfiguration","CONFIGID"));
		sq.addSelectColumn(Column.getColumn("SWMeteringConfiguration","CONFIGNAME"));
		sq.setCriteria(new Criteria(Column.getColumn("SWMeteringConfiguration","CONFIGID"),configId,QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		if(dObj.containsTable("SWMeteringConfiguration")) {
			return dObj.getFirstRow("SWMeteringConfiguration").getString("CONFIGNAME");
		}
		return null;
	}
}
