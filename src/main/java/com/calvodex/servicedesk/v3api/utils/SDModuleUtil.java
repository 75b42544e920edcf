/*
 * Reads module definitions from the EntityDefinition table and caches them by name, so lookups by
 * name or by id reach the database only on a miss. load alone fills the cache, and it reuses the
 * entity registered under the row's API_NAME when that entity is an SDModule. The listing methods
 * resolve every row's name through the cache and warm it as they go. The hierarchy walks and
 * getDefaultLayout query the tables directly and leave the cache alone.
 */
package com.calvodex.servicedesk.v3api.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.servicedesk.v3api.entity.SDModule;

/**
 * The modules (EntityDefinition), their hierarchy (PARENT_ID) and default layouts (ModuleLayout).
 * A module read once is kept until resetSDModule.
 */
public class SDModuleUtil {

    /**
     * Keyed by getName of each module and written only in load. resetSDModule empties it one name
     * at a time, and lookups by id scan its values.
     */
    private static final Map<String, SDModule> CACHE = new ConcurrentHashMap<>();

    private static SDModule load(Criteria criteria) throws Exception {
        DataObject dobj = DataAccess.get("EntityDefinition", criteria);
        // No row gives null and caches nothing, so a later lookup of the same key queries again.
        if (dobj.isEmpty()) {
            return null;
        }
        Row row = dobj.getFirstRow("EntityDefinition");
        Entity entity = EntityLocator.getRegisteredEntity((String) row.get("API_NAME"));
        SDModule module = entity instanceof SDModule ? (SDModule) entity : new SDModule(row);
        CACHE.put(module.getName(), module);
        return module;
    }

