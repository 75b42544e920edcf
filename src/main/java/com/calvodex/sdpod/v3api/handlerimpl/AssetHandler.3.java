package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AllAssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.AssetAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.sdpod.v3api.utils.AssetUtil;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class AssetHandler extends HierarchicalEntityHandler
{
	@Override
	public String getReferringColumnName(Field refField) throws Exception{

		String columnName = null;
		if (CommonUtil.isValid(refField)) {
			String refFieldName = refField.getName();
			if (CommonUtil.isValidString(refFieldName)) {
				switch(refFieldName){
					case "costs":
						columnName = "RESOURCEID";
						break;
					case "child_assets":
						columnName = "ASSTTORESOURCEID";
						break;
					case "asset_attachments":
						columnName = "RESOURCEID";
						break;
					case "asset_connections":
						columnName = "RESOURCEID";
						break;
					case "business_service_connections":
						columnName = "RESOURCEID";
						break;
					case "component_attachments":
						columnName = "RESOURCEID";
						break;
				}
			}

			// The field name is checked first, so a field-name mapping always wins over the
			// referenced entity's mapping.
			if (!CommonUtil.isValidString(columnName)) {
				String refEntityName = refField.getRefEntityName();
				if (CommonUtil.isValidString(refEntityName)) {
					// Workstation hardware and software sub-entities refer back through
					// WORKSTATIONID, virtual machines through HOSTID, and the rest through
					// RESOURCEID.
					switch(refEntityName){
						case "attachment":
							columnName = "RESOURCEID";
							break;
						case "asset_depreciation_detail":
							columnName = "RESOURCEID";
							break;
						case "depreciation_values":
							columnName = "RESOURCEID";
							break;
						case "asset_sub_cost":
							columnName = "RESOURCEID";
							break;
						case "contract":
							columnName = "RESOURCEID";//contract
							break;
						case "asset_sub_network_adapter":
							columnName = "WORKSTATIONID";//network adapter
							break;
						case "asset_sub_hard_disk":
							columnName = "WORKSTATIONID";//hard disk
							break;
						case "asset_sub_keyboard":
							columnName = "WORKSTATIONID";//Keyboard
							break;
						case "asset_sub_logical_drive":
							columnName = "WORKSTATIONID";//logical drive
							break;
						case "asset_sub_memory_module":
							columnName = "WORKSTATIONID";//memory module
							break;
						case "asset_sub_monitor":
							columnName = "WORKSTATIONID";//monitor
							break;
						case "asset_sub_motherboard":
							columnName = "WORKSTATIONID";//motherboard
							break;
						case "asset_sub_mouse":
							columnName = "WORKSTATIONID";//mouse
							break;
						case "asset_sub_multimedia":
							columnName = "WORKSTATIONID";//multimedia
							break;
						case "asset_sub_physical_drive":
							columnName = "WORKSTATIONID";//physical drive
							break;
						case "asset_sub_port":
							columnName = "WORKSTATIONID";//port
							break;
						case "asset_sub_printer":
							columnName = "WORKSTATIONID";//printer
							break;
						case "asset_sub_processor":
							columnName = "WORKSTATIONID";//processor
							break;
						case "asset_sub_usb_controller":
							columnName = "WORKSTATIONID";//usb controller
							break;
						case "asset_sub_user_account":
							columnName = "WORKSTATIONID";//user account
							break;
						case "asset_sub_sound_card":
							columnName = "WORKSTATIONID";//sound card
							break;
						case "asset_sub_network_domain":
							columnName = "WORKSTATIONID";//Network Domain
							break;
						case "asset_sub_network_dns":
							columnName = "WORKSTATIONID";// DNS Connection
							break;
						case "service_pack_installation":
							columnName = "WORKSTATIONID";// Installed Service pack
							break;
						case "software_installation":
							columnName = "WORKSTATIONID";// Installed Software
							break;
						/**
						 * 	Virtual machine sub resources refer to their host through HOSTID.
						 */
						case "asset_sub_virtual_machine":
							columnName= "HOSTID";// Hosted Virtual Machines
							break;
						case "asset_sub_input_unit":
							columnName = "RESOURCEID";// Input unit
							break;
						case "asset_sub_marker_supply_unit":
							columnName = "RESOURCEID";// Marker supply unit
							break;
						case "asset_sub_marker_sub_unit":
							columnName = "RESOURCEID";// Marker sub unit
							break;
						case "asset_sub_output_unit":
							columnName = "RESOURCEID";//output unit
							break;
						case "asset_sub_sensor":
							columnName = "RESOURCEID";//sensor
							break;
						case "asset_sub_device_interface":
							columnName = "RESOURCEID";// Device Interface
							break;
						case "asset_sub_netapp_aggregator":
							columnName = "RESOURCEID";//aggregator
							break;
						case "asset_sub_netapp_physical_disk":
							columnName = "RESOURCEID";//disk
							break;
						case "asset_sub_netapp_volume":
							columnName = "RESOURCEID";// volume
							break;
						case "asset_sub_switch_port":
							columnName = "RESOURCEID";// switch port
							break;
						case "asset_sub_camera":
							columnName = "RESOURCEID";// cameras
							break;
						case "asset_sub_mobile_network":
							columnName = "RESOURCEID";// network
							break;
						case "asset_sub_mobile_certificate":
							columnName = "RESOURCEID";// certificates
							columnName = "RESOURCEID";
							break;
						case "mobile_application_installation":
							columnName = "RESOURCEID";// installed apps
							break;
					}
				}
			}
		}
		// Any reference that matched neither switch falls back to the base handler's column.
		return CommonUtil.isValidString(columnName) ? columnName : super.getReferringColumnName(refField);
	}

	@Override
	public void applyScopingRulesForSelectQuery(com.adventnet.ds.query.SelectQuery query, APIRequest apiRequest) throws Exception{

		if (apiRequest != null) {
			Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
			Object transientValueObj = apiRequest.getTransientValue("asset_filter_by");
			// Users with restricted access to Assets see only assets matching their site criteria.
			if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
				ServiceDeskUtil.getInstance().addSiteCriteria(query, null, userId);
			}
			if (transientValueObj != null) {
				String filterBy = transientValueObj.toString();
				// The owned and loaned filters are both scoped by ResourceOwner.USERID against the
				// requesting user.
				if("owned_assets".equals(filterBy) || "loaned_assets".equals(filterBy)) {
						List<com.adventnet.ds.query.Join> ownerJoin = query.getJoins();
						if (ownerJoin != null) {
							com.adventnet.ds.query.Join joinOwner = new com.adventnet.ds.query.Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
							query.addJoin(joinOwner);
							Criteria scopeCri = new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, 0);
							query.setCriteria(scopeCri);
						}
					}
			}

		}
	}

	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception{

		// Field narrowing applies only to users without the ViewInventoryWS role, only outside
		// allowed-values lookups, and only when an API request is bound to the current context.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS") && input.getAllowedValuesInfo() == null && APIContext.getAPIRequest() != null) {
			Object transientObj = APIContext.getAPIRequest().getTransientValue("asset_filter_by") ;
			String filterBy = transientObj != null ? transientObj.toString() : null ;
			ArrayList<String> globalPersonalizationList = AssetApiUtil.getInstance().getRequesterFieldsFromCache(filterBy) ;
			ArrayList<String> requiredFields = (ArrayList<String>)input.getRequiredFields() ;

			if (globalPersonalizationList != null && !globalPersonalizationList.isEmpty()) 
			{
				if (requiredFields != null && !requiredFields.isEmpty()) 
				{
					// retainAll narrows the caller's list in place to fields present in the
					// personalization list. If no field overlaps, an empty list is set and no
					// requested field survives.
					requiredFields.retainAll(globalPersonalizationList) ;	
					input.setFieldsRequired(requiredFields);
				}
				else 
				{
					// When no fields were requested, a copy of the cached list is used, so the
					// cached list itself is never handed to the input.
					input.setFieldsRequired(new ArrayList<String>(globalPersonalizationList));
				}
			}
		}

		super.addSelectColumnsToSelectQuery(query,input);
	}

	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception{
		SelectQuery sql = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
		Long userId = AssetAPIRequestUtil.getUserID(apiRequest);
		// Allowed-value lookups get the same site restriction as listings, so restricted users
		// cannot pick assets outside their sites.
		if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
			ServiceDeskUtil.getInstance().addSiteCriteria(sql, null, userId);
		}
		return sql;
	}

	public SelectQuery getSelectQueryForEntityGet(Long id)throws Exception{

		Long assetID = CommonUtil.getLongValue(id);
		// An id that is not a valid long is rejected with error 4001, which names the identifier
		// field.
		if (!CommonUtil.isValidLong(assetID)) {
			throw new SDPAPIException(4001, EntityFields.getIdentifierField(entity).getName());
		}

		SelectQuery selectQuery;
		Field field = EntityFields.getIdentifierField(entity);
		String tableName = field.getTableName();
		String personalityName = entity.getPersonalityName();
		String colName = field.getColumnName();
		Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, 0);
		// Entities with a personality are fetched through that personality. Otherwise the query is
		// built from the explicit get-operation table list.
		if (personalityName != null) {
			selectQuery = QueryConstructor.getForPersonality(personalityName, crit);
		}
		else {
			List<String> allTables = entity.getAllTablesForGetOperation();
			List<String> allTables1 = new ArrayList<String>();
			allTables1.addAll(allTables);
			// EntityInstanceAssociation is left out of the generic table list and joined instead
			// through the CMDB helper on Resources.RESOURCEID, so its mapping id, instance id and
			// entity id are selected through that join.
			allTables1.removeIf(table -> "EntityInstanceAssociation".equals(table));
			// Every table is left-joined so an asset with no row in an optional detail table still
			// comes back with nulls rather than being dropped.
			boolean isLeftJoins[] = new boolean[allTables1.size()]; //left join true
			Arrays.fill(isLeftJoins, true);
			selectQuery = QueryConstructor.get(allTables1 , isLeftJoins, crit);
			CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(selectQuery, "asset_asset", "Resources", "RESOURCEID");
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
			selectQuery.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
		}
		List<Field> fields = EntityFields.getUDFHolderFields(entity);
		// Each UDF holder field adds its value table to the query.
		for(Field udfField : fields){
			UDFValueHandler.appendTableToQuery(selectQuery,udfField,true);
		}

		APIRequest apiRequest = APIContext.getAPIRequest();
		// For deletes, the query also brings in the asset's ResourceAssociation rows, under the
		// alias ResourceAssociation_delete, and any LoanResources rows with ISRETURNED false. This
		// lets the delete step see associations and loans that are still open.
		if (EntityOperation.DELETE.equals(apiRequest.operation)){
			Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), Column.getColumn("ResourceAssociation_delete", "RESOURCEID"), 0);
			selectQuery.addJoin(new com.adventnet.ds.query.Join("Resources", "Resources", "ResourceAssociation", "ResourceAssociation_delete", cri, 1));
			selectQuery.addSelectColumn(Column.getColumn("ResourceAssociation_delete", "*"));

			cri = new Criteria(Column.getColumn("Resources", "RESOURCEID"), Column.getColumn("LoanResources", "RESOURCEID"), 0);
			cri = cri.and(new Criteria(Column.getColumn("LoanResources", "ISRETURNED"), Boolean.valueOf(false), 0));
			selectQuery.addJoin(new com.adventnet.ds.query.Join("Resources", "LoanResources", cri, 1));
			selectQuery.addSelectColumn(Column.getColumn("LoanResources","LOANRESOURCEID"));
			selectQuery.addSelectColumn(Column.getColumn("LoanResources","LOANID"));
			selectQuery.addSelectColumn(Column.getColumn("LoanResources","RESOURCEID"));
		}
		return selectQuery;
	}

	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff){
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		StringBuffer assetBuffer =  new StringBuffer();
		// Only deletes replace the log message, which then carries the asset's name.
		if (EntityOperation.DELETE.equals(operation)){
			assetBuffer.append("Deleted the assets[" + resultJSON.optString("name") + "]");
			sysLogInfo.put("message", assetBuffer.toString());
		}
		return sysLogInfo;
	}

	@Override
	protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired)throws Exception{
		SelectQuery partialSql = super.getSelectQueryForPartialData(referringEntity, referringField, partialFieldsRequired);
		// Hierarchy scoping is merged into the existing criteria only for dynamic entities. Other
		// entities keep the base partial-data query unchanged.
		if (entity.isDynamicEntity()) {
			Criteria crit = hierarchyScopingCriteria();
			Criteria origCrit = partialSql.getCriteria();
			partialSql.setCriteria(SDPAPIUtil.mergeCriteria(origCrit,crit));
		}
		return partialSql;
	}

	@Override
	public List<String> getPreRequisiteTables(String tableName){
		List<String> tableNames = super.getPreRequisiteTables(tableName);
		// Asset-specific prerequisite tables are appended to the base list. Duplicates are not
		// removed here.
		tableNames.addAll(AssetUtil.getInstance().getPreRequisiteTables(entity));
		return tableNames;
	}

	@Override
	protected void handleError(APIRequest apiRequest, SDPAPIException exception){
		super.handleError(apiRequest, exception);
		// Error 4005 ends handling after the base handler. Any other error raised during a delete
		// is kept in the transient value issueWhileDeleting for later steps of the same request.
		if (exception.getErrorCode() == 4005) return;
		else if (EntityOperation.DELETE.equals(apiRequest.operation)) {
			apiRequest.setTransientValue("issueWhileDeleting", exception);
		}


	}

	@Override
	protected void handleSortField(ListInfo input, SelectQuery query) throws Exception{
		super.handleSortField(input, query);
		// A default ordering is applied only when the request gives no sort field, no sort fields
		// and no allowed-values info. In that case the query is sorted by its group-by columns, in
		// group-by order.
		if(!CommonUtil.isValidString(input.getSortField()) && !CommonUtil.isValidJSONArray(input.getSortFields()) &&  !CommonUtil.isValid(input.getAllowedValuesInfo()))
		{
			List<String> fieldNames  = input.getGroupByFields();
			GroupByClause groupByClause = query.getGroupByClause();
			if(CommonUtil.isValidCollection(fieldNames) && CommonUtil.isValid(groupByClause))
			{
				List<Column> columns = groupByClause.getGroupByColumns();
				if(CommonUtil.isValidCollection(columns))
				{
					List<SortColumn> sortColumnList = new ArrayList<>();
					Iterator<Column> iterator =  columns.iterator();
					while (iterator.hasNext()) {
						Column column = iterator.next();
						SortColumn sortColumn = new SortColumn(column, true, true, true);
						sortColumnList.add(sortColumn);
					}
					query.addSortColumns(sortColumnList);
				}
			}
		}
	}


	protected void addDefaultMetricColumns(SelectQuery query) {
		// The count of the identifier field is both selected and sorted on. Nothing is added if no
		// functional column can be built.
		Column column = getFunctionalColumn(EntityFields.getIdentifierField(entity), "count" );
		if(CommonUtil.isValid(column)) {
			SortColumn sortColumn = new SortColumn(column, true, true, true);
			query.addSelectColumn(column);
			query.addSortColumn(sortColumn);
		}
	}
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
		// Child history goes to the bridge only for add and delete operations whose child data
		// object holds SpaceToAssetMapping rows. The bridge class is loaded by name on each such
		// call.
		if (CommonUtil.isValidString(operation) && ("add".equals(operation) || "delete".equals(operation)) && childDO.containsTable("SpaceToAssetMapping")) {
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
			sdpBridge.addHistoryForChildEntity(operation,desc,childDO);
		}
	}

	protected String getHistoryDescription(String operation, EntityBeanObject entityJson){
		// This assumes the bean is an AllAssetBean. Any other bean type fails the cast.
		AllAssetBean bean = (AllAssetBean) entityJson;
		String d = bean.fetchHistoryDescription(null);
		return d;
	}
}
