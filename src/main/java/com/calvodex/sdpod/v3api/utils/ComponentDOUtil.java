/*
 * Answers single-value questions about components by pairing a ComponentDO criteria with a fetch
 * and a column read. Most lookups log a DataAccessException and return null, so null means either
 * no data or a failed read. The criteria helpers turn the product type ids compatible with a
 * module into a component type criteria.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComponentDOUtil extends CommonDOUtil {

	private static final Logger LOGGER = Logger.getLogger(ComponentDOUtil.class.getName());

	/**
	 * A lazy singleton with no locking; a failed construction is logged and leaves null.
	 */
	private static ComponentDOUtil util = null;

	public static ComponentDOUtil getInstance() {
		if (util == null) {
			try {
				util = new ComponentDOUtil();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
			}
		}
		return util;
	}
	
	public Long getComponentID(String componentName) {
		try {
			ComponentDO componentDO = ComponentDO.getInstance();
			DataObject dataObject = componentDO.getDataObject(componentName);
			return componentDO.getComponentID(dataObject);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return null;
	}

	/**
	 * Only DataAccessException is caught here; other exceptions reach the caller through the
	 * throws clause.
	 */
	public Collection<Long> getComponentIDs(Long componentTypeID) throws Exception {
		try {
			ComponentDO componentDO = ComponentDO.getInstance();
			Criteria criteria = componentDO.getComponentTypeCriteria(componentTypeID);
			DataObject dataObject = componentDO.getDataObject(criteria);
			return componentDO.getComponentIDs(dataObject);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return null;
	}

	public String getComponentName(Long componentID) {
		try {
			ComponentDO componentDO = ComponentDO.getInstance();
			DataObject dataObject = componentDO.getDataObject(componentID);
			return componentDO.getComponentName(dataObject);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return null;
	}

	public Long getComponentTypeID(Long componentID) {
		try {
			ComponentDO componentDO = ComponentDO.getInstance();
			DataObject dataObject = componentDO.getDataObject(componentID);
			return componentDO.getComponentTypeID(dataObject);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return null;
	}

	public Boolean isValidComponent(Long componentID, Long moduleID) {
		try {
			ComponentDO componentDO = ComponentDO.getInstance();
			// moduleID is passed as the component type id, so the check asks whether a component
			// with this id has that COMPONENTTYPEID.
			DataObject dataObject = componentDO.getDataObject(componentID, moduleID);
			return componentDO.isValid(dataObject);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return null;
	}
	
	public Criteria getCriteriaForComponentType (Long moduleID) {
		// A null, empty or over-5000 id collection makes getComponentTypeCriteria return a null
		// criteria.
		Collection<Long> productTypeIDs = ProductTypeEntityUtil.getInstance().getProductCompatibleProductTypeIDs(moduleID);
		ComponentDO componentDO = ComponentDO.getInstance();
		return componentDO.getComponentTypeCriteria(productTypeIDs);
	}
	
	/**************************** Asset Specific ***********************************/

	public Long getDepreciationID(Long componentID) {
		try {
			ComponentDO componentDO = ComponentDO.getInstance();
			DataObject dataObject = componentDO.getDataObject(componentID);
			return componentDO.getDepreciationID(dataObject);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return null;
	}
	
	public Criteria getCriteriaForAsset(Long moduleID) {
		try {
			// Any exception, including one from the module-specific util lookup, is logged and
			// turned into a null criteria.
			Collection<Long> productTypeIDs = AssetModuleEntityUtil.getInstance(moduleID).getProductCompatibleProductTypeIDs(moduleID);
			ComponentDO componentDO = ComponentDO.getInstance();
			return componentDO.getComponentTypeCriteria(productTypeIDs);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception", e);
		}
		return null;
	}
}
