/*
 * Reads configuration field definitions from the ConfigurationMeta table, turns them into
 * ConfigField trees, and builds the form-template JSON that describes a configuration's layout,
 * field meta, allowed values and criteria fields. Both public lookups, by feature name or by
 * entity id, go through getConfigFieldList, which sorts rows by ID and nests child rows under
 * their parent. getConfigurationMetaInfo walks the fields through the recursive
 * processConfigField, which fills accumulator objects that the caller shares with it.
 * validateField and transformField check and rewrite submitted config values against that same
 * generated metadata, so both depend on getConfigurationMetaInfo and on the cached or queried
 * field maps.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.SDConfigurationValidator;
import com.calvodex.sdpod.v3api.transformer.DefaultEntityTransformer;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the logger is its only field and is used by the transform paths.
 */
public class ConfigurationMetaUtil {
    protected static final Logger LOGGER = Logger.getLogger(
        ConfigurationMetaUtil.class.getName()
    );

    /**
     * Joins ConfigurationMeta to FeatureDefinition on FEATURE_ID and filters on the feature NAME,
     * so only the named feature's fields come back. Nothing is cached here, so each call runs the
     * query again.
     */
    public static Map<String, ConfigField> getFeatureConfigFieldMap (
        String featureName
    ) throws Exception {
        SelectQuery query = new SelectQueryImpl(
            Table.getTable("ConfigurationMeta")
        );
        query.addSelectColumn(
            Column.getColumn("ConfigurationMeta", "*")
        );
        // The criterion names a FeatureDefinition column, which resolves only because the join
        // added below brings that table into the query. Both must be in place before the query
        // runs.
        query.setCriteria(
            new Criteria(
                Column.getColumn("FeatureDefinition", "NAME"),
                featureName,
                0
            )
        );
        Criteria crit = new Criteria(
            Column.getColumn("ConfigurationMeta", "FEATURE_ID"),
            Column.getColumn("FeatureDefinition", "FEATURE_ID"),
            0
        );
        Join join1 = new Join(
            "ConfigurationMeta", "FeatureDefinition",
            crit, 2
        );
        query.addJoin(join1);

        return getConfigFieldList(query);
    }

    /**
     * Results are cached per entity id inside one shared map stored under "SUBENTITY_FIELD_MAP".
     * The first call for an id queries and stores the map, and later calls return the stored
     * instance. An id with no rows caches an empty map, so it is not queried again.
     */
    public static Map<String, ConfigField> getSubEntityConfigFieldMap (
        Long subEntityId
    ) throws Exception {
        Map<Long, Map<String, ConfigField>> subEntityFieldMap = (Map<Long, Map<String, ConfigField>>)
            CacheUtil.getFromCache("SUBENTITY_FIELD_MAP");
        // With nothing cached yet, a fresh map is started here. It reaches the cache only after
        // the first miss below.
        if (subEntityFieldMap == null) {
            subEntityFieldMap = new HashMap<>();
        }
        if (!subEntityFieldMap.containsKey(subEntityId)) {
            SelectQuery query = new SelectQueryImpl(
                Table.getTable("ConfigurationMeta")
            );
            query.addSelectColumn(
                Column.getColumn("ConfigurationMeta", "*")
            );
            query.setCriteria(
                new Criteria(
                    Column.getColumn("ConfigurationMeta", "ENTITY_ID"),
                    subEntityId,
                    0
                )
            );
            Map<String, ConfigField> fieldMap = getConfigFieldList(
                query
            );
            // The whole map, including entries for other ids, is written back, so the cached value
            // grows by one entry per distinct id. It is registered in the cache with the
            // ConfigurationMeta table name.
            subEntityFieldMap.put(subEntityId, fieldMap);
            CacheUtil.addToCache(
                "SUBENTITY_FIELD_MAP", subEntityFieldMap,
                Arrays.asList(new String[] {"ConfigurationMeta"})
            );
        }

        return subEntityFieldMap.get(subEntityId);
    }