    public static SDModule getModuleDetails(String name) {
        // Checked before the cache lookup, because ConcurrentHashMap.get throws on a null key.
        if (name == null) {
            return null;
        }
        SDModule module = CACHE.get(name);
        try {
            // A hit returns the cached module. A miss reads the row whose API_NAME equals name,
            // and a checked failure of that read becomes an IllegalStateException that names the
            // module.
            return module != null ? module : load(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), name, QueryConstants.EQUAL));
        } catch (Exception e) {
            throw new IllegalStateException("Module details of " + name + " could not be read", e);
        }
    }

    public static SDModule getModuleDetails(Long id) {
        try {
            if (id == null) {
                return null;
            }
            // The cache is keyed by name, so an id lookup walks all cached modules and takes the
            // first whose id matches. Only when none matches is the row read by ENTITY_ID.
            for (SDModule module : CACHE.values()) {
                if (id.equals(module.getId())) {
                    return module;
                }
            }
            return load(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), id, QueryConstants.EQUAL));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static SDModule getModuleDetails(long id) {
        try {
            return getModuleDetails(Long.valueOf(id));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Queries even when the module is already cached, and caches the result under its name.
     * Returns null when no row has that plural name.
     */
    public static SDModule getModuleDetailByApiPluralName(String apiPluralName) throws Exception {
        return load(new Criteria(Column.getColumn("EntityDefinition", "API_PLURAL_NAME"), apiPluralName, QueryConstants.EQUAL));
    }

    public static Long getEntityID(String name) {
        try {
            SDModule module = getModuleDetails(name);
            return module == null ? null : module.getId();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getEntityName(Long id) throws Exception {
        SDModule module = getModuleDetails(id);
        return module == null ? null : module.getName();
    }

    public static String getEntityName(long id) throws Exception {
        return getEntityName(Long.valueOf(id));
    }

    public static void resetSDModule(String name) {
        // Affects only this name's entry. The next lookup of that module, by name or by id, reads
        // the table again and caches a fresh object.
        CACHE.remove(name);
    }

    public static List<SDModule> getAllModuleListByPredicate(Predicate<SDModule> predicate) throws Exception {
        DataObject dobj = DataAccess.get("EntityDefinition", null);
        List<SDModule> modules = new ArrayList<>();
        // Each row's API_NAME goes through getModuleDetails, so every module not yet cached costs
        // one extra query and is cached afterwards.
        for (Iterator<?> it = dobj.getRows("EntityDefinition"); it.hasNext();) {
            SDModule module = getModuleDetails((String) ((Row) it.next()).get("API_NAME"));
            if (module != null && predicate.test(module)) {
                modules.add(module);
            }
        }
        return modules;
    }

    public static List<SDModule> getFeatureEnabledModules(String feature) throws Exception {
        return getAllModuleListByPredicate(module -> module.isFeatureEnabled(feature));
    }

    /** The custom modules; with activeOnly, only those active. */
    public static List<SDModule> getCustomConfigurations(boolean activeOnly) throws Exception {
        return getAllModuleListByPredicate(module -> module.isCustomModule() && (!activeOnly || module.isActive()));
    }

    /** The custom modules shown as web tabs; without includeInactive, only the active ones. */
    public static List<SDModule> getWebTabCustomModules(boolean includeInactive) throws Exception {
        return getAllModuleListByPredicate(module -> module.getCustomEntityType() == CustomEntityType.WEB_TAB && (includeInactive || module.isActive()));
    }

    /** Every module below the given one, children before grandchildren. */
    public static ArrayList<Long> getChildModules(Long moduleId) {
        try {
            ArrayList<Long> children = new ArrayList<>();
            // Breadth-first walk that uses the result list as its own queue: i = -1 reads the
            // children of moduleId, and each later i reads the children of children[i] while the
            // list grows. Example: 1 has children 2 and 3, and 2 has child 4; the list becomes [2,
            // 3, 4], without 1 itself.
            for (int i = -1; i < children.size(); i++) {
                Long parent = i < 0 ? moduleId : children.get(i);
                DataObject dobj = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "PARENT_ID"), parent, QueryConstants.EQUAL));
                for (Iterator<?> it = dobj.getRows("EntityDefinition"); it.hasNext();) {
                    children.add((Long) ((Row) it.next()).get("ENTITY_ID"));
                }
            }
            return children;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The modules above the given one, from the top down to its parent. */
    public static ArrayList<Long> getParentModules(Long moduleId) throws Exception {
        ArrayList<Long> parents = new ArrayList<>();
        DataObject dobj = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), moduleId, QueryConstants.EQUAL));
        // An unknown moduleId, or one with a null PARENT_ID, ends the walk at once with an empty
        // list.
        Object parent = dobj.isEmpty() ? null : dobj.getFirstRow("EntityDefinition").get("PARENT_ID");
        while (parent != null && !parents.contains(parent)) {
            // Each parent is inserted at the front so the list reads from the top down, and the
            // contains check stops the walk when an id comes round again. Example: 5 has parent 3,
            // and 3 has parent 1; the list grows from [3] to [1, 3].
            parents.add(0, (Long) parent);
            dobj = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), parent, QueryConstants.EQUAL));
            parent = dobj.isEmpty() ? null : dobj.getFirstRow("EntityDefinition").get("PARENT_ID");
        }
        return parents;
    }

    /** The default layout of the module (ModuleLayout LAYOUT, a JSON text) with its sections as layout sections, or null when it has none. */
    public static JSONObject getDefaultLayout(Entity entity, Long moduleId) throws Exception {
        // Only the row for moduleId marked IS_DEFAULT true is read. If several rows are marked,
        // the first is used.
        DataObject dobj = DataAccess.get("ModuleLayout", new Criteria(Column.getColumn("ModuleLayout", "ENTITY_ID"), moduleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ModuleLayout", "IS_DEFAULT"), true, QueryConstants.EQUAL)));
        if (dobj.isEmpty()) {
            return null;
        }
        JSONObject layout = new JSONObject((String) dobj.getFirstRow("ModuleLayout").get("LAYOUT"));
        JSONArray sections = layout.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            // Each section object is replaced at its own index by a layout_section bean built from
            // it. A layout with no sections array is returned as parsed.
            sections.put(i, EntityBeanObject.getNewBeanObject(Entity.getByName("layout_section"), sections.getJSONObject(i)));
        }
        return layout;
    }

    /** An operation definition of a new module; params is a JSON array text of its input parameters. */
    public static JSONObject createOperation(String name, String method, boolean isDefault, boolean enabled, boolean bulk, String params) {
        // A null params gives an empty array. Any other value must be JSON array text, or the
        // JSONArray constructor throws.
        return new JSONObject().put("name", name).put("method", method).put("is_default", isDefault).put("enabled", enabled)
                .put("bulk_operation", bulk).put("params", params == null ? new JSONArray() : new JSONArray(params));
    }
}
