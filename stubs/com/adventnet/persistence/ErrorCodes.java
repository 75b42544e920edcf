// Stand-in for the platform's error code table: maps of error codes to error names, read from /errorcodes.properties
// (lines "<map name>.<code>=<error name>"); a map with no lines is empty.
package com.adventnet.persistence;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ErrorCodes {
    private static Properties codes;

    private static synchronized Properties codes() {
        if (codes == null) {
            codes = new Properties();
            try (InputStream in = ErrorCodes.class.getResourceAsStream("/errorcodes.properties")) {
                if (in != null) {
                    codes.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read /errorcodes.properties", e);
            }
        }
        return codes;
    }

    public static Map<Integer, String> getErrorCodeMap(String mapName) {
        Map<Integer, String> map = new HashMap<>();
        for (String key : codes().stringPropertyNames()) {
            if (key.startsWith(mapName + ".")) {
                map.put(Integer.valueOf(key.substring(mapName.length() + 1)), codes().getProperty(key));
            }
        }
        return map;
    }
}
