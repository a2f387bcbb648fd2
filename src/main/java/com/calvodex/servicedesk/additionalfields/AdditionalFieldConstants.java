package com.calvodex.servicedesk.additionalfields;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Constants of the additional (user-defined) fields.
 */
public class AdditionalFieldConstants {

    /** The FIELD_TYPE names of fields whose values are chosen from a list. */
    public static final Collection<String> SELECTABLE_FIELD_TYPES = List.of("Pick List", "Radio", "MultiSelect", "CheckBox");

    /**
     * The columns of the option table that hold the values of the options' additional attributes, handed out in
     * this order to the attributes of a field (ColumnAliases.OPTIONS_ADDITIONAL_ATTRIBUTES keeps which attribute
     * has which column).
     */
    public static final Collection<String> ADDITIONAL_ATTRIBUTES_COLUMNS = List.of("ATTRIBUTE_1", "ATTRIBUTE_2", "ATTRIBUTE_3", "ATTRIBUTE_4", "ATTRIBUTE_5");

    /**
     * The additional attributes every field may have, with the resource key of their display name (history).
     */
    public static final Map<String, String> DEFAULT_FIELD_ATTRIBUTES_VS_DISPLAYNAME = Map.of(
            "precision", "admin.udf.additional.attribute.precision",
            "min-len", "admin.udf.additional.attribute.minlength",
            "max-len", "admin.udf.additional.attribute.maxlength",
            "num_range", "admin.udf.additional.attribute.numrange",
            "sort_order", "admin.udf.additional.attribute.sortorder",
            "is_inline_image_supported", "admin.udf.additional.attribute.inlineimage");

    /**
     * The foreign key types of reference fields (DynamicMetaDataUtil.addForeignKey type) by their API name.
     */
    public static final BidiMap<Integer, String> FK_CONSTRAINTS = new DualHashBidiMap<>(Map.of(1, "cascade", 2, "set_null", 3, "restrict"));

    private AdditionalFieldConstants() {
    }
}
