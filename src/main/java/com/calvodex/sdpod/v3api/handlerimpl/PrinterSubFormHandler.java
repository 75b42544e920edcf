/*
 * Gives RESOURCEID as the parent link column for the four printer sub unit tables when the parent
 * is Resources or PrinterAsset. For example, PrinterAsset with PrinterOutputSubUnits yields
 * RESOURCEID.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.CommonUtil;

/**
 * Maps the printer sub unit tables to their parent column; other tables are left to the superclass.
 */
public class PrinterSubFormHandler extends AssetSubFormHandler{
	public PrinterSubFormHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public String getParentColumnName(Field identifierField, String parentTable, String childTable) 
	{
		String columnName=null;
		if ("Resources".equals(parentTable) || "PrinterAsset".equals(parentTable))
		{
			
			if ("PrinterInputSubUnits".equals(childTable)) 
			{
				columnName = "RESOURCEID";
			}
			else if ("PrinterMarkerSuppSubUnits".equals(childTable)) 
			{
				columnName = "RESOURCEID";
			}
			else if ("PrinterMarkerSubUnits".equals(childTable)) 
			{
				columnName = "RESOURCEID";
			}
			else if ("PrinterOutputSubUnits".equals(childTable)) 
			{
				columnName = "RESOURCEID";
			}
		}
		
		// When no branch matched, columnName is still null, so the call falls back to
		// AssetSubFormHandler.
		return CommonUtil.isValidString(columnName) ? columnName : super.getParentColumnName(identifierField, parentTable, childTable);
	}
}
