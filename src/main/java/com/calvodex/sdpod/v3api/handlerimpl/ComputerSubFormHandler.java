/*
 * Specializes asset sub-form handling for computer assets. It maps the computer's hardware and
 * software detail tables to their WORKSTATIONID link column and defers other tables to the parent
 * handler. When a list is reached by navigation from a computer, the list is filtered by that
 * computer's id, either on VMInfo.HOSTID or through the inherited relationship criteria.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

public class ComputerSubFormHandler extends AssetSubFormHandler {
	public ComputerSubFormHandler (Entity entity) {
		super(entity);
	}
	
	/**
	 * Method to fetch the parent column name for sub forms
	 * @param parentTableName Parent table name
	 * @param childTableName Child table name
	 * @return Parent column name
	 */
	@Override
	public String getParentColumnName(Field identifierField, String parentTableName, String childTableName) {
		String parentColumn = null;
		
		// Every listed child table falls through to the VMInfo case, so all of them, under either
		// parent table, link through WORKSTATIONID.
		if ("Resources".equals(parentTableName) || "SystemInfo".equals(parentTableName)) { // NO I18N
			switch (childTableName) {
				case "HardDiskInfo": case "KeyboardInfo": case "DriveInfo": case "MemoryModuleInfo": case "MonitorInfo": case "MouseInfo": case "MultiMediaInfo": case "PhysicalDriveInfo": case "PortInfo": case "PrinterInfo": case "ProcessorInfo": case "UsbInfo": case "UsersAccountInfo" : case "NetworkDnsInfo" : case "NetworkDomainInfo":
				case "VMInfo" : parentColumn = "WORKSTATIONID"; break; // NO I18N
			}
		}
		
		// Any other pairing defers to the parent handler: Resources with HardDiskInfo gives
		// WORKSTATIONID, while Resources with an unlisted table gets whatever super returns.
		return !CommonUtil.isValidString(parentColumn) ? super.getParentColumnName(identifierField, parentTableName, childTableName) : parentColumn;
	}
	
	/**
	 * Method to get Criteria for filtering records
	 * @param selectQuery SelectQuery
	 * @param listInfo ListInfo
	 * @return Criteria for filtering record
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery selectQuery, ListInfo listInfo, NavigationInfo navigationInfo) throws SDPAPIException {		
		
		// Without navigation info the inherited filter applies unchanged.
		if(navigationInfo != null){
			Entity referringEntity = Entity.getByName("asset_computer");
			Long referringEntityId = navigationInfo.getParentId();
			Entity currentEntity = navigationInfo.getRefField().getRefEntity();
			// The relationship field runs from asset_computer to the entity being listed, and the
			// navigation's parent id is the computer id used in the criteria.
			Field refField = EntityFields.getRelationshipField(referringEntity, currentEntity);
			Long resourceId = referringEntityId;
			Criteria crit;
			// Virtual machine sub-records are matched on VMInfo.HOSTID equal to the computer id;
			// every other case, including a null refField, goes through
			// getCriteriaForRelationship.
			if(refField != null && refField.getRefEntityName().equals("asset_sub_virtual_machine")){
				Column resourceIdColumn=Column.getColumn("VMInfo", "HOSTID");
				crit = new Criteria(resourceIdColumn,resourceId,QueryConstants.EQUAL);
			}else {
				crit = getCriteriaForRelationship(selectQuery, referringEntity, resourceId,refField);
			}
			return crit;
		}
		
		return super.getFilterCriteria(selectQuery, listInfo, navigationInfo);
	}
}