    /**
     * Sorts rows by ID ascending, turns each row into JSON and then into a ConfigField, and keys
     * top-level fields by name in a LinkedHashMap that keeps ID order. A row naming a parent field
     * is attached to that parent instead of being keyed. The sort matters because a child can be
     * attached only if its parent row came earlier.
     */
    private static Map<String, ConfigField> getConfigFieldList (
        SelectQuery query
    ) throws Exception {
        query.addSortColumn(
            new SortColumn(
                "ConfigurationMeta",
                "ID",
                true
            )
        );
        return (Map<String, ConfigField>) SDQueryExecutor.execQuery(
            query,
            (SDQueryExecutor.SDDataSetTransformer<Map<String, ConfigField>>) ds -> {
                Map<String, ConfigField> fieldMap = new LinkedHashMap<>();

                // Dataset columns are 1-based, hence the i + 1 in both calls below.
                int colCount = ds.getColumnCount();
                while (ds.next()) {
                    JSONObject fieldJson = new JSONObject();
                    for (int i = 0; i < colCount; i++) {
                        // Column names are lowercased, so the comparisons below and the resulting
                        // JSON keys do not depend on how the database cases them.
                        String colName = ds.getColumnName(i + 1).toLowerCase();
                        Object value = ds.getValue(i + 1);
                        // The display name column is exposed to ConfigField under the key
                        // display_key.
                        if (colName.equals("display_name")) {
                            fieldJson.put("display_key", value);
                        }
                        else if (
                            colName.equals("multiple") &&
                            Boolean.parseBoolean(value.toString())
                        ) {
                            // A true MULTIPLE becomes collection. A false one fails every later
                            // branch and reaches the final else, which keeps it under the key
                            // multiple.
                            fieldJson.put("collection", true);
                        } else if(
                            colName.equals("criteria_entity") &&
                            fieldJson.getString("type").equals("criteria") && value != null
                        ) {
                            // The type check reads the value already put into fieldJson from an
                            // earlier column of the same row. For criteria fields a non-null value
                            // is stored here. Any other case reaches the final else, which puts
                            // the value under the same key.
                            fieldJson.put("criteria_entity", value);
                        } else if(
                            colName.equals("lookup_entity") &&
                            value != null
                        ) {
                            // A lookup column becomes entity. reference_field is read by name from
                            // LOOKUP_FIELD, whatever the column order, and defaults to "name" when
                            // that column is null.
                            fieldJson.put(
                                "entity",
                                value
                            );
                            String refField = (String) ds.getValue("LOOKUP_FIELD");
                            fieldJson.put("reference_field", refField != null ? refField : "name");
                        } else if(
                            colName.equals("allowed_values") && value != null
                        ) {
                            // The stored text is parsed only when it is a JSON array string.
                            // Otherwise null is put, which org.json treats as removing the key, so
                            // the field has no allowed_values.
                            fieldJson.put(
                                "allowed_values",
                                JSONUtil.isJSONArrayString(
                                    value.toString()
                                ) ? new JSONArray(
                                    value.toString()
                                ) : null
                            );
                        } else if(
                            colName.equals("placeholder") && value != null
                        ) {
                            // The placeholder column becomes the field's default, which is where
                            // markers such as "$(cm_field_names)" are read from later.
                            fieldJson.put(
                                "default",
                                value.toString()
                            );
                        } else if(
                            colName.equals("constraints") && value != null
                        ) {
                            // Constraints parse as an array when the text looks like one and
                            // otherwise as an object. Text that is neither makes the JSONObject
                            // constructor throw, which ends the query.
                            String valStr = value.toString();
                            fieldJson.put("constraints",
                                JSONUtil.isJSONArrayString(
                                    valStr
                                ) ? new JSONArray(
                                    valStr
                                ) : new JSONObject(
                                    valStr
                                )
                            );
                        } else {
                            // Every other column is kept verbatim under its lowercase name. A null
                            // value puts nothing, so null columns are simply absent from
                            // fieldJson.
                            fieldJson.put(colName, value);
                        }
                    }

                    ConfigField field = new ConfigField(fieldJson);
                    // Only top-level fields are keys of fieldMap, so a parent name must match a
                    // top-level field read earlier in ID order. Children are reachable only
                    // through their parent's child list.
                    if(field.getParentField() != null) {
                        fieldMap.get(field.getParentField()).addChildField(
                            field
                        );
                    } else {
                        fieldMap.put(field.getName(), field);
                    }
                }
                return fieldMap;
            }
        );
    }

