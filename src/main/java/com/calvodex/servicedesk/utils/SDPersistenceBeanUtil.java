package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.Persistence;

/**
 * The persistence handles the server writes through (reads and writes of DataAccess).
 */
public class SDPersistenceBeanUtil implements Persistence {

    public static final SDPersistenceBeanUtil PERSISTENCE_WITH_NOTIFICATION = new SDPersistenceBeanUtil();
    public static final SDPersistenceBeanUtil ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION = new SDPersistenceBeanUtil();

    private SDPersistenceBeanUtil() {
    }
}
