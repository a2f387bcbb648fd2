package com.calvodex.sdpod.v3api.handlerimpl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.validator.AdminEntityValidator;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.DefaultRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;

/**
 * The entity handler's generic part, under DefaultEntityHandler: it dispatches a request (GET of a
 * record or a list, add, update, delete, convenience operations), checks authorisation and runs the
 * entity's validator, converts between beans and DataObjects over the entity metadata, writes
 * through the persistence layer, raises events and calls the history hooks. Failures end as
 * failure messages of the response. The protected methods are hooks the handlers below override.
 */
public class PreDefaultEntityHandler extends AbstractEntityHandler {

    private static final Logger PRE_LOGGER = Logger.getLogger(PreDefaultEntityHandler.class.getName());

    /** History API key to history table column (filled by DefaultEntityHandler). */
    protected Map<String, String> historyColumns = new HashMap<String, String>();

    private volatile DefaultEntityValidator validator;

    public PreDefaultEntityHandler(Entity entity) {
        super(entity);
    }

    // ================================================================ dispatch

    @Override
    public void handleAPICall(APIRequest apiRequest) throws Exception {
        APIRequest outerRequest = APIContext.getAPIRequest();
        APIContext.setAPIrequest(apiRequest);
        try {
            if (!isApiAllowedForCurrentLicense(apiRequest)) {
                throw new SDPAPIException(7001);
            }
            APIResult result = null;
            if (apiRequest.convenienceOperationName != null) {
                result = handleOperation(apiRequest);
            } else if (apiRequest.operation == EntityOperation.GET) {
                if (apiRequest.entityId != null) {
                    result = getEntity(apiRequest.entityId, apiRequest);
                } else if (entity.getEntityType() == Entity.EntityType.SUMMARY && apiRequest.navigationInfo != null) {
                    // a summary is the one record of its parent (e.g. /solutions/5/summary): read as a record
                    result = getEntity(getSummaryId(apiRequest), apiRequest);
                } else {
                    result = new APIResult(getList(getListInfo(apiRequest), apiRequest));
                }
            } else if (apiRequest.operation == EntityOperation.ADD) {
                add(apiRequest);
            } else if (apiRequest.operation == EntityOperation.UPDATE) {
                edit(apiRequest);
            } else if (apiRequest.operation == EntityOperation.DELETE) {
                delete(apiRequest);
            }
            apiRequest.result = result != null ? result : new APIResult(apiRequest.er);
        } catch (SDPAPIException e) {
            handleError(apiRequest, e);
            addFailure(apiRequest, e);
            apiRequest.result = new APIResult(apiRequest.er);
        } catch (Exception e) {
            PRE_LOGGER.log(Level.SEVERE, "v3 request on " + entity.getName() + " failed", e);
            addFailure(apiRequest, e);
            apiRequest.result = new APIResult(apiRequest.er);
        } finally {
            if (outerRequest != null && outerRequest != apiRequest) {
                APIContext.setAPIrequest(outerRequest);
            }
        }
    }