    /**
     * Returns null when there is nothing to show: a null or empty list, or only internal fields.
     * Otherwise it builds {template: {layouts: [{sections: [main, sub-forms…]}]}, fields,
     * allowed_values, criteria_fields}, with the last three only when non-empty. entityID selects
     * the entity whose metainfo fields resolve the $(cm_field_names) and $(cm_field_meta)
     * defaults.
     */
    public static JSONObject getConfigurationMetaInfo (
        List<ConfigField> fields,
        Long entityID
    ) throws Exception {
        if(fields == null || fields.isEmpty() || fields.stream().allMatch(ConfigField::isInternal)) {
            return null;
        }

        JSONObject template = new JSONObject();
        template.put("name", "default template");

        JSONObject layout = new JSONObject();
        layout.put("name", "default layout");

        JSONObject section = new JSONObject();
        // The main section has the fixed name "-1" and a single column.
        section.put("name", "-1");
        section.put("column_count", "1");
        section.put("collapsed_state", "expanded");

        JSONArray fieldsArr = new JSONArray();
        // The main section takes row 1; each sub-form section the next row, in layout order.
        int row = 0, sectionCnt = 1;
        List<JSONObject> subFormSections = new ArrayList<>();
        JSONObject metaInfo = new JSONObject();
        JSONObject allowedValues = new JSONObject();
        JSONObject criteriaFields = new JSONObject();

        // If the metainfo fetch fails, this is an empty object, and both cm placeholders below
        // then stay unresolved because they check isEmpty.
        JSONObject parentMetaInfoFields = getMetaInfoForEntity(
            SDModuleUtil.getEntityName(entityID)
        );

        section.put(
            "position",
            new JSONObject("{'col': 1,'row': " + sectionCnt + "}")
        );
        // Internal fields are skipped and take no row, but a field that becomes a sub-form still
        // takes a row without adding a layout entry. For example, visible A, sub-form S and
        // visible C get rows 1, 2 and 3, and the main section lists only A and C.
        for (ConfigField field : fields) {
            if(field.isInternal()){
                continue;
            }
            row++;

            // Every sub-form section is first created at the main section's row; the loop below
            // renumbers them.
            processConfigField(
                field, 
                row,
                fieldsArr, 
                metaInfo, 
                allowedValues, 
                criteriaFields,
                parentMetaInfoFields, 
                subFormSections,
                sectionCnt
            );
        }

        section.put(
            "style_properties",
            new JSONObject("{\"section_style\":{},\"field_style\":{}}")
        );

        section.put(
            "fields",
            fieldsArr
        );

        layout.put(
            "sections",
            new JSONArray().put(section)
        );

        if (!subFormSections.isEmpty()) {
            // Sub-forms follow the main section in the order they were added, so two sub-forms get
            // rows 2 and 3. A sub-form nested inside another is added before its enclosing one and
            // so gets the lower row.
            for (JSONObject subForm : subFormSections) {
                subForm.getJSONObject("position").put("row", ++sectionCnt);
                layout.getJSONArray("sections").put(subForm);
            }
        }

        template.put(
            "layouts",
            new JSONArray().put(layout)
        );

        JSONObject configMeta = new JSONObject();
        configMeta.put("template", template);
        // Empty accumulators are left out, so callers reading these keys must expect them to be
        // absent.
        if (!metaInfo.isEmpty()) {
            configMeta.put("fields", metaInfo);
        }
        if (!allowedValues.isEmpty()) {
            configMeta.put("allowed_values", allowedValues);
        }
        if (!criteriaFields.isEmpty()) {
            configMeta.put("criteria_fields", criteriaFields);
        }

        return configMeta;
    }

