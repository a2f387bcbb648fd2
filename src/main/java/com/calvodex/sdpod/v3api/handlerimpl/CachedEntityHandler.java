/*
 * Serves partial data (id and primary field) of the records whose field holds one of the given
 * values from a concurrent map, keyed by field name and value list. Every add, edit or delete
 * through this handler clears the map before and after the write and bumps a generation counter. A
 * read that runs across a write drops what it stored, so its result is never kept.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The handler of small, rarely changed entities (modules, entity categories): partial data of its
 * records is kept in memory and dropped whenever a record is written through the handler.
 */
public class CachedEntityHandler extends DefaultEntityHandler {

    private final Map<String, JSONArray> partialDataCache = new ConcurrentHashMap<String, JSONArray>();

    private final AtomicLong writeGeneration = new AtomicLong();

    public CachedEntityHandler(Entity entity) {
        super(entity);
    }

    /** Partial data (id and primary field) of the records whose field has one of the values. */
    public JSONArray getPartialData(Object[] values, String fieldName) throws Exception {
        // Arrays.toString gives the value list's text, so field "name" with values {"a", "b"}
        // gives the key "name:[a, b]". The same values in another order make a separate entry.
        String key = fieldName + ":" + java.util.Arrays.toString(values);
        JSONArray cached = partialDataCache.get(key);
        if (cached == null) {
            // The generation is taken before the query so that any write finishing during the read
            // is detected afterwards.
            long generation = writeGeneration.get();
            Field field = entity.getFieldByName(fieldName);
            Criteria criteria = new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), values, QueryConstants.IN, false);
            cached = readPartialData(criteria, getPrimaryField(entity));
            partialDataCache.put(key, cached);
            // A write happened during the read, so the result may be stale. The two-argument
            // remove only drops this array, not a newer entry another reader stored under the key.
            if (writeGeneration.get() != generation) {
                partialDataCache.remove(key, cached);
            }
        }
        // Callers get a new bean per cached entry, built by EntityBeanObject.getNewBeanObject,
        // instead of the cached array.
        JSONArray copy = new JSONArray();
        for (int i = 0; i < cached.length(); i++) {
            copy.put(EntityBeanObject.getNewBeanObject(entity, cached.getJSONObject(i)));
        }
        return copy;
    }

    @Override
    public void add(APIRequest apiRequest) {
        partialDataCache.clear();
        try {
            super.add(apiRequest);
        } finally {
            clearAfterWrite();
        }
    }

    @Override
    public void edit(APIRequest apiRequest) {
        partialDataCache.clear();
        try {
            super.edit(apiRequest);
        } finally {
            clearAfterWrite();
        }
    }

    @Override
    public void delete(APIRequest apiRequest) {
        partialDataCache.clear();
        try {
            super.delete(apiRequest);
        } finally {
            clearAfterWrite();
        }
    }

    private void clearAfterWrite() {
        // Incremented before the clear, so a read that began before the write sees a changed
        // generation and drops its entry.
        writeGeneration.incrementAndGet();
        partialDataCache.clear();
    }
}
