/*
 * Gives server code one entry point for persistence, the task scheduler, locale settings, message
 * bundles and a per-thread transaction manager. Database calls forward to the shared
 * DataAccessUtil, and locale, time zone and date format come from system properties, the same for
 * every user id. The transaction manager is one object for all threads: it keeps its savepoints
 * and rollback flag in ThreadLocals, and it treats a non-null transaction connection from
 * RelationalAPI as the sign that the thread's transaction is open.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;

/**
 * The server's resources: the database (through the persistence layer), the task engine, the user's
 * locale, time zone and date format (settings sdp.locale, sdp.timezone, sdp.dateformat) and messages.
 */
public class ResourcesUtil implements Persistence {

    private static ResourcesUtil instance;

    /**
     * Shared by every caller; all of its per-thread state lives inside it.
     */
    private final TransactionManager transactionManager = new ThreadTransactionManager();

    public static synchronized ResourcesUtil getInstance() {
        if (instance == null) {
            instance = new ResourcesUtil();
        }
        return instance;
    }

    // ---- database ----

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    /** The rows of the table for the running portal; this database holds one portal. */
    public DataObject getForPersonality(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccessUtil.getInstance().update(query);
    }

    public DataAccessUtil getPersistenceLite() {
        return DataAccessUtil.getInstance();
    }

    public TransactionManager getUserTransaction() {
        return transactionManager;
    }

    public CustomViewManager getCustomViewManager() {
        // A new manager on every call; nothing is kept between calls.
        return new CustomViewManager();
    }

    // ---- tasks ----

    public Scheduler getTaskEngine() {
        return Scheduler.getInstance();
    }

    public String getTaskClassName(String taskName) {
        return Scheduler.getInstance().getTaskClassName(taskName);
    }

    // ---- locale ----

    public String getUserLocale(Long userId) {
        // userId isn't read; every user gets the sdp.locale setting, default "en_US".
        return System.getProperty("sdp.locale", "en_US");
    }

    public Locale getLocale(Long userId) {
        // Underscores become hyphens because a language tag separates its parts with "-": "en_US"
        // becomes "en-US", so the locale gets both language and region.
        return Locale.forLanguageTag(getUserLocale(userId).replace('_', '-'));
    }

    public Locale getLocale() {
        return getLocale(null);
    }

    public String getUserTimeZone(Long userId) {
        // Falls back to the JVM's default zone id when sdp.timezone isn't set.
        return System.getProperty("sdp.timezone", TimeZone.getDefault().getID());
    }

    public String getUserDateFormat(Long userId) {
        return System.getProperty("sdp.dateformat", "MMM d, yyyy");
    }

    public boolean isLocalizationSupported() {
        // True only when sdp.languages lists two or more distinct languages; the default "en_US"
        // on its own gives false.
        return ServiceDeskUtil.getInstance().getSelectedLanguages().size() > 1;
    }

    public ResourceBundle getResourceBundle(Locale locale) {
        return new SDResourceBundle(locale);
    }

    public ResourceBundle getResourceBundle() {
        return getResourceBundle(getLocale());
    }

    public ResourceBundle getResourceBundle(HttpServletRequest request) {
        return new SDResourceBundle(request);
    }

    /**
     * The transaction of the running thread: its begin starts the thread's database transaction (RelationalAPI),
     * whose work its commit or rollback ends; a begin inside a running transaction is a savepoint of it, which
     * the matching commit keeps for the outer one and the matching rollback undoes alone.
     */
    private static class ThreadTransactionManager implements TransactionManager, Transaction {

        /**
         * Savepoints of this thread's nested begins, innermost on top; an empty deque means only
         * the outer transaction is open.
         */
        private final ThreadLocal<Deque<Savepoint>> nested = ThreadLocal.withInitial(ArrayDeque::new);
        /**
         * Set by setRollbackOnly and reset by each outer begin; it takes effect only when the
         * outer commit ends the transaction.
         */
        private final ThreadLocal<Boolean> rollbackOnly = ThreadLocal.withInitial(() -> false);

        /**
         * Every method below tests this for null to decide whether this thread's transaction is
         * open.
         */
        private static Connection connection() {
            return RelationalAPI.getInstance().getTransactionConnection();
        }

        /**
         * Wraps the SQL error in the JTA exception type while keeping it reachable as the cause.
         */
        private static SystemException failure(SQLException e) {
            SystemException failure = new SystemException(e.getMessage());
            failure.initCause(e);
            return failure;
        }

        public void begin() throws SystemException {
            try {
                // An open connection means this begin is nested, so it marks a savepoint instead
                // of starting a second transaction.
                if (connection() != null) {
                    nested.get().push(connection().setSavepoint());
                } else {
                    RelationalAPI.getInstance().beginTransaction();
                    rollbackOnly.set(false);
                }
            } catch (SQLException e) {
                throw failure(e);
            }
        }

        public void commit() throws RollbackException, SystemException {
            if (connection() == null) {
                throw new IllegalStateException("No transaction is running in this thread");
            }
            // A nested commit only drops its savepoint; its work stays in the outer transaction
            // until the outer commit or rollback.
            if (!nested.get().isEmpty()) {
                nested.get().pop();
                return;
            }
            // Example: begin, begin, setRollbackOnly, commit, commit: the inner commit pops the
            // savepoint, and the outer one ends the transaction without committing and then throws
            // RollbackException.
            boolean rollback = rollbackOnly.get();
            try {
                // The transaction is ended before the exception is thrown, so a marked transaction
                // is already rolled back and finished when RollbackException reports it.
                RelationalAPI.getInstance().endTransaction(!rollback);
            } catch (SQLException e) {
                throw failure(e);
            }
            if (rollback) {
                throw new RollbackException("The transaction was marked for rollback");
            }
        }

        public void rollback() throws SystemException {
            if (connection() == null) {
                throw new IllegalStateException("No transaction is running in this thread");
            }
            try {
                if (!nested.get().isEmpty()) {
                    // Rolling back to the popped savepoint undoes only the work done since the
                    // matching begin; the outer transaction stays open.
                    connection().rollback(nested.get().pop());
                } else {
                    RelationalAPI.getInstance().endTransaction(false);
                }
            } catch (SQLException e) {
                throw failure(e);
            }
        }

        public int getStatus() {
            // A marked transaction reports STATUS_MARKED_ROLLBACK as soon as setRollbackOnly has
            // run, even at a nested level.
            return connection() == null ? Status.STATUS_NO_TRANSACTION : rollbackOnly.get() ? Status.STATUS_MARKED_ROLLBACK : Status.STATUS_ACTIVE;
        }

        public Transaction getTransaction() {
            return connection() == null ? null : this;
        }

        public void resume(Transaction transaction) throws InvalidTransactionException {
            // Transactions can't be suspended: suspend below returns null, and resume always
            // throws.
            throw new InvalidTransactionException("Transactions cannot be suspended here");
        }

        public void setRollbackOnly() {
            if (connection() != null) {
                rollbackOnly.set(true);
            }
        }

        /**
         * Timeouts aren't enforced; the value is dropped.
         */
        public void setTransactionTimeout(int seconds) {
        }

        public Transaction suspend() {
            return null;
        }

        public boolean enlistResource(XAResource resource) {
            // XA resources aren't joined to the transaction; false tells the caller so.
            return false;
        }

        public boolean delistResource(XAResource resource, int flag) {
            return false;
        }

        public void registerSynchronization(Synchronization synchronization) {
            // No callbacks are kept, so registering one throws.
            throw new UnsupportedOperationException("No synchronizations here");
        }
    }
}