    /**
     * Turns one field into layout and meta data by writing into the accumulators it is given. A
     * field with children becomes a sub_form section and returns early. A plain field gets a
     * layout entry, its meta, and allowed-value or criteria details. metaInfoFields is the owning
     * entity's metainfo field map used to resolve the cm placeholders.
     */
    private static void processConfigField(
        ConfigField field,
        int row,
        JSONArray fieldsArr,
        JSONObject metaInfo,
        JSONObject allowedValues,
        JSONObject criteriaFields,
        JSONObject metaInfoFields,
        List<JSONObject> subFormSections,
        int sectionCnt
    ) throws Exception {
        // Meta is built with "/" as path. The refered_field type is presented to the form as
        // lookup.
        JSONObject fieldMeta = field.getMetaInfo("/", null);
        if (fieldMeta.getString("type").equals("refered_field")) {
            fieldMeta.put("type", "lookup");
        }
        if (field.getChildFields() != null && !field.getChildFields().isEmpty()) {
            List<ConfigField> childFields = field.getChildFields();
            JSONArray subFieldsArr = new JSONArray();
            JSONObject subMetaInfo = new JSONObject();
            JSONObject subAllowedValues = new JSONObject();
            JSONObject subCriteriaFields = new JSONObject();
            // childRow is incremented before its first use, so three children get rows 2, 3 and 4
            // within their sub-form.
            int childRow = 1;
            JSONObject subSection = new JSONObject();
            subSection.put("name", field.getDisplayValue());
            subSection.put("referrer", field.getName());
            subSection.put("is_subform", true);
            subSection.put("column_count", "1");
            subSection.put("collapsed_state", "none");
            subSection.put("form_type", "table");
            // The sub-form renders as a table whose attributes carry a limit of 5.
            subSection.put(
                "attributes",
                new JSONObject().put(
                    "limit",
                    5
                )
            );
            subSection.put(
                "position",
                new JSONObject("{'col': 1,'row': " + sectionCnt + "}")
            );

            // Each child is processed with its own accumulators and an empty metaInfoFields, so cm
            // placeholders in child fields never resolve against the entity. The shared
            // subFormSections list still receives nested sub-forms.
            for (ConfigField childField : childFields) {
                childRow++;
                processConfigField(
                    childField,
                    childRow,
                    subFieldsArr,
                    subMetaInfo,
                    subAllowedValues,
                    subCriteriaFields,
                    new JSONObject(),
                    subFormSections,
                    sectionCnt
                );
            }
            subSection.put("style_properties", new JSONObject("{\"section_style\":{},\"field_style\":{}}"));
            subSection.put("fields", subFieldsArr);
            subFormSections.add(subSection);

            // The parent's meta is retyped as sub_form and carries its children's meta under
            // fields.
            fieldMeta.put("type", "sub_form");
            fieldMeta.put("fields", subMetaInfo);

            // Child allowed values are lifted to the caller's accumulator under "parent.child"
            // keys. For example, child status under items becomes "items.status".
            if(!subAllowedValues.isEmpty()) {
                for(String subField : subAllowedValues.keySet()) {
                    allowedValues.put(field.getName() + "." + subField, subAllowedValues.get(subField));
                }
            }
            if(!subCriteriaFields.isEmpty()) {
                // Unlike allowed values, child criteria details stay grouped under the parent's
                // name.
                criteriaFields.put(field.getName(), subCriteriaFields);
            }

            metaInfo.put(field.getName(), fieldMeta);
            return;
        }

        metaInfo.put(field.getName(), fieldMeta);

        JSONObject fieldJson = new JSONObject();
        fieldJson.put("name", field.getName());
        // Every plain field sits in column 1 with col_size 6 at the row it was given.
        fieldJson.put("position", new JSONObject()
            .put("col", 1)
            .put("row", row)
            .put("col_size", 6)
        );

        if (field.getHelpText() != null) {
            fieldJson.put(
                "help_text",
                SDPAPIUtil.getI18NString(field.getHelpText())
            );
        }

        // Criteria fields stay out of the layout. They are described only through metaInfo and
        // criteria_fields.
        if(!field.getType().equals("criteria")) {
            fieldsArr.put(fieldJson);
        }

        if (
            field.getAllowedValues() != null &&
            !field.getType().equals("criteria")
        ) {

            // Each entry must be an object with a name. Names are replaced by their i18n string
            // before the array is stored.
            JSONArray allowedValuesArray = field.getAllowedValues();
            for(int i=0; i < allowedValuesArray.length(); i++) {
                JSONObject job = allowedValuesArray.getJSONObject(i);
                String transformedi18n = SDPAPIUtil.getI18NString(job.getString("name"));
                job.put("name", transformedi18n);
            }
            allowedValues.put(
                field.getName(),
                field.getAllowedValues()
            );
            // For entities_to_share under that license check, entries whose id is org_role or
            // user_group are dropped. The filtered array replaces the one just stored.
            if("entities_to_share".equals(field.getName()) && ServiceDeskUtil.isSCPLicense()){
                JSONArray filtered = new JSONArray();
                for (int i = 0; i < allowedValuesArray.length(); i++) {
                    JSONObject job = allowedValuesArray.getJSONObject(i);
                    String id = job.optString("id");
                    if ("org_role".equals(id) || "user_group".equals(id)) {
                    continue;
                    }
                    filtered.put(job);
                    }
                    allowedValues.put(field.getName(), filtered);
                } 
        } else  if(
            "$(cm_field_names)".equals(field.getDefaultValue()) &&
            !metaInfoFields.isEmpty()
        ) {
            // Reached when the field has no allowed values of its own, or is a criteria field. The
            // list offers every entity field that passes the field's name, type and display-type
            // filters, as {id, name: display_name}.
            Iterator<String> fieldKeys = metaInfoFields.keys();
            JSONArray allowedFields = new JSONArray();
            while(fieldKeys.hasNext()) {
                String fieldKey = fieldKeys.next();
                JSONObject metaFieldObj = metaInfoFields.getJSONObject(fieldKey);
                if(
                    field.isFieldNameAllowed(fieldKey) &&
                    field.isFieldTypeAllowed(metaFieldObj.getString("type")) &&
                    field.isFieldDisplayTypeAllowed(metaFieldObj.optString("display_type"))
                ) {
                    allowedFields.put(
                        new JSONObject()
                            .put("id", metaFieldObj.opt("id"))
                            .put("name", metaFieldObj.getString("display_name"))
                    );
                }
            }
            allowedValues.put(field.getName(), allowedFields);
        }

        if (field.getType().equals("criteria")) {
            // Collects the candidate entities for the criteria: the owning entity's metainfo under
            // "cm_field_meta", or else the named criteria entity's meta when that entity exists.
            // At most one key is ever put here.
            JSONObject criteriaMetaFields = new JSONObject();
            if(
                "$(cm_field_meta)".equals(field.getDefaultValue()) &&
                !metaInfoFields.isEmpty()
            ) {
                criteriaMetaFields.put("cm_field_meta", metaInfoFields);
            } else if(
                field.getCriteriaEntity() != null &&
                Entity.getByName(field.getCriteriaEntity()) != null
            ) {
                criteriaMetaFields.put(field.getCriteriaEntity(), getMetaInfoForCriteria(field.getCriteriaEntity(),
                    field.getCriteriaFields(field.getCriteriaEntity()))
                );
            }

            Iterator<String> entityKeys = criteriaMetaFields.keys();
            JSONObject critDetails = new JSONObject();
            JSONArray critEntities = new JSONArray();
            JSONObject critEntityMeta = new JSONObject();
            // For each entity, fields are filtered with the same three checks. Real entity keys
            // also become {id, text} choices, with text falling back to the key when the entity
            // has no display value.
            while(entityKeys.hasNext()) {
                String entityKey = entityKeys.next();
                if(!entityKey.equals("cm_field_meta")) {
                    Entity ent = Entity.getByName(entityKey);
                    critEntities.put(
                        new JSONObject()
                            .put("id", entityKey)
                            .put("text",ent.getDisplayValue() != null ? ent.getDisplayValue() : entityKey)
                    );
                }
                JSONObject metaObj = criteriaMetaFields.getJSONObject(entityKey);
                JSONObject critMeta = new JSONObject();
                Iterator<String> fieldKeys = metaObj.keys();
                while(fieldKeys.hasNext()) {
                    String fieldKey = fieldKeys.next();
                    JSONObject metaFieldObj = metaObj.getJSONObject(fieldKey);
                    if(
                        field.isFieldNameAllowed(fieldKey) &&
                        field.isFieldTypeAllowed(metaFieldObj.getString("type")) &&
                        field.isFieldDisplayTypeAllowed(metaFieldObj.optString("display_type"))
                    ) {
                        // A read-only flag is cleared in the metainfo object itself, so criteria
                        // can still be built on that field.
                        if(metaFieldObj.has("read_only") && metaFieldObj.getBoolean("read_only")){
                            metaFieldObj.put("read_only", false);
                        }
                        critMeta.put(fieldKey, metaFieldObj);
                    }
                }
                critEntityMeta.put(entityKey,critMeta);
            }

            // With more than one entity, the result carries the entity list and the per-entity
            // meta map. With one entity, entities is null and so omitted, and metainfo is that
            // entity's field map directly. Because only one key is gathered above, the
            // single-entity shape is what this code produces.
            Set<String> keySet = critEntityMeta.keySet();
            critDetails.put(
                "entities",
                keySet.size() > 1 ? critEntities : null        
            );
            critDetails.put(                
                "metainfo",
                keySet.size() > 1 ? critEntityMeta : critEntityMeta.getJSONObject(keySet.iterator().next())
            );
            criteriaFields.put(field.getName(), critDetails);
        }
    }
    /**
     * With a field list, builds meta for just those fields from the entity's Field definitions,
     * using the entity path plus "/". Without one, returns the entity's full metainfo through the
     * API. Under the license check, department is dropped for user and site for support_group;
     * this removal edits the list passed in.
     */
    private static JSONObject getMetaInfoForCriteria (
        String criteriaEntity,
        List<String> criteriaFields
    ) throws Exception {
        if(ServiceDeskUtil.isSCPLicense() && criteriaFields != null){
            if("user".equals(criteriaEntity) && criteriaFields.contains("department")){
                criteriaFields.remove("department");
            } else if("support_group".equals(criteriaEntity) && criteriaFields.contains("site")){
                criteriaFields.remove("site");
            }
        }
        if(criteriaFields != null && !criteriaFields.isEmpty()) {
            JSONObject metaInfoFields = new JSONObject();
            Entity critEntity = Entity.getByName(criteriaEntity);
            for(String fieldName : criteriaFields) {
                Field field = critEntity.getFieldByName(fieldName);
                JSONObject metaField = field.getMetaInfo(critEntity.getPath() + "/", null);
                // Fields whose meta lacks allowed_values but that define allowed values get a
                // values list and the lookup type. For example, value "High" becomes {id: "high",
                // text: "High"}.
                if(field.getAllowedValues() != null && !metaField.has("allowed_values")) {
                    JSONArray values = new JSONArray();
                    field.getAllowedValues().forEach(value -> {
                        values.put(
                            new JSONObject()
                                .put("id", value.toString().toLowerCase())
                                .put("text", value)
                        );
                    });
                    metaField.put("values", values);
                    metaField.put("type", "lookup");
                }
                metaInfoFields.put(fieldName, metaField);
            }
            return metaInfoFields;
        } else {
            return getMetaInfoForEntity(criteriaEntity);
        }
    }

