package com.calvodex.sdpod.v3api.handler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.ConditionalOperator;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.RuleConvertor;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

/**
 * Base of the entity handlers: the entity served, its primary field, the role check and the
 * translation of field names (and rule conditions) into columns and criteria of a query.
 */
public abstract class AbstractEntityHandler implements APIHandler {

    protected Entity entity;

    protected AbstractEntityHandler(Entity entity) {
        this.entity = entity;
    }

    /** The field that names a record: the one marked primary, else "name", else the identifier. */
    public Field getPrimaryField(Entity entityObj) {
        for (Field field : entityObj.getFields()) {
            if (field.isPrimary()) {
                return field;
            }
        }
        Field name = entityObj.getFieldByName("name");
        return name != null ? name : entityObj.getIdentifierField();
    }

    /**
     * True when the caller may do the operation: with no roles defined anyone may; otherwise the
     * user must hold one of the roles (JSON array of role names).
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (definedRoles == null || definedRoles.isEmpty()) {
            return true;
        }
        if (apiRequest != null && apiRequest.requestPolicy != null && apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        Long userId = apiRequest != null ? apiRequest.userId : null;
        for (int i = 0; i < definedRoles.length(); i++) {
            if (ServiceDeskUtil.getInstance().isUserContainsRole(definedRoles.getString(i), userId)) {
                return true;
            }
        }
        return false;
    }

    /** Criteria that keeps the records whose inactive flag (e.g. is_deleted) is false or unset. */
    public Criteria getInActiveFieldCriteria(Field inactiveField) {
        Column column = Column.getColumn(inactiveField.getTableName(), inactiveField.getColumnName());
        return new Criteria(column, Boolean.FALSE, QueryConstants.EQUAL).or(new Criteria(column, null, QueryConstants.EQUAL));
    }

    /**
     * The column of a field path of this handler's entity ("status" or "status.name"), joining the
     * tables it needs into the query (when given); the column is also added to the query's select list.
     */
    public Column getColumn(String fieldPath, SelectQuery sq) throws Exception {
        return resolveColumn(entity, fieldPath, sq, true);
    }

    protected Column resolveColumn(Entity baseEntity, String fieldPath, SelectQuery sq, boolean addToSelect) throws SDPAPIException {
        String[] parts = fieldPath.split("\\.");
        Field field = baseEntity.getFieldByName(parts[0]);
        if (field == null || field.getColumnName() == null) {
            throw new SDPAPIException(4001, fieldPath);
        }
        String tableAlias = field.getTableName();
        if (sq != null) {
            ensureTableJoined(sq, baseEntity, field.getTableName());
        }
        Column column = Column.getColumn(tableAlias, field.getColumnName());
        if (parts.length > 1) {
            Entity refEntity = field.getRefEntity();
            Field refField = refEntity == null ? null : refEntity.getFieldByName(parts[1]);
            if (refField == null || refField.getColumnName() == null) {
                throw new SDPAPIException(4001, fieldPath);
            }
            String refAlias = parts[0];
            if (sq != null && !hasTable(sq, refAlias)) {
                Field refId = refEntity.getIdentifierField();
                sq.addJoin(new Join(tableAlias, refField.getTableName(), new String[]{field.getColumnName()},
                        new String[]{refId.getColumnName()}, tableAlias, refAlias, Join.LEFT_JOIN));
            }
            column = Column.getColumn(sq != null ? refAlias : refField.getTableName(), refField.getColumnName());
        }
        if (sq != null && addToSelect && !sq.getSelectColumns().contains(column)) {
            sq.addSelectColumn(column);
        }
        return column;
    }

