package com.calvodex.sdpod.v3api.etag;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * ETags of v3 responses, per portal, entity, id and operation. An ETag is the digest of the response JSON; it is
 * kept with the tables the response was read from and forgotten when one of them is written (invalidate).
 */
public class ETagStore {

    private static final Logger LOGGER = Logger.getLogger(ETagStore.class.getName());

    private static final Map<String, Entry> ETAGS = new ConcurrentHashMap<>();

    private static class Entry {
        private final String eTag;
        private final List<String> tables = new ArrayList<>();

        private Entry(String eTag, Collection<String> tables) {
            this.eTag = eTag;
            if (tables != null) {
                for (String table : tables) {
                    this.tables.add(table.toLowerCase());
                }
            }
        }
    }

    private static String key(String entityName, Object id, String operationName) {
        return APIContext.getCurrentPortal() + "|" + entityName + "|" + id + "|" + (operationName == null ? "" : operationName);
    }

    public static boolean isETagValid(Entity entity, Long id, String eTag) {
        return isETagValid(entity, id, null, eTag);
    }

    /** Whether the client's ETag is the one stored for the entity, id and convenience operation. */
    public static boolean isETagValid(Entity entity, Long id, String operationName, String eTag) {
        if (eTag == null || entity == null) {
            return false;
        }
        Entry entry = ETAGS.get(key(entity.getName(), id, operationName));
        return entry != null && entry.eTag.equals(eTag);
    }

    /** The ETag of the response JSON, stored for the entity, module id and operation with the tables it depends on. */
    public static String getETag(JSONObject json, String entityName, Long moduleId, String operationName, NavigationInfo navigationInfo, Collection<String> tables) {
        String eTag = digest(json != null ? json.toString() : "");
        Entry entry = new Entry(eTag, tables);
        ETAGS.put(key(entityName, moduleId, operationName), entry);
        if (moduleId != null && operationName != null) {
            // a convenience operation on the module itself is asked for without an id in the URL
            ETAGS.put(key(entityName, null, operationName), entry);
        }
        return eTag;
    }

    /** Forgets every ETag that depends on the table. */
    public static void invalidate(String tableName) {
        String table = tableName.toLowerCase();
        ETAGS.values().removeIf(entry -> entry.tables.contains(table));
    }

    private static String digest(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "ETag not computed", ex);
            return "\"" + Integer.toHexString(text.hashCode()) + "\"";
        }
    }
}
