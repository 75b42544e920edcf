/*
 * Builds a v3 API request from an entity, an operation and an input, runs it through the entity's
 * handler on the same thread, and wraps the outcome. A builder comes from one of the static
 * factories. Its buildAndInvoke then places the new request in APIContext for the length of the
 * call and puts the previous request back afterwards. The result object reads the status, the
 * output data and a JSON response from the finished request. When no result was produced, it falls
 * back to the caught exception.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A v3 API call that the server makes to itself: the request is built here and served by the entity's
 * handler, without authorization checks, on behalf of the current user.
 */
public class InternalAPICallDetail {

    private static final Logger LOGGER = Logger.getLogger(InternalAPICallDetail.class.getName());

    public static class InternalAPICallBuilder {

        private final Entity entity;
        private final EntityOperation operation;
        private final InputData inputData;

        private InternalAPICallBuilder(Entity entity, EntityOperation operation, InputData inputData) {
            this.entity = entity;
            this.operation = operation;
            this.inputData = inputData;
        }

        /**
         * Deletes one record; the input body is an empty object and the id names the target.
         */
        public static InternalAPICallBuilder getBuilderForDeleteAPI(Entity entity, Long id) {
            return new InternalAPICallBuilder(entity, EntityOperation.DELETE, new InputData(new JSONObject(), entity, id));
        }

        /**
         * The operation on all the ids at once; input is the entity object for adds and updates.
         */
        public static InternalAPICallBuilder getBuilderForBulkAPI(Entity entity, EntityOperation operation, Long[] ids, JSONObject input) {
            // A null input becomes an empty object, and the single id stays null because the ids
            // array carries the targets.
            InputData inputData = new InputData(input != null ? input : new JSONObject(), entity, null);
            inputData.setEntityIDs(ids);
            return new InternalAPICallBuilder(entity, operation, inputData);
        }

        public static InternalAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONArray searchCriteria) {
            // Asks for at most 1000 rows in one call.
            JSONObject listInfo = new JSONObject().put("row_count", 1000);
            // A null or empty criteria array is left out, so the list is unfiltered.
            if (searchCriteria != null && !searchCriteria.isEmpty()) {
                listInfo.put("search_criteria", searchCriteria);
            }
            return new InternalAPICallBuilder(entity, EntityOperation.GET, new InputData(entity, listInfo));
        }

        public InternalAPICallResult buildAndInvoke() {
            APIRequest current = APIContext.getAPIRequest();
            // Keeps the user of the request in progress, so a nested internal call acts as the
            // same user. With no request in context, the logged-in user is used.
            Long userId = current != null ? current.userId : APIContext.getLoggedInUserId();
            APIRequest request = APIRequest.getInstance(inputData, null, false, operation, true, userId);
            try {
                // Swapped in for the length of the handler call. The finally block restores the
                // caller's request, which may be null, whether the handler returns or throws.
                APIContext.setAPIrequest(request);
                EntityLocator.getEntityHandler(entity).handleAPICall(request);
                return new InternalAPICallResult(request, null);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Internal " + operation + " of " + entity.getName() + " failed", e);
                return new InternalAPICallResult(request, e);
            } finally {
                APIContext.setAPIrequest(current);
            }
        }
    }

    public static class InternalAPICallResult {

        private final APIRequest request;
        private final Exception failure;

        private InternalAPICallResult(APIRequest request, Exception failure) {
            this.request = request;
            this.failure = failure;
        }

        public APIResult getApiResult() {
            return request.result;
        }

        public boolean isAPICallSuccessfull() {
            // Success needs three things: no caught exception, a result on the request, and either
            // no er or an er not flagged as failed.
            return failure == null && request.result != null && (request.result.er == null || !request.result.er.isFailed());
        }

        public Object getOutputData() {
            // Null when there is no result or no er.
            return request.result != null && request.result.er != null ? request.result.er.getData() : null;
        }

        public JSONObject getResultJSON() {
            if (request.result != null) {
                return request.result.getResultJSON(request.operation);
            }
            // With no result, builds a failed response_status whose message is the exception
            // message, or "no result" when nothing was caught.
            return new JSONObject().put("response_status", new JSONObject().put("status", "failed")
                    .put("message", failure != null ? String.valueOf(failure.getMessage()) : "no result"));
        }
    }
}
