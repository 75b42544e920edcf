package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;

import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the table-level *DO classes: each names its table through its parser and reads and writes rows
 * of it through persistence.
 */
public class CommonDO {

    private static CommonDO instance = null;

    /**
     * Parser of a *DO subclass (a member type, so the subclasses' own "Parser" means this one).
     */
    public interface Parser<T> extends com.calvodex.sdpod.v3api.utils.Parser<T> {
    }

    public abstract static class ParserImpl<T> extends com.calvodex.sdpod.v3api.utils.ParserImpl<T> implements Parser<T> {
        public ParserImpl() {
            super();
        }

        public ParserImpl(CommonDO commonDO) {
            super(commonDO);
        }
    }

    public static synchronized CommonDO getInstance() {
        if (instance == null) {
            instance = new CommonDO();
        }
        return instance;
    }

    /**
     * The subclasses with a table override this.
     */
    public Parser getParserInstance() {
        throw new UnsupportedOperationException(getClass().getName() + " names no table");
    }

    private String tableName() {
        return getParserInstance().getTableName();
    }

    /**
     * The table of the first column that the criteria compares.
     */
    public static String getTableName(Criteria criteria) {
        Criteria simple = criteria;
        while (simple != null && simple.getColumn() == null) {
            simple = simple.getLeftCriteria();
        }
        return simple != null ? simple.getColumn().getTableAlias() : null;
    }

    /**
     * Criteria on table.column with the comparator; the value may be a single value, an array, a Column
     * or a UniqueValueHolder. A null value gives null.
     */
    public Criteria getCriteria(int comparator, Object value, String tableName, String columnName) {
        if (value == null || !CommonUtil.isValidComparator(comparator)) {
            return null;
        }
        return new Criteria(Column.getColumn(tableName, columnName), value, comparator);
    }

    public DataObject getDataObject(Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName(), criteria);
    }

    /**
     * All rows of this DO's table (the entity name and cache key name the set that the caller keeps).
     */
    public DataObject getDataObject(String entityName, String cacheKey) throws DataAccessException {
        return DataAccess.get(tableName(), (Criteria) null);
    }

    /**
     * All rows of the base table of the named entity.
     */
    public DataObject getEntityDOFromName(String entityName) throws Exception {
        Entity entity = Entity.getByName(entityName);
        return DataAccess.get(entity.getTableName(), (Criteria) null);
    }

    /**
     * The key column of this DO's table (its primary key, from the database's metadata).
     */
    protected String getKeyColumn() {
        String table = tableName();
        List<String> keys = MetaDataUtil.getPrimaryKeyColumns(table);
        if (keys.isEmpty()) {
            throw new IllegalStateException("No key of " + table);
        }
        return keys.get(0);
    }

    public Criteria getCriteria(Long id) {
        return id == null ? null : new Criteria(Column.getColumn(tableName(), getKeyColumn()), id, QueryConstants.EQUAL);
    }

    public Criteria getCriteria(UniqueValueHolder id) {
        return id == null ? null : new Criteria(Column.getColumn(tableName(), getKeyColumn()), id, QueryConstants.EQUAL);
    }

    public Criteria getCriteria(Collection<Long> ids) {
        if (!CommonUtil.isValidCollection(ids) || ids.size() > 5000) {
            return null;
        }
        return ids.size() == 1 ? getCriteria(ids.iterator().next()) : new Criteria(Column.getColumn(tableName(), getKeyColumn()), ids.toArray(new Long[0]), QueryConstants.IN);
    }

    /**
     * By the value's type: a Column or array uses IN, a UniqueValueHolder or number equality.
     */
    public Criteria getCriteria(Object id) {
        if (id instanceof Column || id instanceof Long[]) {
            return new Criteria(Column.getColumn(tableName(), getKeyColumn()), id, QueryConstants.IN);
        }
        if (id instanceof UniqueValueHolder) {
            return getCriteria((UniqueValueHolder) id);
        }
        return getCriteria(CommonUtil.getLong(id));
    }

    public Criteria getNullCriteria() {
        return new Criteria(Column.getColumn(tableName(), getKeyColumn()), null, QueryConstants.EQUAL);
    }

    public DataObject getDataObjectWithAllRecords() {
        try {
            return DataAccess.get(tableName(), (Criteria) null);
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes the rows of the store that match the criteria; the count deleted.
     */
    public int delete(Criteria criteria, boolean fromStore) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public Row getRow() {
        return getParserInstance().getRow();
    }

    public Row getRow(Criteria criteria, DataObject dataObject) throws DataAccessException {
        if (dataObject == null || !dataObject.containsTable(tableName())) {
            return null;
        }
        return criteria == null ? dataObject.getFirstRow(tableName()) : dataObject.getRow(tableName(), criteria);
    }

    /**
     * Rows of the data object that match the criteria, in the table the criteria's column names.
     */
    public Iterator<Row> getRows(Criteria criteria, DataObject dataObject) throws DataAccessException {
        String table = getTableName(criteria);
        if (table == null || dataObject == null || !dataObject.containsTable(table)) {
            return Collections.emptyIterator();
        }
        return dataObject.getRows(table, criteria);
    }

    public void addRow(Row row, DataObject dataObject) throws DataAccessException {
        dataObject.addRow(row);
    }

    public void updateRow(Row row, DataObject dataObject) throws DataAccessException {
        dataObject.updateRow(row);
    }

    /**
     * Writes the data object's changes (nothing for a missing or empty one).
     */
    public DataObject update(DataObject dataObject, Boolean withNotification) throws Exception {
        if (dataObject == null || dataObject.isEmpty()) {
            return dataObject;
        }
        return DataAccess.update(dataObject);
    }

    /**
     * Whether a query needs a join of the two tables: none of the given joins joins them.
     */
    public Boolean isJoinNeeded(String baseTable, String referencedTable, java.util.Collection<com.adventnet.ds.query.Join> joins) {
        if (joins != null) {
            for (com.adventnet.ds.query.Join join : joins) {
                if ((baseTable.equals(join.getBaseTableName()) && referencedTable.equals(join.getReferencedTableName()))
                        || (referencedTable.equals(join.getBaseTableName()) && baseTable.equals(join.getReferencedTableName()))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The table column under a function or derived column (the column itself when it is one).
     */
    public Column getBaseColumn(Column column) {
        Column base = column;
        while (base != null && base.getColumn() != null && base.getColumn() != base) {
            base = base.getColumn();
        }
        return base;
    }
}
