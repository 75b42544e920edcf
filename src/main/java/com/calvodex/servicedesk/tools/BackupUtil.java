package com.calvodex.servicedesk.tools;

import java.io.File;

/**
 * Where backups and archives are written (setting sdp.backup.dir, default backup under the working directory).
 */
public class BackupUtil {

    public static String getArchivePath() {
        File dir = new File(System.getProperty("sdp.backup.dir", "backup"));
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