    /**
     * Runs the GET metainfo operation for the entity and returns its metainfo.fields object. Any
     * exception yields an empty object, so callers see no fields instead of an error.
     */
    private static JSONObject getMetaInfoForEntity (String entityName) {
        JSONObject parentMetaInfoFields = new JSONObject();
        try {
            APIRequest req = com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.invokeConvenienceOperation(
                entityName,
                null,
                null,
                EntityOperation.GET,
                null,
                null,
                "metainfo",
                null,
                Boolean.TRUE,
                Boolean.FALSE,
                Boolean.FALSE,
                Boolean.FALSE,
                null,
                false
            );
            parentMetaInfoFields = req.result.er.getResultJSON(
                EntityOperation.GET
            ).getJSONObject(
                "metainfo"
            ).getJSONObject(
                "fields"
            );
        } catch (Exception e){
            // Falls back to an empty field map when the metainfo cannot be fetched
        }
        return parentMetaInfoFields; 
    }

    /**
     * Converts the raw config value with FieldTypes.valueOf. For refered fields it keeps only
     * allowed ids; for criteria fields it validates the rules. Any exception from these steps,
     * including those from validateCriteriaField, is reported as SDPAPIException 4001 with the
     * field name.
     */
    static void validateField(
        JSONObject configJSON,
        ConfigField fieldConfig,
        Long id,
        Map<String, ConfigField> configFieldMap
    ) throws SDPAPIException {
        try {
            Object value = FieldTypes.valueOf(
                fieldConfig,
                configJSON.get(
                    fieldConfig.getName()
                )
            );
            if(fieldConfig.getFieldType().equals(FieldType.REFERED_FIELD)) {
                // Allowed values are regenerated from this single field's meta, so validation uses
                // the same list the form offers, including a $(cm_field_names) list built for the
                // entity.
                JSONObject allowedValues = ConfigurationMetaUtil.getConfigurationMetaInfo(
                    Arrays.asList(fieldConfig),
                    (Long)id
                ).getJSONObject(
                    "allowed_values"
                );

                JSONArray allowedFieldValues = allowedValues.getJSONArray(fieldConfig.getName());

                if(value instanceof JSONArray) {
                    ConfigurationMetaUtil.removeDisallowedValues(allowedFieldValues, (JSONArray)value);
                    configJSON.put(
                        fieldConfig.getName(),
                        (JSONArray)value
                    );
                } else {
                    // A single value is wrapped so the same filter applies. If it is removed, null
                    // is put, which leaves the key absent from configJSON.
                    JSONArray valueArray = new JSONArray().put(value);
                    ConfigurationMetaUtil.removeDisallowedValues(allowedFieldValues, valueArray);
                    configJSON.put(
                        fieldConfig.getName(),
                        valueArray.isEmpty() ? null : valueArray.get(0)
                    );
                }
            }
            if(fieldConfig.getFieldType().equals(FieldType.CRITERIA)) {
                validateCriteriaField(
                    value, id, fieldConfig, configFieldMap
                );
            }
        } catch (Exception e) {
            throw new SDPAPIException(4001, fieldConfig.getName());
        }
    }

