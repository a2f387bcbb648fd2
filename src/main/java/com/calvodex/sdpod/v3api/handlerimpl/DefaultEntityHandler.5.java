package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Default handler that builds query criteria for entity fields, resolves list filters into
 * criteria, and assembles the criteria for allowed-values lookups. Subclasses refine behaviour
 * through the protected hooks.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

    /**
     * Modules that may take a criteria handed over in the request's "filterCriteria" value. They
     * also use the filter path even when the custom view feature is off.
     */
    private static final List<String> CUSTOM_FILTER_MODULES = new ArrayList(Arrays.asList(new String[]{"project", "task", "change", "release", "product", "all_modules_approval", "request", "request_maintenance", "problem", "solution", "backup_approver","milestone","asset_computer" ,"accountcontract"}));

    /**
     * Picks one of four shapes. A Criteria value on a field that is not a collection, or has no
     * referenced entity, becomes a subquery over the referenced entity. A dynamic collection field
     * becomes a subquery on the field's table. A reference collection goes through a relationship
     * table or the referenced table. Anything else is a plain column criterion.
     */
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        Column criCol;
        // Inside a request, the column comes from the translation utility. Without a request, the
        // raw table column is used.
        if (APIContext.getAPIRequest() != null) {
            criCol = TranslationUtil.getInstance().getTranslatedColumnForCriteria(apiRequest, field.getEntity(), field);
        }
        else {
            criCol = this.getCriteriaColumnForField(field);
        }

		Entity refEntity = field.getRefEntity();
		// The nested Criteria is evaluated inside a subquery selecting the referenced identifier.
		// This field's column is then compared with that set using the caller's comparator.
		if(val instanceof Criteria && (refEntity == null || !field.isCollection())){
			Field idField = EntityFields.getIdentifierField(refEntity);
            SelectQuery sq = this.getSubQueryForRefEntity(refEntity);
            sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
            sq.setCriteria((Criteria)val);
			// Every subquery built in this method passes through updateHelpdeskCriteria before it
			// is wrapped as a DerivedColumn.
			MDHSettings.getInstance().updateHelpdeskCriteria(sq);
            DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), sq);
            return new Criteria(criCol, derivedCol, comparator);
		}
        else if (field.isDynamicField() && field.isCollection()) {

            // Outer comparator defaults to 8; only the branches below change it.
            int mainQueryComparator = 8;
            Field udfHolder = ((DynamicField)field).getUdfHolder();
            Field idField = EntityFields.getIdentifierField(entity);
            String fieldTable = field.getTableName();
            String fieldColumn = field.getColumnName();
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(fieldTable));
            // The subquery selects the UDF template table's key when the holder defines one,
            // otherwise the entity identifier's column name. This lets it be compared with the
            // outer identifier column.
            subQuery.addSelectColumn(Column.getColumn(fieldTable, udfHolder != null && udfHolder.getUdfTemplateTablePK() != null ? udfHolder.getUdfTemplateTablePK() : idField.getColumnName()));
            if (val instanceof Criteria && refEntity != null) {

                Field refEntityIdentifierField = refEntity.getIdentifierField();
                SelectQuery refEntitySubQuery = new SelectQueryImpl(Table.getTable(refEntityIdentifierField.getTableName()));
                refEntitySubQuery.addSelectColumn(Column.getColumn(refEntityIdentifierField.getTableName(), refEntityIdentifierField.getColumnName()));
                refEntitySubQuery.setCriteria((Criteria)val);
                MDHSettings.getInstance().updateHelpdeskCriteria(refEntitySubQuery);
                DerivedColumn derivedColumn = new DerivedColumn(refEntityIdentifierField.getColumnName(), refEntitySubQuery);
                subQuery.setCriteria(new Criteria(Column.getColumn(fieldTable, fieldColumn), derivedColumn, comparator));
            }
            else if (val == null) {
                // For a null value, the subquery keeps rows whose column passes comparator 1
                // against null. Comparators 0 or 8 then switch the outer comparator to 9.
                if (comparator == 0 || comparator == 8) {
                    mainQueryComparator = 9;
                }
                subQuery.setCriteria(new Criteria(Column.getColumn(fieldTable, fieldColumn), null, 1));
            }
            else {
                // A single value is wrapped in a one-element array, so the subquery always uses
                // comparator 8. The caller's comparator only shapes the outer query: 0 maps to 8,
                // 1 to 9, and anything else leaves the default 8.
                subQuery.setCriteria(new Criteria(Column.getColumn(fieldTable, fieldColumn), val.getClass().isArray() ? val : new Object[]{val}, 8));
                if (comparator == 0) {
                    mainQueryComparator = 8;
                }
                else if (comparator == 1) {
                    mainQueryComparator = 9;
                }
            }

            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn dc = new DerivedColumn(idField.getColumnName(), subQuery);
            return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, mainQueryComparator);

        } else if( refEntity != null && field.isCollection()){

            Field idField = EntityFields.getIdentifierField(this.entity);
            Field refEntityIDField = EntityFields.getIdentifierField(refEntity);
            String refEntityTable = refEntityIDField.getTableName();
            String refColumn = getReferringColumnName(field);
            String fieldTable = field.getTableName();
            int mainQueryComparator = 8;
            SelectQuery subQuery;

            // Differing tables mean the field is stored in a relationship table, and the subquery
            // selects the referring column from it.
            if (!fieldTable.equals(refEntityTable)) {
                String relationshipTable = field.getTableName();
                subQuery = new SelectQueryImpl(Table.getTable(relationshipTable));
                subQuery.addSelectColumn(Column.getColumn(relationshipTable, refColumn));

                if (val instanceof Criteria origCrit) {
                    // A Criteria without its own column is read as compound, and the column name
                    // is taken from its right-hand side.
                    String colName = origCrit.getColumn() == null ? ((Criteria)origCrit).getRightCriteria().getColumn().getColumnName() : origCrit.getColumn().getColumnName();
                    Field criteriaField = EntityFields.getFieldByColumnName(refEntity, colName);
                    // A criterion on the referenced entity's own identifier is applied straight to
                    // the relationship table's column. This needs no subquery over the referenced
                    // entity.
                    if (criteriaField != null && criteriaField.getName().equals(refEntityIDField.getName())) {
                        subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()), origCrit.getValue(), origCrit.getComparator()));
                    }
                    else {
                        // Otherwise the lookup runs in three steps: referenced ids matching the
                        // criterion, then relationship rows pointing at them, then this entity's
                        // ids from those rows. Clearing the range makes each subquery return its
                        // full set rather than one page.
                        subQuery = this.getSubQueryForRefEntity(refEntity);
                        subQuery.setRange(null);
                        subQuery.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()));
                        if (val instanceof Criteria) {
                            subQuery.setCriteria((Criteria)val);
                        }
                        else {
                            subQuery.setCriteria(new Criteria(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()), val, comparator));
                        }
                        MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
                        DerivedColumn derivedCol = new DerivedColumn(field.getColumnName(), subQuery);
                        Criteria crit = new Criteria(criCol, derivedCol, 8);
                        SelectQuery sq = new SelectQueryImpl(Table.getTable(field.getTableName()));
                        sq.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
                        sq.setRange(null);
                        if (val == null) {
                            Criteria crit2 = new Criteria(criCol, null, 0);
                            crit = crit.or(crit2);
                            sq.setCriteria(crit);
                        }
                        else {
                            sq.setCriteria(crit);
                        }
                        MDHSettings.getInstance().updateHelpdeskCriteria(sq);
                        DerivedColumn dc = new DerivedColumn(idField.getColumnName(), sq);
                        return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, 8);
                    }
                }
                else if (val == null) {
                    // This subquery gets no criteria, so it selects the referring column of every
                    // relationship row. Comparators 0 or 8 switch the outer comparator to 9.
                    if (comparator == 0 || comparator == 8) {
                        mainQueryComparator = 9;
                    }
                }
                else {
                    // Two nested levels. The inner subquery collects referring ids of rows holding
                    // any of the values, and the outer subquery filters relationship rows against
                    // them. Here the caller's comparator itself is remapped (0 to 8, 1 to 9),
                    // while mainQueryComparator stays 8.
                    SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable(relationshipTable));
                    subQuery2.addSelectColumn(Column.getColumn(relationshipTable, refColumn));
                    subQuery2.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()), val.getClass().isArray() ? val : new Object[]{val}, 8));
                    MDHSettings.getInstance().updateHelpdeskCriteria(subQuery2);
                    DerivedColumn derivedColumn = new DerivedColumn(refColumn, subQuery2);
                    if (comparator == 0) {
                        comparator = 8;
                    }
                    else if (comparator == 1) {
                        comparator = 9;
                    }
                    subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, refColumn), derivedColumn, comparator));
                }
            }
            else {
                // Same table: the base subquery of the referenced entity is used with its range
                // cleared, selecting the referring column from the referenced table.
                subQuery = this.getSubQueryForRefEntity(refEntity);
                subQuery.setRange(null);
                if (val instanceof Criteria) {
                    subQuery.setCriteria((Criteria)val);
                }
                else {
                    subQuery.setCriteria(new Criteria(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()), val, comparator));
                }
                subQuery.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refColumn));
            }

            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn dc = new DerivedColumn(idField.getColumnName(), subQuery);
            return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, mainQueryComparator);

        } else {

        	Criteria crit = new Criteria(criCol, val, comparator, false);
            // For comparators 1 or 9 on a nullable field, rows with no value are matched as well,
            // through an extra comparison with null using comparator 0. This is skipped when the
            // value is an Object[] that already holds a null. Scalars never count as holding one.
            if (val != null && !this.checkForNullValue(val) && field.isNullable() && (comparator == 1 || comparator == 9)) {
                crit = crit.or(new Criteria(criCol, null, 0));
            }
        	return getAddtionalCriteria(crit, field);
		}
    }

    private boolean checkForNullValue(Object obj) {
        if (obj instanceof Object[]) {
            return Arrays.stream((Object[]) obj).anyMatch(Objects::isNull);
        }
        return false;
    }

    protected Column getCriteriaColumnForField(Field field) {
		return Column.getColumn(field.getTableName(), field.getColumnName());
	}

    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        Object criteriaObj = null;
        if(CUSTOM_FILTER_MODULES.contains(module)){
            APIRequest apiRequest = APIContext.getAPIRequest();
            // The handed-over criteria is cleared once read, so it is applied at most once per
            // request.
            if (apiRequest.getTransientValue("filterCriteria") != null) {
                Object criteria = apiRequest.getTransientValue("filterCriteria");
                apiRequest.setTransientValue("filterCriteria", null);
                return criteria;
            }
        }
        if ((CUSTOM_FILTER_MODULES.contains(module) || CustomFilterUtil.isCustomViewFeatureEnabled(module)) && filterBy != null) {
            try {
                // -1 returns null at once. 0 only checks that the module defines dynamic filters
                // and also returns null.
                long filterId = this.getViewOrFilterId(filterBy, module);
                if (filterId == -1) {
                    return criteriaObj;
                }
                if (filterId != 0) {
                    final String filterEntityName = CustomFilterUtil.isPreferredColumnsEnabled(module) ? "custom_view" : "list_view_filter";
                    final HashMap<String, String> transientObj = new HashMap<String, String>();
                    transientObj.put("module", module);

                    final APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(filterEntityName, filterId, null, null, false, false, false, transientObj);
                    Object resJSON = apiRequest.result.er.getData();
                    if (resJSON == null) {
                        throw new SDPAPIException(4001, "list_info.filter_by");
                    }
                    JSONObject filterData = (JSONObject)resJSON;
                    final JSONArray tempCri = filterData.optJSONArray("criteria");
                    // A non-empty saved criteria array is returned as-is. A missing or empty one
                    // falls back to dynamic criteria built from the filter data.
                    if(tempCri != null && !tempCri.isEmpty()) {
                        criteriaObj = tempCri;
                        return criteriaObj;
                    }
                    criteriaObj = CustomFilterUtil.getInstance().getDynamicFilterCriteria(filterData, module);
                }
                else {
                    JSONObject dynamicFilters = CustomFilterUtil.getInstance().getModuleInstance(module).getDynamicFilters();
                    if (dynamicFilters.isEmpty()) {
                        throw new SDPAPIException(4001, "list_info.filter_by");
                    }
                }
            }
            catch (Exception e) {
                throw new SDPAPIException(4001, "list_info.filter_by");
            }
        }
        return criteriaObj;
    }

    protected List<String> getTableListForMetaInfoCache(String module) {
        return Entity.getByName("udf_field").getAllTables();
    }

    /**
     * The criteria built here replaces whatever criteria the base query carried.
     */
    public final SelectQuery getSelectQueryForAllowedValues(final Entity referringEntity, final Field referringField, final Long referringEntityId, final Object thisEntityData, final Object currentValueInDB, final APIRequest apiRequest) throws Exception {
        SelectQuery query = this.getSelectQueryForAllowedValues(referringEntity,referringField,referringEntityId, null, apiRequest);
        Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest, query);
        query.setCriteria(criteria);
        return query;
    }

    /**
     * The hooks below receive the query's join list and may append to it. Afterwards the joins
     * that were present beforehand are removed from that list, so only the newly appended ones are
     * added to the query, each once.
     */
    protected final Criteria propagateAllowedValuesCriteria(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest, SelectQuery query) throws Exception {

        ArrayList<Join> joins = null;
        ArrayList<Join> joinsInQuery = null;
        if (query != null) {
            joins = (ArrayList<Join>)query.getJoins();
            joinsInQuery = new ArrayList<Join>(joins);
        }

        Criteria allowedValuesCriteria = null;
        // Collection fields need JSONArray data and an ArrayList<Long> current value; other fields
        // need a JSONObject and a Long.
        if (referringField.isCollection()) {
            allowedValuesCriteria = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray)thisEntityData, (ArrayList<Long>)currentValueInDB, apiRequest);
        }
        else {
            allowedValuesCriteria = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject)thisEntityData, (Long)currentValueInDB, apiRequest);
        }

        // A dynamic field's own rule, a JSONObject or JSONArray, further restricts the referenced
        // entity.
        if (referringField != null && referringField.isDynamicField() && ((DynamicField)referringField).getCriteria() != null) {
            DynamicField dynamicField = (DynamicField)referringField;
            Object criteria = dynamicField.getCriteria();
            Rule rule;
            if (criteria instanceof JSONObject) {
                rule = RuleParser.getRule((JSONObject) criteria, new EntityRuleValidator(dynamicField.getRefEntity(), null));
            }
            else {
                rule = RuleParser.getRule((JSONArray) criteria, new EntityRuleValidator(dynamicField.getRefEntity(), null));
            }
            Criteria referEntityAdditionalFieldCriteria = null;
            if (query != null) {
                referEntityAdditionalFieldCriteria = this.getCriteria(rule, query);
            }
            else {
                referEntityAdditionalFieldCriteria = rule.getAsCriteria(new AbstractEntityHandler.EntityCriteriaRuleConvertor(this, dynamicField.getRefEntity(), null, new EntityDOHolder(dynamicField.getRefEntity(), null, null)));
            }
            // Ids already stored are merged into the rule criterion. An empty collection adds
            // nothing.
            if (referEntityAdditionalFieldCriteria != null && currentValueInDB != null) {
                final Field identifierField = EntityFields.getIdentifierField(entity);
                Criteria currentValueCriteria = null;
                if (!referringField.isCollection()) {
                    currentValueCriteria = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), currentValueInDB, 0);
                }
                else if (referringField.isCollection() && !((ArrayList)currentValueInDB).isEmpty()) {
                    currentValueCriteria = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), ((ArrayList)currentValueInDB).toArray(), 8);
                }
                referEntityAdditionalFieldCriteria = SDPAPIUtil.mergeCriteria(referEntityAdditionalFieldCriteria, currentValueCriteria, false);
            }
            allowedValuesCriteria = SDPAPIUtil.mergeCriteria(allowedValuesCriteria, referEntityAdditionalFieldCriteria);
        }

        Criteria criteria = getBaseCriteriaForAllowedValues(allowedValuesCriteria, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
        APIHandler handler = referringEntity.getHandlerInstance();
        // The referring entity's handler gets the last say. The MtoN handler receives a shorter
        // argument list.
        if (handler instanceof DefaultEntityHandler) {
            criteria = ((DefaultEntityHandler)handler).modifyCriteriaForReferEntityAllowedValues(criteria, entity, referringEntityId, referringField, thisEntityData, currentValueInDB, joins,apiRequest);
        }
        else if (handler instanceof MtoNRelationshipHandlerImpl) {
            criteria = ((MtoNRelationshipHandlerImpl)handler).modifyCriteriaForReferEntityAllowedValues(criteria, entity, referringField, thisEntityData, joins,apiRequest);
        }

        if (query != null) {
            joins.removeAll(joinsInQuery);
            for (Join join : joins) {
                query.addJoin(join);
            }
        }
        return criteria;
    }

    @Override
    final public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception {
        return super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
    }

    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // A single Long becomes a one-element list. JSONArray data is reduced to its first object,
        // and an empty array throws.
        ArrayList<Long> currentValue = currentValueInDB != null ? currentValueInDB instanceof ArrayList ? (ArrayList) currentValueInDB : new ArrayList<Long>(Arrays.asList((Long)currentValueInDB)) : null;
        JSONObject thisEntityJSON = thisEntityData != null ? thisEntityData instanceof JSONArray ? ((JSONArray)thisEntityData).getJSONObject(0) : (JSONObject)thisEntityData : null;
        return getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValue, apiRequest);
    }

    @Deprecated
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return crit;
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        ArrayList<Long> currentValue = currentValueInDB != null ? currentValueInDB instanceof ArrayList ? (ArrayList) currentValueInDB : new ArrayList<Long>(Arrays.asList((Long)currentValueInDB)) : null;
        JSONObject referEntJSON = referEntData != null ? referEntData instanceof JSONArray ? ((JSONArray)referEntData).getJSONObject(0) : (JSONObject)referEntData : null;
        return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValue, apiRequest);
    }

    @Deprecated
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    /**
     * For long, sequence_number and int fields, the value must pass NumberUtils.isNumber and be at
     * most 19 characters. For example, "12345" passes, while "12a" or a 20-digit string raises
     * 4001 naming the field.
     */
    protected String validateAndTransformSearchString(String value, Field field) throws SDPAPIException {
        boolean isNumeric = NumberUtils.isNumber(value);
        if (field.getType() != null && (field.getType().equals("long") || field.getType().equals("sequence_number") || field.getType().equals("int")) && (value.length() > 19 || !isNumeric)) {
            throw new SDPAPIException(4001, field.getName());
        }
        return value;
    }

}
