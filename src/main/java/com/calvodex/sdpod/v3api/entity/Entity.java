/*
 * Describes the v3 API entities and keeps the static registry that finds them by name, by URL path
 * or by module id. Each entity wraps its metadata JSON, builds its fields in metadata order and
 * reads most properties from that JSON with defaults. initialize must run before the look-ups
 * return anything: it reads the class-path metadata file, lets SDModule rows replace same-named
 * entries, refills the three maps and only then creates the listeners. Handlers and transformers
 * are created lazily by reflection, once per entity, under double-checked locking on the entity
 * itself.
 */
package com.calvodex.sdpod.v3api.entity;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.operation.Operation;

/**
 * One entity of the v3 API: its name and plural name, fields, tables, history tables, flags and the
 * handler, validator, bean and transformer classes. All entities are held in a registry that is
 * filled once at start (see {@link #initialize()}) from the metadata file shipped with the code
 * ({@value #METADATA_FILE}) and the module rows of the EntityDefinition table.
 */
public class Entity {

    private static final Logger LOGGER = Logger.getLogger(Entity.class.getName());

    /**
     * Class-path resource; readMetadataFile throws IllegalStateException when it cannot be found.
     */
    public static final String METADATA_FILE = "/v3api/entity_metadata.json";

    public static final String DEFAULT_HANDLER = "com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler";

    public static final String DEFAULT_TRANSFORMER = "com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer";

    /**
     * getOperation falls back to these names when the metadata's "operations" array does not list
     * the requested name.
     */
    private static final List<String> DEFAULT_OPERATIONS = java.util.Arrays.asList("get", "get_list", "add", "update", "delete");

    public enum EntityType {
        DEFAULT, SUMMARY, RELATIONSHIP;
    }

    /**
     * The three maps index the same entity objects; the module-id map holds only DynamicEntity
     * instances that have a module id.
     */
    private static final Map<String, Entity> ENTITIES_BY_NAME = new ConcurrentHashMap<String, Entity>();
    private static final Map<String, Entity> ENTITIES_BY_PATH = new ConcurrentHashMap<String, Entity>();
    private static final Map<Long, Entity> ENTITIES_BY_ID = new ConcurrentHashMap<Long, Entity>();
    /**
     * Volatile so isInitialized can read it without the lock; it is set only after registration
     * and listener creation have both finished.
     */
    private static volatile boolean initialized = false;

    protected final JSONObject meta;
    protected final String name;
    protected final String pluralName;
    /**
     * Keyed by field name in metadata order; a repeated name replaces the earlier Field but keeps
     * the earlier position.
     */
    private final LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>();
    private final List<EntityListener> listeners = new ArrayList<EntityListener>();
    /**
     * Both lazy fields are volatile for the double-checked locking in getHandlerInstance and
     * getTransformer.
     */
    private volatile APIHandler handler;
    private volatile EntityTransformer transformer;

    protected Entity(JSONObject meta) {
        this.meta = meta;
        // "name" is required, since getString throws JSONException without it; the plural defaults
        // to name plus "s", so "request" gives "requests".
        this.name = meta.getString("name");
        this.pluralName = meta.optString("plural_name", name + "s");
        JSONArray fieldArr = meta.optJSONArray("fields");
        if (fieldArr != null) {
            for (int i = 0; i < fieldArr.length(); i++) {
                Field field = new Field(this, fieldArr.getJSONObject(i));
                fields.put(field.getName(), field);
            }
        }
    }

    // ---------------------------------------------------------------- registry

