/*
 * Wraps java.util.logging for workflow code and prefixes every message with the current request,
 * read from APIContext each time a message is logged. Each getLogger call builds a new wrapper,
 * and every log method passes its text through withRequest first.
 */
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the workflow classes; each entry names the request it was written for.
 */
public class WFLogger {

    private final Logger logger;

    private WFLogger(String name) {
        // Loggers are named "workflow." plus the given name, so getLogger("rules") logs under
        // "workflow.rules".
        this.logger = Logger.getLogger("workflow." + name);
    }

    public static WFLogger getLogger(String name) {
        return new WFLogger(name);
    }

    private static String withRequest(String message) {
        APIRequest request = APIContext.getAPIRequest();
        // Without a request or entity, the message is logged unprefixed.
        if (request == null || request.entity == null) {
            return message;
        }
        // For example, entity task, operation add and id 7 give "[task add 7] msg"; with a null id
        // the id part is dropped.
        return "[" + request.entity.getName() + " " + request.operation + (request.entityId != null ? " " + request.entityId : "") + "] " + message;
    }

    public void log(String message) {
        logger.log(Level.INFO, withRequest(message));
    }

    public void log(Level level, String message) {
        logger.log(level, withRequest(message));
    }

    /**
     * Logs the operation of the current request.
     */
    public void logOperationInfo() {
        logger.log(Level.INFO, withRequest("workflow operation"));
    }

    public void logSevere(String message, Exception e) {
        logger.log(Level.SEVERE, withRequest(message), e);
    }

    /**
     * With withTrace the stack trace is written too, else only the message.
     */
    public void logSevere(String message, Exception e, boolean withTrace) {
        if (withTrace) {
            logger.log(Level.SEVERE, withRequest(message), e);
        } else {
            // The exception's text follows a colon; a null exception adds nothing.
            logger.log(Level.SEVERE, withRequest(message + (e != null ? ": " + e : "")));
        }
    }

    public void logSevere(String message, boolean withTrace) {
        if (withTrace) {
            // A new Throwable records the caller's stack trace even though nothing was thrown.
            logger.log(Level.SEVERE, withRequest(message), new Throwable("at"));
        } else {
            logger.log(Level.SEVERE, withRequest(message));
        }
    }
}
