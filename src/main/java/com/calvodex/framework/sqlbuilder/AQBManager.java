/*
 * Maps each older-API module name to the v3 entity that serves it and to the tables behind its
 * sub-entities. The mapping is built once, in the private constructor of a single eagerly created
 * instance. getModuleDetails is the lookup APIUtil uses to turn a module name into the entity it
 * lists. An unknown name raises a ValidationException with GENERAL_FAILURE instead of returning
 * null.
 */
package com.calvodex.framework.sqlbuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of the older API: for each, the v3 entity behind it and the tables of its
 * sub-entities.
 */
public class AQBManager {

    private static final AQBManager INSTANCE = new AQBManager();
    private final Map<String, ModuleDetails> modules = new LinkedHashMap<>();

    /** One module: its v3 entity and its sub-entities' tables by sub-entity name. */
    public static class ModuleDetails {
        public final String entityName;
        public final Map<String, TableDetails> tableDetails;

        ModuleDetails(String entityName, Map<String, TableDetails> tableDetails) {
            this.entityName = entityName;
            // The map is wrapped read-only so callers cannot change a module's tables through the
            // shared details.
            this.tableDetails = Collections.unmodifiableMap(tableDetails);
        }
    }

    private AQBManager() {
        Map<String, TableDetails> prTables = new LinkedHashMap<>();
        prTables.put("purchaserequests", new TableDetails("PurchaseRequest"));
        prTables.put("approval_details", new TableDetails("ApprovalDetails"));
        prTables.put("level_details", new TableDetails("ApprovalLevel"));
        prTables.put("purchase_orders", new TableDetails("PurchaseOrder"));
        // Keys are the older API's module names. Each module's first sub-entity key repeats the
        // module name, which APIUtil treats as the module's own rows and does not extract.
        modules.put("purchaserequests", new ModuleDetails("purchase_request", prTables));
        Map<String, TableDetails> poTables = new LinkedHashMap<>();
        poTables.put("purchaseorders", new TableDetails("PurchaseOrder"));
        poTables.put("approval_details", new TableDetails("ApprovalDetails"));
        poTables.put("level_details", new TableDetails("ApprovalLevel"));
        poTables.put("items", new TableDetails("PurchaseOrderItem"));
        modules.put("purchaseorders", new ModuleDetails("purchase_order", poTables));
    }

    public static AQBManager getInstance() {
        return INSTANCE;
    }

    public ModuleDetails getModuleDetails(String moduleName) throws ValidationException {
        ModuleDetails details = modules.get(moduleName);
        if (details == null) {
            throw new ValidationException("Unknown module " + moduleName, APIConstants.GENERAL_FAILURE);
        }
        return details;
    }
}
