/*
 * Reports whether the product is rebranded by asking SDDataManager, turning checked exceptions
 * into unchecked ones so callers need not declare them.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * Whether the product runs under another brand.
 */
public class RebrandUtil {

    private static final RebrandUtil INSTANCE = new RebrandUtil();

    public static RebrandUtil getInstance() {
        return INSTANCE;
    }

    public boolean isRebrand() {
        try {
            return SDDataManager.getInstance().isRebranded();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
