/*
 * Asset-category variant of the default field agent. After the base post-database handling, it
 * keeps notification template fields in step with a changed field and then refreshes the Lucene
 * configuration for "asset_asset". Template rows are matched by a name built from the field's API
 * name and id. On an update that changes the display name, those rows get the new name; after a
 * successful delete, they are removed. A field that references "region" gets the set_null foreign
 * key constraint.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AssetUDFAgent extends DefaultUDFAgent{
	private static final Logger LOGGER = Logger.getLogger(AssetUDFAgent.class.getName());
	
	public AssetUDFAgent(String category){
		super(category);
	}
	
	@Override
	public void fieldsPostDBOperations(EntityEvent event) {
		// The base handling runs first, so the template sync and the Lucene refresh follow it.
		super.fieldsPostDBOperations(event);
		notificationTemplateFieldsHandling(event);
		AssetApiUtil.getInstance().updateLuceneConf(event, "asset_asset");
	}

	private static void notificationTemplateFieldsHandling(EntityEvent event) {
		try {
			EventType eventType = event.getType();
			// An UPDATE reads the new bean and a DELETE reads the old read-only bean; any other
			// event type gives null and returns early.
			JSONObject beanObj = eventType.equals(EventType.UPDATE) || eventType.equals(EventType.DELETE) ? (eventType.equals(EventType.UPDATE) ? event.new_beanobj : event.old_ro_beanobj) : null;
			if(beanObj == null) {
				return;
			}
			long id = beanObj.getLong("id");
			String apiName = beanObj.getString("name");
			// For example, API name "warranty" with id 5 gives "udf_warranty_5", which is the
			// FIELDNAME the template rows are matched on.
			String searchString = "udf_" + apiName + "_" + id;

			// Renaming happens only when display_name is among the changed values, so other
			// updates leave templates alone.
			if (eventType.equals(EventType.UPDATE)  && event.differingValues.containsKey("display_name")) {
				String newDisplayName = beanObj.getString("display_name");

				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationTemplateFields"));
				sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "NOTIFICATIONTEMPLATEFIELDID"));
				sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "DISPLAYNAME"));
				sql.addSelectColumn(Column.getColumn("NotificationTemplateFields", "FIELDNAME"));

				sql.setCriteria(new Criteria(Column.getColumn("NotificationTemplateFields", "FIELDNAME"), searchString,
						QueryConstants.EQUAL));
				DataObject dataObject = ResourcesUtil.getInstance().get(sql);

				if (dataObject != null && dataObject.containsTable("NotificationTemplateFields")) {
					Iterator itr = dataObject.getRows("NotificationTemplateFields");
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						row.set("DISPLAYNAME", newDisplayName);
						dataObject.updateRow(row);
					}
				}
				ResourcesUtil.getInstance().update(dataObject);

			} else if (eventType.equals(EventType.DELETE) && event.deleteSuccess) {
				ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("NotificationTemplateFields", "FIELDNAME"), searchString,
						QueryConstants.EQUAL));
			}
		} catch (Exception e) {
			// The error is logged and not rethrown, so the Lucene refresh in
			// fieldsPostDBOperations still runs.
			LOGGER.log(Level.SEVERE, "Error in AssetUDFAgent.notificationTemplateFieldsHandling: ", e);
		}
	}
    @Override
	public int getFKConstraint(String tableName, EntityBeanObject udfBean) throws Exception{
		// Only a reference to "region" is set_null; other references and non-reference fields use
		// the base constraint.
		if(!udfBean.isNull("reference_entity")){
			EntityBeanObject refistryBean = udfBean.getEntityBeanObject("reference_entity");
			if("region".equals(refistryBean.getString("name"))){
				return AdditionalFieldConstants.FK_CONSTRAINTS.getKey("set_null");
			}
		}

		return super.getFKConstraint(tableName, udfBean);
	}
}