    /**
     * Uses the module entity for id unless the field names a criteria entity. The validator gets
     * this field's criteria metainfo from the full field map's metadata. The value must parse as a
     * JSON array of rules, and a rule parse failure becomes 4001.
     */
    private static void validateCriteriaField(
        Object value,
        Long id,
        ConfigField fieldConfig,
        Map<String, ConfigField> configFieldMap
    ) throws Exception {
        Entity entity = Entity.getById(id);
        if(fieldConfig.getCriteriaEntity() != null) {
            entity = Entity.getByName(fieldConfig.getCriteriaEntity());
        }
        RuleValidator validator = new SDConfigurationValidator(
            entity,
            null,
            getConfigurationMetaInfo(
                new ArrayList<>(configFieldMap.values()),
                id
            ).getJSONObject(
                "criteria_fields"
            ).getJSONObject(
                fieldConfig.getName()
            ).getJSONObject(
                "metainfo"
            )
        );

        try {
            JSONArray rules = new JSONArray(value.toString());
            RuleParser.getRule(rules, validator);
        } catch (RuleParserException ex) {
            throw new SDPAPIException(
                4001,
                fieldConfig.getName()
            );
        }
    }

    /**
     * Filters a parsed copy from the end backwards, so removing an element does not shift those
     * still to be visited. It then refills configData in place, so the caller's array sees the
     * result. For example, allowed ids [1, 2] and data [2, 5, 1] give [2, 1].
     */
    public static void removeDisallowedValues(JSONArray allowedValues, JSONArray configData) {
        JSONArray configArray = new JSONArray(configData.toString());
        for (int i = configArray.length() - 1; i >= 0; i--) {
            String configValue = String.valueOf(configArray.get(i));
            if (!isValueAllowed(allowedValues, configValue)) {
                configArray.remove(i);
            }
        }
        configData.clear();
        for (int i = 0; i < configArray.length(); i++) {
            configData.put(configArray.get(i));
        }
    }

