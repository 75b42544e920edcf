/*
 * Builds the database queries and field filtering for service category admin requests on top of
 * AdminEntityHandler. The list and single-record queries use the entity's table set with
 * EntityInstanceAssociation removed, and CMDBApiUtil joins that table back separately, adding its
 * mapping, instance and entity id columns. Metadata drops the linked instance and entity fields
 * when the CMDB module or the ViewCI role is missing. In some request contexts it also keeps only
 * the name and description fields.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AEServiceCategoryHandler extends AdminEntityHandler {
	
	public AEServiceCategoryHandler(Entity entity) {
		super(entity);
	}
	
	public SelectQuery getSelectQueryWithoutSelectColumns()throws Exception{
	List listViewTables = new ArrayList();
		
	listViewTables.addAll(entity.getAllTablesForListView());
	// The association table is removed here because applyEntityScope adds its join only when the
	// request asks for linked entities.
	listViewTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
	SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
	return query;
	}
	
	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		Field field = EntityFields.getIdentifierField(entity);
		String tableName = field.getTableName();
		String colName = field.getColumnName();
		Criteria crit = new Criteria(Column.getColumn(tableName, colName), id, QueryConstants.EQUAL);
		SelectQuery query = null;
		List<String> allTables = new ArrayList<>();
		allTables.addAll(entity.getAllTablesForGetOperation());
		allTables.removeIf(table -> "EntityInstanceAssociation".equals(table));
			// Every table is left-joined, so a category with no matching rows in the other tables
			// is still returned.
			boolean[] isLeftJoins = new boolean[allTables.size()];
			Arrays.fill(isLeftJoins, true);
			query = QueryConstructor.get(allTables,isLeftJoins, crit);
		// Unlike the list path, the get query always joins the association table, matching on
		// ServiceDefinition.SERVICEID.
		CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, "service_category","ServiceDefinition","SERVICEID");
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
		query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
		return query;
	}
	
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		String contextParam = inputData.getContextParam();
		try 
		{
			// A linked field is hidden if either check fails, for example when CMDB is enabled but
			// the user lacks ViewCI.
			if(("linked_instance".equals(field.getName()) || "linked_entity".equals(field.getName()))&& (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewCI")))
			{
				return false;
			}
			else if(contextParam!=null && ("udf_refer_entity_fields".equals(contextParam) || "sync_rule".equals(contextParam)) && !("name".equals(field.getName())) && !("description".equals(field.getName())))
			{
				return false;
			}
		}
		catch(Exception ex) 
		{
			// A failing module or role check is only printed, and the decision falls through to
			// super, so the field is not hidden by the failure.
			ex.printStackTrace();
		}
		return super.includeFieldInMetainfo(field, inputData, parentInfo);
	}
	@Override
	public void applyEntityScope(SelectQuery query) {
		super.applyEntityScope(query);
		if(entity.getAllTablesForListView().contains("EntityInstanceAssociation")) {
			Field idField = entity.getIdentifierField();
			try
			{
				APIRequest apiRequest = APIContext.getAPIRequest();
				// With no input data, a null ListInfo is passed on to isLinkedEntityInInput.
				ListInfo input = apiRequest.inputData != null ? apiRequest.inputData.getListInfo() : null;
				if(CMDBApiUtil.getInstance().isLinkedEntityInInput(input)) {
					CMDBApiUtil.getInstance().addEntityIntsanceAssociationJoinToBaseQuery(query, entity.getName(),idField.getTableName(),idField.getColumnName());
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCEMAPPINGID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "INSTANCE_ID"));
					query.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"));
				}
			}
			catch(Exception e)
			{
				// Checked exceptions are wrapped because this override declares none.
				throw new RuntimeException(e);
			}
		}

	}
}
