package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * The base of the entity handlers: the entity served and the reads every handler gives.
 */
public abstract class PreDefaultEntityHandler implements EntityHandler {

    /** Operations every entity has besides list, get, add, update and delete (the convenience operation names). */
    public enum DefaultOperations {
        MOVE_TO_TRASH("move_to_trash"), RESTORE_FROM_TRASH("restore_from_trash"), METAINFO("metainfo"),
        HISTORY("history"), ALLOWED_VALUES("allowed_values"), TOTAL_COUNT("_total_count"), LINKS("_links"), NEW_FORM("new_form");

        private final String operationName;

        DefaultOperations(String operationName) {
            this.operationName = operationName;
        }

        public String getOperationName() {
            return operationName;
        }

        /** The operation of that name (or of that name after an underscore, as "_new_form"), or null. */
        public static DefaultOperations getOperation(String name) {
            for (DefaultOperations op : values()) {
                if (op.operationName.equals(name) || ("_" + op.operationName).equals(name)) {
                    return op;
                }
            }
            return null;
        }
    }

    protected final Entity entity;

    public PreDefaultEntityHandler(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public abstract EntityBeanObject get(Long id) throws Exception;

    /** The id and primary field of the entity (what a referring field shows). */
    public abstract EntityBeanObject getPartialData(Long id) throws Exception;

    /** The query of a list of the entity, with its criteria, scope and sort order but no range. */
    public abstract SelectQuery getSelectQueryForGetList(ListInfo listInfo, NavigationInfo navigationInfo, APIRequest apiRequest) throws Exception;
}
