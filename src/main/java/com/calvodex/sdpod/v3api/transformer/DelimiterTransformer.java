/*
 * In list requests, replaces a module value starting with "cm_" with that module's display value
 * after the base class writes the field. Other values, and requests without list info, keep what
 * the base class wrote.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

public class DelimiterTransformer extends DefaultEntityTransformer {
	
    public DelimiterTransformer(Entity entity){
		super(entity);
	}
	public void putInJSONObject(EntityBeanObject entityJSON ,Field field,Object value, ListInfo listInfo) throws Exception {
		super.putInJSONObject(entityJSON, field,value,listInfo);
		if(listInfo!=null){
			if(field.getName().equals("module")){
			     if(value!=null){
                     // The value is cast to String, so a non-String module value throws
                     // ClassCastException here.
                     if(((String)value).startsWith("cm_")){ 
                    	 entityJSON.put("module", SDModuleUtil.getModuleDetails((String)value).getDisplayValue());                    	 
                     }
			     }
			}
		}
	}
}
