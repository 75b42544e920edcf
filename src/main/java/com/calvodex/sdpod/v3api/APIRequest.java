package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import javax.transaction.Status;
import javax.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One API call on an entity: /api/v3/{entity}[/{id}[/{sub-entity}[/{id}]]] with its operation,
 * input, signed-in user and the response being built (er), and the sub-requests, queued events and
 * transient values that handlers, validators and listeners pass along the call.
 */
public class APIRequest {

    public Entity entity;
    public Long entityId;
    public EntityOperation operation;
    public InputData inputData;
    public NavigationInfo navigationInfo;
    public AuthInfo authInfo;
    public Long userId;
    public EntityOrRelationshipResponse er;
    public APIResult result;
    public RequestPolicy requestPolicy = new RequestPolicy();
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public String reqPath;
    public String firstTokenInPath;
    public boolean beginNewTxn = true;
    public List<SubApiRequest> subRequest = new ArrayList<>();
    public List<QEvent> qEvents = new ArrayList<>();
    public String clientType;
    public List<String> userRoles = new ArrayList<>();

    private final Map<String, Object> transientValues = new HashMap<>();
    private final List<Object> preDBOperations = new ArrayList<>();
    private TransactionManager txnMgr;

    public APIRequest(Entity entity, EntityOperation operation, Long entityId, InputData inputData, NavigationInfo navigationInfo, Long userId) {
        this.entity = entity;
        this.operation = operation;
        this.entityId = entityId;
        this.inputData = inputData != null ? inputData : new InputData(entity);
        this.navigationInfo = navigationInfo;
        this.userId = userId;
        this.authInfo = new AuthInfo(userId, null);
        this.authInfo.originalEntityOperation = operation;
        this.authInfo.parentInfo = navigationInfo;
        this.er = new EntityOrRelationshipResponse(entity != null ? entity.getName() : null);
        if (navigationInfo != null && navigationInfo.getParentEntity() != null) { // the entity the request is made under
            setTransientValue("parentEntity", navigationInfo.getParentEntity().getName());
        }
    }

    /**
     * A request on the input's entity, made by code rather than a client: fromClient says whether
     * a client asked for it, skipAuthorization skips the handler's isAuthorized check.
     */
    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean fromClient,
            EntityOperation operation, boolean skipAuthorization, Long userId) {
        APIRequest request = new APIRequest(inputData.getEntity(), operation, inputData.getEntityId(), inputData, navigationInfo, userId);
        request.requestPolicy.fromClient = fromClient;
        request.requestPolicy.skipAuthorization = skipAuthorization;
        return request;
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    /** Takes the transient values of the request that a record is written within (one of its references written with it). */
    public void putTransientValues(APIRequest writer) {
        transientValues.putAll(writer.transientValues);
    }

    public void setResult(APIResult result) {
        this.result = result;
        if (result != null && result.er != null) {
            this.er = result.er;
        }
    }

    /** The name the response is written under: the convenience operation's or the entity's. */
    public String getEntityOrRelationshipName() {
        if (convenienceOperationName != null) {
            return convenienceOperationName;
        }
        if (entity == null) {
            return null;
        }
        return entityId == null && operation == EntityOperation.GET ? entity.getPluralName() : entity.getName();
    }

    public boolean isBulkOperation() {
        return inputData != null && inputData.isBulk();
    }

    public boolean isSubRequest() {
        return false;
    }

    public boolean isInternalCall() {
        return !requestPolicy.fromClient;
    }

    public boolean isExternalCall() {
        return requestPolicy.fromClient;
    }

    public boolean isFromWebClient() {
        return requestPolicy.fromClient && "web".equals(clientType);
    }

    public boolean isFromMobileClient() {
        return requestPolicy.fromClient && "mobile".equals(clientType);
    }

    /** Whether the signed-in user holds the role (SDAdmin holds them all). */
    public boolean isUserInRole(String role) {
        return userRoles.contains(role) || userRoles.contains("SDAdmin");
    }

    /** Queues a write of another entity (or of the same one) to run after this request's write. */
    public APIRequest addSubRequest(InputData subInput) {
        return addSubRequest(null, subInput, false);
    }

    public APIRequest addSubRequest(Field parentField, InputData subInput, boolean runBefore) {
        SubApiRequest sub = new SubApiRequest(this, parentField, subInput);
        if (runBefore) {
            subRequest.add(0, sub);
        } else {
            subRequest.add(sub);
        }
        return sub;
    }

    /** A delete (Criteria or DeleteQuery) or an update (UpdateQuery) to run just before the write. */
    public void addToPreDBOperations(Object operation) {
        preDBOperations.add(operation);
    }

    public void runPreDBOperations() throws Exception {
        for (Object op : preDBOperations) {
            if (op instanceof Criteria) {
                DataAccessUtil.getInstance().delete((Criteria) op);
            } else if (op instanceof DeleteQuery) {
                DataAccessUtil.getInstance().delete((DeleteQuery) op);
            } else if (op instanceof UpdateQuery) {
                DataAccessUtil.getInstance().update((UpdateQuery) op);
            }
        }
        preDBOperations.clear();
    }

    public void beginTxn() throws Exception {
        txnMgr = ResourcesUtil.getInstance().getUserTransaction();
        txnMgr.begin();
    }

    public void commitTxn() throws Exception {
        if (txnMgr != null) {
            txnMgr.commit();
            txnMgr = null;
        }
    }

    /** Ends the transaction: rolls it back when it was begun and not committed. */
    public void endTxn() {
        try {
            if (txnMgr != null) {
                if (txnMgr.getStatus() != Status.STATUS_NO_TRANSACTION) {
                    txnMgr.rollback();
                }
                txnMgr = null;
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the request may skip or is part of. */
    public static class RequestPolicy {

        public boolean fromClient;
        public boolean skipAuthorization;
        public boolean skipBasicValidation;
        public boolean isImport;
        public boolean isRetrospectiveImport;
        public boolean isCascadeDelete;
        public boolean trackInputKeys;
        public boolean fromReport;
        private final Set<APIRequestValidator.ValidationType> validations = EnumSet.allOf(APIRequestValidator.ValidationType.class);

        public Set<APIRequestValidator.ValidationType> getValidations() {
            return validations;
        }
    }

    /** A request queued by another one; it runs with its parent's user and policy. */
    public static class SubApiRequest extends APIRequest {

        private final APIRequest parentRequest;
        public Field parentField;

        public SubApiRequest(APIRequest parentRequest, Field parentField, InputData inputData) {
            super(inputData.getEntity(), inputData.getEntityId() != null ? EntityOperation.UPDATE : EntityOperation.ADD,
                    inputData.getEntityId(), inputData, parentRequest.navigationInfo, parentRequest.userId);
            this.parentRequest = parentRequest;
            this.parentField = parentField;
            this.requestPolicy = parentRequest.requestPolicy;
            this.userRoles = parentRequest.userRoles;
            this.clientType = parentRequest.clientType;
        }

        public APIRequest getParentRequest() {
            return parentRequest;
        }

        @Override
        public boolean isSubRequest() {
            return true;
        }
    }
}
