/*
 * Chooses the database table that receives a new additional field's column for an asset module,
 * overriding the parent agent's choice. It reads the category's current table from its category
 * configuration. Once that table has reached the category's column limit, it switches to the next
 * table name and records it on the category, so later fields land there too.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AssetModuleUDFAgent extends CustomModuleUDFAgent {
    private static final Logger LOGGER = Logger.getLogger(AssetModuleUDFAgent.class.getName());

    public AssetModuleUDFAgent(String category) {
        super(category);
    }

    @Override
    public String getUDFTable(EntityBeanObject udfBean) throws Exception {
				String fieldTypeStr = udfBean.getString("field_type");
				CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);

				String tableName = null;
				if(tableName == null){
					// Multi-select and checkbox fields go to a separate table, tracked under
					// current_multiselect_table in the config.
					boolean isMultiSelect = CustomModuleConstants.CustomFieldType.MULTI_SELECT == fieldType || CustomModuleConstants.CustomFieldType.CHECK_BOX == fieldType;
					EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
					// The module id is optional; without a "module" key, the config is looked up
					// by category alone with a null entity id.
					Long entityId = udfBean.has("module") ? udfBean.getEntityBeanObject("module").getId() : null ;
					EntityBeanObject categoryConfigBean = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(categoryBean.getId(), entityId);
					if(categoryConfigBean == null){
							// A category with no configuration cannot resolve a table, so the
							// request fails with this API error.
							throw new SDPAPIException(4004);
					}
					tableName = isMultiSelect ? categoryConfigBean.optString("current_multiselect_table") : categoryConfigBean.optString("current_table");

					TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
					// Roll-over happens only when the table definition exists; the new name is
					// written back through updateCategoryTableName before it is returned.
					if(tableDef != null && AdditionalFieldUtil.isMaxColumnLimitReached(isMultiSelect, tableDef.columnCount(), categoryBean.getInt("max_columns"))){
							tableName = AdditionalFieldUtil.getNextUDFTableName(tableName, isMultiSelect, categoryBean.getString("name"), categoryBean.getInt("max_columns"));
							AdditionalFieldUtil.updateCategoryTableName(categoryBean.getId(), tableName, isMultiSelect);
					}
				}
            LOGGER.log(Level.INFO, "additional field table for column creation: " + tableName);
            return tableName;
    }

}
