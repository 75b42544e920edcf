package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the entity registry (the classpath file named by sdp.v3api.registry, default
 * /v3api/entities.json: one object per entity name) and finds entities, their handlers and the
 * other classes it names.
 */
public class EntityLocator {

    public static final String DEFAULT_HANDLER = "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler";
    public static final String DEFAULT_TRANSFORMER = "com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer";
    public static final String DEFAULT_VALIDATOR = "com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator";

    private static Map<String, Entity> entities;
    private static Map<String, Entity> byPath;

    /** The registry's files: one per area of the product. */
    private static final String REGISTRY = "/v3api/entities.json,/v3api/entities-1.json,/v3api/entities-2.json,/v3api/entities-3.json";

    private static synchronized void load() {
        if (entities != null) {
            return;
        }
        Map<String, JSONObject> defs = new LinkedHashMap<>();
        for (String resource : System.getProperty("sdp.v3api.registry", REGISTRY).split(",")) {
            try (InputStream in = EntityLocator.class.getResourceAsStream(resource)) {
                if (in == null) {
                    throw new IllegalStateException("entity registry not found: " + resource);
                }
                JSONObject registry = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (String name : registry.keySet()) {
                    if (!name.startsWith("_")) {
                        defs.put(name, registry.getJSONObject(name));
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException("entity registry unreadable: " + resource, e);
            }
        }
        Map<String, Entity> map = new LinkedHashMap<>();
        Map<String, Entity> paths = new HashMap<>();
        for (String name : defs.keySet()) {
            JSONObject def = defs.get(name);
            for (String t = def.optString("template", null); t != null && defs.containsKey(t) && !def.has("table"); t = defs.get(t).optString("template", null)) {
                def = extend(defs.get(t), def);
            }
            Entity entity = def.has("class") ? newEntity(def.getString("class"), name, def)
                    : def.optBoolean("settings", false) ? new SettingsEntity(name, def)
                    : def.optBoolean("dynamic", false) ? new DynamicEntity(name, def) : new Entity(name, def);
            map.put(name, entity);
            map.putIfAbsent(defs.get(name).optString("alias", name), entity); // the entry's other name, by which code looks it up
            paths.put(entity.getPluralName(), entity);
        }
        byPath = paths;
        entities = map;
    }

    /** The definition of an entity built on a template: the template's, with the entity's own keys, and its fields after the template's. */
    public static JSONObject extend(JSONObject template, JSONObject def) {
        JSONObject extended = new JSONObject(template.toString());
        for (String key : def.keySet()) {
            extended.put(key, key.equals("fields") ? new JSONArray(template.optJSONArray("fields") == null ? "[]" : template.getJSONArray("fields").toString()).putAll(def.getJSONArray("fields")) : def.get(key));
        }
        return extended;
    }

    /** An entity of the registry's "class" (an Entity subclass such as a module), made from its name and definition. */
    private static Entity newEntity(String className, String name, JSONObject def) {
        try {
            return (Entity) Class.forName(className).getConstructor(String.class, JSONObject.class).newInstance(name, def);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create entity " + name + " of " + className, e);
        }
    }

    /**
     * The entity of that name: the registry's (a custom module added through the API included), else the module of
     * that name built on its closest registered module; or null.
     */
    public static Entity getEntity(String name) {
        Entity e = getRegisteredEntity(name);
        return e != null || name == null ? e : templated(SDModuleUtil.getModuleDetails(name));
    }

    /** The registry's entity of that name (a custom module added through the API included), or null. */
    public static Entity getRegisteredEntity(String name) {
        load();
        if (name == null) {
            return null;
        }
        Entity e = entities.get(name);
        return e != null ? e : customModule("API_NAME", name);
    }

    /** The entity whose plural (its URL name) or name is the given path token, else the module of that plural. */
    public static Entity getEntityByPath(String path) {
        load();
        if (path == null) {
            return null;
        }
        Entity e = byPath.get(path);
        e = e != null ? e : entities.get(path);
        e = e != null ? e : customModule("API_PLURAL_NAME", path);
        try {
            return e != null ? e : templated(SDModuleUtil.getModuleDetailByApiPluralName(path));
        } catch (Exception ex) {
            throw new IllegalStateException("module of " + path + " unreadable", ex);
        }
    }

    /** The module when it is an entity: one built on a registered module (it has a table), else null. */
    private static Entity templated(Entity module) {
        return module != null && module.getTableName() != null ? module : null;
    }

    /** The custom module added through the API (its EntityDefinition row names its handler) whose column has that value, made an entity of the registry. */
    private static synchronized Entity customModule(String column, String value) {
        try {
            DataObject rows = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", column), value, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("EntityDefinition", "HANDLER"), null, QueryConstants.NOT_EQUAL)));
            if (rows.isEmpty()) {
                return null;
            }
            Entity module = SDModule.of(rows.getFirstRow("EntityDefinition"));
            entities.put(module.getName(), module);
            byPath.put(module.getPluralName(), module);
            return module;
        } catch (Exception e) {
            return null;
        }
    }

    /** Forgets a custom module that was deleted. */
    public static synchronized void forget(String name) {
        Entity module = entities.remove(name);
        if (module != null) {
            byPath.remove(module.getPluralName());
        }
    }

    public static Collection<Entity> getAllEntities() {
        load();
        return entities.values();
    }

    public static APIHandler getEntityHandler(Entity entity) {
        return entity == null ? null : entity.getHandlerInstance();
    }

    /**
     * An instance of the named class, or of the default class when the named one is not in the
     * build (logged as a warning; null without a default).
     */
    public static Object newInstanceOrDefault(String className, String defaultClassName, Entity entity) {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            java.util.logging.Logger.getLogger(EntityLocator.class.getName()).warning(
                    "entity " + entity + ": " + className + " is not in the build; using " + defaultClassName);
            className = defaultClassName;
        }
        return className == null ? null : newInstance(className, entity);
    }

    /**
     * An instance of the named class: through its constructor taking the entity (or one of its
     * supertypes) when there is one, else through its no-argument constructor.
     */
    public static Object newInstance(String className, Entity entity) {
        try {
            Class<?> cls = Class.forName(className);
            if (entity != null) {
                for (Constructor<?> c : cls.getConstructors()) {
                    if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(entity)) {
                        return c.newInstance(entity);
                    }
                }
            }
            return cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className + " for entity " + entity, e);
        }
    }
}
