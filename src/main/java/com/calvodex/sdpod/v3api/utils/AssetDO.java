/*
 * Builds Criteria on the Resources columns, runs reads and counts with them, and pulls single
 * column values out of fetched rows or data objects. Most reads hand a criterion built here to the
 * inherited getDataObject, and column reads go through a throwaway Asset parser bound to this
 * instance. Collection inputs are turned into either one value or an array by the paired helpers
 * many and eqOrIn. One shared instance is created lazily.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.Collection;
import java.util.Iterator;

/**
 * Table-level operations of Resources (the asset records): criteria on its columns and reads and writes
 * of its rows.
 */
public class AssetDO extends CommonDO {

    private static final String TABLE = "Resources";
    private static AssetDO util = null;

    public static synchronized AssetDO getInstance() {
        if (util == null) {
            util = new AssetDO();
        }
        return util;
    }

    /**
     * Inner, non-static parser: each instance needs an enclosing AssetDO and passes it to
     * ParserImpl, with getTableName tying the parser to Resources.
     */
    public class Asset<T> extends ParserImpl<T> {
        public Asset() {
            super(AssetDO.this);
        }

        @Override
        public String getTableName() {
            return TABLE;
        }
    }

    public Parser getParserInstance() {
        return new Asset<>();
    }

    /**
     * Every criterion in this class goes through here, so all of them are on Resources columns
     * with the comparator given as a raw number.
     */
    private Criteria on(String column, Object value, int comparator) {
        return new Criteria(Column.getColumn(TABLE, column), value, comparator);
    }

    private static Object many(Collection<Long> values) {
        // One element is unwrapped so it can be compared directly; more become a Long array.
        // Example: {5} gives 5, and {5, 7} gives [5, 7].
        return values.size() == 1 ? values.iterator().next() : values.toArray(new Long[values.size()]);
    }

    private static int eqOrIn(Collection<Long> values) {
        // Must be used with many on the same collection: a single unwrapped value gets comparator
        // 0, and an array gets comparator 8.
        return values.size() == 1 ? 0 : 8;
    }

    // resource id
    public Criteria getCriteria(int comparator, Long resourceID) {
        // A null id gives a null criterion rather than one matching null RESOURCEID;
        // getNullCriteria is the way to match null.
        return resourceID == null ? null : on("RESOURCEID", resourceID, comparator);
    }

    public Criteria getCriteria(int comparator, Long[] resourceIDs) {
        return resourceIDs == null ? null : on("RESOURCEID", resourceIDs, comparator);
    }

    public Criteria getCriteria(Long resourceID) {
        return getCriteria(0, resourceID);
    }

    public Criteria getCriteria(Column resourceIDs) {
        // Compares RESOURCEID with a column, not with values, so the criterion can refer to ids
        // held by another table.
        return on("RESOURCEID", resourceIDs, 8);
    }

    public Criteria getCriteria(Collection<Long> resourceIDs) {
        // When CommonUtil.isValidCollection rejects the collection, the result is null and not a
        // criterion that matches nothing.
        return CommonUtil.isValidCollection(resourceIDs) ? on("RESOURCEID", many(resourceIDs), eqOrIn(resourceIDs)) : null;
    }

    public Criteria getCriteria(Object resourceID) {
        // A Column becomes a column criterion. A UniqueValueHolder (an id placeholder for a row
        // not yet stored) is matched as is. Anything else is converted with CommonUtil.getLong,
        // and a null result gives a null criterion.
        if (resourceID instanceof Column) {
            return getCriteria((Column) resourceID);
        }
        if (resourceID instanceof UniqueValueHolder) {
            return on("RESOURCEID", resourceID, 0);
        }
        return getCriteria(CommonUtil.getLong(resourceID));
    }

    public Criteria getNullCriteria() {
        return on("RESOURCEID", null, 0);
    }

    // product (component) and module (entity)
    public Criteria getCriteria(Long componentID, Long entityID) {
        // Either id may be null. The entity criterion is merged onto the component criterion,
        // which is itself null when componentID is null, so both null gives null.
        Criteria criteria = componentID == null ? null : on("COMPONENTID", componentID, 0);
        return entityID == null ? criteria : APIFrameworkUtil.mergeCriteria(criteria, on("ENTITY_ID", entityID, 0));
    }

    public Criteria getCriteria(Collection<Long> componentIDs, Collection<Long> entityIDs) {
        Criteria criteria = CommonUtil.isValidCollection(componentIDs) ? on("COMPONENTID", many(componentIDs), eqOrIn(componentIDs)) : null;
        // Same merging as the single-id form. Each collection uses comparator 0 with one id and
        // comparator 8 with several.
        return CommonUtil.isValidCollection(entityIDs) ? APIFrameworkUtil.mergeCriteria(criteria, on("ENTITY_ID", many(entityIDs), eqOrIn(entityIDs))) : criteria;
    }

    public Criteria getAssetTypeCriteria(Long assetTypeID) {
        return on("RESOURCETYPEID", assetTypeID, 0);
    }

    public Criteria getAssetTypeCriteria(Long[] assetTypeIDs) {
        return on("RESOURCETYPEID", assetTypeIDs, 8);
    }

    public Criteria getAssetCategoryCriteria(Long assetCategoryID) {
        return on("RESOURCECATEGORYID", assetCategoryID, 0);
    }

    public Criteria getSiteCriteria(Long siteID) {
        return on("SITEID", siteID, 0);
    }

    public Criteria getNullSiteCriteria() {
        return on("SITEID", null, 0);
    }

    public Criteria getHelpdeskCriteria(Long helpdeskID) {
        return on("HELPDESKID", helpdeskID, 0);
    }

