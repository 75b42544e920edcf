package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.Collection;

/**
 * Criteria on EntityDefinition (the modules) by ENTITY_ID.
 */
public class AssetEntityDefinitionDO extends CommonDO {

    private static AssetEntityDefinitionDO util = null;

    public static synchronized AssetEntityDefinitionDO getInstance() {
        if (util == null) {
            util = new AssetEntityDefinitionDO();
        }
        return util;
    }

    public class EntityDefinition<T> extends ParserImpl<T> {
        public EntityDefinition() {
            super(AssetEntityDefinitionDO.this);
        }

        @Override
        public String getTableName() {
            return "EntityDefinition";
        }
    }

    public Parser getParserInstance() {
        return new EntityDefinition<>();
    }

    public Criteria getCriteria(Collection<Long> entityIDs) {
        return CommonUtil.isValidCollection(entityIDs) ? new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityIDs.toArray(new Long[0]), QueryConstants.IN) : null;
    }

    public Criteria getExcludeCriteria(Collection<Long> entityIDs) {
        return CommonUtil.isValidCollection(entityIDs) ? new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityIDs.toArray(new Long[0]), QueryConstants.NOT_IN) : null;
    }
}
