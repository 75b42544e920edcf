/*
 * Opens a JDBC connection to a SQL Server database described by a Properties object with hostName,
 * databaseName, port, dbAuth, domain, username and password. The constructor copies those values
 * and splits a host written as server\instance into its two parts. It can also call initConnection
 * at once, logging rather than rethrowing any failure. initConnection checks each value with
 * isValidConfiguration before building the URL. It picks the Microsoft driver with integrated
 * security when dbAuth is "true", and the jTDS driver with username and password otherwise. One
 * Connection is held in a field and reused until closeConnection clears it.
 */
package com.calvodex.servicedesk.asset.util;

import com.calvodex.servicedesk.security.SecurityUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBConnectorUtil {
	
	private String dbServerName;
	private String dbName;
	private String dbDomainName;
	private String dbUserName;
	private String dbPassword;
	private String dbPort;
	private boolean dbServerNameValid;
	private boolean dbNameValid;
	private boolean dbDomainNameValid;
	private String instanceName=null;
	private boolean instanceNameValid;
	private String dbAuth; //"true" selects Windows authentication for DB endpoints
	private static Logger logger;
	private void init() {
		try {
			logger = Logger.getLogger(DBConnectorUtil.class.getName());
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * When dbAuth is "true", domain, username and password are not read and stay null.
	 */
	public DBConnectorUtil(Properties prop, boolean initConnection) {
		init();
		dbServerName = prop.getProperty("hostName");
		dbName = prop.getProperty("databaseName");
		dbPort = prop.getProperty("port");
		dbAuth  = prop.getProperty("dbAuth"); //enables/disables Windows authentication for DB endpoints
		if ( (dbAuth == null) || !(dbAuth.equals("true")))  //credentials are only needed without Windows authentication
		{
			dbDomainName = prop.getProperty("domain");
			dbUserName = prop.getProperty("username");
			dbPassword = prop.getProperty("password");
		}
		
		// The split pattern matches a single backslash, so "db01\SQLEXPRESS" gives server "db01"
		// and instance "SQLEXPRESS"; any third part after another backslash is dropped.
		if(dbServerName != null && dbServerName.contains("\\")) {
			String[] serverNameArray = dbServerName.split("\\\\");
			dbServerName = serverNameArray[0];
			instanceName = serverNameArray[1];
			logger.log(Level.SEVERE,"Instance detected: {0}",instanceName);
		}
		
		// Failures are only logged here, so after a failed attempt getConnection returns null.
		if(initConnection) {
			try {
				this.initConnection();
			} catch(ClassNotFoundException e) {
				logger.log(Level.SEVERE, "Cannot find the JDBC Driver.",e);
			} catch(SQLException e) {
				logger.log(Level.SEVERE, "Cannot establish the connection",e);
			} catch(Exception e) {
				logger.log(Level.SEVERE, "Cannot establish the connection",e);
			}
		}
	}
	/**
	 * Any name other than the four listed returns false.
	 */
	public static boolean isValidConfiguration(String name,String value) {
		if("DBName".equalsIgnoreCase(name)) {
			// Database names need one or more letters, digits or underscores, so "sales_2" passes
			// and "sales-db" fails.
			String regex = "[A-Za-z0-9_]+";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(value);
			return m.matches();
		}
		if("Server".equalsIgnoreCase(name) || "DBDomain".equalsIgnoreCase(name) || "Instance".equalsIgnoreCase(name)) {
			// Host, domain and instance may hold up to 255 letters, digits, hyphens or dots, so
			// "db01.corp" passes and "db01;x" fails.
			String regex = "^[a-zA-Z0-9-.]{0,255}$";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(value);
			return m.matches();
		}
		return false;
	}
	private Connection conn = null;
	public void initConnection() throws ClassNotFoundException , SQLException, Exception{
		// The whole body is skipped while a connection is held, so repeated calls reuse it.
		if(conn == null) {

			dbServerNameValid = isValidConfiguration("Server",dbServerName);
			if(!dbServerNameValid) {
				logger.log(Level.INFO,"Invalid dbServerName");
				throw new Exception("Invalid DBServerName");
			}
			try {
				// The port only has to parse as a long and the parsed value is discarded, so
				// "1433" passes and "14a3" is rethrown as Invalid DBServerPort.
				Long.parseLong(dbPort);
			}
			catch(Exception e) {
				logger.log(Level.INFO,"Invalid dbPort");
				e.printStackTrace();
				throw new Exception("Invalid DBServerPort");
			}
			dbNameValid = isValidConfiguration("DBName",dbName);
			if(!dbNameValid) {
				logger.log(Level.INFO,"Invalid dbName");
				throw new Exception("Invalid dbName");
			}
			// The instance is checked only when the host held a backslash.
			if(instanceName!=null) {
				instanceNameValid = isValidConfiguration("Instance",instanceName);
				if(!instanceNameValid) {
					logger.log(Level.INFO,"Invalid instanceName");
					throw new Exception("Invalid instanceName");
				}
			}
			String url = null;
			//Check for "WindowsAuth" and modify connection string accordingly.
			if(dbAuth != null && dbAuth.equals("true")) //Windows authentication for DB endpoints
			{
				logger.log(Level.INFO,"True-WinAuth");
				if(instanceName == null) {
					url = "jdbc:sqlserver://" + dbServerName + ":"+ dbPort + ";" + "databaseName=" + dbName + ";integratedSecurity=true";
				} else {
					url = "jdbc:sqlserver://" + dbServerName + ":"+ dbPort + ";"  + "instance=" + instanceName + ";databaseName=" + dbName + ";integratedSecurity=true";
				}
				url = url + ";encrypt=false;trustServerCertificate=true;";
				// The URL is logged through the masking helper.
				logger.log(Level.INFO,"DBConnector : url : {0}",SecurityUtil.getInstance().getMaskedContent(url));
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				conn = DriverManager.getConnection(url);
				logger.log(Level.INFO,"DataBase connected successfully-WinAuth");
				return;
			}
			else 
			{
				//Username/password connection for non-windows authentication.
				dbDomainNameValid = isValidConfiguration("DBDomain",dbDomainName);
				if(!dbDomainNameValid) {
					logger.log(Level.INFO,"Invalid dbDomainName");
					throw new Exception("Invalid dbDomainName");
				}
				if(instanceName == null) {
					url = "jdbc:jtds:sqlserver://" + dbServerName + ":"+ dbPort + ";" + "databaseName=" + dbName + ";domain=" + dbDomainName;

				} else {
					url = "jdbc:jtds:sqlserver://" + dbServerName + ":"+ dbPort + ";"  + "instance=" + instanceName + ";databaseName=" + dbName + ";domain=" + dbDomainName;
					
					logger.log(Level.SEVERE,"Instance URL {0}",SecurityUtil.getInstance().getMaskedContent(url));
				}

				// Username and password go to getConnection as separate arguments, not inside the
				// URL.
				Class.forName("net.sourceforge.jtds.jdbc.Driver");
				conn = DriverManager.getConnection(url, dbUserName, dbPassword);
			}
		}
	}
	public Connection getConnection() {
		return this.conn;
	}
	/**
	 * conn is set to null even if close throws, so the next initConnection opens a new connection.
	 */
	public void closeConnection() {
		try {
			if(conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		conn = null;
	}
	/**
	 * A SQLException from isClosed counts as inactive.
	 */
	public boolean isConnectionActive() {
		try {
			if(conn != null && !conn.isClosed()) {
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * An open connection returns true and is left open. Otherwise the method tries to open one,
	 * and the finally block closes it afterwards, so a successful probe still leaves conn null.
	 */
	public boolean testConnection() throws SQLException {
		if(isConnectionActive() ) {
			return true;
		}
		try {
			initConnection();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if(conn != null) {
				closeConnection();
			}
		}
	}
}
