// Stands in for the JDBC driver of the SCCM site database (URLs jdbc:jtds:sqlserver://host:port;databaseName=..).
// It opens the SCCM stand-in's database instead: database D on host:port becomes the H2 database mem:sccm_D of
// the stand-in's TCP server there (standin.SccmStandIn), with the same user and password; it never creates one.
package net.sourceforge.jtds.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The URL prefix this driver takes. */
    protected String prefix() {
        return "jdbc:jtds:sqlserver://";
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(prefix());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] parts = url.substring(prefix().length()).split(";");
        String address = parts[0].contains(":") ? parts[0] : parts[0] + ":1433";
        String database = null;
        for (String part : parts) {
            if (part.toLowerCase().startsWith("databasename=")) {
                database = part.substring("databaseName=".length());
            }
        }
        if (database == null || database.isEmpty()) {
            throw new SQLException("No databaseName in " + url);
        }
        return DriverManager.getConnection("jdbc:h2:tcp://" + address + "/mem:sccm_" + database + ";IFEXISTS=TRUE",
                info.getProperty("user", ""), info.getProperty("password", ""));
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
