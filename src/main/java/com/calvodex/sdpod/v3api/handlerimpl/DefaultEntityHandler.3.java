package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultEntityHandler extends PreDefaultEntityHandler {
    protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());

    protected Map<String, String> historyDiffColumns;

    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldDo, EntityBeanObject newBean, DataObject newDo, List<FieldDiff> diffForHistory) throws Exception {
        if (oldBean != null && newBean != null && EntityFields.hasHtmlFields(entity)) {
            List<Field> fields = EntityFields.getHtmlFields(entity);
            for (Field field : fields) {
                String oldVal = oldBean.optString(field);
                String newVal = newBean.optString(field);
                if (!oldVal.equals(newVal)) {
                    if (field.saveAsAttachment()) {
                        Long oldAttachId = null;
                        Long newAttachId = null;

                        // The first row of the field's table in each data object holds the
                        // attachment id. At least one row is expected in both.
                        Iterator tmpItr = oldDo.getRows(field.getTableName());
                        Row tmpRow = (Row) tmpItr.next();
                        oldAttachId = (Long) tmpRow.get(field.getAttachmetColumnName());

                        Iterator tmpItr1 = newDo.getRows(field.getTableName());
                        tmpRow = (Row) tmpItr1.next();
                        newAttachId = (Long) tmpRow.get(field.getAttachmetColumnName());

                        // With no attachment on either side, the content is stored as a plain
                        // diff. Otherwise the diff goes to files.
                        if (oldAttachId == null && newAttachId == null) {
                            diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
                        } else {
                            createHistoryDiffFiles(oldVal, newVal, APIContext.getAPIRequest().inputData.getCurrentEntityID(), field, diffForHistory);
                        }
                    } else {
                        diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
                    }
                }
            }
        }
    }

    /**
     * History diffs are keyed by field name or column name depending on the entity setting. The
     * same key is used when looking fields up while writing diff rows.
     */
    protected String getColumnNameForHistoryDiff(Field field) {
        if (entity.isFieldNameInHistoryDiff()) {
            return field.getName();
        } else {
            return field.getColumnName();
        }
    }

    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

        Long userId = APIContext.getLoggedInUserId();
        String historyTable = entity.getHistoryTable();
        String hisdiff = entity.getHistoryDiffTable();
        List<FieldDiff> historyDiffValues = new ArrayList<FieldDiff>();

        // Diffs are computed for every operation except delete, even when only the parent keeps
        // history. The caller still receives them when no history row is written below.
        if (!operation.equals("delete") && (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded()))) {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        }
        // A history row is added only when this entity itself keeps history and there is a new
        // data object to add it to.
        if (entity.isHistoryNeeded() && newdo != null) {
            Row row = null;

            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);

            // An edit with no differing values writes no history row. Operations other than edit
            // always write one here.
            if (!operation.equals("edit") || !(historyDiffValues.isEmpty())) {
                row = new Row(historyTable);
                fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap) , userId, desc, newdo, null, entityIDMap, null);
                row.set(entity.getHistoryFKCol(), id);
                newdo.addRow(row);

                if (hisdiff != null) {
                    fillHistoryDiffRow(entity, historyDiffValues, hisdiff, newdo, olddo, row);
                }
                if(UserAuditUtil.getInstance().isUserAuditListenerExists(entity)){
                    TableDefinition refTableDef = MetaDataUtil.getTableDefinitionByName(historyTable);

                    PrimaryKeyDefinition refPK   = refTableDef.getPrimaryKey();
                    // Only when a user audit listener exists for this entity, the value of the
                    // history table's first primary key column is kept on the request under
                    // "history_UVH".
                    APIContext.getAPIRequest().setTransientValue("history_UVH", row.get((String) refPK.getColumnList().get(0)));
                }
            }
        }

        return historyDiffValues;
    }

    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        Iterator<?> iterator = partialObj.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = partialObj.get(key);
            Field field = childEntity.getFieldByName(key);
            String fieldOrColName = getColumnNameForHistoryDiff(field);
            // Reference fields are recorded by the referred entity's name instead of the raw
            // value. Null and JSONObject.NULL are kept as they are.
            if (value != null && JSONObject.NULL != value && field.getRefEntityName() != null) {
                value = getNameForReferEntity(value, field);
            }
            // Child operations record every value as new, with no old value.
            historyDiffValues.add(new FieldDiff(fieldOrColName, null, value));
        }
        return historyDiffValues;
    }

    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {

        String childOprName = getOperationNameForHistory(childEntity, operation, entityIDMap);

        List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);

        addHistoryForChildEntity(childEntity, childOprName, desc, differingValues, childDO, entityIDMap);
    }

    @Override
    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception{
        String childOprName = getOperationNameForHistory(childEntity, operationName, entityIDMap);
        addHistoryForChildEntity(childEntity, childOprName, desc, differingValues, newdo, entityIDMap);
    }

    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
        JSONObject additionalInfo = new JSONObject();
        // Child history rows are linked to the parent through the parent's id in entityIDMap. The
        // operation and child name do not affect the mapping.
        additionalInfo.put(entity.getHistoryFKCol(), entityIDMap.get(entity.getName()));
        return additionalInfo;
    }

    private void addHistoryForChildEntity(Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap) throws DataAccessException, Exception {

        // Child history goes into this entity's history tables. It is written only when both
        // history and sub-entity history are enabled.
        if (entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) {

            String historyTable = entity.getHistoryTable();
            String diffTable = entity.getHistoryDiffTable();

            if(historyTable == null) {
                return;
            }

            Row historyRow = new Row(historyTable);

            fillHistoryRow(historyRow, operationName, APIContext.getLoggedInUserId(), desc, newdo, null, entityIDMap, fillFKMappingsForChildHistory(operationName, childEntity.getName(), entityIDMap));
            newdo.addRow(historyRow);
            if(diffTable != null) {
               fillHistoryDiffRow(childEntity, differingValues, diffTable, newdo, null, historyRow);
            }

            // with no differing values the data object is only saved when the entity asks for a diff entry
            if(!differingValues.isEmpty() || diffEntryNeeded(childEntity)){
                DataAccessUtil.getInstance().update(newdo);
            }
        }
    }

    protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
        return false;
    }

    protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject,List<FieldDiff> historyDiffValues) throws Exception {
        Field field= getPrimaryField(entityObj);
        Row newRow = dataObject.getRow(field.getTableName());
        return (String)newRow.get(field.getColumnName());
    }

    protected String getColNameValueForHisDiffAddDelOper(Entity entityObj) {
        if (entity.equals(entityObj)) {
            return entity.getName();
        }
        else {
            //needed for child entity add/delete
            NavigationInfo navigationInfo = APIContext.getNavigationInfo();
            return navigationInfo.getRefField().getName();
        }
    }

    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        String operation =(String) historyRow.get((String) historyColumns.get("operation"));
        // The single add/delete diff row is used only when a subclass returns true from
        // isHistoryDiffRowNeededForAddDeleteOper. By default every operation writes one diff row
        // per FieldDiff.
        if (!operation.toLowerCase().contains("edit") && isHistoryDiffRowNeededForAddDeleteOper()) {
            Row historyDiffRow = new Row(hisDiff);
            historyDiffRow.set((String) historyColumns.get("id"),historyRow.get((String) historyColumns.get("id")));
            // This "add" check is case-sensitive, while the "edit" check above lower-cases the
            // operation first.
            if (operation.contains("add")) {
                historyDiffRow.set(historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
                historyDiffRow.set(historyDiffColumns.get("new_value"), getPrimaryFieldValue(entityObj,newDO,historyDiffValues));
            }

            else if(oldDO==null){
                historyDiffRow.set(historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
                historyDiffRow.set(historyDiffColumns.get("old_value"), getPrimaryFieldValue(entityObj,newDO,historyDiffValues));
            }
            else{
                Field inactiveField = APIFrameworkUtil.getInactiveField(entityObj);
                Row rowToBeDeleted = oldDO.getRow(inactiveField.getTableName());
                historyDiffRow.set(historyDiffColumns.get("field"), inactiveField.getName());
                historyDiffRow.set(historyDiffColumns.get("old_value"), rowToBeDeleted.get(inactiveField.getColumnName()));
                historyDiffRow.set(historyDiffColumns.get("new_value"), Boolean.valueOf(APIFrameworkUtil.getInactiveValueForField(inactiveField.getName())));
                historyRow.set((String) historyColumns.get("operation"),"edit");
            }
            newDO.addRow(historyDiffRow);
        }  else if (historyDiffValues != null) {
            for (FieldDiff fieldDiff : historyDiffValues) {
                Row diffRow  = new Row(hisDiff);
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();
                boolean isSCHARField = false;
                Field field = EntityFields.getFieldByName(entityObj, fieldDiff.getFieldOrColName());
                if (field != null) {
                    // Password values are dropped on both sides. The diff row still records which
                    // field changed.
                    if ("password".equals(field.getType())) {
                        oldVal = null;
                        newVal = null;
                    } else if (field.isEncrypted()) {
                        isSCHARField = true;
                    } else if (field.getColumnName() != null) {
                        Column column = Column.getColumn(field.getTableName(), field.getColumnName());
                        if ("SCHAR".equals(column.getDataType())) {
                            isSCHARField = true;
                        }
                    }
                }
                // A null value leaves its column unset rather than writing null.
                if (oldVal != null) {
                    diffRow.set(isSCHARField ? historyDiffColumns.get("old_encrypted_value") : historyDiffColumns.get("old_value"), oldVal);
                }
                if (newVal != null) {
                    diffRow.set(isSCHARField ? historyDiffColumns.get("new_encrypted_value") : historyDiffColumns.get("new_value"), newVal);
                }
                diffRow.set(historyDiffColumns.get("field"), fieldDiff.getFieldOrColName());
                // The diff row is tied to its history row through the history id column copied
                // from that row.
                diffRow.set((String) historyColumns.get("id"), historyRow.get((String) historyColumns.get("id")));
                newDO.addRow(diffRow);
            }
        }
    }

    protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        r.set((String) historyColumns.get("operation"), operation);
        r.set((String) historyColumns.get("by"), userId);
        r.set((String) historyColumns.get("time"), Long.valueOf(getOperTimeForHistory()));
        // The IP address and user agent go to the fixed columns IPADDRESS and USERAGENT. The
        // mapping only decides whether they are written.
        if (historyColumns.containsKey("ip_address")) {
            r.set("IPADDRESS", APIContext.getClientIP());
        }
        if (historyColumns.containsKey("user_agent")) {
            r.set("USERAGENT", APIContext.getUserAgent());
        }
        // Additional values are set after the standard columns and overwrite them on matching
        // keys. Null values are skipped.
        if (additionalInfo != null) {
            Iterator<?> additionalValues = additionalInfo.keySet().iterator();
            while (additionalValues.hasNext()) {
                String key = (String) additionalValues.next();
                Object value = additionalInfo.opt(key);
                if (value != null) {
                    r.set(key, value);
                }
            }
        }
        if (desc != null) {
            r.set("DESCRIPTION", desc);
        }
    }

    /**
     * Hook for subclasses; by default the operation name is stored unchanged.
     */
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        return operation;
    }

    /**
     * Returning null makes the history read use this entity's own history and diff tables.
     */
    protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) {
        return null;
    }

    protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {

        EntityMessages messages = new EntityMessages();
        ListResponse response = null;

        try {
            Map<String, String> historyTablesMap = getHistoryTables(navigationInfo);

            List<String> tableList = new ArrayList<>();

            String historyTable;
            String hisDiff;
            if (historyTablesMap != null) {
                historyTable = historyTablesMap.get("historyTable");
                hisDiff = historyTablesMap.get("historyDiffTable");
                // An additional table is placed ahead of the history table in the table list.
                if (historyTablesMap.containsKey("additionalTable")) {
                    tableList.add(historyTablesMap.get("additionalTable"));
                }
            } else {
                historyTable = entity.getHistoryTable();
                hisDiff = entity.getHistoryDiffTable();
            }
            tableList.add(historyTable);
            // An empty diff table name is treated the same as none.
            if (hisDiff != null && !(hisDiff.isEmpty())) {
                tableList.add(hisDiff);
            }

            // History is read in two passes. This query pages only distinct history ids, so joined
            // diff rows cannot multiply rows and shift the range. The second query then loads full
            // rows for just those ids, with no range.
            SelectQuery histIdQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);

            histIdQuery.addSelectColumn((Column.getColumn(historyTable, (String) historyColumns.get("id"))).distinct());
            Criteria criteria = null;

            //If this history has belongs to some parent entity , we need to get
            //parent id and apply that parent in where condition.
            if (entityId != null) {
                // comparator 0: equal
                criteria = new com.adventnet.ds.query.Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), entityId, 0);
            }

            Criteria historySearchCriteria = getHistoryFilterCriteria(input, entityId, navigationInfo);
            criteria = SDPAPIUtil.mergeCriteria(criteria, historySearchCriteria);

            Criteria scopeCriteria = getHistoryScopeCriteria(navigationInfo);
            criteria = SDPAPIUtil.mergeCriteria(criteria, scopeCriteria);

            if (criteria != null) {
                histIdQuery.setCriteria(criteria);
            }

            Range range = getRange(input, true);
            histIdQuery.setRange(range);

            List<SortColumn> sortColumns = getHistorySortColumn(input , histIdQuery);
            histIdQuery.addSortColumns(sortColumns);

            List<?> resultObj = DButilities.getInstance().executeAndGetValueFromDB(histIdQuery, false);
            Iterator<?> idRows = resultObj.iterator();

            // An empty id page returns at once, so no IN criteria is ever built from an empty id
            // array.
            if(resultObj.size() == 0) {
                return new ListResponse("history", new JSONArray(), input, messages, 0, false);
            }

            Long[] histIds = new Long[resultObj.size()];

            int i = 0;
            while (idRows.hasNext()) {
                // Column 0 of each result row is the distinct history id. Going through
                // String.valueOf lets any numeric type the driver returns be parsed.
                histIds[i++] = Long.parseLong(String.valueOf(((Object[])(idRows.next()))[0]));
            }

            // comparator 8: in
            Criteria histIDSCriteria = new Criteria(Column.getColumn(historyTable, (String) historyColumns.get("id")), histIds, 8);

            // The identifier field's table is joined so the history JSON can show the entity
            // identifier.
            if(entity.getIdentifierField() != null) {
                Field field = EntityFields.getIdentifierField(entity);
                if(field.getTableName() != null) {
                    tableList.add(field.getTableName());
                }
            }
            SelectQuery histDiffQuery = buildHistorySelectQuery(tableList, navigationInfo);

            //select whole row from history table, so that can access id/operation.
            histDiffQuery.addSelectColumn(Column.getColumn(historyTable, "*"));

            if (hisDiff != null && !("".equals(hisDiff))) {
                histDiffQuery.addSelectColumn(Column.getColumn(hisDiff, "*"));
            }

            //just to modify the history select query like adding join etc.,
            modifyHistoryQuery(histDiffQuery);

            List<Field> partialFields = null;
            // Partial fields are loaded for every entity except "admin", in which case
            // partialFields stays null.
            if (!entity.getName().equals("admin")) {
                partialFields = EntityFields.getPartialFields(entity);

                for (Field pField : partialFields) {
                    if (pField.getTableName() != null) {

                        // A partial field table not yet in the query is joined through a foreign
                        // key that suits the tables already present. Its first primary key column
                        // is selected along with it.
                        if (!(histDiffQuery.getTableList().contains(Table.getTable(pField.getTableName())))) {

                            List<Table> selectedTableList = histDiffQuery.getTableList();
                            List<String> selectQueryTableNames = new ArrayList<>(selectedTableList.size());
                            selectedTableList.forEach(table -> {
                                selectQueryTableNames.add(table.getTableName());
                            });
                            ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(selectQueryTableNames, pField.getTableName());

                            QueryConstructor.addJoin(histDiffQuery, pField.getTableName(), foreignKeyDefinition, true);

                            TableDefinition partialFieldTableDefinition = MetaDataUtil.getTableDefinitionByName(pField.getTableName());
                            PrimaryKeyDefinition partialFieldTablePK = partialFieldTableDefinition.getPrimaryKey();
                            histDiffQuery.addSelectColumn(Column.getColumn(pField.getTableName(), (String) partialFieldTablePK.getColumnList().get(0)));
                        }
                        histDiffQuery.addSelectColumn((Column.getColumn(pField.getTableName(), pField.getColumnName())));
                    }
                }
            }

            Criteria origCriteria = histDiffQuery.getCriteria();
            origCriteria = SDPAPIUtil.mergeCriteria(origCriteria, histIDSCriteria);

            if (origCriteria != null) {
                histDiffQuery.setCriteria(origCriteria);
            }

            // Without diff-specific sort columns, the id query's sort is reused so rows keep the
            // page order.
            List<SortColumn> diffSortColumns = getHistoryDiffSortColumn(input,histDiffQuery,sortColumns);
            if (diffSortColumns != null && !diffSortColumns.isEmpty()) {
                histDiffQuery.addSortColumns(diffSortColumns);
            } else {
                histDiffQuery.addSortColumns(sortColumns);
            }

            DataObject dob = DataAccessUtil.getInstance().get(histDiffQuery);

            DataObject historyDiffDO = null;

            // The diff rows come back in the same data object as the history rows when a diff
            // table exists.
            if (hisDiff != null && !("".equals(hisDiff))) {
                historyDiffDO = dob;
            }

            JSONArray list = getHistoryJSON(dob, historyTable, hisDiff, historyDiffDO, entityId, partialFields);

            try {
                // A full page is read as a sign that more rows exist. The last entry is dropped
                // and hasMoreRows is set, so a page never returns more than limit - 1 entries. For
                // example, a limit of 11 with 11 entries returns 10 entries with hasMoreRows true.
                int limit = range.getNumberOfObjects();
                int historyRowCount = list.length();
                boolean hasMoreRows = false;

                if (historyRowCount == limit) {
                    hasMoreRows = true;
                    list.remove(historyRowCount - 1);
                    historyRowCount--;
                }

                response = new ListResponse("history", list, input, messages, historyRowCount, hasMoreRows);
                if (input.getTotalCount()) {
                    // The total counts distinct history ids over the id query's criteria, not the
                    // joined diff rows.
                    long total = getTotalCount(histIdQuery, (Column.getColumn(historyTable, (String) historyColumns.get("id"))).distinct());
                    response.setTotalCount(total);
                }

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
        catch (Exception ex) {
            // Any failure yields an empty history list, with the failure recorded in the messages.
            response = new ListResponse("history", new JSONArray(), input, messages, 0, false);
            messages.addFailure(ex);
        }

        return response;
    }

    /**
     * Hook for subclasses; null adds no scope filter to the history query.
     */
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        return null;
    }

}
