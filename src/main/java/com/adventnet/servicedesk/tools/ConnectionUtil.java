package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.util.Locale;

/**
 * The database the server runs on.
 */
public class ConnectionUtil {

    /** The database product in lower case, as its driver names it (for example "h2"). */
    public static String getActiveDBServer() throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            return con.getMetaData().getDatabaseProductName().toLowerCase(Locale.ENGLISH);
        }
    }
}
