/*
 * Gives the shared ComponentType table helper: one lazily made instance, a new parser bound to
 * that instance on each request, and COMPONENTTYPEID returned to the CommonDO base as its key
 * column.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Table-level operations of ComponentType (the product types), keyed by COMPONENTTYPEID.
 */
public class ComponentTypeDO extends CommonDO {

    private static ComponentTypeDO util = null;

    /**
     * Synchronized so that callers racing on the first call share one instance.
     */
    public static synchronized ComponentTypeDO getInstance() {
        if (util == null) {
            util = new ComponentTypeDO();
        }
        return util;
    }

    public class ComponentType<T> extends ParserImpl<T> {
        public ComponentType() {
            // The enclosing helper is passed in, so each parser stays tied to the instance that
            // created it.
            super(ComponentTypeDO.this);
        }

        @Override
        public String getTableName() {
            return "ComponentType";
        }
    }

    public Parser getParserInstance() {
        return new ComponentType<>();
    }

    @Override
    protected String getKeyColumn() {
        return "COMPONENTTYPEID";
    }
}
