// Replaces the data-access framework's Row: one row of a table (or table alias) with its columns from the
// table definition, values coerced to the column types on set, default values and generated-key
// placeholders for new rows, and change tracking (original values, changed column indices, operation).
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.Values;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public static final int OPERATION_NONE = 0;
    public static final int OPERATION_ADD = 1;
    public static final int OPERATION_UPDATE = 2;
    public static final int OPERATION_DELETE = 3;

    private final String tableName;
    private final String originalTableName;
    private transient TableDefinition definition;
    private ArrayList<String> columns = new ArrayList<>();
    private ArrayList<Object> values = new ArrayList<>();
    private LinkedHashMap<Integer, Object> originalValues = new LinkedHashMap<>();
    private boolean loaded;
    int operationIndex = OPERATION_NONE;

    /** A new row of the table (or alias of a table): defaults filled, generated keys hold a placeholder. */
    public Row(String tableName) {
        this(tableName, tableName, true);
    }

    Row(String tableName, String originalTableName, boolean fresh) {
        this.tableName = tableName;
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(originalTableName);
        this.definition = td;
        this.originalTableName = td != null ? td.getTableName() : originalTableName;
        if (td != null) {
            for (ColumnDefinition cd : td.getColumnList()) {
                columns.add(cd.getColumnName());
                Object v = null;
                if (fresh) {
                    if (cd.getUniqueValueGeneration() != null) {
                        v = new UniqueValueHolder(this.originalTableName, cd.getColumnName());
                    } else if (cd.getDefaultValue() != null) {
                        v = Values.coerce(defaultValue(cd.getDefaultValue()), cd.getDataType());
                    }
                }
                values.add(v);
            }
        }
    }

    private static Object defaultValue(String sql) {
        String s = sql.trim();
        if (s.startsWith("'") && s.endsWith("'") && s.length() >= 2) {
            return s.substring(1, s.length() - 1).replace("''", "'");
        }
        if (s.equalsIgnoreCase("NULL") || s.contains("(")) {
            return null;
        }
        return s;
    }

    TableDefinition definition() {
        if (definition == null) {
            definition = MetaDataUtil.getTableDefinitionByName(originalTableName);
        }
        return definition;
    }

    private int indexOf(String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                return i;
            }
        }
        return -1;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return originalTableName;
    }

    /** Column names in table-definition order (plus any undefined column set on the row). */
    public List<String> getColumns() {
        return new ArrayList<>(columns);
    }

    public List<String> getPKColumns() {
        TableDefinition td = definition();
        return td == null ? new ArrayList<String>() : new ArrayList<>(td.getPrimaryKey().getColumnList());
    }

    /** True when the 1-based column index is a primary key column. */
    public boolean isPKColumn(int index) {
        return index >= 1 && index <= columns.size() && getPKColumns().contains(columns.get(index - 1));
    }

    public Object get(String column) {
        int i = indexOf(column);
        return i < 0 ? null : values.get(i);
    }

    /** 1-based. */
    public Object get(int index) {
        return values.get(index - 1);
    }

    public Long getLong(String column) {
        Object v = get(column);
        return v instanceof UniqueValueHolder ? null : Values.toLong(v);
    }

    public Integer getInt(String column) {
        Object v = get(column);
        return v instanceof UniqueValueHolder ? null : Values.toInteger(v);
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public Boolean getBoolean(String column) {
        return Values.toBoolean(get(column));
    }

    public java.sql.Date getDate(String column) {
        Object v = get(column);
        return v == null ? null : (java.sql.Date) Values.coerce(v, "DATE");
    }

    /** Sets the value, converted to the column's type. */
    public void set(String column, Object value) {
        int i = indexOf(column);
        if (i < 0) {
            TableDefinition td = definition();
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
            columns.add(cd != null ? cd.getColumnName() : column);
            values.add(null);
            i = columns.size() - 1;
        }
        set(i + 1, value);
    }

    /** 1-based. */
    public void set(int index, Object value) {
        int i = index - 1;
        TableDefinition td = definition();
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columns.get(i));
        Object v = value instanceof UniqueValueHolder || cd == null ? value : Values.coerce(value, cd.getDataType());
        Object old = values.get(i);
        if (old == v || (old != null && old.equals(v) && old.getClass() == v.getClass())) {
            return;
        }
        if (!originalValues.containsKey(index)) {
            originalValues.put(index, old);
        }
        values.set(i, v);
    }

    public void setAll(Map<String, Object> valueMap) {
        for (Map.Entry<String, Object> e : valueMap.entrySet()) {
            set(e.getKey(), e.getValue());
        }
    }

    /** The value before the changes made since the row was read or written; the current one if unchanged. */
    public Object getOriginalValue(String column) {
        int i = indexOf(column);
        return i < 0 ? null : getOriginalValue(i + 1);
    }

    public Object getOriginalValue(int index) {
        return originalValues.containsKey(index) ? originalValues.get(index) : values.get(index - 1);
    }

    /** 1-based indices of the columns changed since the row was read or written. */
    public List<Integer> getChangedColumnIndices() {
        return new ArrayList<>(originalValues.keySet());
    }

    /** 1 = to be inserted, 2 = to be updated, 3 = to be deleted, 0 = none. */
    public int getOperationIndex() {
        return operationIndex;
    }

    boolean isLoaded() {
        return loaded;
    }

    /** Marks the row as matching the database (after a read or a write). */
    void markClean() {
        loaded = true;
        originalValues.clear();
        operationIndex = OPERATION_NONE;
    }

    /** Value map of the given columns (for key comparison). */
    List<Object> values(List<String> cols, boolean original) {
        List<Object> out = new ArrayList<>();
        for (String c : cols) {
            int i = indexOf(c);
            out.add(i < 0 ? null : original ? getOriginalValue(i + 1) : values.get(i));
        }
        return out;
    }

    /** Replaces every occurrence of the placeholder by the value; true when one was replaced. */
    boolean replace(Object placeholder, Object value) {
        boolean any = false;
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i) == placeholder) {
                values.set(i, value);
                any = true;
            }
        }
        return any;
    }

    Set<UniqueValueHolder> placeholders() {
        Set<UniqueValueHolder> out = new LinkedHashSet<>();
        for (Object v : values) {
            if (v instanceof UniqueValueHolder) {
                out.add((UniqueValueHolder) v);
            }
        }
        return out;
    }

    /** Loads a value read from the database without change tracking. */
    void load(String column, Object value) {
        int i = indexOf(column);
        if (i < 0) {
            columns.add(column);
            values.add(value);
        } else {
            values.set(i, value);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Row clone() {
        try {
            Row r = (Row) super.clone();
            r.columns = (ArrayList<String>) columns.clone();
            r.values = (ArrayList<Object>) values.clone();
            r.originalValues = (LinkedHashMap<Integer, Object>) originalValues.clone();
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(tableName).append('{');
        for (int i = 0; i < columns.size(); i++) {
            sb.append(i > 0 ? ", " : "").append(columns.get(i)).append('=').append(values.get(i));
        }
        return sb.append('}').toString();
    }
}