    /**
     * Loads the registry: the metadata file, then one SDModule per EntityDefinition row (the
     * metadata of a module's entity, if any, is taken over by it). The listeners named in the
     * metadata are created here; handlers and transformers on first use.
     */
    public static synchronized void initialize() throws Exception {
        // Synchronized, so a concurrent caller waits for the first load and then returns here
        // without loading again.
        if (initialized) {
            return;
        }
        Map<String, JSONObject> metaByName = readMetadataFile();
        // Keyed by name, so an SDModule with the same name as a metadata entry replaces it while
        // keeping that entry's position.
        Map<String, Entity> loaded = new LinkedHashMap<String, Entity>();
        for (JSONObject meta : metaByName.values()) {
            loaded.put(meta.getString("name"), new Entity(meta));
        }
        for (Entity module : com.calvodex.servicedesk.v3api.entity.SDModule.loadModules(metaByName)) {
            loaded.put(module.getName(), module);
        }
        // The maps are cleared only after both sources have loaded, so an exception in reading or
        // module loading propagates before any map is touched.
        ENTITIES_BY_NAME.clear();
        ENTITIES_BY_PATH.clear();
        ENTITIES_BY_ID.clear();
        for (Entity entity : loaded.values()) {
            register(entity);
        }
        // Listeners are created in a second pass so that every entity is registered before any
        // listener constructor runs.
        for (Entity entity : loaded.values()) {
            entity.createListeners();
        }
        // If any earlier step throws, the flag stays false and a later call runs the whole load
        // again.
        initialized = true;
        LOGGER.log(Level.INFO, "v3 entity registry loaded with {0} entities", ENTITIES_BY_NAME.size());
    }

    /**
     * When two entities share a name or a path, the one registered later wins in that map.
     */
    static void register(Entity entity) {
        ENTITIES_BY_NAME.put(entity.getName(), entity);
        ENTITIES_BY_PATH.put(entity.getPath(), entity);
        if (entity instanceof DynamicEntity && ((DynamicEntity) entity).getModuleId() != null) {
            ENTITIES_BY_ID.put(((DynamicEntity) entity).getModuleId(), entity);
        }
    }

    private static Map<String, JSONObject> readMetadataFile() throws Exception {
        Map<String, JSONObject> metaByName = new LinkedHashMap<String, JSONObject>();
        try (InputStream in = Entity.class.getResourceAsStream(METADATA_FILE)) {
            if (in == null) {
                throw new IllegalStateException("Entity metadata file not found on the class path: " + METADATA_FILE);
            }
            // The whole file is read as UTF-8; a top-level "entities" array and a "name" in each
            // element are required, and a duplicate name keeps the later entry.
            JSONObject all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray entities = all.getJSONArray("entities");
            for (int i = 0; i < entities.length(); i++) {
                JSONObject meta = entities.getJSONObject(i);
                metaByName.put(meta.getString("name"), meta);
            }
        }
        return metaByName;
    }