    public Criteria getDepreciationCalculatedCriteria(Boolean isDepreciationCalculated) {
        return on("ISDEPRECIATIONCALCULATED", isDepreciationCalculated, 0);
    }

    // state
    public Criteria getResourceStateCriteria(int comparator, Long stateID) {
        return on("RESOURCESTATEID", stateID, comparator);
    }

    public Criteria getResourceStateCriteria(Long stateID) {
        return getResourceStateCriteria(0, stateID);
    }

    public Criteria getResourceStateCriteria(Collection<Long> stateIDs) {
        return CommonUtil.isValidCollection(stateIDs) ? on("RESOURCESTATEID", many(stateIDs), eqOrIn(stateIDs)) : null;
    }

    public Criteria getResourceStateCriteria(int comparator, String stateName) {
        // The state name is first resolved to its RESOURCESTATEID by AssetStateDOUtil, and the
        // criterion uses that id.
        return getResourceStateCriteria(comparator, AssetStateDOUtil.getInstance().getResourceStateID(stateName));
    }

    // reads
    public DataObject getDataObject(Long resourceID) throws DataAccessException {
        return getDataObject(getCriteria(resourceID));
    }

    public DataObject getDataObject(String resourceName) throws DataAccessException {
        return getDataObject(on("RESOURCENAME", resourceName, 0));
    }

    public DataObject getDataObject(String resourceName, Long siteID) throws DataAccessException {
        // A null siteID matches only rows whose SITEID is null, not rows on any site. Example:
        // name "PC-1" with null site skips a "PC-1" stored with SITEID 3.
        return getDataObject(on("RESOURCENAME", resourceName, 0).and(siteID == null ? getNullSiteCriteria() : getSiteCriteria(siteID)));
    }

    public DataObject getDataObject(Long componentID, Long entityID) throws DataAccessException {
        return getDataObject(getCriteria(componentID, entityID));
    }

    public DataObject getDataObject(Collection<Long> componentIDs, Collection<Long> entityIDs) throws DataAccessException {
        return getDataObject(getCriteria(componentIDs, entityIDs));
    }

    public Long getCount(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
        // Selects only the count of RESOURCEID over the rows matching the criteria, so no asset
        // rows are loaded.
        query.addSelectColumn(Column.getColumn(TABLE, "RESOURCEID").count());
        query.setCriteria(criteria);
        return (long) DButilities.getInstance().executeAndGetCountFromDB(query, 1);
    }

    private Object value(String column, Object source) throws DataAccessException {
        Asset<Object> parser = new Asset<>();
        // Anything that is not a Row is cast to DataObject, so passing any other type fails with a
        // ClassCastException. A new parser is made on each call.
        return source instanceof Row ? parser.getValue(column, (Row) source) : parser.getValue(column, (DataObject) source);
    }

    public Object getResourceID(DataObject dataObject) throws DataAccessException {
        return value("RESOURCEID", dataObject);
    }

    public Object getResourceID(Row row) throws DataAccessException {
        return value("RESOURCEID", row);
    }

    public void setResourceID(Object resourceID, Row row) throws DataAccessException {
        row.set("RESOURCEID", resourceID);
    }

    public Collection<Long> getResourceIDs(DataObject dataObject) throws DataAccessException {
        // Gives the RESOURCEID of all Resources rows in the data object, unlike getResourceID,
        // which reads a single value.
        return new Asset<Long>().getValues("RESOURCEID", dataObject);
    }

    public String getResourceName(DataObject dataObject) throws DataAccessException {
        return (String) value("RESOURCENAME", dataObject);
    }

    public String getResourceName(Row row) throws DataAccessException {
        return (String) value("RESOURCENAME", row);
    }

    public Long getComponentID(DataObject dataObject) throws DataAccessException {
        return (Long) value("COMPONENTID", dataObject);
    }

    public Long getEntityID(DataObject dataObject) throws DataAccessException {
        return (Long) value("ENTITY_ID", dataObject);
    }

    public Long getEntityID(Row row) throws DataAccessException {
        return (Long) value("ENTITY_ID", row);
    }

    public Long getAssetStateID(DataObject dataObject) throws DataAccessException {
        return (Long) value("RESOURCESTATEID", dataObject);
    }

    public Long getAssetTypeID(DataObject dataObject) throws DataAccessException {
        return (Long) value("RESOURCETYPEID", dataObject);
    }

    public Long getAssetCategoryID(DataObject dataObject) throws DataAccessException {
        return (Long) value("RESOURCECATEGORYID", dataObject);
    }

    public Long getSiteID(DataObject dataObject) throws DataAccessException {
        return (Long) value("SITEID", dataObject);
    }

    public Long getDepreciationID(DataObject dataObject) throws DataAccessException {
        return (Long) value("DEPRECIATIONID", dataObject);
    }

    public Boolean isAssetDepreciation(DataObject dataObject) throws DataAccessException {
        return (Boolean) value("ISASSETDEPRECIATION", dataObject);
    }

    /**
     * Sets ISDEPRECIATIONCALCULATED on the rows of the data object that match the criteria.
     */
    public void setIsDepreciationCalculated(Boolean isDepreciationCalculated, Criteria criteria, DataObject dataObject) throws DataAccessException {
        // A missing object or one without Resources rows is skipped silently.
        if (dataObject == null || !dataObject.containsTable(TABLE)) {
            return;
        }
        // The criteria filter the rows already in the data object, with no database read.
        for (Iterator<Row> rows = dataObject.getRows(TABLE, criteria); rows.hasNext(); ) {
            Row row = rows.next();
            row.set("ISDEPRECIATIONCALCULATED", isDepreciationCalculated);
            // The change is marked on the data object only; nothing here writes it to the
            // database.
            dataObject.updateRow(row);
        }
    }
}
