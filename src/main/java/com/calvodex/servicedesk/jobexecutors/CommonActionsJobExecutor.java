/*
 * Runs a queued action from the job's JSON input. Only the SAMPLE_ENTRIES action is accepted, and
 * it adds or deletes the sample data of the given user according to "operation". Any other action
 * or operation throws IllegalArgumentException, so the job fails without changing data.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.calvodex.jobscheduler.JobInfoObject;
import com.calvodex.sdpod.v3api.utils.SampleEntriesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Runs the long actions queued by the API: SAMPLE_ENTRIES adds (with selected_industry) or deletes
 * the sample data for the user.
 */
public class CommonActionsJobExecutor extends BaseJobExecutorImpl {

    private static final Logger LOGGER = Logger.getLogger(CommonActionsJobExecutor.class.getName());

    public CommonActionsJobExecutor(JobInfoObject jobInfoObject) {
        super(jobInfoObject);
    }

    public void execute() throws Exception {
        JSONObject input = jobInfoObject.getJobInput().toJSONObject();
        if (!"SAMPLE_ENTRIES".equals(input.optString("action"))) {
            throw new IllegalArgumentException("Unknown action " + input.optString("action"));
        }
        // getLong throws when user_id is missing or not numeric. This happens before either
        // operation runs.
        Long userId = input.getLong("user_id");
        if ("ADD".equals(input.optString("operation"))) {
            // A missing selected_industry is passed as null. The result is only logged.
            JSONObject result = SampleEntriesUtil.getInstance().addSampleData(userId, input.optString("selected_industry", null));
            LOGGER.log(Level.INFO, "Sample data added: {0}", result);
        } else if ("DELETE".equals(input.optString("operation"))) {
            SampleEntriesUtil.getInstance().deleteSampleEntriesData(userId);
        } else {
            // The operation is compared case-sensitively, so "add" ends up here.
            throw new IllegalArgumentException("Unknown operation " + input.optString("operation"));
        }
    }
}