    protected static boolean hasTable(SelectQuery sq, String aliasOrName) {
        for (Table table : sq.getTableList()) {
            if (aliasOrName.equalsIgnoreCase(table.getTableAlias()) || aliasOrName.equalsIgnoreCase(table.getTableName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins a table of the entity (other than its main table) to the query, by the join the entity
     * metadata gives for it ("joins": {table: {"base_column", "column"}}), else by the identifier column. A join
     * with "from" starts at that joined table (itself joined first) instead of the main table.
     */
    protected static void ensureTableJoined(SelectQuery sq, Entity baseEntity, String table) {
        if (table == null || hasTable(sq, table)) {
            return;
        }
        String mainTable = baseEntity.getTable();
        JSONObject joins = baseEntity.getMeta().optJSONObject("joins");
        JSONObject join = joins == null ? null : joins.optJSONObject(table);
        if (join != null && join.has("from")) {
            ensureTableJoined(sq, baseEntity, join.getString("from"));
            mainTable = join.getString("from");
        }
        String idColumn = baseEntity.getIdentifierField().getColumnName();
        String baseColumn = join == null ? idColumn : join.optString("base_column", idColumn);
        String column = join == null ? idColumn : join.optString("column", idColumn);
        sq.addJoin(new Join(mainTable, table, new String[]{baseColumn}, new String[]{column}, Join.LEFT_JOIN));
    }

    /**
     * Turns the leaf conditions of a rule into criteria over the fields of an entity.
     */
    public class EntityCriteriaRuleConvertor implements RuleConvertor {

        protected final Entity ruleEntity;
        protected final SelectQuery query;
        protected final EntityDOHolder doHolder;

        public EntityCriteriaRuleConvertor(Entity ruleEntity, SelectQuery query, EntityDOHolder doHolder) {
            this.ruleEntity = ruleEntity;
            this.query = query;
            this.doHolder = doHolder;
        }

        public EntityCriteriaRuleConvertor(AbstractEntityHandler handler, Entity ruleEntity, SelectQuery query, EntityDOHolder doHolder) {
            this(ruleEntity, query, doHolder);
        }

        @Override
        public Criteria getCriteria(ConditionalOperator condition) throws Exception {
            String fieldPath = ((Variable) condition.getLeftOperand()).getName();
            // "field:function" compares a date function of the field (e.g. "created_time:year")
            String function = fieldPath.indexOf(':') < 0 ? null : fieldPath.substring(fieldPath.indexOf(':') + 1);
            fieldPath = function == null ? fieldPath : fieldPath.substring(0, fieldPath.indexOf(':'));
            Column column = resolveColumn(ruleEntity, fieldPath, query, false);
            Object value = condition.getRightOperand() == null ? null : ((BaseType) condition.getRightOperand()).getValue();
            value = plainValue(value);
            String[] parts = fieldPath.split("\\.");
            Field field = ruleEntity.getFieldByName(parts[0]);
            field = parts.length > 1 ? field.getRefEntity().getFieldByName(parts[1]) : field;
            Object[] values = value instanceof Object[] ? (Object[]) value : new Object[]{value};
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof String) {
                    values[i] = validateAndTransformSearchString((String) values[i], field);
                }
            }
            value = value instanceof Object[] ? values : values[0];
            if (function != null) {
                column = getFunctionalColumn(field, function);
                if (parts.length > 1 && query != null) {
                    setTableAlias(column, parts[0]);
                }
            }
            if (condition.getCondition() == Operation.Conditions.NOT_BETWEEN && value instanceof Object[] && ((Object[]) value).length == 2) {
                Object[] range = (Object[]) value;
                return new Criteria(column, range[0], QueryConstants.LESS_THAN).or(new Criteria(column, range[1], QueryConstants.GREATER_THAN));
            }
            return new Criteria(column, value, condition.getCondition().getComparator());
        }
    }

    /** Points a column, or the columns inside a function column, at the table alias. */
    protected static void setTableAlias(Column column, String tableAlias) {
        if (column instanceof Function) {
            for (Object argument : ((Function) column).getFunctionArguments()) {
                if (argument instanceof Column) {
                    setTableAlias((Column) argument, tableAlias);
                }
            }
        } else {
            column.setTableAlias(tableAlias);
        }
    }

    /** A date function column of the field (fun: "day", "month", "year" ...); the plain column here. */
    protected Column getFunctionalColumn(Field field, String fun) {
        return Column.getColumn(field.getTableName(), field.getColumnName());
    }

    /** Checks (and may change) a search string for the field it is compared with; unchanged here. */
    protected String validateAndTransformSearchString(String value, Field field) throws SDPAPIException {
        return value;
    }

    /** A rule value as the query takes it: reference objects become their id, arrays become Object[]. */
    protected static Object plainValue(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject && ((JSONObject) value).has("id")) {
            return ((JSONObject) value).get("id");
        }
        if (value instanceof JSONArray) {
            JSONArray arr = (JSONArray) value;
            Object[] values = new Object[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                values[i] = plainValue(arr.get(i));
            }
            return values;
        }
        if (value instanceof List) {
            return plainValue(new JSONArray((List<?>) value));
        }
        return value;
    }
}
