/*
 * Runs the software metering configuration API on top of the admin handler. Every operation fails
 * with error 4002 on MSP or SCP setups when the metering feature flag is off. Authorization throws
 * before the parent check for three cases: deleting a default configuration, a disabled Assets
 * module, or a remote asset server. Allowed values for Software are limited to software with no
 * metering mapping plus software mapped to the configuration being edited. Default configurations
 * also lock their softwares and name fields on edit.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;

import org.json.JSONArray;

public class SoftwareMeteringEntityHandler extends AdminEntityHandler {

	public SoftwareMeteringEntityHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// This runs before any delegation, so no parent handling happens when the feature is
		// unavailable on MSP or SCP setups.
		if(ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_SOFTWARE_METERING_ENABLED){
			throw new SDPAPIException(4002);
		}
					
		return super.handleOperation(apiRequest);
	}
	
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception { //NO I18N
		baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
		if(referEnt.getName().equalsIgnoreCase("Software")){
			// Only software not yet mapped to a metering config, plus the ones mapped to this config
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("MeteringConfigToSWMapping"));
			sq.addSelectColumn(Column.getColumn("MeteringConfigToSWMapping", "SOFTWAREID"));
			Column dc = new DerivedColumn("SOFTWAREID", sq);
			// The NOT IN subquery reads every mapping row, so it also hides software already
			// mapped to this configuration. That is why the IN clause for this config id is ORed
			// back in below.
			Criteria swCri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), dc, QueryConstants.NOT_IN);
			if(id != null){
				SelectQueryImpl configuredSwSq = new SelectQueryImpl(Table.getTable("MeteringConfigToSWMapping"));
				configuredSwSq.addSelectColumn(Column.getColumn("MeteringConfigToSWMapping", "SOFTWAREID"));
				configuredSwSq.setCriteria(new Criteria(Column.getColumn("MeteringConfigToSWMapping", "CONFIGID"), id, QueryConstants.EQUAL));
				Column swColsForConfig = new DerivedColumn("SOFTWAREID", configuredSwSq);
				Criteria swCriForConfig = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swColsForConfig, QueryConstants.IN);
				// Example: software 5 is mapped to config 7. Editing config 7 (id=7) still offers
				// 5; creating a new config (id null) does not offer it.
				swCri = swCri.or(swCriForConfig);
			}
			// The software filter is ANDed onto the parent's result, so the parent's restrictions
			// stay in force.
			baseCrit = baseCrit==null ? swCri : baseCrit.and(swCri);
		}
		return baseCrit;
	}
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
		EntityOperation operation = apiRequest.operation;
		// The delete check needs the existing bean, so it is skipped when eob is null. It runs
		// before the module and remote-server checks.
		if(operation.equals(EntityOperation.DELETE) && eob!=null && eob.getBoolean("is_default")){ //No I18N
			throw new SDPAPIException("swmetering.exception.cant.delete.defaultconfig", 4002);//No I18N
		}
		if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
			throw new SDPAPIException("apicodes.7001", 4002);//No I18N
		}
		if(AssetUtil.getIsRemote()){//No I18N
			throw new SDPAPIException("swmetering.exception.api.remote.server.restricted", 4002);//No I18N
		}
		return super.isAuthorized(authInfo, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected JSONArray getNonEditableFields(Long eid, EntityBeanObject entityJSON, String oper) {
		JSONArray nonEditableList = super.getNonEditableFields(eid, entityJSON, oper);
		if(oper.equals("edit")){
			try{
				// A failure to read is_default is caught and printed, and the parent's list is
				// returned without the two extra fields.
				if(entityJSON.getBoolean("is_default")){ //No i18n
					nonEditableList.put("softwares");
					nonEditableList.put("name");
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return nonEditableList;
	}

	@Override
	protected Object getNameForReferEntity(Object value, Field field)
			throws Exception {
		// Returns the stored value as it is, with no lookup of a display name.
		return value;
	}


}
