// Stands in for the JDBC driver of the SCCM site database with Windows sign-in (URLs jdbc:sqlserver://host:port;
// databaseName=..;integratedSecurity=true): like the other driver stand-in, it opens the SCCM stand-in's database,
// signing in as the user of this process (user.name) with no password.
package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class SQLServerDriver extends net.sourceforge.jtds.jdbc.Driver {

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    protected String prefix() {
        return "jdbc:sqlserver://";
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Properties windows = new Properties();
        windows.setProperty("user", System.getProperty("user.name", ""));
        return acceptsURL(url) ? super.connect(url, windows) : null;
    }
}
