/*
 * Handles site-to-IP mapping records as an admin entity. When offering sites for a mapping, it
 * limits the choices to sites that are not deleted and not yet mapped. List filtering keeps only
 * mappings whose site is not deleted. History rows are stamped with the entity name, and the IP
 * address serves as the record's primary field and display value.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SiteIPMappingHandler extends AdminEntityHandler {
	protected static final Logger LOGGER = Logger.getLogger(SiteIPMappingHandler.class.getName());

	public SiteIPMappingHandler(Entity entity) {
		super(entity);
	}

	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON,
			ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// siteIP stays null unless the referred entity is site.
		Criteria siteIP=null;
		if("site".equals(referEnt.getName())){
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("SiteIPMapping"));
			subQuery.addSelectColumn(Column.getColumn("SiteIPMapping", "SITEID"));
			// The subquery selects every SITEID that already has a mapping, and NOT_IN removes
			// those sites. For example, with sites 1, 2 and 3, where 2 is mapped and 3 is deleted,
			// only site 1 is offered.
			DerivedColumn wsIDS = new DerivedColumn("SITEID", subQuery);
			siteIP = new Criteria(Column.getColumn("SiteDefinition","ISDELETED"),false,QueryConstants.EQUAL);
			siteIP = siteIP.and(new Criteria(Column.getColumn("SiteDefinition","SITEID"),wsIDS,QueryConstants.NOT_IN));
		}
		if(baseCrit!=null){
			baseCrit=baseCrit.and(siteIP);
		}else{
			baseCrit=siteIP;
		}
		return baseCrit;
	}

	// remove deleted sites from list
	@Override
    protected Criteria getFilterCriteria(SelectQuery sq,ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		Criteria cri = super.getFilterCriteria(sq, input,navigationInfo);
		try {
			// If the parent produced criteria, the ISDELETED check is ANDed onto it directly.
			// Otherwise a subquery selects undeleted site ids and SiteIPMapping.SITEID is filtered
			// with IN.
			if (cri != null) {
				cri = cri.and(new Criteria(Column.getColumn("SiteDefinition","ISDELETED"),false,QueryConstants.EQUAL));
			} else {
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
				subQuery.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
				subQuery.setCriteria(new Criteria(Column.getColumn("SiteDefinition","ISDELETED"),false,QueryConstants.EQUAL));
				DerivedColumn wsIDS = new DerivedColumn("SITEID", subQuery);
				cri = new Criteria(Column.getColumn("SiteIPMapping","SITEID"), wsIDS, QueryConstants.IN);

			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure while building the criteria prints its stack trace and surfaces as
			// SDPAPIException 4004.
			throw new SDPAPIException(4004);
		}
		return cri;
	}

	@Override
	protected void fillHistoryRow(Row historyRow, String operation, Long userId, String desc,
			DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap,JSONObject additionalInfo) throws Exception {
		super.fillHistoryRow(historyRow, operation, userId, desc, currentOrChildEntityDO, partialChildObj, entityIDMap,additionalInfo);
        // ENTITY is set after the parent fill, so it overwrites any value the parent put there.
        historyRow.set("ENTITY" , entity.getName());
	}
	
	@Override
	protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject,List<FieldDiff> historyDiffValues) throws Exception {
		if(entityObj.getName().equals("site_ip_mapping")) {
			// For site_ip_mapping, the IPADDRESS column of the SiteIPMapping row is the display
			// value; other entities use the parent's rule.
			String ipaddress = dataObject.getRow("SiteIPMapping").getString("IPADDRESS");
			return ipaddress;
		} else {
			return super.getPrimaryFieldValue(entityObj, dataObject,historyDiffValues);
		}
	}
	
	@Override
	public Field getPrimaryField(Entity entity) {
		// Any non-null entity gets the ipaddress field; only a null entity reaches the parent.
		if(entity != null) {
			return EntityFields.getFieldByName(entity, "ipaddress");
		} 
		
		return super.getPrimaryField(entity);
	}
	

}