    /**
     * Ids are compared as strings, so number 2 matches id "2". Every allowed entry must be an
     * object with an id.
     */
    private static boolean isValueAllowed(JSONArray allowedValues, String value) {
        for (int i = 0; i < allowedValues.length(); i++) {
            if (allowedValues.getJSONObject(i).get("id").toString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites stored config values for output. Refered fields get {id, name} objects, and each
     * criterion is transformed against the criteria entity or the module. Criteria failures are
     * logged and become 4004, an SDPAPIException passes through unchanged, and anything else
     * becomes 4001.
     */
    public static void transformField(
        JSONObject configJSON,
        ConfigField fieldConfig,
        Long moduleId,
        Map<String, ConfigField> configFieldMap
    ) throws SDPAPIException {
        try {
            if(fieldConfig.getFieldType().equals(FieldType.REFERED_FIELD)) {
                transformReferredField(
                    fieldConfig,
                    configJSON,
                    moduleId
                );
            }
            if(fieldConfig.getFieldType().equals(FieldType.CRITERIA)) {
                try {
                    // A named criteria entity is resolved to its module id; otherwise the module
                    // itself is used.
                    Long criteriaEntityId = fieldConfig.getCriteriaEntity() != null ? 
                        SDModuleUtil.getModuleDetails(fieldConfig.getCriteriaEntity()).getId() : moduleId;
                    Entity referredEntity = SDModuleUtil.getModuleDetails(criteriaEntityId);
                    EntityTransformer transformer = Entity.getByName("entity_feature").getTransformer();
                    // A missing or null value is left untouched.
                    if (!configJSON.isNull(fieldConfig.getName())) {
                        Object fieldVal = configJSON.get(fieldConfig.getName());
                        // Each criterion is transformed in place using its field name. Values that
                        // are neither array nor object are left as they are.
                        if (fieldVal instanceof JSONArray) {
                            JSONArray criteriaArray = (JSONArray)fieldVal;
                            for (Object criteria: criteriaArray) {
                                JSONObject criteriaJSON = (JSONObject) criteria;
                                ((DefaultEntityTransformer)transformer).getTransformedCriteriaValue(
                                    criteriaJSON.getString("field"),
                                    criteriaJSON,
                                    referredEntity
                                );
                            }
                        } else if (fieldVal instanceof JSONObject) {
                            JSONObject criteriaJSON = (JSONObject) fieldVal;
                            ((DefaultEntityTransformer)transformer).getTransformedCriteriaValue(
                                criteriaJSON.getString("field"),
                                criteriaJSON,
                                referredEntity
                            );
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
                    throw new SDPAPIException(
                        4004
                    );
                }
            }
        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            throw new SDPAPIException(4001, fieldConfig.getName());
        }
    }

    /**
     * For arrays, each element becomes an object with an id. Under $(cm_field_names) the name
     * comes from the module's field definitions; otherwise plain ids get their name from the
     * configured allowed_values. Unmatched elements are dropped. A single value becomes {id,
     * name}, or an empty object when no id matches. Errors are logged at info level, leaving the
     * JSON as it was at that point.
     */
    private static void transformReferredField (
        ConfigField field,
        JSONObject entityJSON,
        Long moduleId
    ) {
        try {
            Object fieldVal = entityJSON.get(field.getName());

            if(fieldVal instanceof JSONArray) {
                JSONArray resultArray = new JSONArray();
                JSONArray criteriaArray = (JSONArray)fieldVal;
                for (Object criteria: criteriaArray) {
                    JSONObject criteriaJSON = new JSONObject();
                    if(criteria instanceof JSONObject) {
                        criteriaJSON = (JSONObject) criteria;
                    } else {
                        // Plain values are wrapped as {id: string} so both lookups below can read
                        // the same shape.
                        criteriaJSON.put("id", criteria.toString());
                    }
                    if("$(cm_field_names)".equals(field.getDefaultValue())) {
                        List<Field> fields = EntityFields.getFields(
                            SDModuleUtil.getModuleDetails(moduleId)
                        );
                        for(Field entityField : fields) {
                            // getLong also converts a numeric string, so an id given as "12"
                            // matches field id 12.
                            if(entityField.getId().equals(criteriaJSON.getLong("id"))) {
                                criteriaJSON.put(
                                    "name",
                                    entityField.getDisplayValue()
                                );
                                resultArray.put(criteriaJSON);
                                break;
                            }
                        }
                        
                    } else if(
                        !(criteria instanceof JSONObject) &&
                        !(field.getConfig().isNull("allowed_values"))
                    ) {
                        JSONArray allowedValuesArray = field.getConfig().getJSONArray("allowed_values");
                        for(int i = 0; i < allowedValuesArray.length(); i++) {
                            JSONObject allowedValue = allowedValuesArray.getJSONObject(i);
                            // Matching uses equals against the string id, so only elements that
                            // are strings match here.
                            if(criteria.equals(allowedValue.getString("id"))) {
                                criteriaJSON.put("name", allowedValue.getString("name"));
                                resultArray.put(criteriaJSON);
                                break;
                            }
                        }
                    }   
                }
                // When no element matched, the original array is written back unchanged.
                if(!resultArray.isEmpty()) {
                    criteriaArray = resultArray;
                }
                entityJSON.put(
                    field.getName(),
                    criteriaArray
                );
            } else if(!(field.getConfig().isNull("allowed_values"))) {
                JSONObject criteriaJSON = new JSONObject();
                JSONArray allowedValuesArray = field.getConfig().getJSONArray("allowed_values");
                for(int i = 0; i < allowedValuesArray.length(); i++) {
                    JSONObject allowedValue = allowedValuesArray.getJSONObject(i);
                    // The same string equality applies, so a non-string value finds no match and
                    // ends as an empty object.
                    if(fieldVal.equals(allowedValue.getString("id"))) {
                        criteriaJSON.put("id", fieldVal);
                        criteriaJSON.put("name", allowedValue.getString("name"));
                        break;
                    }
                }
                entityJSON.put(
                    field.getName(),
                    criteriaJSON
                );
            }
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
        }
    }
}
