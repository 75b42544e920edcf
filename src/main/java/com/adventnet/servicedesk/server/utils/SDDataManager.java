package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * The server's data folder and build settings: sdp.data.dir (default a folder under java.io.tmpdir),
 * sdp.build.number, sdp.product.name, sdp.demo and sdp.rebranded.
 */
public class SDDataManager {

    private static SDDataManager instance;

    public static synchronized SDDataManager getInstance() {
        if (instance == null) {
            instance = new SDDataManager();
        }
        return instance;
    }

    /** The data folder, ending with a separator; made if it does not exist. */
    public String getRootDir() {
        File dir = new File(System.getProperty("sdp.data.dir", System.getProperty("java.io.tmpdir") + File.separator + "sdp-data"));
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public String getBuildNumber() {
        return System.getProperty("sdp.build.number", "1");
    }

    public String getProductName() {
        return System.getProperty("sdp.product.name", "ServiceDesk");
    }

    public boolean isDemoBuild() {
        return Boolean.parseBoolean(System.getProperty("sdp.demo", "false"));
    }

    public boolean isRebranded() {
        return Boolean.parseBoolean(System.getProperty("sdp.rebranded", "false"));
    }
}
