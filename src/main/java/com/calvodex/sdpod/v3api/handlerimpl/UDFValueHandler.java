package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.Map;

import com.adventnet.ds.query.Join;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Access to the additional (UDF) fields held by a UDF holder field: they are found by the holder
 * entity's handler (DefaultEntityHandler.getDynamicFields).
 */
public final class UDFValueHandler {

    private UDFValueHandler() {
    }

    /** The additional fields of the holder by name. */
    public static Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        return ((DefaultEntityHandler) udfHolder.getEntity().getHandlerInstance()).getDynamicFields(udfHolder);
    }

    /** The additional field of that name in the holder, or null. */
    public static Field getDynamicField(Field udfHolder, String fieldName) throws Exception {
        return getDynamicFields(udfHolder).get(fieldName);
    }

    /**
     * The join from the holder entity's main table to the table of the dynamic field: the entity's
     * id column to the UDF table's key (the holder's udf_template_table_pk, else the same id column).
     */
    public static Join getJoinForDynamicField(DynamicField field) {
        Entity entity = field.getEntity();
        Field idField = entity.getIdentifierField();
        Field holder = field.getUdfHolder();
        String udfKey = holder != null && holder.getUdfTemplateTablePK() != null ? holder.getUdfTemplateTablePK() : idField.getColumnName();
        return new Join(entity.getTable(), field.getTableName(), new String[]{idField.getColumnName()}, new String[]{udfKey}, Join.LEFT_JOIN);
    }
}
