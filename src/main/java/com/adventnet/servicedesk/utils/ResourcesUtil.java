package com.adventnet.servicedesk.utils;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * The server's resources: the database (through DataAccessUtil), the task engine, the user's
 * locale, time zone and date format (settings sdp.locale, sdp.timezone, sdp.dateformat) and messages.
 */
public class ResourcesUtil {

    private static ResourcesUtil instance;

    private final TransactionManager transactionManager = new ThreadTransactionManager();

    public static synchronized ResourcesUtil getInstance() {
        if (instance == null) {
            instance = new ResourcesUtil();
        }
        return instance;
    }

    // ---- database ----

    public DataObject constructDataObject() {
        return DataAccessUtil.getInstance().constructDataObject();
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccessUtil.getInstance().get(query);
    }

    /** The rows of the table for the running portal; this database holds one portal. */
    public DataObject getForPersonality(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().get(tableName, criteria);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccessUtil.getInstance().add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccessUtil.getInstance().update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccessUtil.getInstance().update(query);
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccessUtil.getInstance().delete(criteria);
    }

    public DataAccessUtil getPersistenceLite() {
        return DataAccessUtil.getInstance();
    }

    public TransactionManager getUserTransaction() {
        return transactionManager;
    }

    public CustomViewManager getCustomViewManager() {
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
        return System.getProperty("sdp.locale", "en_US");
    }

    public Locale getLocale(Long userId) {
        return Locale.forLanguageTag(getUserLocale(userId).replace('_', '-'));
    }

    public Locale getLocale() {
        return getLocale(null);
    }

    public String getUserTimeZone(Long userId) {
        return System.getProperty("sdp.timezone", TimeZone.getDefault().getID());
    }

    public String getUserDateFormat(Long userId) {
        return System.getProperty("sdp.dateformat", "MMM d, yyyy");
    }

    public boolean isLocalizationSupported() {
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
     * The transaction of the running thread. Each write of the data layer commits on its own, so
     * this only tracks the thread's transaction state for the callers' begin, commit and rollback.
     */
    private static class ThreadTransactionManager implements TransactionManager {

        private final ThreadLocal<Integer> status = ThreadLocal.withInitial(() -> Status.STATUS_NO_TRANSACTION);

        /** Starts (or, when one was left open on this pooled thread, restarts) the thread's transaction. */
        public void begin() {
            status.set(Status.STATUS_ACTIVE);
        }

        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException {
            boolean markedRollback = status.get() == Status.STATUS_MARKED_ROLLBACK;
            status.set(Status.STATUS_NO_TRANSACTION);
            if (markedRollback) {
                throw new RollbackException("The transaction was marked for rollback");
            }
        }

        public void rollback() throws SystemException {
            if (status.get() == Status.STATUS_NO_TRANSACTION) {
                throw new IllegalStateException("No transaction is running in this thread");
            }
            status.set(Status.STATUS_NO_TRANSACTION);
        }

        public int getStatus() {
            return status.get();
        }

        public Transaction getTransaction() {
            return null;
        }

        public void resume(Transaction transaction) throws InvalidTransactionException {
            throw new InvalidTransactionException("Transactions cannot be suspended here");
        }

        public void setRollbackOnly() {
            if (status.get() == Status.STATUS_ACTIVE) {
                status.set(Status.STATUS_MARKED_ROLLBACK);
            }
        }

        public void setTransactionTimeout(int seconds) {
        }

        public Transaction suspend() {
            return null;
        }
    }
}
