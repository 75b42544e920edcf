/*
 * CMDB-category variant of the default field agent. After the base post-database handling, it
 * refreshes the Lucene configuration for "cmdb". Any field with a reference entity gets the
 * set_null foreign key constraint, whatever entity it points to.
 */
package com.calvodex.servicedesk.additionalfields;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;

import java.util.logging.Logger;

public class CMDBUDFAgent extends DefaultUDFAgent{
	private static final Logger LOGGER = Logger.getLogger(CMDBUDFAgent.class.getName());
	
	public CMDBUDFAgent(String category){
		super(category);
	}
	
	@Override
	public void fieldsPostDBOperations(EntityEvent event) {
		super.fieldsPostDBOperations(event);
		AssetApiUtil.getInstance().updateLuceneConf(event, "cmdb");
	}

	@Override
	public int getFKConstraint(String tableName, EntityBeanObject udfBean) throws Exception{
			if(!udfBean.isNull("reference_entity")){
					return AdditionalFieldConstants.FK_CONSTRAINTS.getKey("set_null");
			}
			// Fields without a reference entity fall back to the base constraint.
			return super.getFKConstraint(tableName, udfBean);
	}

}