    private void createListeners() {
        JSONArray listenerArr = meta.optJSONArray("listeners");
        if (listenerArr == null) {
            return;
        }
        // Each listener class needs a public no-argument constructor; a failure is logged and
        // skipped, so the entity keeps the listeners that did load.
        for (int i = 0; i < listenerArr.length(); i++) {
            String className = listenerArr.getString(i);
            try {
                listeners.add((EntityListener) Class.forName(className).getConstructor().newInstance());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Cannot create listener " + className + " of entity " + name, e);
            }
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Entity getByName(String name) {
        // ConcurrentHashMap rejects null keys, so a null argument returns null here instead of
        // throwing; getByPath and getById guard the same way.
        if (name == null) {
            return null;
        }
        return ENTITIES_BY_NAME.get(name);
    }

    public static Entity getByPath(String path) {
        if (path == null) {
            return null;
        }
        return ENTITIES_BY_PATH.get(path);
    }

    public static Entity getById(Long id) {
        if (id == null) {
            return null;
        }
        return ENTITIES_BY_ID.get(id);
    }

    /** The modules of the registry (the SDModule entities). */
    public static List<com.calvodex.servicedesk.v3api.entity.SDModule> getModules() {
        // Builds a new list on each call, with the map's unspecified iteration order.
        List<com.calvodex.servicedesk.v3api.entity.SDModule> modules = new ArrayList<com.calvodex.servicedesk.v3api.entity.SDModule>();
        for (Entity entity : ENTITIES_BY_NAME.values()) {
            if (entity instanceof com.calvodex.servicedesk.v3api.entity.SDModule) {
                modules.add((com.calvodex.servicedesk.v3api.entity.SDModule) entity);
            }
        }
        return modules;
    }

    // ---------------------------------------------------------------- names

    public String getName() {
        return name;
    }

    public String getPluralName() {
        return pluralName;
    }

    /** The URL path of the entity below /api/v3, "/" and its plural name unless the metadata names another. */
    public String getPath() {
        // Example: plural "requests" with no "path" key gives "/requests".
        return meta.optString("path", "/" + pluralName);
    }

    public String getDisplayValue() {
        return meta.optString("display_name", name);
    }

    public String getGroup() {
        return meta.optString("group", null);
    }

    public String getSysLogModule() {
        // Defaults to the group, which is itself null when "group" is absent.
        return meta.optString("syslog_module", getGroup());
    }

    public String getPersonalityName() {
        return meta.optString("personality", null);
    }

    public String getCacheKey() {
        return meta.optString("cache_key", name);
    }

    public EntityType getEntityType() {
        // The value is upper-cased, so "summary" gives SUMMARY; an unknown value makes valueOf
        // throw IllegalArgumentException.
        return EntityType.valueOf(meta.optString("entity_type", "DEFAULT").toUpperCase());
    }

    public Integer getErrorCode(String key) {
        JSONObject codes = meta.optJSONObject("error_codes");
        if (codes != null && codes.has(key)) {
            return codes.getInt(key);
        }
        // Without an override in "error_codes", "unique" maps to 4008 and any other key to 4001.
        return "unique".equals(key) ? 4008 : 4001;
    }

    public JSONObject getMeta() {
        return meta;
    }

    // ---------------------------------------------------------------- hierarchy

    public Entity getParentEntity() {
        // With no "parent" key, getByName(null) returns null, which ends the chain.
        return getByName(meta.optString("parent", null));
    }

    /** True when this entity's parent chain (given by "parent" in the metadata) reaches the given entity. */
    public boolean isDescendantOf(Entity ancestor) {
        // The walk starts at the parent, so an entity is not its own descendant, and entities are
        // compared by name rather than identity.
        if (ancestor == null) {
            return false;
        }
        Entity parent = getParentEntity();
        int depth = 0;
        // At most 20 ancestors are checked, so a cycle of "parent" links ends the loop and returns
        // false.
        while (parent != null && depth++ < 20) {
            if (parent.getName().equals(ancestor.getName())) {
                return true;
            }
            parent = parent.getParentEntity();
        }
        return false;
    }

    public boolean isTemplate() {
        Entity template = getByName("template");
        // If no "template" entity is registered, isDescendantOf(null) is false and only the name
        // test can succeed.
        return name.equals("template") || isDescendantOf(template);
    }

    public boolean isDynamicEntity() {
        return false;
    }

    // ---------------------------------------------------------------- fields

    public List<Field> getFields() {
        // Returns a new list each call, so callers can change it freely; the Field objects
        // themselves are shared.
        return new ArrayList<Field>(fields.values());
    }

    Map<String, Field> getFieldMap() {
        // Read-only view of the live map, package-private; EntityFields copies it before handing
        // it out.
        return Collections.unmodifiableMap(fields);
    }

    public Field getFieldByName(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        return fields.get(fieldName);
    }

    public Field getIdentifierField() {
        // Returns the first identifier in metadata order, or null when no field is one.
        for (Field field : fields.values()) {
            if (field.isIdentifier()) {
                return field;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- tables

    /** The main table of the entity. */
    public String getTable() {
        return meta.optString("table", null);
    }

    /** The main table and the tables of its own fields. */
    public List<String> getAllTables() {
        // Order: main table, then field tables in field order, then the metadata's extra "tables",
        // without duplicates. Example: table A with fields on A and B and extra [B, C] gives [A,
        // B, C].
        List<String> tables = new ArrayList<String>();
        if (getTable() != null) {
            tables.add(getTable());
        }
        for (Field field : fields.values()) {
            String table = field.getTableName();
            if (table != null && !tables.contains(table)) {
                tables.add(table);
            }
        }
        JSONArray extra = meta.optJSONArray("tables");
        if (extra != null) {
            for (int i = 0; i < extra.length(); i++) {
                if (!tables.contains(extra.getString(i))) {
                    tables.add(extra.getString(i));
                }
            }
        }
        return tables;
    }

    /** Tables read by a GET: the entity's tables and those of referred entities' primary fields. */
    public List<String> getAllTablesForGetOperation() {
        List<String> tables = getAllTables();
        for (Field field : fields.values()) {
            Entity ref = field.getRefEntity();
            // Adds each referred entity's main table, skipping self-references and tables already
            // listed; getAllTables returns a new list, so adding here changes nothing shared.
            if (ref != null && ref != this && ref.getTable() != null && !tables.contains(ref.getTable())) {
                tables.add(ref.getTable());
            }
        }
        return tables;
    }

    public List<String> getAllTablesForListView() {
        return getAllTablesForGetOperation();
    }

    // ---------------------------------------------------------------- history and flags

    public boolean isHistoryNeeded() {
        // Without an explicit flag, history is needed exactly when a "history_table" is
        // configured.
        return meta.optBoolean("history_needed", meta.has("history_table"));
    }

    public boolean isSubEntityHistoryNeeded() {
        return meta.optBoolean("sub_entity_history_needed", false);
    }

    public String getHistoryTable() {
        return meta.optString("history_table", null);
    }

    public String getHistoryDiffTable() {
        return meta.optString("history_diff_table", null);
    }

    public String getHistoryFKCol() {
        return meta.optString("history_fk_column", null);
    }

    /** True when the diff table stores field names (COLUMNNAME holds the API name, not the column). */
    public boolean isFieldNameInHistoryDiff() {
        return meta.optBoolean("field_name_in_history_diff", false);
    }

    public boolean isSysLogEnabled() {
        return meta.optBoolean("syslog_enabled", false);
    }

    /**
     * The operation of that name from the metadata's "operations" ({name, roles}); the default
     * operations get, get_list, add, update and delete exist for every entity; null for others.
     */
    public Operation getOperation(String operationName) {
        JSONArray operations = meta.optJSONArray("operations");
        if (operations != null) {
            for (int i = 0; i < operations.length(); i++) {
                JSONObject operation = operations.getJSONObject(i);
                // operationName must be non-null because equals is called on it; a metadata entry
                // takes precedence over the built-in defaults.
                if (operationName.equals(operation.optString("name"))) {
                    return new Operation(operation);
                }
            }
        }
        if (DEFAULT_OPERATIONS.contains(operationName)) {
            // A new Operation is built on every call; the default one carries only its name.
            return new Operation(new JSONObject().put("name", operationName));
        }
        return null;
    }

    public List<EntityListener> getListeners() {
        // The live list is returned, not a copy.
        return listeners;
    }

    // ---------------------------------------------------------------- classes

    public String getHandlerClassName() {
        return meta.optString("handler", DEFAULT_HANDLER);
    }

    public String getValidatorClassName() {
        return meta.optString("validator", null);
    }

    public String getBeanClassName() {
        return meta.optString("bean", null);
    }

    /**
     * The handler of this entity, created once by class name through its public (Entity) constructor.
     */
    public APIHandler getHandlerInstance() throws com.calvodex.sdpod.v3api.SDPAPIException {
        // The volatile field is read once into a local; the lock on this entity is taken only
        // while the handler is still null.
        APIHandler h = handler;
        if (h == null) {
            synchronized (this) {
                if (handler == null) {
                    // If creation throws, the unchecked IllegalStateException propagates and the
                    // field stays null, so the next call tries again.
                    handler = createInstance(getHandlerClassName(), APIHandler.class);
                }
                h = handler;
            }
        }
        return h;
    }

    public EntityTransformer getTransformer() {
        EntityTransformer t = transformer;
        if (t == null) {
            synchronized (this) {
                if (transformer == null) {
                    // Same locking as the handler, on the same monitor; the class comes from
                    // "transformer" or DEFAULT_TRANSFORMER.
                    transformer = createInstance(meta.optString("transformer", DEFAULT_TRANSFORMER), EntityTransformer.class);
                }
                t = transformer;
            }
        }
        return t;
    }

    /**
     * The class needs a public constructor taking an Entity; a wrong type fails in type.cast
     * inside the try, so it is logged and wrapped like any other failure.
     */
    private <T> T createInstance(String className, Class<T> type) {
        try {
            Class<?> cls = Class.forName(className);
            Constructor<?> ctor = cls.getConstructor(Entity.class);
            return type.cast(ctor.newInstance(this));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot create " + className + " for entity " + name, e);
            throw new IllegalStateException("Cannot create " + className + " for entity " + name, e);
        }
    }

    // ---------------------------------------------------------------- beans

    public EntityBeanObject getNewBeanObject() {
        return EntityBeanObject.getNewBeanObject(this);
    }

    public EntityBeanObject getBeanObject(JSONObject json) {
        return EntityBeanObject.getNewBeanObject(this, json);
    }

    @Override
    public String toString() {
        return name;
    }
}