    /**
     * The convenience operations every entity serves: metainfo, allowed_values (of the field named
     * by the operation parameter), history, total_count and get_list. Any other name answers 4007.
     */
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        DefaultOperations operation = DefaultOperations.getOperation(apiRequest.convenienceOperationName);
        if (operation == null) {
            throw new SDPAPIException(4007);
        }
        switch (operation) {
            case METAINFO: {
                checkOperationRoles(apiRequest, "get", null);
                // the answer is {"metainfo": {...}}, as its callers read it
                apiRequest.er = new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse("metainfo");
                apiRequest.er.setData(getMetaInfoFor(apiRequest));
                return new APIResult(apiRequest.er);
            }
            case ALLOWED_VALUES: {
                Field field = apiRequest.convenienceOperationParam == null ? null : entity.getFieldByName(apiRequest.convenienceOperationParam);
                if (field == null || field.getRefEntity() == null) {
                    throw new SDPAPIException(4007);
                }
                PreDefaultEntityHandler refHandler = (PreDefaultEntityHandler) field.getRefEntity().getHandlerInstance();
                AllowedValues values = refHandler.getAllowedValues(entity, field, apiRequest.entityId, null, null, getListInfo(apiRequest));
                return new APIResult(values);
            }
            case HISTORY: {
                if (apiRequest.entityId != null) {
                    EntityBeanObject bean = get(apiRequest.entityId);
                    if (bean == null) {
                        throw new SDPAPIException(4007);
                    }
                    checkOperationRoles(apiRequest, "get", bean);
                }
                return new APIResult(handleHistoryGet(getListInfo(apiRequest), apiRequest.entityId, apiRequest.navigationInfo));
            }
            case TOTAL_COUNT: {
                checkOperationRoles(apiRequest, "get_list", null);
                SelectQuery query = getSelectQueryForList(getListInfo(apiRequest), apiRequest, apiRequest.navigationInfo);
                Field idField = entity.getIdentifierField();
                long count = getTotalCount(query, Column.getColumn(idField.getTableName(), idField.getColumnName()).distinct());
                apiRequest.er.setData(new JSONObject().put("total_count", count));
                return new APIResult(apiRequest.er);
            }
            case GET_LIST:
                return new APIResult(getList(getListInfo(apiRequest), apiRequest));
            case IMAGES:
                // an inline image by its file name: "/api/v3/<path>/_images/<name>.<type>?key=<image token>"
                return new APIResult(InlineImageUtil.getInstance().getInlineImage(entity, apiRequest.convenienceOperationParam,
                        (String) apiRequest.inputData.getParams().get("key"), apiRequest.userId));
            default:
                throw new SDPAPIException(4007);
        }
    }

    private void checkOperationRoles(APIRequest apiRequest, String operationName, EntityBeanObject bean) throws Exception {
        Operation operation = entity.getOperation(operationName);
        AuthInfo info = new AuthInfo(entity, EntityOperation.GET, bean);
        info.parentInfo = apiRequest.navigationInfo;
        if (!isAuthorized(info, operation == null ? null : operation.getRoles(), bean, apiRequest)) {
            throw new SDPAPIException(4002);
        }
    }

    /** The roles of an operation of the entity (null: anyone). */
    protected JSONArray getRolesFor(String operationName) {
        Operation operation = entity.getOperation(operationName);
        return operation == null ? null : operation.getRoles();
    }

    /** A failure message for the exception on the request's response. */
    protected void addFailure(APIRequest apiRequest, Exception e) {
        EntityMessages messages = new EntityMessages(apiRequest.entityId);
        messages.addFailure(e);
        apiRequest.er.addMessages(messages);
    }

    private void addSuccess(APIRequest apiRequest, Long id) {
        apiRequest.er.addMessages(new EntityMessages(id));
    }

    /** Called when the request fails with an API error, before the failure is recorded. */
    protected void handleError(APIRequest apiRequest, SDPAPIException exception) {
    }

    /** False answers 7001: the entity is not part of the current licence. */
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
        return true;
    }

    // ================================================================ reads

    /** The record as the response's data, after the GET authorisation (4007 unknown, 4002 refused). */
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        try {
            EntityBeanObject bean = get(id);
            if (bean == null) {
                throw new SDPAPIException(4007);
            }
            AuthInfo info = new AuthInfo(entity, EntityOperation.GET, bean);
            info.parentInfo = apiRequest.navigationInfo;
            apiRequest.authInfo = info;
            if (!isAuthorized(info, getRolesFor("get"), bean, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            apiRequest.er.setData(bean);
            addSuccess(apiRequest, id);
            if (!apiRequest.isInternalCall()) {
                handleRecentItem(apiRequest, bean);
            }
        } catch (Exception e) {
            if (!(e instanceof SDPAPIException)) {
                PRE_LOGGER.log(Level.SEVERE, "GET " + entity.getName() + " " + id + " failed", e);
            }
            addFailure(apiRequest, e);
        }
        return new APIResult(apiRequest.er);
    }

    /** The id of the summary record of the URL's parent; 4007 when the parent has none. */
    private Long getSummaryId(APIRequest apiRequest) throws Exception {
        SelectQuery query = getSelectQueryForList(getListInfo(apiRequest), apiRequest, apiRequest.navigationInfo);
        Field idField = entity.getIdentifierField();
        DataObject dobj = DataAccess.get(query);
        if (!dobj.containsTable(idField.getTableName())) {
            throw new SDPAPIException(4007);
        }
        return (Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
    }

    /** Called after a record was read for a caller (recent items); nothing here. */
    public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
    }

    /** The record of that id as a bean, or null when there is none. */
    public EntityBeanObject get(Long id) throws Exception {
        DataObject dobj = getEntityDO(id);
        return get(id, dobj);
    }

    /** The bean of a record already read. */
    public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
        if (dobj == null || dobj.isEmpty() || !dobj.containsTable(entity.getTable())) {
            return null;
        }
        return convertToJSON(APIContext.getAPIRequest(), dobj);
    }

    /** The rows of the record of that id (the entity's tables and its collection fields). */
    public DataObject getEntityDO(Long id) throws Exception {
        SelectQuery query = getSelectQueryForEntityGet(id);
        DataObject dobj = DataAccess.get(query);
        if (!dobj.isEmpty()) {
            fillDOForCollectionFields(dobj, id);
            fillDOForUDFFields(dobj, id);
        }
        return dobj;
    }

    /** Adds the record's rows of its additional fields' tables to the DataObject, as rows read (the history diff's old values). */
    private void fillDOForUDFFields(DataObject dobj, Long id) throws Exception {
        for (Field holder : entity.getFields()) {
            if (!holder.isUDFFieldHolder()) {
                continue;
            }
            // each table once: a record without a row there leaves the DataObject without that table
            for (String table : UDFValueHandler.getDynamicFields(holder).values().stream().map(Field::getTableName).distinct().toArray(String[]::new)) {
                if (!dobj.containsTable(table) && MetaDataUtil.getTableDefinitionByName(table) != null) {
                    dobj.append(DataAccess.get(table, new Criteria(Column.getColumn(table, udfKey(holder)), id, QueryConstants.EQUAL)));
                }
            }
        }
    }

    /** The column of a UDF holder's tables that holds the record's id: the holder's udf_template_table_pk, else the id column. */
    private String udfKey(Field holder) {
        return holder.getUdfTemplateTablePK() != null ? holder.getUdfTemplateTablePK() : entity.getIdentifierField().getColumnName();
    }

    /** The query for one record: the entity's columns and tables, by id, within the entity's scope. */
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTable()));
        addSelectColumnsToSelectQuery(query, new ListInfo());
        for (Field field : entity.getFields()) {
            if (field.saveAsAttachment()) {
                // the id of the field's content file (AttachmentAPIUtil.moveContentToFile)
                query.addSelectColumn(Column.getColumn(field.getTableName(), field.getAttachmetColumnName(), field.getTableName() + "." + field.getAttachmetColumnName()));
            }
        }
        Field idField = entity.getIdentifierField();
        query.setCriteria(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL));
        applyEntityScope(query);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && apiRequest.entity == entity) {
            applyScopingRulesForSelectQuery(query, apiRequest);
        }
        return query;
    }

    /**
     * Adds the rows of the mapping tables of collection fields ({mapping_table, parent_column}) to the DataObject,
     * as rows read (appended, not pending inserts: an edit writing the DataObject again must not add them twice).
     */
    protected void fillDOForCollectionFields(DataObject dobj, Long id) throws Exception {
        for (Field field : entity.getFields()) {
            JSONObject mapping = mappingOf(field);
            if (!(field.isCollection() || isMappedReference(field)) || mapping == null || dobj.containsTable(mapping.getString("mapping_table"))) {
                continue;
            }
            DataObject rows = DataAccess.get(mapping.getString("mapping_table"),
                    new Criteria(Column.getColumn(mapping.getString("mapping_table"), mapping.getString("parent_column")), id, QueryConstants.EQUAL));
            dobj.append(rows);
        }
    }

    /**
     * A single reference kept in a mapping table rather than a column (udf_field.module: the one module of a field,
     * in EntityFieldMapping).
     */
    private static boolean isMappedReference(Field field) {
        return !field.isCollection() && field.getColumnName() == null && !field.isStandaloneCRUD() && field.getRefEntity() != null
                && mappingOf(field) != null;
    }

    private static JSONObject mappingOf(Field field) {
        JSONObject meta = fieldMeta(field);
        return meta != null && meta.has("mapping_table") ? meta : null;
    }

    private static JSONObject fieldMeta(Field field) {
        Entity owner = field.getEntity();
        if (owner == null || owner.getMeta().optJSONArray("fields") == null) {
            return null;
        }
        JSONArray fields = owner.getMeta().getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (field.getName().equals(fields.getJSONObject(i).optString("name"))) {
                return fields.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The record's partial data: its id and the primary field (the form a reference takes), or
     * null when the record does not exist.
     */
    public EntityBeanObject getPartialData(Long id) throws Exception {
        Field idField = entity.getIdentifierField();
        Field primary = getPrimaryField(entity);
        Criteria criteria = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL);
        JSONArray rows = readPartialData(criteria, primary);
        return rows.isEmpty() ? null : (EntityBeanObject) rows.get(0);
    }

    /** Partial data (id, primary field and an internal_name of the main table) of the records matching the criteria on the main table. */
    protected JSONArray readPartialData(Criteria criteria, Field primary) throws Exception {
        Field idField = entity.getIdentifierField();
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTable()));
        query.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
        if (primary != null && primary != idField && primary.getColumnName() != null && !primary.isCollection()) {
            ensureTableJoined(query, entity, primary.getTableName());
            // a joined table's whole row, so that its join column relates it to the main row
            query.addSelectColumn(Column.getColumn(primary.getTableName(), primary.getTableName().equalsIgnoreCase(entity.getTable()) ? primary.getColumnName() : "*"));
        }
        // A status (entity_status) names its state by internal_name as well (UDFHandler reads a field's status.internal_name).
        Field internalName = entity.getFieldByName("internal_name");
        if (internalName != null && !entity.getTable().equalsIgnoreCase(internalName.getTableName())) {
            internalName = null;
        }
        if (internalName != null) {
            query.addSelectColumn(Column.getColumn(internalName.getTableName(), internalName.getColumnName()));
        }
        query.setCriteria(criteria);
        DataObject dobj = DataAccess.get(query);
        JSONArray result = new JSONArray();
        Iterator<Row> it = dobj.getRows(entity.getTable());
        while (it.hasNext()) {
            Row row = it.next();
            EntityBeanObject bean = entity.getNewBeanObject();
            Object idValue = row.get(idField.getColumnName());
            bean.put("id", idValue);
            if (primary != null && primary != idField && primary.getColumnName() != null && !primary.isCollection()) {
                Row primaryRow = primary.getTableName().equalsIgnoreCase(entity.getTable()) ? row : dobj.getRow(primary.getTableName(), row);
                Object value = primaryRow == null ? null : primaryRow.get(primary.getColumnName());
                bean.put(primary.getName(), value == null ? JSONObject.NULL : value);
            }
            if (internalName != null) {
                bean.put(internalName.getName(), row.get(internalName.getColumnName()));
            }
            result.put(bean);
        }
        return result;
    }

    /** The first record that the rule matches, or null. */
    public EntityBeanObject searchAndGet(Rule rule) throws Exception {
        Field idField = entity.getIdentifierField();
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTable()));
        query.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
        query.setCriteria(getCriteria(rule, query));
        query.setRange(new Range(1, 1));
        DataObject dobj = DataAccess.get(query);
        if (dobj.isEmpty()) {
            return null;
        }
        Object id = dobj.getFirstValue(entity.getTable(), idField.getColumnName());
        return get(((Number) id).longValue());
    }

    /** The criteria of a rule over this entity's fields, joining what it needs into the query. */
    public Criteria getCriteria(Rule rule, SelectQuery query) throws Exception {
        return rule.getAsCriteria(new EntityCriteriaRuleConvertor(entity, query, null));
    }

    // ================================================================ lists

    /** The list info of the request (an empty one when none was given). */
    protected ListInfo getListInfo(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData != null && apiRequest.inputData.listInfoObj != null ? apiRequest.inputData.listInfoObj : new ListInfo();
        return modifyListInfo(listInfo, apiRequest, entity.getName());
    }

    /** Hook to adjust the list info before the list is read. */
    protected ListInfo modifyListInfo(ListInfo listInfo, APIRequest apiRequest, String module) throws Exception {
        return listInfo;
    }

    /** The records of the list: criteria, scope, sort and the page asked for. */
    public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
        AuthInfo info = new AuthInfo(entity, EntityOperation.GET, null);
        info.parentInfo = apiRequest.navigationInfo;
        if (apiRequest.authInfo == null) {
            apiRequest.authInfo = info;
        }
        if (!isAuthorized(info, getRolesFor("get_list"), null, apiRequest)) {
            throw new SDPAPIException(4002);
        }
        SelectQuery query = getSelectQueryForList(input, apiRequest, apiRequest.navigationInfo);
        SelectQuery pageQuery = (SelectQuery) ((SelectQueryImpl) query).clone();
        pageQuery.setRange(getRange(input, true));
        DataObject dobj = DataAccess.get(pageQuery);
        Field idField = entity.getIdentifierField();
        List<Long> ids = new ArrayList<Long>();
        Iterator<Row> it = dobj.getRows(entity.getTable());
        while (it.hasNext()) {
            Object id = it.next().get(idField.getColumnName());
            if (id != null && !ids.contains(((Number) id).longValue())) {
                ids.add(((Number) id).longValue());
            }
        }
        int rowCount = input.getRowCount();
        boolean hasMore = rowCount > 0 && ids.size() > rowCount;
        if (hasMore) {
            ids = ids.subList(0, rowCount);
        }
        JSONArray records = new JSONArray();
        List<String> required = input.getRequiredFields();
        for (Long id : ids) {
            EntityBeanObject bean = get(id);
            if (bean == null) {
                continue;
            }
            if (required != null && !required.isEmpty()) {
                EntityBeanObject slim = entity.getNewBeanObject();
                slim.put("id", bean.opt("id"));
                for (String name : required) {
                    if (bean.has(name)) {
                        slim.put(name, bean.get(name));
                    }
                }
                bean = slim;
            }
            records.put(bean);
        }
        ListResponse response = new ListResponse(entity.getPluralName(), records, input, new EntityMessages(), records.length(), hasMore);
        if (input.getTotalCount()) {
            response.setTotalCount(getTotalCount(query, Column.getColumn(idField.getTableName(), idField.getColumnName()).distinct()));
        }
        return response;
    }

    /** The list query: the entity's columns, the search/filter/global-search criteria, the parent's records only, the scope and the sort. */
    public SelectQuery getSelectQueryForList(ListInfo input, APIRequest apiRequest, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTable()));
        addSelectColumnsToSelectQuery(query, input);
        Criteria criteria = null;
        criteria = merge(criteria, getSearchCriteria(input, query));
        criteria = merge(criteria, getFilterCriteria(query, input, navigationInfo));
        criteria = merge(criteria, getGlobalSearchCriteria(input, query));
        criteria = merge(criteria, getParentCriteria(navigationInfo, query));
        criteria = merge(criteria, query.getCriteria());
        query.setCriteria(criteria);
        applyEntityScope(query);
        if (apiRequest != null) {
            applyScopingRulesForSelectQuery(query, apiRequest);
        }
        addSortColumns(input, query);
        return modifyListQuery(input, query, apiRequest);
    }

    private static Criteria merge(Criteria left, Criteria right) {
        if (left == null) {
            return right;
        }
        return right == null || right == left ? left : left.and(right);
    }

    /** Records of a sub-entity list belong to the parent of the URL (the ref field's parent column). */
    private Criteria getParentCriteria(NavigationInfo navigationInfo, SelectQuery query) {
        if (navigationInfo == null || navigationInfo.getParentId() == null || navigationInfo.getRefField() == null) {
            return null;
        }
        JSONObject mapping = mappingOf(navigationInfo.getRefField());
        if (mapping == null) {
            return null;
        }
        String table = mapping.getString("mapping_table");
        if (!table.equalsIgnoreCase(entity.getTable())) {
            Field idField = entity.getIdentifierField();
            if (!hasTable(query, table)) {
                query.addJoin(new Join(entity.getTable(), table, new String[]{idField.getColumnName()},
                        new String[]{mapping.getString("child_column")}, Join.INNER_JOIN));
            }
        }
        return new Criteria(Column.getColumn(table, mapping.getString("parent_column")), navigationInfo.getParentId(), QueryConstants.EQUAL);
    }

    private void addSortColumns(ListInfo input, SelectQuery query) throws Exception {
        String sortField = input.getSortField();
        // sort_fields ([{field, order}], as the reports send it) takes precedence over sort_field
        JSONArray sortFields = input.getSortFields();
        for (int index = 0; sortFields != null && index < sortFields.length(); index++) {
            JSONObject sortJSON = sortFields.getJSONObject(index);
            String name = sortJSON.getString("field");
            if (entity.getFieldByName(name.split("\\.")[0]) == null) {
                throw new SDPAPIException(4001, "list_info.sort_fields");
            }
            query.addSortColumn(new SortColumn(getColumn(name, query), !"desc".equalsIgnoreCase(sortJSON.optString("order"))));
        }
        if (sortFields == null && sortField != null && !sortField.isEmpty()) {
            Field field = entity.getFieldByName(sortField.split("\\.")[0]);
            if (field == null) {
                throw new SDPAPIException(4001, "list_info.sort_field");
            }
            query.addSortColumn(new SortColumn(getColumn(sortField, query), input.isAscending()));
        }
        Field idField = entity.getIdentifierField();
        query.addSortColumn(new SortColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()), sortField == null || input.isAscending()));
    }

    /** The criteria of the list's search rule (search_criteria). */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Rule rule = input.getSearchRule();
        return rule == null ? null : getCriteria(rule, sq);
    }

    /**
     * The criteria of the saved filter or view the list names (filter_by, a JSON {id | name} or a plain name, as
     * getCriteriaForFilter resolves it: saved criteria or dynamic ones), and the range criteria of the request or
     * of that filter or view (getRangeCriteria). A filter that does not resolve answers 4001 list_info.filter_by.
     */
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        try {
            JSONObject filterBy = null;
            if (input.getFilterBy() != null) {
                try {
                    filterBy = new JSONObject(input.getFilterBy());
                } catch (JSONException e) {
                    filterBy = new JSONObject().put("name", input.getFilterBy());
                }
            }
            // without filter_by only a request can hand over a filter's criteria
            Object filter = filterBy == null && APIContext.getAPIRequest() == null ? null : getCriteriaForFilter(filterBy, entity.getName());
            Criteria criteria = filter instanceof Criteria ? (Criteria) filter : null;
            if (filter instanceof JSONArray) {
                criteria = CustomFilterUtil.getInstance().getFilterCriteria(entity.getName(), (JSONArray) filter, sq);
            } else if (filter instanceof JSONObject) {
                criteria = getCriteria(RuleParser.getRule((JSONObject) filter), sq);
            }
            return merge(criteria, getRangeCriteria(sq, input, entity.getName()));
        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            PRE_LOGGER.log(Level.FINE, "filter_by of " + entity.getName() + " not resolved", e);
            throw new SDPAPIException(4001, "list_info.filter_by");
        }
    }

    /** The saved criteria (JSONArray), dynamic criteria or Criteria of a filter_by of the module; none here. */
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        return null;
    }

    /** The range criteria of the list (range_criteria, or of the filter or view selected); none here. */
    protected Criteria getRangeCriteria(SelectQuery sq, ListInfo input, String module) throws Exception {
        return null;
    }

    /** The criteria of a global search string: a case-free match on the primary field. */
    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        String search = input.getGlobalSearchString();
        Field primary = getPrimaryField(entity);
        if (search == null || search.isEmpty() || primary == null || primary.getColumnName() == null || primary.isCollection()) {
            return null;
        }
        return new Criteria(getColumn(primary.getName(), query), search, QueryConstants.CONTAINS, false);
    }

    /** Hook to change the list query last. */
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        return query;
    }

    /** The page of the list; one row more when oneExtraRow, to tell whether more rows follow. */
    protected Range getRange(ListInfo input, boolean oneExtraRow) {
        int rowCount = input.getRowCount();
        return new Range(Math.max(1, input.getStartIndex()), rowCount <= 0 ? 0 : rowCount + (oneExtraRow ? 1 : 0));
    }

    /** The number of distinct values of the column over the query's tables and criteria. */
    protected long getTotalCount(SelectQuery query, Column column) throws Exception {
        SelectQuery countQuery = new SelectQueryImpl(query.getTableList().get(0));
        for (Join join : query.getJoins()) {
            countQuery.addJoin(join);
        }
        countQuery.setCriteria(query.getCriteria());
        countQuery.addSelectColumn(column.count());
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                DataSet dataSet = RelationalAPI.getInstance().executeQuery(countQuery, connection)) {
            Long value = dataSet.next() ? dataSet.getAsLong(1) : null;
            return value == null ? 0L : value;
        }
    }

    /**
     * Adds every column of the entity's own fields (joining their tables) to the query, each aliased by its field
     * name, as the export readers of the list query (parseExportSelectQuery) read them.
     */
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        Field idField = entity.getIdentifierField();
        Column idColumn = Column.getColumn(idField.getTableName(), idField.getColumnName(), idField.getName());
        if (!query.getSelectColumns().contains(idColumn)) {
            query.addSelectColumn(idColumn);
        }
        for (Field field : entity.getFields()) {
            if (field.getColumnName() == null || field.isCollection() || field.isDummyColumn() || field.isDynamicField()) {
                continue;
            }
            addColumnInSelectQuery(query, field);
        }
    }

    /**
     * Adds the field's column, aliased by the field name, (and its table's join) to the query. The join column of
     * another table is aliased "<table>.<column>", which names no field, so the export drops it.
     */
    protected void addColumnInSelectQuery(SelectQuery query, Field field) {
        addJoinToQuery(query, field);
        Column column = Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
        if (!query.getSelectColumns().contains(column)) {
            query.addSelectColumn(column);
        }
        if (!field.getTableName().equalsIgnoreCase(entity.getTable())) {
            JSONObject joins = entity.getMeta().optJSONObject("joins");
            JSONObject join = joins == null ? null : joins.optJSONObject(field.getTableName());
            String joinColumn = join == null ? entity.getIdentifierField().getColumnName() : join.optString("column", entity.getIdentifierField().getColumnName());
            Column joined = Column.getColumn(field.getTableName(), joinColumn, field.getTableName() + "." + joinColumn);
            if (!query.getSelectColumns().contains(joined)) {
                query.addSelectColumn(joined);
            }
        }
    }

    /** A query over the referred entity's main table within that entity's scope, for sub-queries (no select columns). */
    protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws SDPAPIException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(refEntity.getTable()));
        ((PreDefaultEntityHandler) refEntity.getHandlerInstance()).applyEntityScope(query);
        return query;
    }

    /** Joins the table of the field into the query. */
    public void addJoinToQuery(SelectQuery query, Field field) {
        ensureTableJoined(query, entity, field.getTableName());
    }

    /**
     * Adds the id and primary field of the entity a field refers to, joined as "field_Table" (the
     * field's name and the referred table), to the query (columns aliased "field.id" and "field.primary").
     */
    public void addPartialDataColumnsForRefEntity(SelectQuery query, Entity refEntity, Field joinField) {
        if (refEntity == null || joinField.getColumnName() == null) {
            throw new IllegalArgumentException("No reference join for " + joinField.getName());
        }
        Field refId = refEntity.getIdentifierField();
        String alias = joinField.getName();
        String tableAlias = alias + "_" + refEntity.getTable();
        if (!hasTable(query, tableAlias)) {
            if (!hasTable(query, joinField.getTableName())) {
                throw new IllegalArgumentException("Table " + joinField.getTableName() + " is not joined");
            }
            query.addJoin(new Join(joinField.getTableName(), refEntity.getTable(), new String[]{joinField.getColumnName()},
                    new String[]{refId.getColumnName()}, joinField.getTableName(), tableAlias, Join.LEFT_JOIN));
        }
        query.addSelectColumn(Column.getColumn(tableAlias, refId.getColumnName(), alias + ".id"));
        Field primary = getPrimaryField(refEntity);
        if (primary != null && primary != refId && primary.getColumnName() != null && primary.getTableName().equalsIgnoreCase(refEntity.getTable())) {
            query.addSelectColumn(Column.getColumn(tableAlias, primary.getColumnName(), alias + "." + primary.getName()));
        }
    }

    /** Restricts a query to the records the entity serves at all; nothing here. */
    public void applyEntityScope(SelectQuery query) {
    }

    /** Restricts a query by the request (e.g. the parent module); nothing here. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }

    /** Hook for criteria a field adds to its own search criteria; the criteria unchanged here. */
    protected Criteria getAddtionalCriteria(Criteria criteria, Field field) {
        return criteria;
    }

    /** The column of the referring entity's table that holds the reference of the field. */
    public String getReferringColumnName(Field refField) throws Exception {
        JSONObject mapping = mappingOf(refField);
        return mapping != null ? mapping.getString("child_column") : refField.getColumnName();
    }

    /** Hook to change the navigation of a list request. */
    protected NavigationInfo modifyNavigationInfo(APIRequest apiRequest, NavigationInfo navigationInfo) {
        return navigationInfo;
    }

    /** Hook to change the query of the partial data of referred records. */
    protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception {
        Field idField = entity.getIdentifierField();
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTable()));
        query.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
        if (partialFieldsRequired != null) {
            for (String name : partialFieldsRequired) {
                Field field = entity.getFieldByName(name);
                if (field != null && field.getColumnName() != null && !field.isCollection()) {
                    addColumnInSelectQuery(query, field);
                }
            }
        }
        return query;
    }

    /** Hook to narrow the fields_required of a list. */
    protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
        return fieldsRequired;
    }

    /** Drops the names that are no field of the entity; true when any was dropped. */
    protected boolean removeInvalidFieldsFromFieldsRequired(List<String> fieldsRequired) {
        return fieldsRequired != null && fieldsRequired.removeIf(name -> entity.getFieldByName(name.split("\\.")[0]) == null);
    }

    // ================================================================ metainfo

    /** The metainfo of the entity: its name, plural name and the fields it lists. */
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = new JSONObject();
        metaInfo.put("name", entity.getName());
        metaInfo.put("plural_name", entity.getPluralName());
        metaInfo.put("display_name", entity.getDisplayValue());
        JSONObject fields = new JSONObject();
        InputData inputData = apiRequest == null ? null : apiRequest.inputData;
        NavigationInfo parentInfo = apiRequest == null ? null : apiRequest.navigationInfo;
        for (Field field : entity.getFields()) {
            if (field.isInternal() || !includeFieldInMetainfo(field, inputData, parentInfo)) {
                continue;
            }
            JSONObject fieldInfo = field.getMetaInfo(entity.getPath() + "/", inputData);
            if (field.isUDFFieldHolder()) {
                JSONObject udfFields = new JSONObject();
                for (Field udfField : UDFValueHandler.getDynamicFields(field).values()) {
                    udfFields.put(udfField.getName(), udfField.getMetaInfo(entity.getPath() + "/", inputData));
                }
                fieldInfo.put("fields", udfFields);
            }
            Entity ref = field.getRefEntity();
            if (ref != null && field.isStandaloneCRUD()) {
                JSONObject children = new JSONObject();
                for (Field child : ref.getFields()) {
                    if (!child.isInternal() && includeChildFields(field, child, inputData)) {
                        children.put(child.getName(), child.getMetaInfo(ref.getPath() + "/", inputData));
                    }
                }
                fieldInfo.put("fields", children);
            }
            fields.put(field.getName(), fieldInfo);
        }
        metaInfo.put("fields", fields);
        return metaInfo;
    }

    /** Whether metainfo lists the field; every field here. */
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        return true;
    }

    /** Whether metainfo lists the child field of a sub-entity field; every field here. */
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        return true;
    }

    // ================================================================ allowed values

    /** The fields whose allowed values a metainfo with allowed values lists; none here. */
    protected String[] getFieldsForAllowedValues() {
        return new String[0];
    }

    /**
     * The allowed values of a referring field: this entity's records (partial data) within the
     * allowed-values criteria, paged by the list info.
     */
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ListInfo listInfo) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, listInfo, apiRequest);
        Criteria criteria = merge(query.getCriteria(), getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId,
                thisEntityData instanceof JSONObject ? (JSONObject) thisEntityData : null, currentValueInDB instanceof Long ? (Long) currentValueInDB : null, apiRequest));
        query.setCriteria(criteria);
        ListInfo input = listInfo == null ? new ListInfo() : listInfo;
        query.setRange(getRange(input, false));
        DataObject dobj = DataAccess.get(query);
        Field idField = entity.getIdentifierField();
        Field primary = getPrimaryField(entity);
        JSONArray values = new JSONArray();
        Iterator<Row> it = dobj.getRows(entity.getTable());
        while (it.hasNext()) {
            Row row = it.next();
            JSONObject value = new JSONObject().put("id", row.get(idField.getColumnName()));
            if (primary != null && primary != idField && primary.getTableName().equalsIgnoreCase(entity.getTable()) && primary.getColumnName() != null) {
                Object name = row.get(primary.getColumnName());
                value.put(primary.getName(), name == null ? JSONObject.NULL : name);
            }
            values.put(value);
        }
        return new AllowedValues(referringField == null ? entity.getName() : referringField.getName(), values);
    }

    /** The query of the allowed values (the records with their primary field, sorted by it). */
    public SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, ListInfo listInfo, APIRequest apiRequest) throws Exception {
        Field primary = getPrimaryField(entity);
        List<String> required = new ArrayList<String>();
        if (primary != null) {
            required.add(primary.getName());
        }
        SelectQuery query = getSelectQueryForPartialData(referringEntity, referringField, required);
        Criteria search = listInfo == null ? null : getSearchCriteria(listInfo, query);
        query.setCriteria(merge(query.getCriteria(), search));
        applyEntityScope(query);
        if (primary != null && primary.getColumnName() != null && !primary.isCollection()) {
            query.addSortColumn(new SortColumn(Column.getColumn(primary.getTableName(), primary.getColumnName()), true));
        }
        return query;
    }

    /** The criteria the referring field puts on this entity's records; the field's own criteria (a DynamicField's rule) are applied by DefaultEntityHandler. */
    public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception {
        Field inactive = inactiveFieldOf(entity);
        if (inactive == null) {
            return null;
        }
        Criteria criteria = getInActiveFieldCriteria(inactive);
        if (currentValueInDB != null) {
            Field idField = entity.getIdentifierField();
            criteria = criteria.or(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), currentValueInDB, QueryConstants.EQUAL));
        }
        return criteria;
    }

    /** The allowed-values criteria of a collection field (its current values stay allowed). */
    public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Field inactive = inactiveFieldOf(entity);
        if (inactive == null) {
            return null;
        }
        Criteria criteria = getInActiveFieldCriteria(inactive);
        if (currentValueInDB != null && !currentValueInDB.isEmpty()) {
            Field idField = entity.getIdentifierField();
            criteria = criteria.or(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), currentValueInDB.toArray(), QueryConstants.IN));
        }
        return criteria;
    }

    private static Field inactiveFieldOf(Entity e) {
        String name = e.getMeta().optString("inactive_field", null);
        return name == null ? null : e.getFieldByName(name);
    }

    /** The criteria on the referred entity for a dependant field's input; none here. */
    protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field refEntityField, Field dependantField) throws Exception {
        return null;
    }

    /**
     * One allowed value: the referred record if the referring field may hold it (4007 when it does
     * not exist, 4002 when it is not allowed).
     */
    protected APIResult getAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest) throws Exception {
        DataObject dobj = getEntityDOForAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
        EntityBeanObject bean = get(referredEntityId, dobj);
        if (bean == null) {
            throw new SDPAPIException(4007);
        }
        apiRequest.er.setData(bean);
        addSuccess(apiRequest, referredEntityId);
        return new APIResult(apiRequest.er);
    }

    /** The referred record's rows under the allowed-values criteria. */
    public DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValueInDB, APIRequest apiRequest) throws Exception {
        SelectQuery query = getSelectQueryForEntityGet(referredEntityId);
        query.setCriteria(merge(query.getCriteria(), getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject) null,
                currentValueInDB instanceof Long ? (Long) currentValueInDB : null, apiRequest)));
        return DataAccess.get(query);
    }

    /**
     * The id of the referred record a bean names (by id, or by its primary field), checked against
     * the allowed values: 4007 when there is no such record, 4002 when it is not allowed.
     */
    public Long checkAllowedValueAndGetID(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB) throws Exception {
        Field idField = entity.getIdentifierField();
        Criteria criteria;
        if (thisEntityJSON.has("id") && !thisEntityJSON.isNull("id")) {
            Long givenId;
            try {
                givenId = Long.valueOf(thisEntityJSON.get("id").toString());
            } catch (NumberFormatException ex) {
                throw new SDPAPIException(4001, referringField == null ? entity.getName() : referringField.getName());
            }
            criteria = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), givenId, QueryConstants.EQUAL);
        } else {
            Field primary = getPrimaryField(entity);
            if (primary == null || !thisEntityJSON.has(primary.getName())) {
                throw new SDPAPIException(4001, referringField == null ? entity.getName() : referringField.getName());
            }
            criteria = new Criteria(Column.getColumn(primary.getTableName(), primary.getColumnName()), thisEntityJSON.get(primary.getName()), QueryConstants.EQUAL, false);
        }
        JSONArray found = readPartialData(criteria, null);
        if (found.isEmpty()) {
            throw new SDPAPIException(4007, referringField == null ? entity.getName() : referringField.getName());
        }
        Long id = ((EntityBeanObject) found.get(0)).getId();
        Criteria allowed = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, APIContext.getAPIRequest());
        if (allowed != null && readPartialData(criteria.and(allowed), null).isEmpty()) {
            throw new SDPAPIException(4002, referringField == null ? entity.getName() : referringField.getName());
        }
        return id;
    }

    // ================================================================ writes

    /** Adds the record of the request: authorisation, validation, conversion, write, history, events. */
    public void add(APIRequest apiRequest) {
        try {
            EntityBeanObject bean = apiRequest.inputData == null ? null : apiRequest.inputData.getCurrentBeanObject();
            if (bean == null) {
                throw new SDPAPIException(4012, entity.getName());
            }
            AuthInfo info = new AuthInfo(entity, EntityOperation.ADD, null);
            info.parentInfo = apiRequest.navigationInfo;
            apiRequest.authInfo = info;
            if (!isAuthorized(info, getRolesFor("add"), bean, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            Map<String, FieldDiff> diff = runValidator(null, bean, new LinkedHashMap<String, FieldDiff>(), apiRequest);
            DataObject dobj = convertToDO(apiRequest);
            DataAccess.update(dobj);
            Long id = idOf(dobj);
            writeCollectionFields(bean, id);
            if (apiRequest.navigationInfo != null) {
                addMappingRowsForSubEntity(apiRequest.navigationInfo, entity, dobj, id, EntityOperation.ADD);
            }
            if (!handlesHTMLContentItself()) {
                handleHTMLContent(bean, dobj, apiRequest, diff);
            }
            EntityBeanObject newBean = get(id);
            addHistoryForOperation(id, "add", null, dobj, null, apiRequest.navigationInfo, null, newBean);
            DataAccess.update(dobj);
            invalidateETags();
            apiRequest.er.setData(newBean);
            addSuccess(apiRequest, id);
            raiseEvent(apiRequest, new EntityEvent(apiRequest, null, newBean, null, EventType.ADD));
            if (entity.isSysLogEnabled()) {
                populateSystemLog(newBean, EntityOperation.ADD, null);
            }
        } catch (Exception e) {
            logUnexpected("add", e);
            if (e instanceof SDPAPIException) {
                handleError(apiRequest, (SDPAPIException) e);
            }
            addFailure(apiRequest, e);
        }
    }

    /** Updates the record of the request: the old record, authorisation, validation over the diff, write, history, events. */
    public void edit(APIRequest apiRequest) {
        try {
            Long id = apiRequest.entityId != null ? apiRequest.entityId : apiRequest.inputData.getCurrentEntityID();
            if (id == null) {
                throw new SDPAPIException(4012, "id");
            }
            EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
            if (bean == null) {
                throw new SDPAPIException(4012, entity.getName());
            }
            DataObject oldDO = getEntityDO(id);
            EntityBeanObject oldBean = get(id, oldDO);
            if (oldBean == null) {
                throw new SDPAPIException(4007);
            }
            AuthInfo info = new AuthInfo(entity, EntityOperation.UPDATE, oldBean);
            info.parentInfo = apiRequest.navigationInfo;
            apiRequest.authInfo = info;
            if (!isAuthorized(info, getRolesFor("update"), oldBean, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            if (!bean.has("id")) {
                bean.put("id", id);
            }
            Map<String, FieldDiff> diff = runValidator(oldBean, bean, null, apiRequest);
            DataObject newDO = (DataObject) oldDO.clone();
            updateDOForEdit(apiRequest, newDO);
            if (!handlesHTMLContentItself()) {
                handleHTMLContent(bean, newDO, apiRequest, diff);
            }
            DataAccess.update(newDO);
            writeCollectionFields(bean, id);
            EntityBeanObject newBean = get(id);
            addHistoryForOperation(id, "edit", null, newDO, oldDO, apiRequest.navigationInfo, oldBean, newBean);
            DataAccess.update(newDO);
            invalidateETags();
            apiRequest.er.setData(newBean);
            addSuccess(apiRequest, id);
            raiseEvent(apiRequest, new EntityEvent(apiRequest, oldBean, newBean, diff, EventType.UPDATE));
            if (entity.isSysLogEnabled()) {
                populateSystemLog(newBean, EntityOperation.UPDATE, diff);
            }
        } catch (Exception e) {
            logUnexpected("update", e);
            if (e instanceof SDPAPIException) {
                handleError(apiRequest, (SDPAPIException) e);
            }
            addFailure(apiRequest, e);
        }
    }

    /**
     * Deletes the record of the request (or the ids of a bulk delete): per id the authorisation and
     * then, with the transient value field_status, a retire (markAsDeleted for "retired") or a soft
     * delete; otherwise handleDelete. Each id gets its own message.
     */
    public void delete(APIRequest apiRequest) {
        Long[] ids = apiRequest.entityId != null ? new Long[]{apiRequest.entityId}
                : apiRequest.inputData == null ? null : apiRequest.inputData.getEntityIDs();
        if (ids == null || ids.length == 0) {
            addFailure(apiRequest, new SDPAPIException(4012, "id"));
            return;
        }
        for (Long id : ids) {
            try {
                DataObject dobj = getEntityDO(id);
                EntityBeanObject bean = get(id, dobj);
                if (bean == null) {
                    throw new SDPAPIException(4007);
                }
                AuthInfo info = new AuthInfo(entity, EntityOperation.DELETE, bean);
                info.parentInfo = apiRequest.navigationInfo;
                apiRequest.authInfo = info;
                if (!isAuthorized(info, getRolesFor("delete"), bean, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                Object status = apiRequest.getTransientValue("field_status");
                if ("retired".equals(status)) {
                    List<APIRequest> requests = new ArrayList<APIRequest>();
                    requests.add(apiRequest);
                    markAsDeleted(entity, new Long[]{id}, requests);
                } else if (status != null) {
                    handleSoftDelete(dobj, bean, id, apiRequest.navigationInfo);
                } else {
                    addHistoryForOperation(id, "delete", null, dobj, null, apiRequest.navigationInfo, bean, null);
                    handleDelete(dobj, apiRequest, bean);
                    DataAccess.update(dobj);
                    raiseEvent(apiRequest, new EntityEvent(apiRequest, bean, null, null, EventType.DELETE));
                }
                invalidateETags();
                apiRequest.er.addMessages(new EntityMessages(id));
                if (entity.isSysLogEnabled()) {
                    populateSystemLog(bean, EntityOperation.DELETE, null);
                }
            } catch (Exception e) {
                logUnexpected("delete", e);
                if (e instanceof SDPAPIException) {
                    handleError(apiRequest, (SDPAPIException) e);
                }
                EntityMessages messages = new EntityMessages(id);
                messages.addFailure(e);
                apiRequest.er.addMessages(messages);
            }
        }
    }

    /**
     * The HTML fields of a written record (inline images, image fields, content saved as files), called by add once
     * the record's rows are written (the DataObject holds its id) and by edit before the rows are written; the
     * fields' diff of the request is given. Nothing here; DefaultEntityHandler handles them.
     */
    protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
    }

    /** Whether the handler handles its HTML content inside convertToDO/updateDOForEdit (TemplateHandler does). */
    private boolean handlesHTMLContentItself() {
        return this instanceof TemplateHandler;
    }

    /** Removes the record's rows: the main table row by id (dependent rows go by their foreign keys). */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        Field idField = entity.getIdentifierField();
        DataAccess.delete(new Criteria(Column.getColumn(entity.getTable(), idField.getColumnName()), entityJSON.getId(), QueryConstants.EQUAL));
    }

    /** Marks the records as deleted instead of removing them (the metadata's "inactive_field" set true). */
    protected void markAsDeleted(Entity entity, Long[] ids, List<APIRequest> reqList) throws SDPAPIException {
        Field inactive = inactiveFieldOf(entity);
        if (inactive == null) {
            throw new SDPAPIException(4005);
        }
        try {
            Field idField = entity.getIdentifierField();
            com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl(inactive.getTableName());
            update.setUpdateColumn(inactive.getColumnName(), Boolean.TRUE);
            update.setCriteria(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), ids, QueryConstants.IN));
            DataAccess.update(update);
        } catch (Exception e) {
            PRE_LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4004);
        }
    }

    /** Soft delete (status change) of a record; nothing here. */
    protected void handleSoftDelete(DataObject entityDO, EntityBeanObject beanObj, Long id, NavigationInfo navigationInfo) throws Exception {
    }

    /** Called after a record's deletion for its recent items; nothing here. */
    public void deleteRecentItems(Long id, Entity entity) throws Exception {
    }

    /** Writes the system log entry of a write; nothing here. */
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
    }

    private void logUnexpected(String what, Exception e) {
        if (!(e instanceof SDPAPIException)) {
            PRE_LOGGER.log(Level.SEVERE, what + " of " + entity.getName() + " failed", e);
        }
    }

    private void invalidateETags() {
        for (String table : entity.getAllTables()) {
            ETagStore.invalidate(table);
        }
    }

    private void raiseEvent(APIRequest apiRequest, EntityEvent event) {
        apiRequest.appendEvent(event);
        for (EntityListener listener : entity.getListeners()) {
            try {
                listener.handleEvent(event);
            } catch (Exception e) {
                PRE_LOGGER.log(Level.SEVERE, "Listener " + listener.getClass().getName() + " failed on " + entity.getName(), e);
            }
        }
    }

    private Long idOf(DataObject dobj) throws Exception {
        Field idField = entity.getIdentifierField();
        Object id = dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
        return id == null ? null : ((Number) id).longValue();
    }

    /**
     * The entity's validator (metadata "validator", created once by its (Entity) constructor; a
     * DefaultEntityValidator when none is named): admin validators first adjust the new bean; then
     * validate over the diff (4001 when it answers false) and preProcess.
     */
    private Map<String, FieldDiff> runValidator(EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        DefaultEntityValidator entityValidator = getEntityValidator();
        if (entityValidator instanceof AdminEntityValidator) {
            ((AdminEntityValidator) entityValidator).validateAndPreProcess(oldBean, newBean);
        }
        if (diff == null) {
            diff = diffOf(oldBean, newBean);
        }
        if (!(apiRequest.requestPolicy != null && apiRequest.requestPolicy.skipBasicValidation)
                && !entityValidator.validate(diff, newBean, apiRequest)) {
            throw new SDPAPIException(4001);
        }
        entityValidator.preProcess(diff, newBean);
        return diff;
    }

    protected DefaultEntityValidator getEntityValidator() throws Exception {
        DefaultEntityValidator v = validator;
        if (v == null) {
            synchronized (this) {
                if (validator == null) {
                    String className = entity.getValidatorClassName();
                    validator = className == null ? new DefaultEntityValidator(entity)
                            : (DefaultEntityValidator) Class.forName(className).getConstructor(Entity.class).newInstance(entity);
                }
                v = validator;
            }
        }
        return v;
    }

    /** The given fields of the new bean whose values differ from the old bean. */
    private Map<String, FieldDiff> diffOf(EntityBeanObject oldBean, EntityBeanObject newBean) {
        Map<String, FieldDiff> diff = new LinkedHashMap<String, FieldDiff>();
        for (String key : newBean.keySet()) {
            if ("id".equals(key)) {
                continue;
            }
            Object newValue = newBean.opt(key);
            Object oldValue = oldBean == null ? null : oldBean.opt(key);
            if (!sameValue(oldValue, newValue)) {
                diff.put(key, new FieldDiff(key, oldValue, newValue));
            }
        }
        return diff;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a == null || a == JSONObject.NULL) {
            return b == null || b == JSONObject.NULL;
        }
        if (b == null || b == JSONObject.NULL) {
            return false;
        }
        if (a instanceof JSONObject && b instanceof JSONObject) {
            Object idA = ((JSONObject) a).opt("id");
            Object idB = ((JSONObject) b).opt("id");
            if (idA != null && idB != null) {
                return idA.toString().equals(idB.toString());
            }
            return ((JSONObject) a).similar(b);
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            return ((JSONArray) a).similar(b);
        }
        return a.toString().equals(b.toString());
    }

    /** The record of the request as new rows: each given field's value into its table's row. */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        DataObject dobj = DataAccess.constructDataObject();
        Map<String, Row> rows = new LinkedHashMap<String, Row>();
        Row mainRow = new Row(entity.getTable());
        rows.put(entity.getTable().toLowerCase(), mainRow);
        EntityTransformer transformer = entity.getTransformer();
        for (Field field : entity.getFields()) {
            if (!isStorable(field) || !bean.has(field.getName())) {
                continue;
            }
            Row row = rows.computeIfAbsent(field.getTableName().toLowerCase(), t -> new Row(field.getTableName()));
            row.set(field.getColumnName(), storedValue(transformer, field, bean.opt(field.getName())));
        }
        linkJoinedRows(rows, mainRow);
        dobj.addRow(mainRow);
        for (Row row : rows.values()) {
            if (row != mainRow) {
                dobj.addRow(row);
            }
        }
        setUDFValues(bean, dobj, mainRow.get(entity.getIdentifierField().getColumnName()));
        return dobj;
    }

    /**
     * Sets the given values of each UDF holder of the bean ({name: value}) on the record's row of the field's table,
     * a row keyed by the record's id added when the record has none.
     */
    private void setUDFValues(EntityBeanObject bean, DataObject dobj, Object id) throws Exception {
        EntityTransformer transformer = entity.getTransformer();
        for (Field holder : entity.getFields()) {
            JSONObject values = holder.isUDFFieldHolder() ? bean.optJSONObject(holder.getName()) : null;
            if (values == null) {
                continue;
            }
            Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(holder);
            for (String name : values.keySet()) {
                Field udfField = udfFields.get(name);
                if (udfField == null) {
                    continue;
                }
                Row row = dobj.getRow(udfField.getTableName());
                if (row == null) {
                    row = new Row(udfField.getTableName());
                    row.set(udfKey(holder), id);
                    row.set(udfField.getColumnName(), storedValue(transformer, udfField, values.opt(name)));
                    dobj.addRow(row);
                } else {
                    row.set(udfField.getColumnName(), storedValue(transformer, udfField, values.opt(name)));
                    dobj.updateRow(row);
                }
            }
        }
    }

    /**
     * Links the new rows of the entity's other tables by the joins of its metadata: each joined row takes the key
     * of the row it is joined from, or gives its generated key to it when that side has none (SDUser's key comes
     * from its AaaUser row, which is then always written). A table reached through another ("from") brings that
     * table's row too.
     */
    private void linkJoinedRows(Map<String, Row> rows, Row mainRow) {
        JSONObject joins = entity.getMeta().optJSONObject("joins");
        if (joins == null) {
            return;
        }
        String idColumn = entity.getIdentifierField().getColumnName();
        for (String table : joins.keySet()) {
            JSONObject join = joins.getJSONObject(table);
            if (!join.has("from") && idColumn.equalsIgnoreCase(join.optString("base_column", idColumn)) && mainRow.get(idColumn) == null) {
                rows.computeIfAbsent(table.toLowerCase(), t -> new Row(table));
            }
        }
        for (String table : new ArrayList<String>(rows.keySet())) {
            JSONObject join = joins.optJSONObject(rows.get(table).getTableName());
            while (join != null && join.has("from")) {
                String from = join.getString("from");
                rows.computeIfAbsent(from.toLowerCase(), t -> new Row(from));
                join = joins.optJSONObject(from);
            }
        }
        ArrayList<String> linked = new ArrayList<String>();
        for (String table : new ArrayList<String>(rows.keySet())) {
            linkJoinedRow(rows, mainRow, joins, table, linked);
        }
    }

    private void linkJoinedRow(Map<String, Row> rows, Row mainRow, JSONObject joins, String key, List<String> linked) {
        Row row = rows.get(key);
        if (row == mainRow || linked.contains(key)) {
            return;
        }
        linked.add(key);
        JSONObject join = null;
        for (String table : joins.keySet()) {
            if (table.equalsIgnoreCase(row.getTableName())) {
                join = joins.getJSONObject(table);
            }
        }
        String idColumn = entity.getIdentifierField().getColumnName();
        String baseColumn = join == null ? idColumn : join.optString("base_column", idColumn);
        String column = join == null ? idColumn : join.optString("column", idColumn);
        Row fromRow = mainRow;
        if (join != null && join.has("from")) {
            linkJoinedRow(rows, mainRow, joins, join.getString("from").toLowerCase(), linked);
            fromRow = rows.get(join.getString("from").toLowerCase());
        }
        if (fromRow.get(baseColumn) != null) {
            row.set(column, fromRow.get(baseColumn));
        } else {
            fromRow.set(baseColumn, row.get(column));
        }
    }

    /**
     * Writes the given collection fields of the request's bean into their mapping tables ({mapping_table,
     * parent_column, child_column}): the record's rows of a given field are replaced by one row per value (a
     * reference by its id).
     */
    private void writeCollectionFields(EntityBeanObject bean, Object id) throws Exception {
        for (Field field : entity.getFields()) {
            JSONObject mapping = mappingOf(field);
            if (!field.isCollection() || mapping == null || !(bean.opt(field.getName()) instanceof JSONArray)) {
                continue;
            }
            String table = mapping.getString("mapping_table");
            DataAccess.delete(new Criteria(Column.getColumn(table, mapping.getString("parent_column")), id, QueryConstants.EQUAL));
            DataObject rows = DataAccess.constructDataObject();
            for (Object value : (JSONArray) bean.opt(field.getName())) {
                Row row = new Row(table);
                row.set(mapping.getString("parent_column"), id);
                row.set(mapping.getString("child_column"), value instanceof JSONObject ? ((JSONObject) value).get("id") : value);
                rows.addRow(row);
            }
            DataAccess.update(rows);
        }
    }

    /** Sets the given fields of the request's bean on the record's rows. */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        EntityTransformer transformer = entity.getTransformer();
        for (Field field : entity.getFields()) {
            if (!isStorable(field) || !bean.has(field.getName())) {
                continue;
            }
            Row row = dobj.getRow(field.getTableName());
            if (row == null) {
                row = newJoinedRow(dobj, field.getTableName(), bean.getId());
                row.set(field.getColumnName(), storedValue(transformer, field, bean.opt(field.getName())));
            } else {
                row.set(field.getColumnName(), storedValue(transformer, field, bean.opt(field.getName())));
                dobj.updateRow(row);
            }
        }
        setUDFValues(bean, dobj, bean.getId());
    }

    /**
     * A new row of a joined table for a record that has none yet: keyed by the record's id, or, for a join "from"
     * another joined table, linked to that table's row (added too when the record has none).
     */
    private Row newJoinedRow(DataObject dobj, String table, Object id) throws Exception {
        JSONObject joins = entity.getMeta().optJSONObject("joins");
        JSONObject join = joins == null ? null : joins.optJSONObject(table);
        String idColumn = entity.getIdentifierField().getColumnName();
        String column = join == null ? idColumn : join.optString("column", idColumn);
        Row row = new Row(table);
        if (join == null || !join.has("from")) {
            row.set(column, id);
        } else {
            String from = join.getString("from");
            Row fromRow = dobj.getRow(from);
            if (fromRow == null) {
                fromRow = newJoinedRow(dobj, from, id);
            }
            String baseColumn = join.optString("base_column", idColumn);
            if (fromRow.get(baseColumn) != null) {
                row.set(column, fromRow.get(baseColumn));
            } else {
                fromRow.set(baseColumn, row.get(column));
            }
        }
        dobj.addRow(row);
        return row;
    }

    private static boolean isStorable(Field field) {
        return field.getColumnName() != null && field.getTableName() != null && !field.isIdentifier() && !field.isCollection()
                && !field.isDummyColumn() && !field.isDynamicField() && !field.isStandaloneCRUD();
    }

    private Object storedValue(EntityTransformer transformer, Field field, Object apiValue) throws Exception {
        if (apiValue == null || apiValue == JSONObject.NULL) {
            return null;
        }
        if (field.getFieldType() == FieldType.REFERED_FIELD && apiValue instanceof JSONObject && !((JSONObject) apiValue).has("id")) {
            PreDefaultEntityHandler refHandler = (PreDefaultEntityHandler) field.getRefEntity().getHandlerInstance();
            return refHandler.checkAllowedValueAndGetID(entity, field, null, (JSONObject) apiValue, null);
        }
        return transformer.getValueToStore(field, apiValue);
    }

    /**
     * The bean of a record's rows: each field's stored value in its API form; a reference carries
     * the referred record's partial data. Excluded fields of the request are left out.
     */
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = entity.getNewBeanObject();
        Row mainRow = dobj.getFirstRow(entity.getTable());
        List<String> excluded = apiRequest == null || apiRequest.inputData == null ? null : apiRequest.inputData.getExcludedFields();
        EntityTransformer transformer = entity.getTransformer();
        Field idField = entity.getIdentifierField();
        Object id = mainRow.get(idField.getColumnName());
        bean.put("id", id);
        for (Field field : entity.getFields()) {
            if (field == idField || (excluded != null && excluded.contains(field.getName()))) {
                continue;
            }
            if (field.isCollection()) {
                JSONObject mapping = mappingOf(field);
                if (mapping != null && dobj.containsTable(mapping.getString("mapping_table"))) {
                    bean.put(field, collectionValues(field, mapping, dobj, id));
                }
                continue;
            }
            if (isMappedReference(field)) {
                JSONObject mapping = mappingOf(field);
                if (dobj.containsTable(mapping.getString("mapping_table"))) {
                    JSONArray values = collectionValues(field, mapping, dobj, id);
                    bean.put(field, values.isEmpty() ? JSONObject.NULL : values.get(0));
                }
                continue;
            }
            if (field.isUDFFieldHolder()) {
                bean.put(field.getName(), udfValues(field, id));
                continue;
            }
            if (field.getColumnName() == null || field.isDummyColumn() || field.isDynamicField()) {
                continue;
            }
            Row row = field.getTableName().equalsIgnoreCase(entity.getTable()) ? mainRow : dobj.getFirstRow(field.getTableName());
            Object value = row == null ? null : row.get(field.getColumnName());
            if (field.saveAsAttachment() && apiRequest != null && row != null
                    && !AttachmentAPIUtil.getInstance().hasContentFile(row.get(field.getAttachmetColumnName()))) {
                // the content file is gone: DefaultEntityHandler warns of it (DESCRIPTION_FILE_MISSING)
                HashSet<String> missing = (HashSet<String>) apiRequest.getTransientValue("DESC_HTML_FILE_MISSING");
                if (missing == null) {
                    missing = new HashSet<String>();
                    apiRequest.setTransientValue("DESC_HTML_FILE_MISSING", missing);
                }
                missing.add(field.getName());
            }
            if (value != null && field.getFieldType() == FieldType.REFERED_FIELD && field.getRefEntity() != null) {
                EntityBeanObject ref = ((PreDefaultEntityHandler) field.getRefEntity().getHandlerInstance()).getPartialData(((Number) value).longValue());
                bean.put(field, ref == null ? new JSONObject().put("id", value) : ref);
            } else {
                transformer.putInJSONObject(bean, field, value, row);
            }
        }
        return bean;
    }

    /** The additional fields of a UDF holder of the record: {name: value} from their tables' row of the record. */
    private JSONObject udfValues(Field holder, Object id) throws Exception {
        JSONObject values = new JSONObject();
        String key = udfKey(holder);
        Map<String, DataObject> rows = new HashMap<String, DataObject>();
        for (Field udfField : UDFValueHandler.getDynamicFields(holder).values()) {
            String table = udfField.getTableName();
            if (!rows.containsKey(table)) {
                // a field whose table is not there (yet) has no value
                rows.put(table, MetaDataUtil.getTableDefinitionByName(table) == null ? null
                        : DataAccess.get(table, new Criteria(Column.getColumn(table, key), id, QueryConstants.EQUAL)));
            }
            Row row = rows.get(table) != null && rows.get(table).containsTable(table) ? rows.get(table).getFirstRow(table) : null;
            Object value = row == null ? null : row.get(udfField.getColumnName());
            values.put(udfField.getName(), value == null ? JSONObject.NULL : value);
        }
        return values;
    }

    private JSONArray collectionValues(Field field, JSONObject mapping, DataObject dobj, Object id) throws Exception {
        JSONArray values = new JSONArray();
        String table = mapping.getString("mapping_table");
        Iterator<Row> it = dobj.getRows(table, new Criteria(Column.getColumn(table, mapping.getString("parent_column")), id, QueryConstants.EQUAL));
        PreDefaultEntityHandler refHandler = field.getRefEntity() == null ? null : (PreDefaultEntityHandler) field.getRefEntity().getHandlerInstance();
        while (it.hasNext()) {
            Object childId = it.next().get(mapping.getString("child_column"));
            EntityBeanObject ref = refHandler == null || childId == null ? null : refHandler.getPartialData(((Number) childId).longValue());
            values.put(ref != null ? ref : childId instanceof String ? childId : new JSONObject().put("id", childId));
        }
        return values;
    }

    /**
     * Links a new sub-entity record to the parent of the URL: a row of the ref field's mapping
     * table ({mapping_table, parent_column, child_column} in its metadata), written at once.
     */
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity childEntity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
        Field refField = navigationInfo.getRefField();
        JSONObject mapping = refField == null ? null : mappingOf(refField);
        if (mapping == null || ep != EntityOperation.ADD || navigationInfo.getParentId() == null) {
            return;
        }
        Row row = new Row(mapping.getString("mapping_table"));
        row.set(mapping.getString("parent_column"), navigationInfo.getParentId());
        row.set(mapping.getString("child_column"), idValue);
        entityDO.addRow(row);
        DataAccess.update(entityDO);
    }

    /** Checks that the child records may be linked to the parent; nothing here. */
    public void validateRelationship(Entity parentEntity, Long parentEntityId, Field refField, Long[] childEntityIds, NavigationInfo navigationInfo) throws Exception {
    }

    /** Whether sub-request failures are reported in the parent's messages. */
    public boolean isSubReqErrorMsgNeeded() {
        return false;
    }

    // ================================================================ history hooks

    /** Writes the history of an operation into newdo (DefaultEntityHandler does); returns the diff. */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        return new ArrayList<FieldDiff>();
    }

    /** Writes the history of a child record's update to the parent's history; nothing here. */
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
    }

    /** The history list of the record (DefaultEntityHandler reads it); empty here. */
    protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {
        return new ListResponse("history", new JSONArray(), input, new EntityMessages(), 0, false);
    }

    /**
     * The JSON of the history rows of a history DataObject, in the rows' order: per row {id, operation, time
     * {value}, by, diff [one entry per diff row, from transformHistoryDiffRow]}, passed through transformHistoryJson.
     */
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String historyDiffTable, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        JSONArray list = new JSONArray();
        String idColumn = historyColumns.get("id");
        Iterator<Row> rows = dob.getRows(historyTable);
        while (rows.hasNext()) {
            Row row = rows.next();
            Object historyId = row.get(idColumn);
            String operation = (String) row.get(historyColumns.get("operation"));
            JSONObject history = new JSONObject();
            history.put("id", historyId);
            history.put("operation", transformOperationName(operation, historyDiffDO));
            history.put("time", new JSONObject().put("value", String.valueOf(row.get(historyColumns.get("time")))));
            Object by = row.get(historyColumns.get("by"));
            history.put("by", getUserObject(dob, by == null ? null : ((Number) by).longValue()));
            JSONArray diff = new JSONArray();
            if (historyDiffDO != null && historyDiffTable != null) {
                Iterator<Row> diffRows = historyDiffDO.getRows(historyDiffTable,
                        new Criteria(Column.getColumn(historyDiffTable, idColumn), historyId, QueryConstants.EQUAL));
                while (diffRows.hasNext()) {
                    Row diffRow = diffRows.next();
                    Object value = transformHistoryDiffRow(diffRow, operation, (String) diffRow.get("COLUMNNAME"),
                            diffRow.get("PREV_VALUE"), diffRow.get("CURRENT_VALUE"), false);
                    if (value instanceof JSONArray) {
                        for (Object entry : (JSONArray) value) {
                            diff.put(entry);
                        }
                    } else if (value != null) {
                        diff.put(value);
                    }
                }
            }
            history.put("diff", diff);
            JSONObject transformed = transformHistoryJson(history, row);
            if (transformed != null) {
                list.put(transformed);
            }
        }
        return list;
    }

    /** A diff row of a history list in its API form (the handlers below may read the whole row). */
    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String colName, Object prevVal, Object currVal, boolean isFieldEncrypted) throws Exception {
        return transformHistoryDiffRow(operationName, colName, prevVal, currVal, isFieldEncrypted);
    }

    /** Hook to reshape one entry of a history list; as it is here. */
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
        return historyJson;
    }

    /** One diff row as {field, previous_value, current_value}. */
    protected JSONObject getJSONForDiffRow(String colName, Object curVal, Object prevVal) throws Exception {
        JSONObject diff = new JSONObject();
        diff.put("field", colName);
        diff.put("previous_value", prevVal == null ? JSONObject.NULL : prevVal);
        diff.put("current_value", curVal == null ? JSONObject.NULL : curVal);
        return diff;
    }

    /** A diff value of a history row in its API form: {field, previous_value, current_value}. */
    protected Object transformHistoryDiffRow(String operationName, String colName, Object prevVal, Object currVal, boolean isFieldEncrypted) throws Exception {
        return getJSONForDiffRow(colName, currVal, prevVal);
    }

    /** The time stamped on a history row. */
    protected long getOperTimeForHistory() {
        return System.currentTimeMillis();
    }

    /** The user a history row names, as {id, name}. */
    protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception {
        JSONObject user = new JSONObject();
        user.put("id", userId == null ? JSONObject.NULL : userId);
        Entity userEntity = Entity.getByName("user");
        if (userId != null && userEntity != null) {
            EntityBeanObject partial = ((PreDefaultEntityHandler) userEntity.getHandlerInstance()).getPartialData(userId);
            if (partial != null) {
                return partial;
            }
        }
        return user;
    }

    /** The system log entry's module, sub_module, message and cause for a write. */
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("module", entity.getSysLogModule());
        info.put("sub_module", entity.getName());
        info.put("message", entity.getName() + " " + operation.name().toLowerCase());
        info.put("cause", resultJSON == null ? "" : String.valueOf(resultJSON.opt("id")));
        return info;
    }

    /** Hook to change the query of the history diff rows. */
    protected void modifyHistoryQuery(SelectQuery query) {
    }

    /** Hook to change the query that reads one history record. */
    protected void modifyQueryForGetHistoryRecord(SelectQuery sq) {
    }

    /** The operation name a history list shows for a diff. */
    protected String transformOperationName(String operationName, DataObject historyDiffDO) {
        return operationName;
    }

    // ================================================================ misc

    /** The entity a bean refers to for rules: the handler's entity. */
    public Entity getRefferedEntity(EntityBeanObject beanObj) {
        return entity;
    }

    /** The validator of rules in the given context (search_criteria, FILTER_RANGE_CRITERIA ...). */
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, Field field, EntityBeanObject currentBean, String ruleContext) throws SDPAPIException {
        return new DefaultRuleValidator(entityForRule, currentBean, ruleContext);
    }

    /** Whether the record is in the trash; never here. */
    public boolean isTrashedInstance(EntityBeanObject bean) throws Exception {
        return false;
    }

    /** The sub-entity fields whose entity keeps some field's content as an attachment file. */
    public List<Field> getSubEntitiesWithSaveAsAttachment() {
        List<Field> list = new ArrayList<Field>();
        for (Field field : entity.getFields()) {
            Entity ref = field.getRefEntity();
            if (ref != null && (field.isStandaloneCRUD() || field.isAddRefEntityEnabled())) {
                for (Field child : ref.getFields()) {
                    if (child.saveAsAttachment()) {
                        list.add(field);
                        break;
                    }
                }
            }
        }
        return list;
    }

    /** Whether deleted records go to a trash; no. */
    protected boolean isTrashable() {
        return false;
    }

    /** The name of the trash filter of a trashable entity. */
    protected String getTrashFilterName() {
        return "trash";
    }
}
