// Quoting rule: every table and column is created with a double-quoted name exactly as the code spells it, e.g. CREATE TABLE "AssetDetails" ("ASSETID" BIGINT AUTO_INCREMENT PRIMARY KEY, ...).
// Stand-in for the platform's relational API: the connection to the H2 database and the SQL text of select queries.
package com.adventnet.db.api;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();
    private static final ThreadLocal<List<Runnable>> AFTER_COMMIT = ThreadLocal.withInitial(ArrayList::new);
    private static final ThreadLocal<List<Runnable>> ON_ROLLBACK = ThreadLocal.withInitial(ArrayList::new);
    private volatile boolean loaded;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** The database URL; identifiers are compared without case so "id" and "ID" of the code meet. */
    private static String url() {
        String url = System.getProperty("sdp.db.url", "jdbc:h2:mem:sdp;DB_CLOSE_DELAY=-1");
        return url.startsWith("jdbc:h2:") && !url.toUpperCase().contains("CASE_INSENSITIVE_IDENTIFIERS") ? url + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE" : url;
    }

    /**
     * A new connection to the database, or, while the thread's transaction runs, its connection (which the caller's
     * close leaves open); the first one loads /schema.sql and then /seed.sql from the classpath.
     */
    public Connection getConnection() throws SQLException {
        Connection transaction = TRANSACTION.get();
        if (transaction != null) {
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (proxy, method, args) -> {
                try {
                    return "close".equals(method.getName()) ? null : method.invoke(transaction, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        }
        return getNewConnection();
    }

    /** A new connection to the database, outside the thread's transaction (the first one loads the schema and seed). */
    public Connection getNewConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(url(), System.getProperty("sdp.db.user", "sa"), System.getProperty("sdp.db.password", ""));
        if (!loaded) {
            synchronized (this) {
                if (!loaded) {
                    runScript(connection, "/schema.sql");
                    runScript(connection, "/seed.sql");
                    loaded = true;
                }
            }
        }
        return connection;
    }

    /** The connection of the thread's transaction, or null when none runs. */
    public Connection getTransactionConnection() {
        return TRANSACTION.get();
    }

    /** Begins the thread's transaction: one connection with autocommit off, which every getConnection of the thread gives until it ends. */
    public void beginTransaction() throws SQLException {
        Connection connection = getConnection();
        connection.setAutoCommit(false);
        TRANSACTION.set(connection);
    }

    /** Ends the thread's transaction: commits or rolls back its work and closes its connection; then runs the work left for its commit or its rollback. */
    public void endTransaction(boolean commit) throws SQLException {
        List<Runnable> afterCommit = new ArrayList<>(AFTER_COMMIT.get()), onRollback = new ArrayList<>(ON_ROLLBACK.get());
        AFTER_COMMIT.remove();
        ON_ROLLBACK.remove();
        try (Connection connection = TRANSACTION.get()) {
            TRANSACTION.remove();
            if (commit) {
                connection.commit();
            } else {
                connection.rollback();
            }
        }
        (commit ? afterCommit : onRollback).forEach(Runnable::run);
    }

    /** Runs the work once the thread's transaction has committed, at once when none runs; a rollback drops it. */
    public void afterCommit(Runnable work) {
        if (TRANSACTION.get() == null) {
            work.run();
        } else {
            AFTER_COMMIT.get().add(work);
        }
    }

    /** Runs the work if the thread's transaction rolls back (undoing what it cannot undo itself); none running, nothing is undone. */
    public void onRollback(Runnable work) {
        if (TRANSACTION.get() != null) {
            ON_ROLLBACK.get().add(work);
        }
    }

    private static void runScript(Connection connection, String resource) throws SQLException {
        try (InputStream in = RelationalAPI.class.getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            try (Statement st = connection.createStatement()) {
                st.execute("RUNSCRIPT FROM 'classpath:" + resource + "' CHARSET 'UTF-8'");
            }
        } catch (java.io.IOException e) {
            throw new SQLException("Cannot read " + resource, e);
        }
    }

    /** The SQL text of the query with its values inlined as literals, for callers that run it as plain SQL. */
    public String getSelectSQL(SelectQuery query) {
        return ((SelectQueryImpl) query).toSQL(null);
    }
}
