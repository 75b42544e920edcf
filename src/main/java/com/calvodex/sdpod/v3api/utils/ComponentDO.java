/*
 * Reads the ComponentDefinition table through the CommonDO base. getCriteria and
 * getComponentTypeCriteria build conditions on COMPONENTID, COMPONENTNAME and COMPONENTTYPEID, the
 * getDataObject overloads fetch with them, and the column getters read single values from the
 * result with a fresh Component parser. Updates through this class are refused. The builders
 * return null when no usable input is given or when an id list has more than 5000 entries.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComponentDO extends CommonDO {
	
	 private static final Logger LOGGER = Logger.getLogger(ComponentDO.class.getName());

	    /**
	     * Created lazily without locking; a failed construction is logged and leaves null for the
	     * caller.
	     */
	    private static ComponentDO util = null;

	    public static ComponentDO getInstance() {
	        if (util == null) {
	            try {
	                util = new ComponentDO();
	            } catch (Exception e) {
	                LOGGER.log(Level.SEVERE, "Instance cannot be created", e);
	            }
	        }
	        return util;
	    }

	    @Override
	    public Parser getParserInstance() {
	        return new Component();
	    }

	    @Override
	    public DataObject update(DataObject dataObject, Boolean withNotification) throws Exception {
	        // Always throws, whatever the arguments, so components cannot be changed through this
	        // data object.
	        throw new SDPAPIException(4020);
	    }

	    /**
	     * Bound to the enclosing instance through the ParserImpl constructor; getTableName fixes
	     * ComponentDefinition for every column access.
	     */
	    public class Component<T> extends ParserImpl<T> {
	        public Component() {
	            super(ComponentDO.this);
	        }

	        @Override
	        public String getTableName() {
	            return "ComponentDefinition";
	        }
	    }

	    public Criteria getCriteria(Long componentID) {
	        Criteria criteria = null;
	        if (componentID != null) {
	            criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentID, QueryConstants.EQUAL);
	        }
	        return criteria;
	    }

	    public Criteria getCriteria(Object componentID) {
	        // Converts the value with CommonUtil.getLong, then applies the null check of the Long
	        // overload.
	        return getCriteria(CommonUtil.getLong(componentID));
	    }

	    public Criteria getCriteria(Collection<Long> componentIDs) {
	        Criteria criteria = null;
	        if (componentIDs != null && !componentIDs.isEmpty()) {
	            // Above 5000 ids the builder logs and returns null instead of building a large IN
	            // list.
	            if (5000 < componentIDs.size()) {
	                LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
	                return null;
	            } else {
	                criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentIDs.toArray(new Long[componentIDs.size()]), QueryConstants.IN);
	            }
	        }
	        return criteria;
	    }

	    public Criteria getCriteria(String componentName) {
	        Criteria criteria = null;
	        if (componentName != null) {
	            criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), componentName, QueryConstants.EQUAL);
	        }
	        return criteria;
	    }

	    /**
	     * Both ids give an AND of type and id, only one gives a criteria on that column alone, and
	     * neither gives null. Example: (null, 7) yields COMPONENTTYPEID equal to 7.
	     */
	    public Criteria getCriteria(Long componentID, Long componentTypeID) {
	        Criteria criteria = null;
	        if (componentTypeID != null && componentID != null) {
	            criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL);
	            criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentID, QueryConstants.EQUAL));
	        } else {
	            if (componentTypeID != null) {
	                criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL);
	            } else if (componentID != null) {
	                criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentID, QueryConstants.EQUAL);
	            }
	        }
	        return criteria;
	    }

	    public Criteria getComponentTypeCriteria(Long componentTypeID) {
	        if (componentTypeID != null) {
	            return new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL);
	        }
	        return null;
	    }

	    public Criteria getComponentTypeCriteria(Long[] componentTypeIDs) {
	        Criteria criteria = null;
	        if (componentTypeIDs != null) {
	            criteria = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeIDs, QueryConstants.IN);
	        }
	        return criteria;
	    }

	    public Criteria getComponentTypeCriteria(Collection<Long> componentTypeIDCollection) {
	        Criteria criteria = null;
	        if (componentTypeIDCollection != null) {
	            int size = componentTypeIDCollection.size();
	            // A single id uses an equality criteria and more than one uses an IN list, while
	            // an empty collection or more than 5000 ids leave null. Example: {4} gives
	            // COMPONENTTYPEID equal to 4, and {4, 5} gives an IN over both.
	            if (size == 1) {
	                Long componentTypeID = componentTypeIDCollection.iterator().next();
	                criteria = getComponentTypeCriteria(componentTypeID);
	            } else if (size > 1) {
	                if (5000 < size) {
	                    LOGGER.log(Level.FINE, "Default array limit exceeded.Unable to process");
	                } else {
	                    Long[] componentTypeIDs = componentTypeIDCollection.toArray(new Long[size]);
	                    criteria = getComponentTypeCriteria(componentTypeIDs);
	                }
	            }
	        }
	        return criteria;
	    }

	    /**
	     * Returns null and reads nothing.
	     */
	    public DataObject getDataObjectWithAllRecords() {
	        return null;
	    }

	    public DataObject getDataObject(Long componentID) throws DataAccessException {
	        // The criteria is null when componentID is null, and it is passed unchanged to the
	        // inherited getDataObject.
	        Criteria criteria = getCriteria(componentID);
	        return getDataObject(criteria);
	    }

	    public DataObject getDataObject(String componentName) throws DataAccessException {
	        Criteria criteria = getCriteria(componentName);
	        return getDataObject(criteria);
	    }

	    public DataObject getDataObject(Long componentID, Long componentTypeID) throws DataAccessException {
	        Criteria criteria = getCriteria(componentID, componentTypeID);
	        return getDataObject(criteria);
	    }

	    public Long getComponentID(DataObject dataObject) throws DataAccessException {
	        // Casts to Long, so a column holding another type raises ClassCastException.
	        return (Long) new Component().getValue("COMPONENTID", dataObject);
	    }

	    public Collection<Long> getComponentIDs(DataObject dataObject) throws DataAccessException {
	        return new Component().getValues("COMPONENTID", dataObject);
	    }

	    public String getComponentName(DataObject dataObject) throws DataAccessException {
	        return (String) new Component().getValue("COMPONENTNAME", dataObject);
	    }

	    public Long getComponentTypeID(DataObject dataObject) throws DataAccessException {
	        return (Long) new Component().getValue("COMPONENTTYPEID", dataObject);
	    }
	    
	    public Boolean isValid(DataObject dataObject) throws DataAccessException {
	        // Delegates the validity check on the fetched data object to the parser.
	        return new Component().isValid(dataObject);
	    }
	    
	    public Long getDepreciationID(DataObject dataObject) throws DataAccessException {
	        return (Long) new Component().getValue("DEPRECIATIONID", dataObject);
	    }

}
