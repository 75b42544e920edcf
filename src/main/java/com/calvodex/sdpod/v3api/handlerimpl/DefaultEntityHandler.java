package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityMetaDataHolder;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.RecordMergeUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

/**
 * The handler of an entity of the registry: list (paging, sorting, search and filter criteria),
 * get, add, update and delete of the entity's rows through persistence, with the validator run
 * before each write, the listeners' beforeDBEvent and afterDBEvent around it and the transformer
 * between rows and JSON; also allowed values of referring fields, meta info and history.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());

    /** History columns by their API name: id, operation, operation_owner, time, description, ... */
    protected Map<String, String> historyColumns = new HashMap<>();
    /** History diff columns by their API name: id, field, old_value, new_value. */
    protected Map<String, String> historyDiffColumns = new HashMap<>();

    public DefaultEntityHandler(Entity entity) {
        super(entity);
        JSONObject history = entity.getDefinition().optJSONObject("history");
        historyColumns.put("id", "HISTORYID");
        historyColumns.put("operation", "OPERATION");
        historyColumns.put("by", "OPERATIONOWNERID");
        historyColumns.put("time", "OPERATIONTIME");
        historyColumns.put("description", "DESCRIPTION");
        historyDiffColumns.put("id", "HISTORYID");
        historyDiffColumns.put("field", "COLUMNNAME");
        historyDiffColumns.put("old_value", "PREV_VALUE");
        historyDiffColumns.put("new_value", "CURRENT_VALUE");
        if (history != null) {
            putAll(historyColumns, history.optJSONObject("columns"));
            putAll(historyDiffColumns, history.optJSONObject("diff_columns"));
        }
    }

    private static void putAll(Map<String, String> map, JSONObject json) {
        if (json != null) {
            for (String key : json.keySet()) {
                map.put(key, json.getString(key));
            }
        }
    }

    protected String getTableName() {
        return entity.getTableName();
    }

    protected String getKeyColumn() {
        return entity.getKeyColumn();
    }

    // ---------------------------------------------------------------- request handling

    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        APIRequest previous = APIContext.getAPIRequest();
        APIContext.setAPIrequest(request);
        try {
            validateURL(request);
            if (!isApiAllowedForCurrentLicense(request)) {
                throw new SDPAPIException("api.license.restricted", 4002);
            }
            if (!request.requestPolicy.skipAuthorization) {
                AuthInfo info = request.authInfo;
                info.originalEntityOperation = request.operation;
                info.operationName = request.convenienceOperationName;
                info.referringField = request.navigationInfo != null ? request.navigationInfo.getRefField() : null;
                info.isGetList = request.operation == EntityOperation.GET && request.entityId == null;
                info.parentInfo = request.navigationInfo;
                if (request.entityId != null && request.operation != EntityOperation.ADD) {
                    info.oldBean = get(request.entityId);
                }
                JSONArray roles = getDefinedRoles(request.operation);
                if (!isAuthorized(info, roles, info.oldBean, request)) {
                    throw new SDPAPIException("api.validation.unauthorised", 4002);
                }
            }
            if (request.convenienceOperationName != null && request.operation == EntityOperation.GET && request.inputData.getListInfo() == null) {
                request.inputData.setListInfo(new ListInfo()); // an operation's GET lists, as a list does, with the default list_info
            }
            request.setResult(request.convenienceOperationName != null ? handleOperation(request) : handleCRUDOperation(request));
        } catch (SDPAPIException e) {
            handleError(request, e);
            request.setResult(new APIResult(request.er));
        } finally {
            if (previous != null) {
                APIContext.setAPIrequest(previous);
            } else {
                APIContext.removeAPIRequest();
            }
        }
    }

    /** The roles the registry asks for the operation ("roles": {"get": [...], ...}), or null. */
    protected JSONArray getDefinedRoles(EntityOperation operation) {
        JSONObject roles = entity.getDefinition().optJSONObject("roles");
        return roles == null || operation == null ? null : roles.optJSONArray(operation.name().toLowerCase());
    }

    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if (apiRequest.convenienceOperationName != null) {
            DefaultOperations op = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName, false);
            er.addMessages(new EntityMessages(apiRequest.entityId));
            if (op == DefaultOperations.METAINFO || op == DefaultOperations.NEW_FORM) { // a new record's form: the entity's fields
                er.setData(getMetaInfoFor(apiRequest));
            } else if (op == DefaultOperations.ALLOWED_VALUES && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null
                    && apiRequest.navigationInfo.getRefField().getRefEntity() != null) {
                // the records the referring field of the navigation may take, from the entity it refers to
                NavigationInfo nav = apiRequest.navigationInfo;
                return new APIResult(((DefaultEntityHandler) nav.getRefField().getRefEntity().getHandlerInstance())
                        .getAllowedValues(nav.getParentEntity(), nav.getRefField(), nav.getParentId(), null, null, apiRequest.inputData.getListInfo()));
            } else if (op == DefaultOperations.HISTORY && apiRequest.entityId != null) {
                er.setData(getHistory(apiRequest.entityId));
            } else if (op == DefaultOperations.TOTAL_COUNT) {
                // the count of the list's records, as getMetrics reads it: {plural: count}
                ListInfo listInfo = apiRequest.inputData.getListInfo() != null ? apiRequest.inputData.getListInfo() : new ListInfo();
                JSONObject list = getMetrics(listInfo, apiRequest).getResultJSON(EntityOperation.GET);
                if (apiRequest.er.isFailed()) {
                    return new APIResult(apiRequest.er);
                }
                er.setData(new JSONObject().put(entity.getPluralName(), list.getJSONObject("list_info").get("total_count")));
            } else if (op == DefaultOperations.LINKS) {
                er.setLinks(getLinks(apiRequest.entityId, apiRequest, null, apiRequest.entityId == null, null));
            } else if ((op == DefaultOperations.MOVE_TO_TRASH || op == DefaultOperations.RESTORE_FROM_TRASH) && isTrashable()) {
                Map<Long, Pair<EntityBeanObject, DataObject>> entityData = new LinkedHashMap<>();
                Map<Long, EntityMessages> messages = new LinkedHashMap<>();
                Long[] ids = apiRequest.entityId != null ? new Long[]{apiRequest.entityId} : apiRequest.inputData.getEntityIDs();
                for (Long id : ids) {
                    try {
                        entityData.put(id, Pair.of(get(id), getEntityDO(id)));
                    } catch (SDPAPIException e) { // no such record
                        messages.put(id, new EntityMessages(id));
                        messages.get(id).addFailure(e);
                    }
                }
                handleTrash(entityData, messages, apiRequest, op == DefaultOperations.MOVE_TO_TRASH);
                er = new EntityOrRelationshipResponse(entity.getPluralName());
                for (Long id : ids) {
                    er.addMessages(messages.containsKey(id) && !messages.get(id).getMessages().isEmpty() ? messages.get(id) : new EntityMessages(id));
                }
            } else if ("merge".equals(apiRequest.convenienceOperationName) && entity instanceof DynamicEntity) {
                // merging records of modules is RecordMergeTask's, on the task engine
                return RecordMergeUtil.getInstance().initiateRecordMergeSchedule(apiRequest);
            } else {
                throw new SDPAPIException("api.common.invalid_url", 4007);
            }
            return new APIResult(er);
        }
        return handleCRUDOperation(apiRequest);
    }

    /**
     * The request without a convenience operation: list, get, add, update or delete; an add, update or delete is one
     * transaction, what the handler writes before its records included: one that fails (each of its records) leaves
     * nothing behind.
     */
    protected APIResult handleCRUDOperation(APIRequest apiRequest) throws Exception {
        if (apiRequest.operation == EntityOperation.GET) {
            return crudOperation(apiRequest);
        }
        boolean commit = false;
        TransactionManager txn = ResourcesUtil.getInstance().getUserTransaction();
        txn.begin();
        try {
            APIResult result = crudOperation(apiRequest);
            commit = !apiRequest.er.isFailed() || apiRequest.er.getMessages().stream().anyMatch(em -> !em.isFailed());
            return result;
        } finally {
            if (commit) {
                txn.commit();
            } else {
                txn.rollback();
            }
        }
    }

    /** The list, get, add, update or delete of the request. */
    protected APIResult crudOperation(APIRequest apiRequest) throws Exception {
        switch (apiRequest.operation) {
            case GET:
                if (apiRequest.entityId != null || entity instanceof SettingsEntity) {
                    // a settings entity is one record: its GET is a get, without an id
                    return getEntity(apiRequest.entityId, apiRequest);
                }
                if (apiRequest.inputData.getListInfo() == null) {
                    apiRequest.inputData.setListInfo(new ListInfo());
                }
                ListInfo listInfo = apiRequest.inputData.getListInfo();
                return new APIResult(getList(listInfo, apiRequest));
            case ADD:
                add(apiRequest);
                return new APIResult(apiRequest.er);
            case UPDATE:
                edit(apiRequest);
                return new APIResult(apiRequest.er);
            case DELETE:
                return delete(apiRequest);
            default:
                throw new SDPAPIException("api.common.invalid_url", 4007);
        }
    }

    /**
     * Checks that the URL fits the operation: an update or delete names the entity (by id in the
     * path or ids parameter), an add does not, and a sub-entity is reached from its parent.
     */
    protected void validateURL(APIRequest request) throws Exception {
        if (request.convenienceOperationName != null) {
            return;
        }
        boolean hasIds = request.entityId != null || request.inputData.getEntityIDs().length > 0;
        if (request.operation == EntityOperation.ADD && request.entityId != null) {
            throw new SDPAPIException("api.common.invalid_url", 4007);
        }
        if ((request.operation == EntityOperation.DELETE || request.operation == EntityOperation.UPDATE) && !hasIds
                && request.inputData.getEntityJSONArray() == null && !(request.operation == EntityOperation.UPDATE && entity instanceof SettingsEntity)) {
            throw new SDPAPIException("api.common.invalid_url", 4007);
        }
        if (request.navigationInfo != null && request.navigationInfo.getParentId() != null
                && request.navigationInfo.getParentEntity() != null && !request.isSubRequest()) { // a sub-request's parent is the record being written
            ((PreDefaultEntityHandler) request.navigationInfo.getParentEntity().getHandlerInstance()).get(request.navigationInfo.getParentId());
            Object handler = this;
            Long id = request.entityId;
            for (NavigationInfo nav = request.navigationInfo; nav != null && nav.getParentId() != null; id = nav.getParentId(), nav = nav.getGrandParentInfo()) {
                if (id != null && handler instanceof DefaultEntityHandler && !((DefaultEntityHandler) handler).isUnderParent(id, nav)) {
                    throw new SDPAPIException("api.common.invalid_url", 4007, "id");
                }
                handler = nav.getParentEntity().getHandlerInstance();
            }
        }
    }

    /** Whether the record lies under the parent of the path, by getParentCriteria (true without them). */
    protected boolean isUnderParent(Long id, NavigationInfo nav) throws Exception {
        Criteria parentCriteria = getParentCriteria(nav);
        if (parentCriteria == null) {
            return true;
        }
        SelectQuery query = getSelectQueryForEntityGet(id);
        query.setCriteria(query.getCriteria().and(parentCriteria));
        return !DataAccess.get(query).isEmpty();
    }

    /**
     * The criteria of the records under the parent of the path: by the field referring to the parent, else by the parent's
     * collection field held in a table of its own (the records its rows map to the parent); null without either.
     */
    private Criteria getParentCriteria(NavigationInfo nav) {
        Field parentField = getParentReferringField(nav.getParentEntity());
        if (parentField != null) {
            return new Criteria(Column.getColumn(parentField.getTableName(), parentField.getColumnName()), nav.getParentId(), QueryConstants.EQUAL);
        }
        Field collection = nav.getRefField();
        if (collection == null || !JSONDOConverter.isMappingField(nav.getParentEntity(), collection)) {
            return null;
        }
        SelectQuery mapped = new SelectQueryImpl(Table.getTable(collection.getTableName()));
        mapped.addSelectColumn(Column.getColumn(collection.getTableName(), collection.getColumnName()));
        mapped.setCriteria(new Criteria(Column.getColumn(collection.getTableName(), nav.getParentEntity().getKeyColumn(collection.getTableName())), nav.getParentId(), QueryConstants.EQUAL));
        return new Criteria(Column.getColumn(getTableName(), getKeyColumn()), new DerivedColumn(collection.getColumnName(), mapped), QueryConstants.IN);
    }

    /**
     * Whether the licence allows the API: the licence of the module the entity belongs to (the registry's "module"),
     * else those of its parents in the path (records embedded in their parent's input are past the check with its
     * request); the generic entities need no licence of their own.
     */
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        String module = entity.getDefinition().optString("module", null);
        if (module != null) {
            return SDPAPIUtil.validateLicenseForEntity(module);
        }
        if (apiRequest != null && apiRequest.getTransientValue(JSONDOConverter.EMBEDDED) != null) {
            return true;
        }
        for (NavigationInfo parent = apiRequest != null ? apiRequest.navigationInfo : null; parent != null; parent = parent.getGrandParentInfo()) {
            Object handler = parent.getParentEntity() != null ? parent.getParentEntity().getHandlerInstance() : null;
            if (handler instanceof DefaultEntityHandler && !((DefaultEntityHandler) handler).isApiAllowedForCurrentLicense(null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the request's user may do the operation: true when no roles are defined for it,
     * else when the user holds one of them.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (definedRoles == null || definedRoles.length() == 0) {
            return true;
        }
        for (int i = 0; i < definedRoles.length(); i++) {
            if (apiRequest.isUserInRole(definedRoles.getString(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) {
        return false;
    }

    public boolean isAuthorizedForMiscFileDownload(EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return isAuthorized(apiRequest.authInfo, getDefinedRoles(EntityOperation.GET), eob, apiRequest);
    }

    /** Records the failure in the response: one failed entity message. */
    protected void handleError(APIRequest apiRequest, Exception e) {
        if (!(e instanceof SDPAPIException)) {
            LOGGER.log(Level.SEVERE, "API call on " + entity.getName() + " failed", e);
        }
        EntityMessages em = new EntityMessages(apiRequest.entityId);
        em.addFailure(e);
        apiRequest.er.addMessages(em);
    }

    protected void handleError(APIRequest apiRequest, SDPAPIException e) {
        handleError(apiRequest, (Exception) e);
    }

    // ---------------------------------------------------------------- list

    public ListResponse getList(ListInfo listInfo, APIRequest apiRequest) throws Exception {
        listInfo = modifyListInfo(listInfo, apiRequest, entity.getName());
        SelectQuery query = getSelectQueryForGetList(listInfo, apiRequest.navigationInfo, apiRequest);
        Long total = listInfo.getTotalCount() ? getTotalCount(query) : null;
        query.setRange(getRange(listInfo, true));
        JSONArray rows = converToJSONArray(apiRequest, query, listInfo);
        int rowCount = listInfo.getRowCount();
        boolean hasMoreRows = rows.length() > rowCount;
        if (hasMoreRows) {
            rows.remove(rows.length() - 1);
        }
        ListResponse response = new ListResponse(entity.getPluralName(), rows, listInfo, new EntityMessages(), rows.length(), hasMoreRows);
        if (total != null) {
            response.setTotalCount(total);
        }
        return response;
    }

    public ListResponse getMetrics(ListInfo input, APIRequest apiRequest) {
        try {
            SelectQuery query = getSelectQueryForGetList(input, apiRequest.navigationInfo, apiRequest);
            ListResponse response = new ListResponse(entity.getPluralName(), new JSONArray(), input, new EntityMessages(), 0, false);
            response.setTotalCount(getTotalCount(query));
            return response;
        } catch (Exception e) {
            handleError(apiRequest, e);
            return new ListResponse(entity.getPluralName(), new JSONArray(), input, null, 0, false);
        }
    }

    protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
        return listInfo;
    }

    @Override
    public SelectQuery getSelectQueryForGetList(ListInfo listInfo, NavigationInfo navigationInfo, APIRequest apiRequest) throws Exception {
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(query, listInfo);
        Criteria criteria = mergeAnd(getFilterCriteria(query, listInfo, navigationInfo), getSearchCriteria(listInfo, query));
        criteria = mergeAnd(criteria, getGlobalSearchCriteria(listInfo, query)); // list_info's search_string
        criteria = mergeAnd(criteria, query.getCriteria());
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        applyScopingRulesForSelectQuery(query, apiRequest);
        applyEntityScope(query);
        handleSortField(listInfo, query);
        return modifyListQuery(listInfo, query, apiRequest);
    }

    protected static Criteria mergeAnd(Criteria a, Criteria b) {
        return a == null ? b : b == null ? a : a.and(b);
    }

    /** The entity's table joined (left, on the key) to the other tables of its fields. */
    protected SelectQuery getSelectQueryWithoutSelectColumns() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(getTableName()));
        for (String table : entity.getAllTables()) {
            List<Join> joins = EntityMetaDataHolder.getEntityTableRelation(entity).getAvailableRelationForTable(table);
            if (joins != null) {
                for (Join join : joins) {
                    query.addJoin(join);
                }
            }
        }
        // tables joined on other columns than the key ("joins": [[from table, its column, table, column], ...]), for criteria
        JSONArray extraJoins = entity.getDefinition().optJSONArray("joins");
        for (int i = 0; extraJoins != null && i < extraJoins.length(); i++) {
            JSONArray j = extraJoins.getJSONArray(i);
            if (entity.getAllTables().contains(j.getString(2)) || isCollectionTable(j.getString(2))) {
                continue; // a table of the entity's fields, joined above, or of a collection, read apart
            }
            query.addJoin(new Join(j.getString(0), j.getString(2), new String[]{j.getString(1)}, new String[]{j.getString(3)}, Join.LEFT_JOIN));
        }
        return query;
    }

    private boolean isCollectionTable(String table) {
        for (Field field : entity.getFields()) {
            if (field.isCollection() && table.equals(field.getTableName())) {
                return true;
            }
        }
        return false;
    }

    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        for (String table : entity.getAllTables()) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        // a key asked for by name is also given under that name, for those who run the query themselves
        Field id = entity.getIdentifierField();
        if (input != null && input.getRequiredFields() != null && input.getRequiredFields().contains(id.getName())) {
            query.addSelectColumn(Column.getColumn(id.getTableName(), id.getColumnName(), id.getName()));
        }
    }

    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        return query;
    }

    /** Scoping of the signed-in user: the registry's scope of the entity. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        applyRegistryScope(query);
    }

    /** The registry's scope of the entity ("scope": search criteria every list meets); a trashable entity's list leaves its trash out, and lists leave out the records marked deleted. */
    public void applyEntityScope(SelectQuery query) {
        applyRegistryScope(query);
        if (isTrashable()) {
            query.setCriteria(mergeAnd(query.getCriteria(), getCriteriaForTrashEntities(true)));
        }
        query.setCriteria(mergeAnd(query.getCriteria(), getNotMarkedDeletedCriteria()));
    }

    /** The records not marked deleted (the registry's "trash_column" not true), or null when the entity marks none. */
    protected Criteria getNotMarkedDeletedCriteria() {
        String column = entity.getDefinition().optString("trash_column", null);
        return column == null ? null : new Criteria(Column.getColumn(getTableName(), column), Boolean.TRUE, QueryConstants.NOT_EQUAL);
    }

    /** Adds the registry's scope to the query's criteria, unless they hold it already. */
    private void applyRegistryScope(SelectQuery query) {
        Criteria c = getScopeCriteria(query);
        if (c != null && (query.getCriteria() == null || !query.getCriteria().toString().contains(c.toString()))) {
            query.setCriteria(mergeAnd(query.getCriteria(), c));
        }
    }

    /** The criteria of the registry's scope, or null without one. */
    private Criteria getScopeCriteria(SelectQuery query) {
        JSONArray scope = entity.getDefinition().optJSONArray("scope");
        try {
            return scope == null ? null : getCriteria(new Rule(scope), query);
        } catch (Exception e) {
            throw new IllegalStateException("bad scope of entity " + entity.getName(), e);
        }
    }

    /**
     * The criteria of the navigation (a sub-entity lists only its parent's rows) and of filter_by
     * (the registry's "filters": {name: search criteria}).
     */
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria criteria = null;
        if (navigationInfo != null && navigationInfo.getParentEntity() != null && navigationInfo.getParentId() != null) {
            criteria = getParentCriteria(navigationInfo);
        }
        String filterName = input != null ? input.getFilterName() : null;
        if (filterName != null) {
            try {
                // the handler's criteria of the filter: a Criteria, or search criteria (one condition or several)
                Object filter = getCriteriaForFilter(input.getListInfo().getJSONObject("filter_by"), entity.getName());
                criteria = mergeAnd(criteria, filter instanceof Criteria ? (Criteria) filter
                        : getCriteria(new Rule(filter instanceof JSONObject ? RuleParser.fromJSONObject((JSONObject) filter) : (JSONArray) filter), sq));
            } catch (SDPAPIException e) {
                throw e;
            } catch (Exception e) {
                throw new SDPAPIException(e.getMessage(), 4001, "filter_by");
            }
        }
        return criteria;
    }

    /** The criteria of a filter_by ({"name": ..}): the registry's "filters" entry of that name. */
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        JSONObject filters = entity.getDefinition().optJSONObject("filters");
        JSONArray filter = filters != null ? filters.optJSONArray(filterBy.optString("name")) : null;
        if (filter == null) {
            throw new SDPAPIException("api.invalid.filter", 4001, "filter_by");
        }
        return filter;
    }

    /** The field of this entity that refers to the parent entity, else to one the parent is built on, or null. */
    protected Field getParentReferringField(Entity parentEntity) {
        Field built = null;
        for (Field f : entity.getFields()) {
            if (parentEntity.getName().equals(f.getRefEntityName()) && f.getColumnName() != null) {
                return f;
            }
            built = built == null && f.getColumnName() != null && f.getRefEntityName() != null && parentEntity.isA(f.getRefEntityName()) ? f : built;
        }
        return built;
    }

    /** search_fields (each field contains its value) and search_criteria of the list_info. */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        if (input == null) {
            return null;
        }
        Criteria criteria = null;
        List<ListInfo.SearchInput> searchInputs = input.getSearchInput();
        if (searchInputs != null) {
            for (ListInfo.SearchInput si : searchInputs) {
                Field field = entity.getFieldByName(si.getFieldName());
                if (field == null || field.getColumnName() == null) {
                    throw new SDPAPIException("api.invalid.field", 4001, si.getFieldName());
                }
                Object value = si.getValue() instanceof JSONObject ? ((JSONObject) si.getValue()).opt("id") : si.getValue();
                Criteria c = field.getFieldType() == FieldType.STRING || field.getFieldType() == FieldType.EMAIL
                        ? new Criteria(getCriteriaColumnForField(field), "*" + value + "*", QueryConstants.LIKE, false)
                        : getCriteriaForField(field, field.getFieldType().valueOf(field, value), QueryConstants.EQUAL);
                criteria = mergeAnd(criteria, c);
            }
        }
        Rule rule = input.getSearchRule();
        if (rule != null) {
            criteria = mergeAnd(criteria, getCriteria(rule, sq));
        }
        return criteria;
    }

    public Criteria getCriteria(Rule rule, SelectQuery sq) throws Exception {
        return rule.getAsCriteria(new EntityCriteriaRuleConvertor(entity, null, null, null));
    }

    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        return new Criteria(getCriteriaColumnForField(field), val, comparator);
    }

    public Column getCriteriaColumnForField(Field field) {
        return Column.getColumn(field.getTableName(), field.getColumnName());
    }

    /** The column of the query that holds the field. */
    public Column getColumn(String fieldName, SelectQuery query) throws SDPAPIException {
        Field field = entity.getFieldByName(fieldName);
        if (field == null || field.getColumnName() == null) {
            throw new SDPAPIException("api.invalid.field", 4001, fieldName);
        }
        return getCriteriaColumnForField(field);
    }

    /** sort_field/sort_order or sort_fields; the key column last so that pages are stable. */
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        if (input != null && input.getSortFields() != null) {
            JSONArray sortFields = input.getSortFields();
            for (int i = 0; i < sortFields.length(); i++) {
                JSONObject sf = sortFields.getJSONObject(i);
                query.addSortColumn(new SortColumn(getColumn(sf.getString("field"), query), !"desc".equalsIgnoreCase(sf.optString("order", "asc"))));
            }
        } else if (input != null && input.getSortField() != null) {
            query.addSortColumn(new SortColumn(getColumn(input.getSortField(), query), input.isAscending()));
        }
        query.addSortColumn(new SortColumn(Column.getColumn(getTableName(), getKeyColumn()), input == null || input.getSortField() != null || input.isAscending()));
    }

    /** The rows of the page (start_index from 1); with one row more when asked, to tell whether more rows follow. */
    public Range getRange(ListInfo listInfo, boolean withOneMore) {
        return new Range(listInfo.getStartIndex(), listInfo.getRowCount() + (withOneMore ? 1 : 0));
    }

    protected long getTotalCount(SelectQuery sq) throws SDPAPIException {
        try {
            SelectQuery countQuery = (SelectQuery) sq.clone();
            countQuery.setRange(null);
            return DataAccess.get(countQuery).size(getTableName());
        } catch (Exception e) {
            throw new SDPAPIException(e.getMessage(), 4000);
        }
    }

    /** The rows of the query as beans, in the query's order, each transformed. */
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        DataObject dobj = DataAccess.get(query);
        JSONArray result = new JSONArray();
        if (dobj.isEmpty() || !dobj.containsTable(getTableName())) {
            return result;
        }
        EntityTransformer transformer = entity.getTransformer();
        Map<Long, Object[]> rawList = new LinkedHashMap<>();
        List<Row> rows = new ArrayList<>();
        for (Iterator<Row> it = dobj.getRows(getTableName()); it.hasNext(); ) {
            Row row = it.next();
            rows.add(row);
            if (row.get(getKeyColumn()) instanceof Number) { // the raw list holds the rows of numeric keys
                rawList.put(row.getLong(getKeyColumn()), new Object[]{row});
            }
        }
        transformer.initListRendering(apiRequest, rawList);
        for (Row row : rows) {
            EntityBeanObject bean = rowsToBean(dobj, row, listInfo, transformer);
            if (apiRequest.getTransientValue(JSONDOConverter.EMBEDDED) == null) {
                transformer.transformEntityJSON(bean, listInfo, null, apiRequest.navigationInfo);
            }
            result.put(bean);
        }
        return result;
    }

    /** The bean of a row of the entity's table (and the rows of its other tables with the same key). */
    protected EntityBeanObject rowsToBean(DataObject dobj, Row mainRow, ListInfo listInfo, EntityTransformer transformer) throws Exception {
        EntityBeanObject bean = JSONDOConverter.rowToBean(entity, dobj, mainRow, listInfo, transformer);
        for (Field field : entity.getFields()) {
            Entity ref = field.isCollection() && field.getColumnName() != null ? field.getRefEntity() : null;
            // outside a list, or in lists too where the registry says so ("listed")
            if (ref != null && !bean.has(field.getName()) && (listInfo == null || field.getFieldJSON().optBoolean("listed"))) {
                // a collection held in another table: its records, read by getSelectQueryForCollectionField, or those
                // that its "joins" entry matches with this record
                JSONArray join = entity.getJoin(field.getTableName());
                SelectQuery query = join == null ? getSelectQueryForCollectionField(field, mainRow.getLong(getKeyColumn())) : new SelectQueryImpl(Table.getTable(field.getTableName()));
                if (join != null) {
                    query.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
                    query.setCriteria(new Criteria(Column.getColumn(field.getTableName(), join.getString(3)), mainRow.get(join.getString(1)), QueryConstants.EQUAL));
                }
                DataObject collection = DataAccess.get(query);
                JSONArray records = new JSONArray();
                boolean mapping = JSONDOConverter.isMappingField(entity, field);
                for (Iterator<Row> it = collection.getRows(mapping ? field.getTableName() : ref.getTableName()); it.hasNext(); ) {
                    Row row = it.next();
                    // a mapping table holds references only: the referred records' partial data
                    Object refId = mapping ? row.get(field.getColumnName()) : null;
                    records.put(mapping ? ((PreDefaultEntityHandler) ref.getHandlerInstance()).getPartialData(Long.valueOf(refId.toString()))
                            : JSONDOConverter.rowToBean(ref, collection, row, null, ref.getTransformer()));
                }
                bean.put(field.getName(), records);
            }
        }
        return bean;
    }

    // ---------------------------------------------------------------- get

    @Override
    public EntityBeanObject get(Long id) throws Exception {
        DataObject dobj = getEntityDO(id);
        if (dobj.isEmpty() || !dobj.containsTable(getTableName())) {
            throw new SDPAPIException("api.common.invalid_url", 4007, "id");
        }
        APIRequest request = APIContext.getAPIRequest();
        return convertToJSON(request, dobj);
    }

    @Override
    public EntityBeanObject get(APIRequest apiRequest) throws Exception {
        return get(apiRequest.entityId);
    }

    public DataObject getEntityDO(Long id) throws Exception {
        return DataAccess.get(getSelectQueryForEntityGet(id));
    }

    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(query, null);
        query.setCriteria(mergeAnd(mergeAnd(query.getCriteria(), new Criteria(Column.getColumn(getTableName(), getKeyColumn()), id, QueryConstants.EQUAL)), getNotMarkedDeletedCriteria()));
        return query;
    }

    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dObj) throws Exception {
        EntityTransformer transformer = entity.getTransformer();
        EntityBeanObject bean = rowsToBean(dObj, dObj.getFirstRow(getTableName()), null, transformer);
        transformer.transformEntityJSON(bean, null, null, apiRequest != null ? apiRequest.navigationInfo : null);
        return bean;
    }

    public APIResult getEntity(Long id, APIRequest apiRequest) {
        try {
            EntityBeanObject bean = get(id);
            apiRequest.er.setData(bean);
            apiRequest.er.addMessages(new EntityMessages());
        } catch (Exception e) {
            handleError(apiRequest, e);
        }
        return new APIResult(apiRequest.er);
    }

    /** The first entity that meets the rule, or null. */
    public EntityBeanObject searchAndGet(Rule rule) throws Exception {
        SelectQuery query = getSelectQueryWithoutSelectColumns();
        addSelectColumnsToSelectQuery(query, null);
        query.setCriteria(mergeAnd(query.getCriteria(), getCriteria(rule, query)));
        query.setRange(new Range(0, 1));
        DataObject dobj = DataAccess.get(query);
        return dobj.isEmpty() ? null : convertToJSON(APIContext.getAPIRequest(), dobj);
    }

    public boolean isValidEntity(Long[] ids) throws Exception {
        if (ids == null || ids.length == 0) {
            return false;
        }
        DataObject dobj = DataAccess.get(getTableName(), new Criteria(Column.getColumn(getTableName(), getKeyColumn()), ids, QueryConstants.IN));
        return dobj.size(getTableName()) == ids.length;
    }

    /** The field shown for a reference to the entity: "primary" in the registry, else "name", else the id. */
    public Field getPrimaryField(Entity entity) {
        for (Field f : entity.getFields()) {
            if (f.isPrimary()) {
                return f;
            }
        }
        Field name = entity.getFieldByName("name");
        return name != null ? name : entity.getIdentifierField();
    }

    /** The id and primary field of the entity. */
    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        DataObject dobj = DataAccess.get(getTableName(), new Criteria(Column.getColumn(getTableName(), getKeyColumn()), id, QueryConstants.EQUAL));
        if (dobj.isEmpty()) {
            return null;
        }
        return toPartial(dobj.getFirstRow(getTableName()));
    }

    private EntityBeanObject toPartial(Row row) throws Exception {
        EntityBeanObject partial = entity.getNewBeanObject();
        partial.setPartialObject(true);
        Field primary = getPrimaryField(entity);
        putInPartialObject(partial, "id", row.get(getKeyColumn()));
        if (primary != null && primary.getColumnName() != null && getTableName().equals(primary.getTableName())) {
            putInPartialObject(partial, primary.getName(), row.get(primary.getColumnName()));
        }
        for (Field field : entity.getFields()) {
            if (field.isPartialField() && !field.isIdentifier() && field != primary && field.getColumnName() != null
                    && !field.isCollection() && getTableName().equals(field.getTableName())) {
                putInPartialObject(partial, field.getName(), row.get(field.getColumnName()));
            }
        }
        return partial;
    }

    /** Puts a column's value in the partial object: a reference as {"id"}, a number as text. */
    protected void putInPartialObject(EntityBeanObject obj, String colName, Object value) throws Exception {
        Field field = entity.getFieldByName(colName);
        obj.put(colName, value == null ? JSONObject.NULL : field != null && field.getRefEntity() != null ? new JSONObject().put("id", value.toString())
                : value instanceof Long || value instanceof Integer ? value.toString() : value);
    }

    public JSONArray getPartialData(Long[] ids) throws Exception {
        JSONArray arr = new JSONArray();
        for (Long id : ids) {
            EntityBeanObject partial = getPartialData(id);
            if (partial != null) {
                arr.put(partial);
            }
        }
        return arr;
    }

    /** The partial data of the entities whose field has one of the values. */
    public JSONArray getPartialData(Object[] valArr, String fieldName) throws Exception {
        Field field = entity.getFieldByName(fieldName);
        if (field == null) {
            throw new SDPAPIException("api.invalid.field", 4001, fieldName);
        }
        DataObject dobj = DataAccess.get(getTableName(), new Criteria(getCriteriaColumnForField(field), valArr, QueryConstants.IN));
        JSONArray arr = new JSONArray();
        for (Iterator<Row> it = dobj.getRows(getTableName()); it.hasNext(); ) {
            arr.put(toPartial(it.next()));
        }
        return arr;
    }

    /** The partial data of the first entity whose field has the value, or null. */
    public EntityBeanObject getPartialData(Object value, String fieldName) throws Exception {
        JSONArray arr = getPartialData(new Object[]{value}, fieldName);
        return arr.length() == 0 ? null : (EntityBeanObject) arr.get(0);
    }

    protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(getTableName()));
        query.addSelectColumn(Column.getColumn(getTableName(), "*"));
        return query;
    }

    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(field.getTableName()));
        query.addSelectColumn(Column.getColumn(field.getTableName(), "*"));
        // the column of the collection's table that holds this entity's key: its "table_keys" entry (or the key's name in a
        // mapping table), else the field's column
        JSONObject keys = entity.getDefinition().optJSONObject("table_keys");
        String keyColumn = keys != null && keys.has(field.getTableName()) || field.getColumnName() == null || JSONDOConverter.isMappingField(entity, field)
                ? entity.getKeyColumn(field.getTableName()) : field.getColumnName();
        query.setCriteria(new Criteria(Column.getColumn(field.getTableName(), keyColumn), id, QueryConstants.EQUAL));
        return query;
    }

    public NavigationInfo modifyNavigationInfo(Long entityId, NavigationInfo info) throws Exception {
        return info;
    }

    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        JSONArray links = new JSONArray();
        String base = "/api/v3/" + entity.getPluralName() + (eid == null ? "" : "/" + eid);
        links.put(new JSONObject().put("name", "self").put("href", base));
        JSONArray operations = entity.getDefinition().optJSONArray("links"); // the operations the registry names
        for (int i = 0; operations != null && i < operations.length(); i++) {
            String name = operations.getString(i);
            links.put(new JSONObject().put("name", name).put("href", base + "/" + (name.startsWith("_") ? name.substring(1) : name)));
        }
        return links;
    }

    public String generateImageToken(String entityName, Long entityId, APIRequest apiRequest, boolean appendUserId) {
        String token = entityName + "_" + entityId + (appendUserId && apiRequest != null ? "_" + apiRequest.userId : "");
        return Integer.toHexString(token.hashCode());
    }

    // ---------------------------------------------------------------- add / update / delete

    /** Adds the entity (or each of a bulk input); the messages and the added beans go to request.er. */
    public void add(APIRequest request) {
        write(request, EntityOperation.ADD);
    }

    /** Updates the entity (or each of a bulk input); the messages and the updated beans go to request.er. */
    public void edit(APIRequest apiRequest) {
        write(apiRequest, EntityOperation.UPDATE);
    }

    private void write(APIRequest request, EntityOperation operation) {
        List<JSONObject> results = new ArrayList<>();
        if (request.isBulkOperation() && request.er.getMessages().isEmpty() && request.er.getData() == null) {
            request.er = new EntityOrRelationshipResponse(entity.getPluralName());
        }
        try {
            EntityBeanObject[] beans = request.inputData.getBeanObjectArrayInInput();
            if (beans.length == 0) {
                throw new SDPAPIException("api.invalid.input", 4001, entity.getName());
            }
            Long[] ids = request.inputData.getEntityIDs();
            runBulkEvent(request, operation, true);
            for (int i = 0; i < beans.length; i++) {
                Long id = operation == EntityOperation.UPDATE ? idOf(beans[i], ids, i, beans.length) : null;
                EntityMessages em = new EntityMessages(id);
                try {
                    EntityBeanObject bean = beans[i];
                    EntityBeanObject[] written = new EntityBeanObject[1];
                    SDTxHandler.runInTransaction(() -> written[0] = writeOne(request, operation, bean, id)); // a failed record leaves nothing behind
                    EntityBeanObject saved = written[0];
                    em = new EntityMessages(saved.optLong("id"));
                    results.add(saved);
                } catch (Exception e) {
                    if (!(e instanceof SDPAPIException)) {
                        LOGGER.log(Level.SEVERE, "write of " + entity.getName() + " failed", e);
                    }
                    em.addFailure(e);
                }
                request.er.addMessages(em);
            }
            // the records written are the response's data before the bulk completion event, which reads them
            if (results.size() == 1 && !request.isBulkOperation()) {
                request.er.setData(results.get(0));
            } else if (!results.isEmpty()) {
                request.er.setData(results.toArray(new JSONObject[0]));
            }
            runBulkEvent(request, operation, false);
        } catch (Exception e) {
            handleError(request, e);
        }
    }

    private Long idOf(EntityBeanObject bean, Long[] ids, int index, int count) throws SDPAPIException {
        if (count == 1 && ids.length == 1) {
            return ids[0];
        }
        if (bean.has("id")) {
            return Long.valueOf(bean.get("id").toString());
        }
        if (index < ids.length) {
            return ids[index];
        }
        throw new SDPAPIException("api.invalid.input", 4001, "id");
    }

    /** Validates, runs the listeners around the write and writes one entity; the bean as stored is returned. */
    protected EntityBeanObject writeOne(APIRequest request, EntityOperation operation, EntityBeanObject bean, Long id) throws Exception {
        Long previousId = request.entityId;
        request.entityId = id;
        request.inputData.setCurrentEntityID(id);
        try {
            EntityBeanObject oldBean = id != null ? get(id) : null;
            if (operation == EntityOperation.UPDATE) {
                request.authInfo.oldBean = oldBean;
            }
            bean.remove("id");
            if (id != null) {
                bean.setId(id);
                bean.getTrackedJSONKeys().remove("id"); // the record's id, not a field the user gave
            }
            request.inputData.setCurrentBeanObject(bean);
            bean.setParentInfo(request.navigationInfo); // the record's parent in the path, for the checks
            DefaultEntityValidator validator = entity.getValidator();
            validator.fillPlaceHolders(oldBean, bean, request);
            validator.mergeStoredFields(oldBean, bean);
            validator.validateAndPreProcess(oldBean, bean);
            Map<String, FieldDiff> diff = DefaultEntityValidator.getFieldDiffs(oldBean, bean);
            JSONArray locked = oldBean != null ? getNonEditableFields(id, oldBean, "edit") : new JSONArray(); // the fields the record keeps
            for (int i = 0; i < locked.length(); i++) {
                if (diff.containsKey(locked.getString(i))) {
                    throw new SDPAPIException("api.validation.noneditable", 4001, locked.getString(i));
                }
            }
            EntityEvent event = new EntityEvent(request, oldBean, bean, oldBean == null ? null : diff); // an add has no differing values
            List<EntityListener> listeners = entity.getListeners(event.getType());
            for (EntityListener l : listeners) {
                l.beforeDBEvent(event);
            }
            request.runPreDBOperations();
            if (oldBean != null) {
                // the stored fields merged in for the checks and listeners, where none of them changed them; those of
                // the record's columns stay for the handler, and the write leaves them out
                for (String key : new ArrayList<>(bean.keySet())) {
                    if (!"id".equals(key) && oldBean.opt(key) != null && oldBean.opt(key) == bean.opt(key)
                            && (entity.getFieldByName(key) == null || !isStoredField(entity.getFieldByName(key)))) {
                        bean.remove(key);
                    }
                }
            }
            DataObject dobj;
            Object newId;
            addNestedRecords(request, bean);
            if (operation == EntityOperation.ADD) {
                dobj = convertToDO(request);
                Row main = dobj.getFirstRow(getTableName());
                if (request.navigationInfo != null) {
                    addMappingRowsForSubEntity(request.navigationInfo, entity, dobj, main.get(getKeyColumn()), operation);
                }
                DataAccess.add(dobj);
                newId = dobj.getFirstRow(getTableName()).getLong(getKeyColumn());
            } else {
                DataObject olddo = getEntityDO(id);
                dobj = getEntityDO(id);
                updateDOForEdit(request, dobj);
                DataAccess.update(dobj);
                addHistoryForOperation(id, "edit", getHistoryDescription("edit", bean), dobj, olddo, request.navigationInfo, oldBean, bean);
                DataAccess.update(dobj); // the history rows added to it
                newId = id;
            }
            request.entityId = (Long) newId;
            bean.setId((Long) newId);
            for (Field field : entity.getFields()) {
                if (oldBean != null && JSONDOConverter.isOwnRecords(entity, field, bean.opt(field.getName())) && oldBean.opt(field.getName()) instanceof JSONArray) {
                    queueStoredRecordWrites(request, field, oldBean.getJSONArray(field.getName()), bean.getJSONArray(field.getName()));
                }
                JSONArray nested = JSONDOConverter.getNestedRecords(entity, field, bean.opt(field.getName()));
                if (nested != null) {
                    APIRequest sub = request.addSubRequest(field, new InputData(nested, field.getRefEntity(), null, true), false);
                    sub.operation = EntityOperation.ADD;
                    sub.setTransientValue(JSONDOConverter.EMBEDDED, Boolean.TRUE);
                }
            }
            // the new records of its collections are written with the record, before it is read back
            runSubRequests(request, bean);
            EntityBeanObject saved = get((Long) newId);
            for (String key : operation == EntityOperation.ADD ? Collections.<String>emptySet() : bean.keySet()) {
                if (entity.getFieldByName(key) == null && !saved.has(key)) { // what the edit put on the bean (a sub-form's history id) stays on the record read back
                    saved.put(key, bean.get(key));
                }
            }
            if (operation == EntityOperation.ADD) {
                addHistoryForOperation(newId, "add", getHistoryDescription("add", bean), dobj, null, request.navigationInfo, null, saved);
                DataAccess.update(dobj); // the history rows added to it
            }
            event.new_beanobj = saved;
            if (request.navigationInfo != null) {
                request.qEvents.add(event); // a sub-entity's write (under its parent) is among the request's events for the listeners
            }
            for (EntityListener l : listeners) {
                l.afterDBEvent(event);
            }
            if (request.navigationInfo == null) {
                request.qEvents.add(event);
            }
            runSubRequests(request, bean);
            return saved;
        } finally {
            if (previousId != null || operation == EntityOperation.UPDATE) {
                request.entityId = previousId;
            }
        }
    }

    /**
     * An update's list of the records of a collection of its own (see JSONDOConverter.getNestedRecords): the stored
     * records that it leaves out are deleted, and those of them that it gives by id with fields are updated with them.
     */
    private void queueStoredRecordWrites(APIRequest request, Field field, JSONArray stored, JSONArray given) {
        Entity ref = field.getRefEntity();
        Set<String> kept = new HashSet<>();
        for (Object element : given) {
            if (element instanceof JSONObject && ((JSONObject) element).has("id")) {
                kept.add(((JSONObject) element).get("id").toString());
            }
        }
        Set<String> ids = new HashSet<>();
        for (Object element : stored) {
            String id = element instanceof JSONObject ? ((JSONObject) element).optString("id", null) : null;
            if (id != null && ids.add(id) && !kept.contains(id)) {
                APIRequest sub = request.addSubRequest(field, new InputData(new JSONObject(), ref, Long.valueOf(id)), false);
                sub.operation = EntityOperation.DELETE;
                sub.setTransientValue(JSONDOConverter.EMBEDDED, Boolean.TRUE);
            }
        }
        for (Object element : given) {
            if (!(element instanceof JSONObject) || !ids.contains(((JSONObject) element).optString("id"))) {
                continue;
            }
            JSONObject record = (JSONObject) element;
            JSONObject fields = new JSONObject();
            for (String key : record instanceof EntityBeanObject ? ((EntityBeanObject) record).getTrackedJSONKeys() : record.keySet()) {
                if (!"id".equals(key) && record.has(key)) {
                    fields.put(key, record.get(key));
                }
            }
            if (!fields.isEmpty()) {
                request.addSubRequest(field, new InputData(new JSONObject().put(ref.getName(), fields), ref, Long.valueOf(record.get("id").toString()), true), false)
                        .setTransientValue(JSONDOConverter.EMBEDDED, Boolean.TRUE);
            }
        }
    }

    /**
     * A new record (an object without an id) given for a stored reference to an entity of another table
     * is added first through its entity's handler, and the reference then holds its id.
     */
    private void addNestedRecords(APIRequest request, EntityBeanObject bean) throws Exception {
        for (Field field : entity.getFields()) {
            Object value = bean.opt(field.getName());
            if (!JSONDOConverter.isNestedRecord(entity, field, value)) {
                continue;
            }
            Entity ref = field.getRefEntity();
            APIRequest sub = request.addSubRequest(field, new InputData((JSONObject) value, ref, null, true), false);
            request.subRequest.remove(sub);
            sub.operation = EntityOperation.ADD;
            sub.putTransientValues(request);
            ref.getHandlerInstance().handleAPICall(sub);
            if (sub.er.isFailed()) {
                throw new SDPAPIException(sub.er.getMessages().get(0).getMessages().get(0).getMessage(), 4000, field.getName());
            }
            ((JSONObject) value).put("id", sub.entityId);
        }
    }

    /** The listeners' bulk events, around the writes of a bulk request (a single one has only the per-entity events). */
    private void runBulkEvent(APIRequest request, EntityOperation operation, boolean initiation) throws Exception {
        if (!request.isBulkOperation()) {
            return;
        }
        EntityEvent event = new EntityEvent(request, null, null, null);
        String method = initiation ? "bulkInitiationEvent" : "bulkCompletionEvent";
        for (EntityListener l : entity.getListeners()) {
            if (EntityListener.isListeningTo(l, method, event.getType())) {
                if (initiation) {
                    l.bulkInitiationEvent(event);
                } else {
                    l.bulkCompletionEvent(event);
                }
            }
        }
    }

    /** Runs the sub-requests that the write queued, each through its entity's handler (the bean written is their parent's). */
    private void runSubRequests(APIRequest request, EntityBeanObject bean) throws Exception {
        List<APIRequest.SubApiRequest> subs = new ArrayList<>(request.subRequest);
        request.subRequest.clear();
        for (APIRequest.SubApiRequest sub : subs) {
            if (sub.parentField != null && sub.parentField.isCollection() && sub.parentField.getRefEntity() == sub.entity) {
                // records of a collection field are written under the record just written
                sub.navigationInfo = new NavigationInfo(entity, request.entityId, sub.parentField, request.navigationInfo);
                sub.navigationInfo.setParentBean(bean);
            }
            sub.entity.getHandlerInstance().handleAPICall(sub);
            if (sub.er.isFailed()) { // the first of its records that failed
                throw new SDPAPIException(sub.er.getMessages().stream().filter(EntityMessages::isFailed).findFirst().get().getMessages().get(0).getMessage(), 4000, sub.entity.getName());
            }
        }
    }

    /** The rows to add for the current bean (see JSONDOConverter.convertToDO). */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        return JSONDOConverter.convertToDO(apiRequest);
    }

    private boolean isStoredField(Field field) {
        return field.getColumnName() != null && !field.isIdentifier() && !field.isCollection();
    }

    /** Sets the changed fields of the current bean on the rows of the entity's data object. */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        EntityTransformer transformer = entity.getTransformer();
        for (Field field : entity.getFields()) {
            if (JSONDOConverter.isMappingField(entity, field) && bean.has(field.getName())) {
                // the references given replace those of the mapping table
                DataAccess.delete(new Criteria(Column.getColumn(field.getTableName(), entity.getKeyColumn(field.getTableName())), apiRequest.entityId, QueryConstants.EQUAL));
                JSONDOConverter.addMappingRows(dObj, entity, field, bean.get(field.getName()), apiRequest.entityId);
            }
            EntityBeanObject stored = apiRequest.authInfo.oldBean;
            boolean holder = field.isUDFFieldHolder() && bean.optJSONObject(field.getName()) != null; // the user-defined fields' values
            if (!isStoredField(field) && !holder || !bean.has(field.getName()) || entity.getJoin(field.getTableName()) != null
                    || stored != null && stored.opt(field.getName()) == bean.opt(field.getName())) {
                continue;
            }
            Row row = dObj.containsTable(field.getTableName()) ? dObj.getFirstRow(field.getTableName()) : null;
            boolean added = row == null;
            if (added) {
                row = new Row(field.getTableName());
                row.set(entity.getKeyColumn(field.getTableName()), apiRequest.entityId);
            }
            if (holder) {
                UDFValueHandler.setValues(field, bean.getJSONObject(field.getName()), row, transformer);
            } else {
                row.set(field.getColumnName(), transformer.getValueToStore(field, bean.get(field.getName())));
            }
            if (added) {
                dObj.addRow(row);
            } else {
                dObj.updateRow(row);
            }
        }
    }

    /** For a sub-entity added under its parent, sets the field that refers to the parent. */
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
        if (navigationInfo == null || navigationInfo.getParentEntity() == null || navigationInfo.getParentId() == null) {
            return;
        }
        Field parentField = getParentReferringField(navigationInfo.getParentEntity());
        if (parentField != null && entityDO.containsTable(parentField.getTableName())) {
            Row row = entityDO.getFirstRow(parentField.getTableName());
            row.set(parentField.getColumnName(), navigationInfo.getParentId());
        }
    }

    /** Deletes the entity (by path id or the ids parameter); the messages go to the response. */
    public APIResult delete(APIRequest apiRequest) {
        Long[] ids = apiRequest.entityId != null ? new Long[]{apiRequest.entityId} : apiRequest.inputData.getEntityIDs();
        try {
            runBulkEvent(apiRequest, EntityOperation.DELETE, true);
            for (Long id : ids) {
                EntityMessages em = new EntityMessages(id);
                TransactionManager txn = ResourcesUtil.getInstance().getUserTransaction();
                txn.begin(); // each record's delete is a transaction of its own: a failed one leaves nothing behind
                try {
                    EntityBeanObject oldBean = get(id);
                    EntityEvent event = new EntityEvent(apiRequest, oldBean, null, null);
                    List<EntityListener> listeners = entity.getListeners(event.getType());
                    for (EntityListener l : listeners) {
                        l.beforeDBEvent(event);
                    }
                    apiRequest.runPreDBOperations();
                    DataObject olddo = getEntityDO(id);
                    DataObject historyDO = new WritableDataObject(); // the history, taken while the record is there
                    addHistoryForOperation(id, "delete", getHistoryDescription("delete", oldBean), historyDO, olddo, apiRequest.navigationInfo, oldBean, null);
                    handleDelete(olddo, apiRequest, oldBean);
                    event.setMarkedAsDeleted(entity.getDefinition().has("trash_column")); // a record that stays, marked deleted
                    if (!historyDO.isEmpty()) {
                        DataAccess.add(historyDO);
                    }
                    event.deleteSuccess = true;
                    if (apiRequest.navigationInfo != null) {
                        apiRequest.qEvents.add(event);
                    }
                    for (EntityListener l : listeners) {
                        l.afterDBEvent(event);
                    }
                    if (apiRequest.navigationInfo == null) {
                        apiRequest.qEvents.add(event);
                    }
                    txn.commit();
                    em.addLocalizedSuccessMessage("deleted");
                } catch (Exception e) {
                    if (txn.getStatus() != Status.STATUS_NO_TRANSACTION) {
                        txn.rollback();
                    }
                    em.addFailure(e);
                }
                apiRequest.er.addMessages(em);
            }
            runBulkEvent(apiRequest, EntityOperation.DELETE, false);
        } catch (Exception e) {
            handleError(apiRequest, e);
        }
        return new APIResult(apiRequest.er);
    }

    /** Deletes the entity's rows: those of its other tables first, then its own; or marks the record deleted (the registry's "trash_column"). */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        Object id = entityDO.getFirstValue(getTableName(), getKeyColumn());
        if (entity.getDefinition().has("trash_column")) {
            markAsDeleted(entity, new Long[]{Long.valueOf(id.toString())}, null);
            return;
        }
        List<String> tables = new ArrayList<>(entity.getAllTables());
        for (Field field : entity.getFields()) {
            if (JSONDOConverter.isMappingField(entity, field) && !tables.contains(field.getTableName())) {
                tables.add(field.getTableName());
            }
        }
        tables.removeIf(table -> entity.getJoin(table) != null);
        Collections.reverse(tables);
        for (String table : tables) {
            DataAccess.delete(new Criteria(Column.getColumn(table, entity.getKeyColumn(table)), id, QueryConstants.EQUAL));
        }
    }

    /** Marks the entities deleted (the registry's "trash_column" set true) instead of deleting them. */
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> apiReqList) throws SDPAPIException {
        String column = entity.getDefinition().optString("trash_column", null);
        if (column == null) {
            throw new SDPAPIException("api.operation.not.supported", 4001);
        }
        try {
            DataObject dobj = DataAccess.get(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), entity.getKeyColumn()), ids, QueryConstants.IN));
            for (Iterator<Row> it = dobj.getRows(entity.getTableName()); it.hasNext(); ) {
                Row row = it.next();
                row.set(column, Boolean.TRUE);
                dobj.updateRow(row);
            }
            DataAccess.update(dobj);
        } catch (Exception e) {
            throw new SDPAPIException(e.getMessage(), 4000);
        }
    }

    /** Whether the records can be moved to the trash and back (move_to_trash, restore_from_trash). */
    protected boolean isTrashable() {
        return false;
    }

    /** The criteria of the records out of the trash (excludeTrashCriteria) or in it; null when the entity has no trash. */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        return null;
    }

    /** Moves the records to the trash (markAsDeleted); the messages of each go to entitymesages. */
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception {
        if (!moveToTrash) {
            throw new SDPAPIException("api.operation.not.supported", 4001);
        }
        markAsDeleted(entity, entityData.keySet().toArray(new Long[0]), null);
    }

    public void mediaPostDBOperation(EntityEvent event, Long entityId) throws Exception {
    }

    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        HashMap<String, String> info = new HashMap<>();
        info.put("entity", entity.getName());
        info.put("operation", operation.name());
        if (resultJSON != null) {
            info.put("id", resultJSON.optString("id"));
        }
        if (fieldDiff != null) {
            info.put("fields", String.join(",", fieldDiff.keySet()));
        }
        return info;
    }

    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        LOGGER.log(Level.INFO, "system log {0}", getSysLogInfo(resultJSON, operation, fieldDiff));
    }

    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation) {
        populateSystemLog(resultJSON, operation, null);
    }

    /** The registry's non-editable fields ("non_editable": [...]) for the operation. */
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject entityJSON, String oper) {
        JSONArray arr = entity.getDefinition().optJSONArray("non_editable");
        return arr != null ? new JSONArray(arr.toList()) : new JSONArray();
    }

    // ---------------------------------------------------------------- references and allowed values

    public String getReferringColumnName(Field refField) throws Exception {
        return refField.getColumnName();
    }

    public String getParentColumnName(Field identifierField, String parentTable, String childTable) {
        return identifierField.getColumnName() != null ? identifierField.getColumnName() : getKeyColumn();
    }

    /** The name of the referred record of that id (its "name", else its primary field), or the value itself when there is none. */
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        Entity ref = field.getRefEntity();
        if (ref == null || !(value instanceof Number)) {
            return value;
        }
        EntityBeanObject partial = ((PreDefaultEntityHandler) ref.getHandlerInstance()).getPartialData(((Number) value).longValue());
        Field primary = getPrimaryField(ref);
        Object name = partial == null ? null : partial.has("name") ? partial.opt("name") : primary == null ? null : partial.opt(primary.getName());
        return name == null || name == JSONObject.NULL ? value : name;
    }

    public Field getFieldForJSONRuleConstruction(Entity entityFromURIParseResult, String param) throws Exception {
        Field field = entityFromURIParseResult.getFieldByName(param);
        if (field == null) {
            throw new SDPAPIException("api.invalid.field", 4001, param);
        }
        return field;
    }

    protected String[] getFieldsForAllowedValues() {
        Field primary = getPrimaryField(entity);
        return primary == null || primary.isIdentifier() ? new String[]{"id"} : new String[]{"id", primary.getName()};
    }

    /** The entities the field may refer to (this entity's list, with the fields for allowed values). */
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, Object currentValueInDB, ListInfo listInfo) throws SDPAPIException {
        try {
            ListInfo info = listInfo != null ? listInfo : new ListInfo();
            info.setFieldsRequired(java.util.Arrays.asList(getFieldsForAllowedValues()));
            info.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, currentValueInDB);
            AllowedValues allowed = new AllowedValues(referringField.getName(), info);
            APIRequest request = APIContext.getAPIRequest();
            SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, info.getListInfo(), request);
            query.setCriteria(mergeAnd(query.getCriteria(), getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, null, null, request)));
            ArrayList<Join> joins = new ArrayList<>();
            Criteria base = getBaseCriteriaForAllowedValues(query.getCriteria(), referringEntity, referringField, referringEntityId, null, currentValueInDB, joins, request);
            // the referring entity's handler narrows the records its field may refer to (this entity's)
            Object referring = referringEntity != null ? referringEntity.getHandlerInstance() : null;
            Criteria crit = (referring instanceof DefaultEntityHandler ? (DefaultEntityHandler) referring : this)
                    .modifyCriteriaForReferEntityAllowedValues(base, entity, referringEntityId, referringField, null, currentValueInDB, joins, request);
            for (Join join : joins) {
                query.addJoin(join);
            }
            if (crit != null) {
                query.setCriteria(crit);
            }
            query.setRange(getRange(info, false));
            JSONArray rows = converToJSONArray(request, query, info);
            for (int i = 0; i < rows.length(); i++) {
                allowed.add(new HashMap<>(rows.getJSONObject(i).toMap()));
            }
            appendAllowedValues(referringEntity, referringField, allowed, info);
            allowed.addMessages(new EntityMessages());
            return allowed;
        } catch (Exception e) {
            throw e instanceof SDPAPIException ? (SDPAPIException) e : new SDPAPIException(e.getMessage(), 4000);
        }
    }

    /** The query of the allowed values: the entity's list for the list_info given (params) to the referring field. */
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        ListInfo info = new ListInfo(params);
        info.setAllowedValuesInfo(referringEntity, referringField, referringEntityId, null);
        return getSelectQueryForGetList(info, null, apiRequest);
    }

    /** The criteria of the allowed values: the given ones (by id) and those already stored. */
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        List<Object> ids = new ArrayList<>();
        for (int i = 0; thisEntityData != null && i < thisEntityData.length(); i++) {
            Object v = thisEntityData.get(i);
            ids.add(v instanceof JSONObject ? ((JSONObject) v).opt("id") : v);
        }
        if (currentValueInDB != null) {
            ids.addAll(currentValueInDB);
        }
        return ids.isEmpty() ? null : new Criteria(Column.getColumn(getTableName(), getKeyColumn()), ids.toArray(), QueryConstants.IN);
    }

    /** Values the handler adds to those read (none). */
    public void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValuesList, ListInfo listInfo) {
    }

    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData instanceof JSONObject ? (JSONObject) thisEntityData : null,
                currentValueInDB instanceof ArrayList ? (ArrayList<Long>) currentValueInDB : null, apiRequest);
    }

    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return toReturn;
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData instanceof JSONObject ? (JSONObject) referEntData : null,
                currentValueInDB instanceof ArrayList ? (ArrayList<Long>) currentValueInDB : null, apiRequest);
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    /**
     * The id of the entity that a referring field's value names: {"id": ..} or the primary
     * field's value ({"name": ..}); an error when there is no such entity.
     */
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        Criteria crit;
        if (thisEntityJSON.has("id") && !thisEntityJSON.isNull("id")) {
            crit = new Criteria(Column.getColumn(getTableName(), getKeyColumn()), Long.valueOf(thisEntityJSON.get("id").toString()), QueryConstants.EQUAL);
        } else {
            Field primary = getPrimaryField(entity);
            if (primary == null || !thisEntityJSON.has(primary.getName())) {
                throw new SDPAPIException("api.invalid.input", 4001, referringField != null ? referringField.getName() : entity.getName());
            }
            crit = new Criteria(getCriteriaColumnForField(primary), thisEntityJSON.get(primary.getName()), QueryConstants.EQUAL, false);
        }
        ArrayList<Join> joins = new ArrayList<>();
        Criteria base = getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, joins, APIContext.getAPIRequest());
        SelectQuery query = new SelectQueryImpl(Table.getTable(getTableName()));
        query.addSelectColumn(Column.getColumn(getTableName(), "*"));
        for (Join join : joins) {
            query.addJoin(join);
        }
        query.setCriteria(base != null ? base : crit);
        DataObject dobj = DataAccess.get(query);
        if (dobj.isEmpty()) {
            throw new SDPAPIException("api.invalid.value", 4001, referringField != null ? referringField.getName() : entity.getName());
        }
        return dobj.getFirstRow(getTableName()).getLong(getKeyColumn());
    }

    public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < thisEntityJSONArray.length(); i++) {
            ids.put(checkAllowedValueAndGetID(referringEntity, referringField, referringEntityId, thisEntityJSONArray.getJSONObject(i), null));
        }
        return ids;
    }

    public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
        Field field = getParentReferringField(referringEntity);
        if (field == null) {
            throw new SDPAPIException("api.invalid.relationship", 4001, referringEntity.getName());
        }
        return new Criteria(getCriteriaColumnForField(field), referringEntityId, QueryConstants.EQUAL);
    }

    public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {
        if (childEntityIds != null && childEntityIds.length > 0 && !isValidEntity(childEntityIds)) {
            throw new SDPAPIException("api.invalid.value", 4001, refField != null ? refField.getName() : entity.getName());
        }
    }

    public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
        return condition -> {
            String name = condition.optString("field", null);
            if (name != null && entityForRule.getFieldByName(name.split("\\.")[0]) == null) {
                throw new SDPAPIException("api.invalid.field", 4001, name);
            }
        };
    }

    protected boolean canCopyMediaTypeValue(Row mediaDetailRow, Field referringField, Long referringEntityId) {
        return mediaDetailRow != null;
    }

    // ---------------------------------------------------------------- meta info

    /** The fields of the entity with their type, display name, flags and referred entity. */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject fields = new JSONObject();
        for (Field field : entity.getFields()) {
            if (!includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
                continue;
            }
            JSONObject f = getFieldMetaInfo(field);
            if (field.isUDFFieldHolder()) { // the user-defined fields it holds, with the types they are shown as
                JSONObject udfFields = new JSONObject();
                for (Field udf : UDFValueHandler.getDynamicFields(field).values()) {
                    udfFields.put(udf.getName(), getFieldMetaInfo(udf).put("display_type", udf.getDisplayType()));
                }
                f.put("type", "udf").put("fields", udfFields);
            } else if (field.getRefEntityName() != null) {
                f.put("ref_entity", field.getRefEntityName());
                Entity ref = field.getRefEntity();
                if (ref != null) {
                    JSONObject childFields = new JSONObject();
                    for (Field child : ref.getFields()) {
                        if (includeChildFields(field, child, apiRequest.inputData)) {
                            childFields.put(child.getName(), new JSONObject().put("type", child.getFieldType().getKey()));
                        }
                    }
                    f.put("fields", childFields);
                }
            }
            fields.put(field.getName(), f);
        }
        return new JSONObject().put("name", entity.getName()).put("plural_name", entity.getPluralName())
                .put("display_name", entity.getDisplayValue()).put("fields", fields);
    }

    private static JSONObject getFieldMetaInfo(Field field) {
        return new JSONObject().put("name", field.getName()).put("type", field.getFieldType().getKey()).put("display_name", field.getDisplayValue())
                .put("mandatory", !field.isNullable()).put("read_only", field.isReadOnly()).put("unique", field.isUnique());
    }

    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        return !field.isInternal();
    }

    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        return childfield.isPartialField() && !childfield.isInternal();
    }

    // ---------------------------------------------------------------- history

    /** The differing columns of the two data objects' rows (all of the new ones when there is no old). */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        if (newdo == null) {
            return diffs;
        }
        for (Field field : entity.getFields()) {
            if (!isStoredField(field) || !newdo.containsTable(field.getTableName())) {
                continue;
            }
            Object newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
            Object oldVal = olddo != null && olddo.containsTable(field.getTableName()) ? olddo.getFirstValue(field.getTableName(), field.getColumnName()) : null;
            if (newVal instanceof com.adventnet.persistence.internal.UniqueValueHolder) {
                continue;
            }
            if (oldVal == null ? newVal != null : !oldVal.equals(newVal)) {
                boolean named = entity.getHistoryTable() != null && field.getRefEntity() != null; // history holds a reference by its record's name
                diffs.add(new FieldDiff(field.getName(), named ? getNameForReferEntity(oldVal, field) : oldVal, named ? getNameForReferEntity(newVal, field) : newVal));
            }
        }
        return diffs;
    }

    /**
     * Writes the history of the operation when the registry names a history table ("history":
     * {"table", "diff_table", "fk_column", ...}): a history row and its diff rows, added to the data
     * object written (for the hooks to read), which the caller writes. An edit's diff rows are the changed
     * fields; an add's or delete's, the record's primary value (and its fields where the handler asks).
     */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        boolean addOrDelete = "add".equals(operation) || "delete".equals(operation);
        // an add's or delete's fields are diffed only where its history holds them (an add has no old data object)
        List<FieldDiff> diffs = newdo == null || newdo.isEmpty() || addOrDelete && !isHistoryDiffRowNeededForAddDeleteOper() ? new ArrayList<>() : getDiff(olddo, newdo);
        String historyTable = entity.getHistoryTable();
        if (historyTable == null || "delete".equals(operation) && !isHistoryToBeCapturedForDelete() || "edit".equals(operation) && diffs.isEmpty()) {
            return diffs;
        }
        List<FieldDiff> historyDiffs = addOrDelete && !isHistoryDiffRowNeededForAddDeleteOper() ? new ArrayList<>() : new ArrayList<>(diffs);
        Field primary = getPrimaryField(entity);
        String primaryValue = addOrDelete && primary != null ? getPrimaryFieldValue(entity, "delete".equals(operation) ? olddo : newdo, diffs) : null;
        if (primaryValue != null) {
            historyDiffs.add(0, "delete".equals(operation) ? new FieldDiff(primary.getName(), primaryValue, null) : new FieldDiff(primary.getName(), null, primaryValue));
        }
        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info); // the ids of the record and of its parents
        entityIDMap.put(entity.getName(), id instanceof Number ? ((Number) id).longValue() : null);
        Row historyRow = new Row(historyTable);
        historyRow.set(entity.getHistoryFKCol(), id);
        fillHistoryRow(historyRow, getOperationNameForHistory(entity, operation, entityIDMap), APIContext.getLoggedInUserId(), desc, newdo, null, entityIDMap, null);
        newdo.addRow(historyRow);
        DataAccess.fillGeneratedValues(newdo);
        if (entity.getHistoryDiffTable() != null && !historyDiffs.isEmpty()) {
            fillHistoryDiffRow(entity, historyDiffs, entity.getHistoryDiffTable(), newdo, olddo, historyRow);
        }
        return diffs;
    }

    /** Whether a delete writes history. */
    protected boolean isHistoryToBeCapturedForDelete() {
        return true;
    }

    /** Whether an add's or delete's history holds the record's fields besides its primary value. */
    protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
        return false;
    }

    private String getColumnNameForHistory(String fieldName) {
        Field f = entity.getFieldByName(fieldName);
        return f != null && f.getColumnName() != null ? f.getColumnName() : fieldName;
    }

    protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject dob, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        r.set(historyColumns.get("operation"), operation);
        r.set(historyColumns.get("by"), userId);
        r.set(historyColumns.get("time"), getOperTimeForHistory());
        r.set(historyColumns.get("description"), desc);
        if (historyColumns.containsKey("entity")) {
            r.set(historyColumns.get("entity"), entity.getName());
        }
        if (historyColumns.containsKey("helpdesk")) { // the portal whose settings the history is of
            r.set(historyColumns.get("helpdesk"), MDHThreadLocal.getHelpdesk());
        }
        // the caller's further columns of the history row, by column name
        for (String column : additionalInfo == null ? Collections.<String>emptySet() : additionalInfo.keySet()) {
            r.set(column, additionalInfo.get(column));
        }
    }

    /** Adds the diff rows of the history row to the data object: one per diff (none when no diff was taken), by the field's column. */
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        for (FieldDiff d : historyDiffValues == null ? Collections.<FieldDiff>emptyList() : historyDiffValues) {
            Row diffRow = new Row(hisDiff);
            diffRow.set(historyDiffColumns.get("id"), historyRow.get(historyColumns.get("id")));
            diffRow.set(historyDiffColumns.get("field"), getColumnNameForHistory(d.getFieldOrColName()));
            diffRow.set(historyDiffColumns.get("old_value"), d.getOldValue() == null ? null : d.getOldValue().toString());
            diffRow.set(historyDiffColumns.get("new_value"), d.getNewValue() == null ? null : d.getNewValue().toString());
            newDO.addRow(diffRow);
        }
    }

    public long getOperTimeForHistory() {
        return System.currentTimeMillis();
    }

    protected String getHistoryDescription(String operation, EntityBeanObject entityJson) {
        return entity.getDisplayValue() + " " + operation.toLowerCase();
    }

    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        return operation;
    }

    protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        Field primary = getPrimaryField(entityObj);
        if (primary == null || primary.getColumnName() == null || dataObject == null || !dataObject.containsTable(primary.getTableName())) {
            return null;
        }
        Object value = dataObject.getFirstValue(primary.getTableName(), primary.getColumnName());
        return value == null ? null : value.toString();
    }

    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        List<FieldDiff> diffs = getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);
        addChildHistory(id, childEntity, operation, desc, diffs, childDO, entityIDMap, null);
    }

    protected void addHistoryForChildUpdate(Long id, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        addChildHistory(id, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
    }

    private void addChildHistory(Long id, Entity childEntity, String operation, String desc, List<FieldDiff> diffs, DataObject childDO, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        String historyTable = entity.getHistoryTable();
        if (historyTable == null) {
            return;
        }
        DataObject hdo = new WritableDataObject();
        Row historyRow = new Row(historyTable);
        historyRow.set(entity.getHistoryFKCol(), id);
        fillHistoryRow(historyRow, getOperationNameForHistory(childEntity, operation, entityIDMap), APIContext.getLoggedInUserId(), desc, childDO, null, entityIDMap, additionalInfo);
        hdo.addRow(historyRow);
        DataAccess.add(hdo);
    }

    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        if (partialObj != null) {
            for (String key : partialObj.keySet()) {
                diffs.add(new FieldDiff(key, null, partialObj.get(key)));
            }
        }
        return diffs;
    }

    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        if (info != null && info.getParentEntity() != null && info.getParentId() != null) {
            Object parentHandler = info.getParentEntity().getHandlerInstance();
            if (parentHandler instanceof DefaultEntityHandler) {
                ((DefaultEntityHandler) parentHandler).addHistoryForChildUpdate(info.getParentId(), entity, operation, desc, historyDiffValues, childDO, entityIDMap, additionalInfo);
            }
        }
    }

    /** The history of the entity: its history rows, each with its diff rows, newest first. */
    protected JSONArray getHistory(Long entityId) throws Exception {
        String historyTable = entity.getHistoryTable();
        if (historyTable == null) {
            return new JSONArray();
        }
        List<String> tables = new ArrayList<>(Collections.singletonList(historyTable)); // the handler may add its sub-forms' history tables
        SelectQuery query = buildHistorySelectQuery(tables, null);
        Criteria crit = new Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), entityId, QueryConstants.EQUAL);
        query.setCriteria(mergeAnd(crit, getHistoryScopeCriteria(null)));
        DataObject hdo = DataAccess.get(query);
        DataObject ddo = null;
        if (entity.getHistoryDiffTable() != null && !hdo.isEmpty()) {
            List<Object> ids = new ArrayList<>();
            for (Iterator<Row> it = hdo.getRows(historyTable); it.hasNext(); ) {
                ids.add(it.next().get(historyColumns.get("id")));
            }
            ddo = DataAccess.get(entity.getHistoryDiffTable(), new Criteria(Column.getColumn(entity.getHistoryDiffTable(), historyDiffColumns.get("id")), ids.toArray(), QueryConstants.IN));
            for (String table : tables.subList(1, tables.size())) {
                ddo.merge(hdo.getDataObject(table, null)); // the added tables' rows go with the diff rows
            }
        }
        return getHistoryJSON(hdo, historyTable, entity.getHistoryDiffTable(), ddo, entityId, null);
    }

    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableList.get(0)));
        // the tables that the registry's history "joins" ([from table, its column, table, column], ...) reach, joined (left)
        JSONArray joins = entity.getDefinition().getJSONObject("history").optJSONArray("joins");
        for (int i = 0; joins != null && i < joins.length(); i++) {
            JSONArray j = joins.getJSONArray(i);
            query.addJoin(new Join(j.getString(0), j.getString(2), new String[]{j.getString(1)}, new String[]{j.getString(3)}, Join.LEFT_JOIN));
        }
        for (String table : tableList) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.addSortColumn(new SortColumn(Column.getColumn(tableList.get(0), historyColumns.get("time")), false));
        return query;
    }

    /** The history rows of the entity: those that name it in a shared table ("entity" column), of the records in its scope. */
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        String table = entity.getHistoryTable();
        Criteria criteria = historyColumns.containsKey("entity") ? new Criteria(Column.getColumn(table, historyColumns.get("entity")), entity.getName(), QueryConstants.EQUAL) : null;
        SelectQuery records = getSelectQueryWithoutSelectColumns();
        Criteria scope = getScopeCriteria(records);
        if (scope != null) {
            records.addSelectColumn(Column.getColumn(getTableName(), getKeyColumn()));
            records.setCriteria(scope);
            criteria = mergeAnd(criteria, new Criteria(Column.getColumn(table, entity.getHistoryFKCol()), new DerivedColumn(getKeyColumn(), records), QueryConstants.IN));
        }
        return criteria;
    }

    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisdiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        JSONArray arr = new JSONArray();
        if (dob == null || dob.isEmpty()) {
            return arr;
        }
        for (Iterator<Row> it = dob.getRows(historyTable); it.hasNext(); ) {
            Row row = it.next();
            JSONObject h = new JSONObject();
            h.put("id", row.get(historyColumns.get("id")));
            h.put("operation", row.get(historyColumns.get("operation")));
            h.put("description", row.get(historyColumns.get("description")));
            h.put("by", row.get(historyColumns.get("by")));
            Object time = row.get(historyColumns.get("time"));
            h.put("time", time == null ? JSONObject.NULL : FieldType.DATETIME.getValueToDisplay(time, null));
            JSONArray diffs = new JSONArray();
            if (historyDiffDO != null && !historyDiffDO.isEmpty()) {
                for (Iterator<Row> dit = historyDiffDO.getRows(hisdiff, new Criteria(Column.getColumn(hisdiff, historyDiffColumns.get("id")), row.get(historyColumns.get("id")), QueryConstants.EQUAL)); dit.hasNext(); ) {
                    Row d = dit.next();
                    String fieldOrCol = d.getString(historyDiffColumns.get("field"));
                    JSONObject diff = getJSONForDiffRow(fieldOrCol, d.get(historyDiffColumns.get("new_value")), d.get(historyDiffColumns.get("old_value")));
                    diffs.put(transformHistoryDiffJson(diff));
                }
            }
            h.put("diff", diffs);
            arr.put(transformHistoryJson(h, row));
        }
        return arr;
    }

    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
        String fieldName = fieldOrColName;
        for (Field f : entity.getFields()) {
            if (fieldOrColName != null && fieldOrColName.equals(f.getColumnName())) {
                fieldName = f.getName();
            }
        }
        Field field = entity.getFieldByName(fieldName);
        boolean encrypted = field != null && field.isEncrypted();
        return new JSONObject().put("field", fieldName) // a value that there is none of is left out
                .put("current_value", transformHistoryDiffRow(null, fieldName, prevVal, curVal, encrypted))
                .put("previous_value", encrypted && prevVal != null ? "******" : prevVal);
    }

    protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) {
        return isEncrypted ? "******" : currentValue;
    }

    /** The diff's field as an object: its name and display name. */
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        Field field = entity.getFieldByName(histDiff.optString("field"));
        return histDiff.put("field", new JSONObject().put("name", histDiff.optString("field")).put("display_name", field != null ? field.getDisplayValue() : histDiff.optString("field")));
    }

    /** The history entry with its entity (name and display name). */
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        return historyJson.put("entity", new JSONObject().put("name", entity.getName()).put("display_name", entity.getDisplayValue()));
    }

    // ---------------------------------------------------------------- helpers for the handlers

    public Map<String, String> getHistoryColumns() {
        return historyColumns;
    }

    public String getHistoryFKColumnName() {
        return entity.getHistoryFKCol();
    }

    /** A history column's value as shown: the time as a date-time, the rest as stored. */
    protected Object transformHistoryValue(String historyField, Object value) {
        if ("time".equals(historyField) && value != null) {
            return FieldType.DATETIME.getValueToDisplay(value, null);
        }
        return value == null ? JSONObject.NULL : value;
    }

    /** The operation name of a history row (as stored, whatever its diff rows). */
    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
        return operationName;
    }

    /** The partial data of the user (the "user" entity), or just the id when it cannot be read. */
    protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception {
        Entity user = Entity.getByName("user");
        EntityBeanObject partial = user != null && userId != null ? ((PreDefaultEntityHandler) user.getHandlerInstance()).getPartialData(userId) : null;
        return partial != null ? partial : new JSONObject().put("id", String.valueOf(userId));
    }

    /** The partial data of a record of the entity, trashed or not; null when there is none. */
    protected JSONObject getPartialDataForDeletedRecords(Entity refEntity, Long id) throws Exception {
        return id == null ? null : ((PreDefaultEntityHandler) refEntity.getHandlerInstance()).getPartialData(id);
    }

    /** The field's column with the function applied ("count", "sum", "max", "min"), or null. */
    protected Column getFunctionalColumn(Field field, String function) {
        Column column = getCriteriaColumnForField(field);
        switch (function) {
            case "count": return column.count();
            case "sum": return column.summation();
            case "max": return column.maximum();
            case "min": return column.minimum();
            default: return null;
        }
    }

    /** The field's value in the data object (its table's first row). */
    protected Object getValue(DataObject dataObject, Field field) throws Exception {
        return dataObject != null && dataObject.containsTable(field.getTableName()) ? dataObject.getFirstValue(field.getTableName(), field.getColumnName()) : null;
    }

    public SortColumn getSortColumn(String fieldName, boolean ascending, SelectQuery query) throws SDPAPIException {
        return new SortColumn(getColumn(fieldName, query), ascending);
    }

    /** The diffs of the HTML fields, taken from the beans (their stored form may differ in markup only). */
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject olddo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> historyDiffValues) throws Exception {
        for (Field field : entity.getFields()) {
            if (field.getFieldType() != FieldType.HTML || newBean == null || !newBean.has(field.getName())) {
                continue;
            }
            historyDiffValues.removeIf(d -> field.getName().equals(d.getFieldOrColName()));
            Object oldVal = oldBean != null ? oldBean.opt(field.getName()) : null;
            Object newVal = newBean.opt(field.getName());
            if (oldVal == null ? newVal != null : !oldVal.toString().equals(String.valueOf(newVal))) {
                historyDiffValues.add(new FieldDiff(field.getName(), oldVal, newVal));
            }
        }
    }

    /** Adds the field's diff between the two data objects (under the given name, else the field's). */
    protected void addDiffForField(DataObject olddo, DataObject newdo, Field field, String nameInDiff, List<FieldDiff> historyDiffValues) throws Exception {
        Object oldVal = getValue(olddo, field);
        Object newVal = getValue(newdo, field);
        if (oldVal == null ? newVal != null : !oldVal.equals(newVal)) {
            historyDiffValues.add(new FieldDiff(nameInDiff != null ? nameInDiff : field.getName(), oldVal, newVal));
        }
    }

    /** The link of the record in the API, with the suffix. */
    protected String generateLink(Long id, String suffix, EntityBeanObject bean) {
        return "/api/v3/" + entity.getPluralName() + "/" + id + (suffix == null ? "" : suffix.trim());
    }

    /** The history foreign keys of a child's history row: the parent entities' history columns and ids. */
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> fkColMap) {
        JSONObject cols = new JSONObject();
        if (entity.getHistoryFKCol() != null && fkColMap != null) {
            cols.put(entity.getHistoryFKCol(), fkColMap.get(entity.getName()));
        }
        return cols;
    }

    public String getPluralName(NavigationInfo navigationInfo) {
        return entity.getPluralName();
    }

    /** The criteria of the allowed values that a referring field passes on (base and modifications). */
    protected Criteria propagateAllowedValuesCriteria(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest, ArrayList<Join> joins) throws Exception {
        ArrayList<Join> j = joins != null ? joins : new ArrayList<>();
        Criteria base = getBaseCriteriaForAllowedValues(null, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, j, apiRequest);
        Object referring = referringEntity != null ? referringEntity.getHandlerInstance() : null;
        return (referring instanceof DefaultEntityHandler ? (DefaultEntityHandler) referring : this)
                .modifyCriteriaForReferEntityAllowedValues(base, entity, referringEntityId, referringField, thisEntityData, currentValueInDB, j, apiRequest);
    }

    /** The global search: the string contained in any searchable text field, the user-defined fields of its holders too. */
    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        String search = input != null ? input.getGlobalSearchString() : null;
        if (search == null || search.isEmpty()) {
            return null;
        }
        Criteria criteria = null;
        List<Field> fields = new ArrayList<>(entity.getFields());
        for (Field holder : EntityFields.getUDFHolderFields(entity)) {
            fields.addAll(UDFValueHandler.getDynamicFields(holder).values());
        }
        for (Field field : fields) {
            if (field.isSearchableColumn() && (field.getFieldType() == FieldType.STRING || field.getFieldType() == FieldType.EMAIL)) {
                Criteria c = new Criteria(getCriteriaColumnForField(field), "*" + search + "*", QueryConstants.LIKE, false);
                criteria = criteria == null ? c : criteria.or(c);
            }
        }
        return criteria;
    }

    /** The field's attributes in the meta info beyond its name and type (display name, flags). */
    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
        JSONObject attrs = new JSONObject();
        attrs.put("display_name", f.getDisplayValue());
        attrs.put("mandatory", !f.isNullable());
        attrs.put("read_only", f.isReadOnly());
        if (includeSubFields && f.getRefEntityName() != null) {
            attrs.put("ref_entity", f.getRefEntityName());
        }
        return attrs;
    }

    /** The diff row as its callers read it: COLUMNNAME, PREV_VALUE and CURRENT_VALUE (the value shown is made in getJSONForDiffRow). */
    protected Object transformHistoryDiffRow(Row historyDiffRow, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        return new JSONObject().put("COLUMNNAME", fieldOrColumnName).put("PREV_VALUE", previousValue).put("CURRENT_VALUE", currentValue);
    }

    /** The diff with its field as an object (name and display name), as the handlers that read a diff row add to it. */
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal, Row historyDiffRow) throws Exception {
        return transformHistoryDiffJson(getJSONForDiffRow(fieldOrColName, curVal, prevVal));
    }

    // ---------------------------------------------------------------- rules and criteria

    /** The criteria as rule conditions (search_criteria form); with children for and/or parts. */
    public JSONObject getCriteriaAsRuleObject(Criteria criteria, boolean withDisplayValue) throws Exception {
        if (criteria.getLeftCriteria() != null) {
            JSONObject left = getCriteriaAsRuleObject(criteria.getLeftCriteria(), withDisplayValue);
            JSONObject right = getCriteriaAsRuleObject(criteria.getRightCriteria(), withDisplayValue);
            String op = criteria.toString().contains(" OR ") ? "or" : "and";
            return com.calvodex.sdpod.v3api.rule.RuleParser.combine(left, right, op);
        }
        Column col = criteria.getColumn();
        String fieldName = col.getColumnName();
        for (Field f : entity.getFields()) {
            if (col.getColumnName().equals(f.getColumnName()) && (f.getTableName() == null || f.getTableName().equals(col.getTableAlias()))) {
                fieldName = f.getName();
            }
        }
        Operation.Conditions cond;
        switch (criteria.getComparator()) {
            case QueryConstants.NOT_EQUAL: case QueryConstants.NOT_IN: cond = Operation.Conditions.IS_NOT; break;
            case QueryConstants.LIKE: case QueryConstants.CONTAINS: cond = Operation.Conditions.LIKE; break;
            case QueryConstants.NOT_LIKE: case QueryConstants.NOT_CONTAINS: cond = Operation.Conditions.NOT_LIKE; break;
            case QueryConstants.STARTS_WITH: cond = Operation.Conditions.SW; break;
            case QueryConstants.ENDS_WITH: cond = Operation.Conditions.EW; break;
            case QueryConstants.GREATER_THAN: cond = Operation.Conditions.GT; break;
            case QueryConstants.GREATER_EQUAL: cond = Operation.Conditions.GE; break;
            case QueryConstants.LESS_THAN: cond = Operation.Conditions.LT; break;
            case QueryConstants.LESS_EQUAL: cond = Operation.Conditions.LE; break;
            default: cond = Operation.Conditions.IS;
        }
        Object value = criteria.getValue();
        JSONObject obj = new JSONObject().put("field", fieldName).put("condition", cond.getKey());
        if (value instanceof Object[]) {
            obj.put("values", new JSONArray((Object[]) value));
        } else {
            obj.put("value", value == null ? JSONObject.NULL : value.toString().replace("*", ""));
        }
        return obj;
    }

    /** The criteria without its dummy parts (those on a column named "DUMMY"). */
    public Criteria removeDummyCriteira(Criteria criteria) {
        if (criteria == null) {
            return null;
        }
        if (criteria.getLeftCriteria() != null) {
            Criteria left = removeDummyCriteira(criteria.getLeftCriteria());
            Criteria right = removeDummyCriteira(criteria.getRightCriteria());
            return left == null ? right : right == null ? left : criteria;
        }
        return criteria.getColumn() != null && "DUMMY".equalsIgnoreCase(criteria.getColumn().getColumnName()) ? null : criteria;
    }

    /** Turns the conditions of a rule on the entity's fields into criteria on their columns. */
    public class EntityCriteriaRuleConvertor {

        private final Entity ruleEntity;

        public EntityCriteriaRuleConvertor(Entity ruleEntity, Field field, EntityBeanObject currentBean, String ruleContext) {
            this.ruleEntity = ruleEntity != null ? ruleEntity : entity;
        }

        public Criteria getCriteria(String fieldName, Operation.Conditions condition, Object value) throws SDPAPIException {
            String name = fieldName.split("\\.")[0];
            Field field = ruleEntity.getFieldByName(name);
            // udf_fields.<name>: the additional field of that name that the holder holds
            field = field != null && field.isUDFFieldHolder() && !name.equals(fieldName) ? UDFValueHandler.getDynamicFields(field).get(fieldName.substring(name.length() + 1)) : field;
            if (field == null || field.getColumnName() == null) {
                throw new SDPAPIException("api.invalid.field", 4001, fieldName);
            }
            Column column = Column.getColumn(field.getTableName(), field.getColumnName());
            String subField = fieldName.contains(".") ? fieldName.substring(fieldName.indexOf('.') + 1) : "id";
            if (!"id".equals(subField) && field.getRefEntity() != null) {
                // A field of the referred record (status.internal_name): the references whose record matches.
                Entity ref = field.getRefEntity();
                SelectQuery records = new SelectQueryImpl(Table.getTable(ref.getTableName()));
                records.addSelectColumn(Column.getColumn(ref.getTableName(), ref.getKeyColumn()));
                records.setCriteria(new EntityCriteriaRuleConvertor(ref, null, null, null).getCriteria(subField, condition, value));
                return new Criteria(column, new DerivedColumn(ref.getKeyColumn(), records), QueryConstants.IN);
            }
            if (value instanceof JSONObject) {
                JSONObject obj = (JSONObject) value;
                value = obj.has("id") ? obj.get("id") : obj.opt("value");
            }
            if (value instanceof String && ((String) value).startsWith("$(")) { // a placeholder, such as $(current_user)
                try {
                    value = PlaceHolderUtil.autoFill((String) value, null, null);
                } catch (Exception e) {
                    throw new SDPAPIException(e.getMessage(), 4001, fieldName);
                }
            }
            if (value == JSONObject.NULL) {
                value = null;
            }
            if (value instanceof Object[]) {
                value = new JSONArray((Object[]) value);
            }
            if (value instanceof JSONArray && condition != Operation.Conditions.BETWEEN && condition != Operation.Conditions.NOT_BETWEEN) {
                JSONArray arr = (JSONArray) value;
                Object[] values = new Object[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    Object v = arr.get(i);
                    v = v instanceof JSONObject ? ((JSONObject) v).opt("id") : v;
                    values[i] = field.getFieldType().valueOf(field, v);
                }
                return new Criteria(column, values, condition == Operation.Conditions.IS_NOT ? QueryConstants.NOT_IN : QueryConstants.IN);
            }
            Object typed = value instanceof JSONArray ? value : field.getFieldType().valueOf(field, value);
            switch (condition) {
                case IS_NOT: return new Criteria(column, typed, QueryConstants.NOT_EQUAL);
                case LIKE: return new Criteria(column, "*" + value + "*", QueryConstants.LIKE, false);
                case NOT_LIKE: return new Criteria(column, "*" + value + "*", QueryConstants.NOT_LIKE, false);
                case SW: return new Criteria(column, value + "*", QueryConstants.LIKE, false);
                case EW: return new Criteria(column, "*" + value, QueryConstants.LIKE, false);
                case LT: return new Criteria(column, typed, QueryConstants.LESS_THAN);
                case GT: return new Criteria(column, typed, QueryConstants.GREATER_THAN);
                case LE: return new Criteria(column, typed, QueryConstants.LESS_EQUAL);
                case GE: return new Criteria(column, typed, QueryConstants.GREATER_EQUAL);
                case BETWEEN: case NOT_BETWEEN:
                    JSONArray range = (JSONArray) value;
                    Criteria in = new Criteria(column, field.getFieldType().valueOf(field, range.get(0)), QueryConstants.GREATER_EQUAL)
                            .and(new Criteria(column, field.getFieldType().valueOf(field, range.get(1)), QueryConstants.LESS_EQUAL));
                    return condition == Operation.Conditions.BETWEEN ? in : in.negate();
                default:
                    return new Criteria(column, typed, QueryConstants.EQUAL, !(typed instanceof String));
            }
        }
    }
}
