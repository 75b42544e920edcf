/*
 * Serves the software entity in the v3 REST API by overriding hooks of DefaultEntityHandler. List
 * queries are scoped by site for restricted users and can carry each software's primary image.
 * Allowed-value lookups hide software already linked to a workstation and retry reconciled names.
 * Three custom operations are handled here: validate_reconcile, reconcile and
 * calculate_compliance. Deletes are checked and reordered, and software installation add/delete
 * writes SwInfoHistory rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.util.CalculateCompliance;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SoftwareBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.SoftwareAPIUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SoftwareHandler extends DefaultEntityHandler {

	private static final Logger LOGGER = Logger.getLogger(SoftwareHandler.class.getName());

	public SoftwareHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Only for restricted access: left joins SoftwareList to SoftwareInfo and then to the
	 * workstation's Resources row before adding the current user's site criteria, so those tables
	 * are present in the query.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query,APIRequest apiRequest) throws Exception {
		
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			String[] basecol = {"SOFTWAREID"};
			String[] refcol = {"SOFTWAREID"};
			Join sofInfo = new Join("SoftwareList", "SoftwareInfo", basecol, refcol, Join.LEFT_JOIN);
			query.addJoin(sofInfo);
			query.addJoin(new Join("SoftwareInfo", "Resources", new String[] {"WORKSTATIONID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
			ServiceDeskUtil.getInstance().addSiteCriteria(query, null, ServiceDeskUtil.getInstance().getUserId());
		}
		
	}

	/**
	 * For the media entity, a non-null role list lacking both ViewInventoryWS and ViewSoftware is
	 * denied at once. Client requests that are neither imports nor skipping basic validation start
	 * from the parent's decision, then need ViewInventoryWS for attachment GET/DELETE and upload
	 * UPDATE. Every other request is authorized outright.
	 */
	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {

		boolean isAuthorized = false;
		if("media".equals(apiRequest.inputData.getEntity().getName()))
		{
			if(definedRoles!=null && (!definedRoles.toList().contains("ViewInventoryWS")) && !definedRoles.toList().contains("ViewSoftware")){
				return false;
			}
		}
		if (apiRequest.requestPolicy.fromClient && !apiRequest.requestPolicy.skipBasicValidation && !apiRequest.requestPolicy.isImport) {

			// Exceptions are logged at INFO and not rethrown, so the result is false if the parent
			// check threw, or the parent's answer if a later step threw.
			try {
				isAuthorized = super.isAuthorized(authInfo, definedRoles, eob, apiRequest);

				String entity_name = apiRequest.entity.getName();
				String operationName = authInfo.operationName;
				if (apiRequest.operation == EntityOperation.GET && ("attachment").equals(entity_name)) {
					if (!apiRequest.isUserInRole("ViewInventoryWS")) {
						return false;
					}
				}
				if (apiRequest.operation == EntityOperation.UPDATE && ("upload").equals(operationName)) {
					if (!apiRequest.isUserInRole("ViewInventoryWS")) {
						return false;
					}
				}
				if (apiRequest.operation == EntityOperation.DELETE && ("attachment").equals(entity_name)) {
					if (!apiRequest.isUserInRole("ViewInventoryWS")) {

						return false;
					}
				}
				ServiceDeskUtil sdeskUtil = ServiceDeskUtil.getInstance();
				Long userId = apiRequest.userId;
				boolean restrictedAccess = false;
				restrictedAccess = ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site");
				restrictedAccess = sdeskUtil.isRestrictedAccess("Assets", userId);
				if (restrictedAccess) {
					EntityOperation originalEntityOperation = authInfo.originalEntityOperation;
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception while authorization in software", e);
			}
		}
		else {
			isAuthorized = true;
		}
		return isAuthorized;
	}

	/**
	 * When the field is software and the navigation has a grandparent id, adds SOFTWAREID NOT IN
	 * (software of SoftwareInfo rows whose WORKSTATIONID is that id). Example: id 7 with installed
	 * software 3 and 5 leaves 3 and 5 out of the allowed values. The result is ANDed with the
	 * parent's criteria, or used alone when that is null.
	 */
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria criteria = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
		if (referringField.getName().equals("software") && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getGrandParentInfo()!= null && apiRequest.navigationInfo.getGrandParentInfo().getParentId()!= null) {
			SelectQuery subquery = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
			subquery.addSelectColumn(Column.getColumn("SoftwareInfo","SOFTWAREID"));
			Long wsId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
			Criteria tmpCri = new Criteria(Column.getColumn("SoftwareInfo","WORKSTATIONID"),wsId,QueryConstants.EQUAL);
			subquery.setCriteria(tmpCri);
			Column dc = new DerivedColumn("WORKSTATIONID",subquery);
			Criteria cri = new Criteria(Column.getColumn("SoftwareList","SOFTWAREID"),dc,QueryConstants.NOT_IN);
			if(cri!=null) {
				criteria = criteria!=null?criteria.and(cri):cri;
			}
		}
		return criteria;
	}	

	@Override
	public String[] getFieldsForAllowedValues() {
		// The request comes from APIContext, since this override has no request parameter.
		APIRequest apiRequest = APIContext.getAPIRequest();
		String[] fields = super.getFieldsForAllowedValues();
		// The workstation grandparent case is tested first and wins over the request parent case.
		// Either branch copies the array two slots longer, so 3 inherited fields become 5 with the
		// new names at indexes 3 and 4.
		if(apiRequest.navigationInfo != null 
				&& apiRequest.navigationInfo.getGrandParentInfo()!= null
				&& apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName().equals("workstation")) {
			fields = Arrays.copyOf(fields, fields.length+2);
			fields[fields.length-2] = "manufacturer";
			fields[fields.length-1] = "type";
		} 
		else if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity()!= null && 
				apiRequest.navigationInfo.getParentEntity().getName().equals("request")) {
			fields = Arrays.copyOf(fields, fields.length+2);
			fields[fields.length-2] = "cost";
			fields[fields.length-1] = "software_primary_image";
		}
		return fields;
	}	
	
	/**
	 * Dispatches on convenienceOperationName; any name other than the three below goes to the
	 * parent handler.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operationName = apiRequest.convenienceOperationName;
		InputData input = apiRequest.inputData;
		
		//validate reconcilication
		if (operationName.equals("validate_reconcile")) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("validate_reconcile", false);
			EntityMessages em = new EntityMessages();
			Long[] ids = input.getEntityIDs();
			
			try {
				if (ids == null || ids.length != 2) {
					throw new SDPAPIException("sdp.software.reconcile.noselect.error.message",4001);
				}
				
				if (!SoftwareUtil.getInstance().validationSoftwaresReconcile(ids[0], ids[1])) {
					throw new SDPAPIException("sdp.software.reconcile.error.message",4004);
				}
				
				SoftwareBean swBean1 = (SoftwareBean) getPartialData(ids[0]);
				SoftwareBean swBean2 = (SoftwareBean) getPartialData(ids[1]);
				JSONArray data = new JSONArray();
				data.put(new JSONObject().put("id", ids[0]).put("name", swBean1.getName()));
				data.put(new JSONObject().put("id", ids[1]).put("name", swBean2.getName()));
				JSONObject response  = new JSONObject();
				response.put("softwares", data);
				er.setData(response);
			} catch (Exception e) {
				em.addFailure(e);
				throw new SDPAPIException(e.getLocalizedMessage(), 4004); 
			} finally {
				er.addMessages(em);
			}

			return new APIResult(er);
		}

		//software reconcilication
		else if (operationName.equals("reconcile")) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("reconcile", false);
			EntityMessages em = new EntityMessages(); 
			Long[] ids = input.getEntityIDs();
			
			try {
				if (ids == null || ids.length != 2) {
					throw new SDPAPIException("sdp.software.reconcile.noselect.error.message",4001);
				}

				SoftwareUtil.getInstance().softwaresReconcile(ids[0], ids[1]);
				em.addLocalizedSuccessMessage("sdp.software.reconcile.success.message"); 
			} catch (Exception e) {
				em.addFailure(e);
				throw new SDPAPIException(e.getLocalizedMessage(), 4004); 
			} finally {
				er.addMessages(em);
			}

			return new APIResult(er);
		}
		
		else if(operationName.equals("calculate_compliance")) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("calculate_compliance",false);
			EntityMessages em = new EntityMessages();
			
			try {
				if (ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()) {
					throw new SDPAPIException("compliance_running", 4004);
				}
				 
				if (CommonAssetUtil.getInstance().isAssetScanRunning()) {
					throw new SDPAPIException("scan_running", 4004);
				}
				calculateCompliance(apiRequest);
				em.addLocalizedSuccessMessage("sdp.software.calculate.compliance.success.message");
			}catch (Exception e) {
				em.addFailure(e);
				throw e;
			}
			er.addMessages(em);
			return new APIResult(er);
		}

		return super.handleOperation(apiRequest);
	}

	/**
	 * Bulk requests pass all entity ids; a single request wraps apiRequest.entityId in a
	 * one-element array.
	 */
	private void calculateCompliance(APIRequest apiRequest) throws Exception {
		InputData input = apiRequest.inputData;
		Long[] swIds = null;
		if (apiRequest.isBulkOperation()) {
			swIds = input.getEntityIDs();
		} else {	
			swIds= new Long[] {apiRequest.entityId};
		}
		CalculateCompliance compliance = new CalculateCompliance();
		compliance.calculate(swIds);
	}	
	
	/**
	 * A 4001 failure for a software_installation reference with a name is retried once after
	 * mapping the name through the reconciled software map. Example: "Foo 1.0" mapped to "Foo" is
	 * written back into thisEntityJSON, so the caller's object changes. A second failure
	 * propagates, and all other cases rethrow the original exception.
	 */
	@Override
	public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
		try
		{
			Long id = super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId,
					thisEntityJSON, currentValueInDB);
			return id;
		}
		catch(SDPAPIException e)
		{
			if(e.getErrorCode() == 4001)
			{
				if(referringEntity!=null && referringEntity.getName().equalsIgnoreCase("software_installation"))
				{
					if(thisEntityJSON != null && thisEntityJSON.has("name"))
					{
						String swName = thisEntityJSON.getString("name");
						ArrayList<String> swNames = new ArrayList<String>();
						swNames.add(swName);
						HashMap<String, String> reconciledNames = SoftwareUtil.getInstance().getReconciledSoftwareMap(swNames);
						if(reconciledNames.containsKey(swName))
						{
							thisEntityJSON.put("name", reconciledNames.get(swName));
							Long id = super.checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId,
									thisEntityJSON, currentValueInDB);
							return id;
						}
					}
				}
			}
			throw e;
		}
	}
	
	/**
	 * Attachment references and any field named software_image (case-insensitive) that has a
	 * referenced entity link through SOFTWAREID; the rest use the parent's column.
	 */
	@Override
	public String getReferringColumnName(Field refField) throws Exception
	{
		Entity refEntity = refField.getRefEntity();
		if((refEntity!=null) && (refEntity.getName().equals("attachment")) ){
			return "SOFTWAREID";
		}
		else if(refEntity!=null && refField.getName().equalsIgnoreCase("software_image")) {
			return "SOFTWAREID";
		}
		return super.getReferringColumnName(refField);
	}
	
	protected boolean isPrimaryImageMarkingNeeded() {
		return true;
	}
	
	/**
	 * A license check runs first, then a suite-component check. Either one blocks the delete with
	 * 4004 before the parent handler touches the DataObject.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		if (SoftwareAPIUtil.getInstance().isSoftwareHasLicense(apiRequest.inputData.getCurrentEntityID())) {
			throw new SDPAPIException("sdp.sw.license.delete.error",4004);
		}
		
		if (CommonAssetUtil.getInstance().isSuiteComponentSoftware(apiRequest.inputData.getCurrentEntityID())) {
			throw new SDPAPIException("sdp.sw.suite.component.delete.error",4004);
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}
	
	/**
	 * For bulk deletes, reorders ids so suite software comes first, keeping relative order inside
	 * each group. Example: [4, 9, 2] with 9 a suite becomes [9, 4, 2]. Checked exceptions are
	 * wrapped in RuntimeException because this override declares none.
	 */
	@Override
	public APIResult delete(APIRequest apiRequest) {
		if(apiRequest.isBulkOperation()) {
			Long[] softwareIds = apiRequest.inputData.getEntityIDs();
			List<Long> softwareList = new ArrayList<>(Arrays.asList(softwareIds));
			List<Long> suiteSoftwareList = new ArrayList<>();
			for (int i = 0; i < softwareList.size(); i++) {
				Long id = softwareList.get(i);
				try {
					if (CommonAssetUtil.getInstance().isSuiteSoftware(id)) {
						suiteSoftwareList.add(id);
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			softwareList.removeAll(suiteSoftwareList);
			softwareList.addAll(0,suiteSoftwareList);
			apiRequest.inputData.setEntityIDs(softwareList.toArray(new Long[0]));
		}


		return  super.delete(apiRequest);
	}

	/**
	 * Only software_installation_add and _delete write anything, and the parent method is not
	 * called. The row records software and workstation ids, the Lucene operation id for insert or
	 * delete, the current time, and a FROMSCAN flag.
	 */
	@Override
	protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		if (operation != null && (operation.equals("software_installation_add") || operation.equals("software_installation_delete"))) {
              boolean isAdd = operation.equals("software_installation_add");
              Long softwareId = childObj.getLong("software");
              Long workstationId = childObj.getLong("workstation");

              Long operationId = isAdd ? LuceneIndexUtil.getInstance().getOperationId("insert") : LuceneIndexUtil.getInstance().getOperationId("delete");
              DataObject swAuditDO = ResourcesUtil.getInstance().constructDataObject();
              Row historyRow = new Row("SwInfoHistory");
              historyRow.set("SOFTWAREID", softwareId);
              historyRow.set("WORKSTATIONID", workstationId);
              historyRow.set("OPERATION", operationId);
              historyRow.set("AUDITTIME", System.currentTimeMillis());
              // FROMSCAN is false when the transient value is absent. Any other stored value is
              // cast to Boolean, so a non-Boolean would throw ClassCastException.
              historyRow.set("FROMSCAN",APIContext.getAPIRequest().getTransientValue("FROM_SCAN")!= null?(Boolean)(APIContext.getAPIRequest().getTransientValue("FROM_SCAN")):false);
              swAuditDO.addRow(historyRow);
              if(!swAuditDO.isEmpty()) {
      			ResourcesUtil.getInstance().add(swAuditDO);
              }
		}
	}
	
	/**
	 * Required fields are read from apiRequest.inputData rather than the input parameter.
	 */
	@Override
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery origQuery, APIRequest apiRequest) throws Exception {
		List<String> requiredFields = apiRequest.inputData.getListInfo().getRequiredFields();
		if(ServiceDeskUtil.getInstance().isServiceDeskBuild() && requiredFields!=null && requiredFields.contains("software_primary_image")) {
			// PRIMARY = true sits in the join condition rather than the WHERE clause. With the
			// left join, software without a primary image is still listed, with null
			// SoftwareImages columns.
			Criteria cri = new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), Column.getColumn("SoftwareImages", "SOFTWAREID"), QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("SoftwareImages", "PRIMARY"), true,QueryConstants.EQUAL));
			origQuery.addJoin(new Join("SoftwareList", "SoftwareImages", cri, Join.LEFT_JOIN));
			origQuery.addSelectColumn(new Column("SoftwareImages", "MEDIAID"));
			origQuery.addSelectColumn(new Column("SoftwareImages", "SOFTWAREID"));
			origQuery.addSelectColumn(new Column("SoftwareImages", "PRIMARY"));
		}
		return super.modifyListQuery(input, origQuery, apiRequest);
	}
	public Boolean isUpdateOperationNeededForAddRefEntityBefore(){
		return false;
	}
}
