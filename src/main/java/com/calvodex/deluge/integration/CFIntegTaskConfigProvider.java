package com.calvodex.deluge.integration;

import com.calvodex.mdh.MDHSettings;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The metadata of the custom function integrations: one integration context per portal, named by
 * the portal's short name.
 */
public class CFIntegTaskConfigProvider {

    private static volatile Map<Long, String> portalContexts;

    /** Loads the metadata (again, when reload is set, for example after a portal was renamed or removed). */
    public static synchronized void loadIntegrationFunctionMeta(boolean reload) throws Exception {
        if (portalContexts != null && !reload) {
            return;
        }
        Map<Long, String> contexts = new LinkedHashMap<>();
        for (Long helpdeskId : MDHSettings.getInstance().getAllHelpdeskNames().keySet()) {
            contexts.put(helpdeskId, MDHSettings.getInstance().getAbbreviatePortalName(helpdeskId));
        }
        portalContexts = Collections.unmodifiableMap(contexts);
    }
}
