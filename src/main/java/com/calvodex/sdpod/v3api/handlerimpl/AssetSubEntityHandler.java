/*
 * Prepares asset sub-entity requests before the parent asset handler processes them. Add, edit and
 * delete each first get an asset history group. The group is taken from the parent bean when the
 * request carries navigation info, and otherwise is created as a new row, so the change is tied to
 * a group before super runs. Add and edit write the group's history details into the request input
 * data, while delete stores the group in the navigation info. convertToDO separately rebuilds the
 * converted data object so that AssetActivityField rows carry the parent asset id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.bean.AssetHistoryGroupBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.metadata.EntityTableRelation;
import com.calvodex.sdpod.v3api.utils.AssetHistoryGroupUtil;
import com.calvodex.sdpod.v3api.utils.AssetHistoryUtil;
import com.calvodex.sdpod.v3api.utils.CommonAPIRequestUtil;
import com.calvodex.sdpod.v3api.utils.CommonUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.List;

public class AssetSubEntityHandler extends AssetSubHandler
{
	public AssetSubEntityHandler( Entity entity )
	{
		super( entity );
	}

	/**
	 * Rebuilds the data object so that the AssetActivityField rows carry the parent asset id taken from the request.
	 * */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dataObject = super.convertToDO(apiRequest);
		Long assetID = CommonAPIRequestUtil.getParentID(apiRequest);
		// When either the parent id or the converted data object is invalid, the object from super
		// is returned unchanged.
		if(CommonUtil.isValidLong(assetID) && CommonUtil.isValid(dataObject)) {
			// Only added rows are copied into this new object, so a table whose added-row iterator
			// is invalid contributes neither rows nor joins.
			DataObject newDataObject = DataAccessUtil.getInstance().constructDataObject();
			List<String> tableNames = dataObject.getTableNames();
			if(CommonUtil.isValidCollection(tableNames)){
				for(String tableName : tableNames) {
					if(CommonUtil.isValidString(tableName)){
						Iterator<Row> addedRowIterator = dataObject.getAddedRows(tableName);
						if(CommonUtil.isValidIterator(addedRowIterator)){
							Entity entity = CommonAPIRequestUtil.getEntity(apiRequest);
							/*
							 * Adds the joins available for the current table to the data object.
							 * */
							EntityTableRelation entityTableRelation = EntityMetaDataHolder.getEntityTableRelation( entity );
							// Joins are looked up per table inside the loop, so each table with
							// added rows brings in only the relations the entity's metadata lists
							// for that table.
							if( CommonUtil.isValid( entityTableRelation ) ) {
								List<Join> joins = ( entityTableRelation.getAvailableRelationForTable( tableName ) );
								if(CommonUtil.isValidCollection(joins)){
									for(Join join : joins){
										newDataObject.addJoin(join);
									}
								}
							}
							while(addedRowIterator.hasNext()){
								Row row = addedRowIterator.next();
								// For an AssetActivityField row, a fresh row holding only
								// RESOURCEID set to the parent id goes through updateBlindly, and
								// then the original row is passed to updateRow rather than addRow.
								// Rows of every other table stay plain additions.
								if("AssetActivityField".equals(tableName)) {
									Row newRow = new Row("AssetActivityField");
									newRow.set("RESOURCEID",assetID);
									newDataObject.updateBlindly(newRow);
									newDataObject.updateRow(row);
								}
								else{
									newDataObject.addRow(row);
								}
							}
						}
					}
				}
			}
			return newDataObject;
		}
		return dataObject;
	}

	/**
	 * The below functions fetch or create the asset history group before delegating to the parent handler.
	 * */
	@Override
	public void add( APIRequest apiRequest )
	{
		AssetHistoryGroupUtil assetHistoryGroupUtil = AssetHistoryGroupUtil.getInstance();
		AssetHistoryGroupBean assetHistoryGroupBean = null; 
		// The parent bean is looked up only when navigation info exists. Without navigation info,
		// or when the lookup gives nothing valid, a new group row is created in an empty data
		// object below.
		if(CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))) {
			assetHistoryGroupBean = assetHistoryGroupUtil.getHistoryGroupFromParentBean(apiRequest);
		}
		if( !CommonUtil.isValid( assetHistoryGroupBean ) ) {
			try {
				DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
				assetHistoryGroupBean = assetHistoryGroupUtil.addRow( dataObject, apiRequest );
			}
			catch( Exception e ) {
				// The checked failure is rethrown unchecked because add declares no exceptions, so
				// super.add is never reached when group creation fails.
				throw new RuntimeException( "AssetHistoryGroup cannot be created", e );
			}
		}
		/*
		 * Sets the history details of the group in the request input data.
		 * */
		if(CommonUtil.isValid(assetHistoryGroupBean)){
			AssetHistoryUtil.getInstance().setHistoryDetailsInInputData(apiRequest, assetHistoryGroupBean,null);
		}
		// This runs last so the parent handler receives input data that already carries the
		// group's history details.
		super.add( apiRequest );
	}

	@Override
	public void edit( APIRequest apiRequest )
	{
		AssetHistoryGroupUtil assetHistoryGroupUtil = AssetHistoryGroupUtil.getInstance();
		AssetHistoryGroupBean assetHistoryGroupBean = null;
		if(CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))) {
			assetHistoryGroupBean = assetHistoryGroupUtil.getHistoryGroupFromParentBean( apiRequest );
		}
		if( !CommonUtil.isValid( assetHistoryGroupBean ) ) {
			try {
				DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
				// This uses the same fallback as add: a failed creation aborts the edit before
				// super.edit runs.
				assetHistoryGroupBean = assetHistoryGroupUtil.addRow( dataObject, apiRequest );
			}
			catch( Exception e ) {
				throw new RuntimeException( "AssetHistoryGroup cannot be created", e );
			}
		}
		if(CommonUtil.isValid(assetHistoryGroupBean)){
			AssetHistoryUtil.getInstance().setHistoryDetailsInInputData(apiRequest, assetHistoryGroupBean,null);
		}
		super.edit( apiRequest );
	}
	@Override
	public APIResult delete( APIRequest apiRequest )
	{
		AssetHistoryGroupBean assetHistoryGroupBean = null;
		AssetHistoryGroupUtil assetHistoryGroupUtil = AssetHistoryGroupUtil.getInstance();
		if(CommonUtil.isValid(CommonAPIRequestUtil.getNavigationInfo(apiRequest))) {
			assetHistoryGroupBean = assetHistoryGroupUtil.getHistoryGroupFromParentBean( apiRequest );
		}
		if( !CommonUtil.isValid( assetHistoryGroupBean ) ) {
			try {
				DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
				assetHistoryGroupBean = assetHistoryGroupUtil.addRow( dataObject, apiRequest );
			}
			catch( Exception e ) {
				throw new RuntimeException( "AssetHistoryGroup cannot be created", e );
			}
		}
		// Unlike add and edit, delete puts the group into the navigation info rather than the
		// input data, and then returns the parent's result unchanged.
		if(CommonUtil.isValid(assetHistoryGroupBean )) {
			assetHistoryGroupUtil.setHistoryGroupInNavigationInfo( apiRequest, assetHistoryGroupBean);
		}
		return super.delete( apiRequest );
	}
}
