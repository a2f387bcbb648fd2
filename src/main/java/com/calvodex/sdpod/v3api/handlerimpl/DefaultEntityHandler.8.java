package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.ConditionalOperator;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.LogicalOperator;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rulevalidator.DefaultRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.imports.ImportUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class DefaultEntityHandler extends PreDefaultEntityHandler {

    private static final HashMap<String, HashMap<String, String>> RECENT_ITEM_CONFIG = new HashMap<>();

    /**
     * Each entry gives the bean field used as the title, the link prefix to which the id is
     * appended, and the module name the recent item is stored under.
     */
    private void loadRecentItemConfig() {
        HashMap<String, String> reqMap = new HashMap<>();
        reqMap.put("title_field", "subject");
        reqMap.put("url", "WorkOrder.do?woMode=viewWO&woID=");
        reqMap.put("module_name", "Request");
        reqMap.put("image", "");
        RECENT_ITEM_CONFIG.put("request", reqMap);

        HashMap<String, String> solMap = new HashMap<>();
        solMap.put("title_field", "title");
        solMap.put("url", "ui/solutions?mode=detail&entity_id=");
        solMap.put("module_name", "Solution");
        RECENT_ITEM_CONFIG.put("solution", solMap);

        HashMap<String, String> prbMap = new HashMap<>();
        prbMap.put("title_field", "title");
        prbMap.put("url", "ui/problems?mode=detail&entity_id=");
        prbMap.put("module_name", "Problem");
        RECENT_ITEM_CONFIG.put("problem", prbMap);

        HashMap<String, String> cngMap = new HashMap<>();
        cngMap.put("title_field", "title");
        cngMap.put("url", "ui/changes?mode=detail&entity_id=");
        cngMap.put("module_name", "Change");
        RECENT_ITEM_CONFIG.put("change", cngMap);

        HashMap<String, String> relMap = new HashMap<>();
        relMap.put("title_field", "title");
        relMap.put("url", "ui/releases?mode=detail&entity_id=");
        relMap.put("module_name", "Release");
        RECENT_ITEM_CONFIG.put("release", relMap);

        HashMap<String, String> prjMap = new HashMap<>();
        prjMap.put("title_field", "title");
        prjMap.put("url", "ProjectAction.do?submitaction=ViewProject&projectid=");
        prjMap.put("module_name", "Project");
        RECENT_ITEM_CONFIG.put("project", prjMap);

        HashMap<String, String> poMap = new HashMap<>();
        poMap.put("title_field", "title");
        poMap.put("url", "PurchaseOrder.do?module=view&sectionLoad=false&poID=");
        poMap.put("module_name", "PurchaseOrder");
        RECENT_ITEM_CONFIG.put("purchase_order", poMap);

        HashMap<String, String> prMap = new HashMap<>();
        prMap.put("title_field", "title");
        prMap.put("url", "PurchaseRequest.do?task=viewPR&sectionLoad=false&requestId=");
        prMap.put("module_name", "PurchaseRequest");
        RECENT_ITEM_CONFIG.put("purchase_request", prMap);

        HashMap<String, String> conMap = new HashMap<>();
        conMap.put("title_field", "title");
        conMap.put("url", "ContractDef.do?contractMode=viewContract&contractID=");
        conMap.put("module_name", "Contract");
        RECENT_ITEM_CONFIG.put("contract", conMap);

        HashMap<String, String> astMap = new HashMap<>();
        astMap.put("title_field", "name");
        astMap.put("url", "ViewWSDetails.do?wsId=");
        astMap.put("module_name", "Asset");
        RECENT_ITEM_CONFIG.put("asset", astMap);

        HashMap<String, String> wsMap = new HashMap<>();
        wsMap.put("title_field", "name");
        wsMap.put("url", "ViewWSDetails.do?wsId=");
        wsMap.put("module_name", "Workstation");
        RECENT_ITEM_CONFIG.put("workstation", wsMap);

        HashMap<String, String> ciMap = new HashMap<>();
        ciMap.put("title_field", "name");
        ciMap.put("url", "ViewCIDetails.do?ciId=");
        ciMap.put("module_name", "CI");
        RECENT_ITEM_CONFIG.put("ci", ciMap);

        HashMap<String, String> uciMap = new HashMap<>();
        uciMap.put("title_field", "name");
        uciMap.put("url", "ViewCIDetails.do?ciId=");
        uciMap.put("module_name", "CMDBUser");
        RECENT_ITEM_CONFIG.put("user_ci", uciMap);

        HashMap<String, String> usrMap = new HashMap<>();
        usrMap.put("title_field", "name");
        usrMap.put("url", "SetUpWizard.do?forwardTo=requester&isUser=true&viewType=detail&userId=");
        usrMap.put("module_name", "AdminUser");
        RECENT_ITEM_CONFIG.put("user", usrMap);

        HashMap<String, String> techMap = new HashMap<>();
        techMap.put("title_field", "name");
        techMap.put("url", "SetUpWizard.do?forwardTo=technician&isUser=false&viewType=detail&userId=");
        techMap.put("module_name", "AdminUser");
        RECENT_ITEM_CONFIG.put("technician", techMap);


        HashMap<String, String> maintenanceMap = new HashMap<>();
        maintenanceMap.put("title_field", "name");
        maintenanceMap.put("url", "ui/maintenances?mode=details&id=");
        maintenanceMap.put("module_name", "Maintenance");
        RECENT_ITEM_CONFIG.put("request_maintenance", maintenanceMap);

    }

    public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
        // The shared map is filled on first use and then reused by every handler instance.
        if (RECENT_ITEM_CONFIG.isEmpty()) {
            loadRecentItemConfig();
        }
        // Entities without an entry in the map are not tracked as recent items.
        if (RECENT_ITEM_CONFIG.containsKey(entity.getName())) {
            HashMap<String, String> riConf = RECENT_ITEM_CONFIG.get(entity.getName());
            Long entityId = ebo.getId();
            String title = ebo.getString(riConf.get("title_field"));
            String module = riConf.get("module_name");
            // Only the request entry defines an image, so every other module passes null here.
            String image = riConf.get("image");
            // The entity id is appended to the base link, e.g. "ui/changes?mode=detail&entity_id="
            // with id 42 gives "ui/changes?mode=detail&entity_id=42".
            String url = riConf.get("url") + entityId.toString();
            // Emergency releases and changes are recorded under their own module name, e.g.
            // "EmergencyChange".
            if ((module.equals("Release") || module.equals("Change")) && ebo.getBoolean("emergency")) {
                module = "Emergency" + module;
            }
            ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, apiRequest.userId, url, title, image);
        }
    }

    public void deleteRecentItems(Long id, Entity entity) throws Exception {
        if (RECENT_ITEM_CONFIG.isEmpty()) {
            loadRecentItemConfig();
        }
        // Items are removed by module name, so entities sharing a module name, like user and
        // technician, share it here too.
        if (RECENT_ITEM_CONFIG.containsKey(entity.getName())) {
            HashMap<String, String> riConf = RECENT_ITEM_CONFIG.get(entity.getName());
            String module = riConf.get("module_name");
            ServiceDeskUtil.getInstance().deleteRecentItems(id, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), module);
        }
    }

    @Override
    protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception {
        try {
            // Partial user data comes from the user entity. If that lookup raises an API
            // exception, the parent's lookup is used instead.
            Entity userEntity = Entity.getByName("user");
            return APIFrameworkUtil.getRefEntityPartialData(userEntity, userId);
        } catch (SDPAPIException sdpAPIException) {
            return super.getUserObject(dobj, userId);
        }
    }


    /**
     * Loads the referred record under the allowed-value restrictions first. If that finds nothing,
     * the same query is rerun with only the id criteria to tell the two failures apart: no record
     * at all gives 4007, while a record that exists but is not allowed gives 4002.
     */
    public DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValueInDB,APIRequest apiRequest) throws Exception {
        SelectQuery query = getSelectQueryForEntityGet(referredEntityId);
        // Kept before the merge because the query's criteria are overwritten below and the id-only
        // fallback needs the original.
        Criteria idCriteria = query.getCriteria();
        Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null, currentValueInDB,apiRequest, query);
        query.setCriteria(APIFrameworkUtil.mergeCriteria(idCriteria, criteria));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        if (dobj.isEmpty()) {
            query.setCriteria(idCriteria);
            dobj = DataAccessUtil.getInstance().get(query);
            if (dobj.isEmpty()) {
                throw new SDPAPIException(4007);
            } else {
                throw new SDPAPIException(4002);
            }
        }

        // Collection fields are filled only for entities without a personality name.
        if(entity.getPersonalityName() == null) {
           fillDOForCollectionFields(dobj, referredEntityId);
        }

        return dobj;
    }



    protected Criteria getSearchCriteriaForRefEntity(Field originalField, Entity refEntity, ListInfo.SearchInput searchInput) throws Exception {
        JSONObject refEntityJson = searchInput.getRefEntitySearch();
        // A missing or JSON-null ref search compares the referring column against null.
        if (refEntityJson == null || refEntityJson == JSONObject.NULL) {
            Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
            return new Criteria(column, null, 0);
        }

        Criteria crit = null;
        Iterator keys = refEntityJson.keys();
        Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
        while (keys.hasNext()) {
            Criteria tmpcrit = null;
            String refEntityFieldName = (String) keys.next();
            String value = null;
            // A JSON null value stays null rather than becoming the text "null".
            if (!refEntityJson.isNull(refEntityFieldName)) {
                value = refEntityJson.optString(refEntityFieldName);
            }
            // Filtering on the referenced entity's own identifier compares the referring column
            // directly, with no subquery.
            if (refEntityFieldName.equals(refEntityIdField.getName())) {
                Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
                tmpcrit = new Criteria(column, value, 0);
            } else {
                Field field = EntityFields.getFieldByName(refEntity, refEntityFieldName);
                Column col = Column.getColumn(field.getTableName(), field.getColumnName());
                // For any other field, a subquery selects the referenced ids whose field matches.
                // The referring column is then tested against that id list.
                SelectQuery query = new SelectQueryImpl(Table.getTable(refEntityIdField.getTableName()));
                query.addSelectColumn(Column.getColumn(refEntityIdField.getTableName(), refEntityIdField.getColumnName()));
                Criteria tmpcrit1 = null;
                value = validateAndTransformSearchString(value.toString(), field);

                if (field.isStringInDB()) {
                    tmpcrit1 = new Criteria(col, value, 12, false);
                } else {
                    tmpcrit1 = new Criteria(col, value, 0);
                }
                query.setCriteria(tmpcrit1);
                // When the searched field lives outside the identifier's table, the two tables are
                // joined through their foreign keys. The join direction follows whichever side is
                // the master table, and keys where neither table is the master are skipped.
                if (!refEntityIdField.getTableName().equals(field.getTableName())) {
                    Iterator<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(refEntityIdField.getTableName(), field.getTableName()).iterator();
                    while (foreignKeys.hasNext()) {
                        ForeignKeyDefinition fkd = foreignKeys.next();
                        String[] fkref = new String[fkd.getFkRefColumns().size()];
                        String[] fk = new String[fkd.getFkColumns().size()];
                        Join join = null;
                        if (refEntityIdField.getTableName().equals(fkd.getMasterTableName())) {
                            join = new Join(fkd.getMasterTableName(), fkd.getSlaveTableName(), (String[]) fkd.getFkRefColumns().toArray(fkref), (String[]) fkd.getFkColumns().toArray(fk), 2);
                        } else if (field.getTableName().equals(fkd.getMasterTableName())) {
                            join = new Join(fkd.getSlaveTableName(), fkd.getMasterTableName(), (String[]) fkd.getFkColumns().toArray(fk), (String[]) fkd.getFkRefColumns().toArray(fkref), 2);
                        }
                        if (join != null)
                            query.addJoin(join);
                    }
                }
                // The helpdesk restrictions are applied to the subquery, so only ids permitted by
                // them can match.
                MDHSettings.getInstance().updateHelpdeskCriteria(query);
                DerivedColumn derivedCol = new DerivedColumn(refEntityIdField.getTableName(), query);
                tmpcrit = new Criteria(Column.getColumn(originalField.getTableName(), originalField.getColumnName()), derivedCol, 8);
            }
            // Each key in the search object adds a condition, and all of them are ANDed together.
            if (crit == null) {
                crit = tmpcrit;
            } else {
                crit = crit.and(tmpcrit);
            }
        }

        return crit;
    }

    protected boolean isTemplatableField(Field field) {
        // Every field counts as templatable in this handler.
        return true;
    }

    @Override
    protected Column getFunctionalColumn(Field field, String fun) {
        Column toRet = Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
        if (fun != null) {
            FieldType fieldType = field.getFieldType();

            // Only date and datetime fields get these conversions; other types go to the parent
            // handler unchanged.
            if (fieldType == FieldType.DATETIME || fieldType == FieldType.DATE) {
                if (fun.equals("day")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "dd", new Function.ReservedParameter("dd")});
                    toRet.setType(-5);
                } else if (fun.equals("date")) {
                    toRet = Column.createFunction("LONG_TO_DATE_2", new Object[]{toRet, "dd/MM/yyyy"});
                    toRet.setType(1);
                } else if (fun.equals("dayname")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "D", new Function.ReservedParameter("dw")});
                    toRet.setType(1);
                } else if (fun.equals("month")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "mm", new Function.ReservedParameter("mm")});
                    toRet.setType(-5);
                } else if (fun.equals("year")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "yyyy", new Function.ReservedParameter("yyyy")});
                    toRet.setType(-5);
                } else if (fun.equals("hour")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "hh24", new Function.ReservedParameter("hh")});
                    toRet.setType(1);
                } else if (fun.equals("week")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "IW", new Function.ReservedParameter("isoww")});
                    toRet.setType(1);
                } else if (fun.equalsIgnoreCase("count")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "yyyy", new Function.ReservedParameter("yyyy")});
                    // The year is computed first and nulls are replaced by "-" before counting.
                    // This way rows with no date still add to the count.
                    toRet = Column.createFunction("COALESCE2", new Object[]{toRet, "-"});
                    toRet = Column.createFunction("COUNT", new Object[]{toRet});
                    toRet.setType(1);
                } else {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "yyyy", new Function.ReservedParameter("yyyy")});
                    toRet.setType(1);
                }
                // The alias joins the field name and the function with a colon, e.g.
                // "created_time:month". A dynamic field with a holder named "udf_fields" gets
                // "udf_fields.created_time:month".
                String holderName = null;
                if (field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) {
                    holderName = ((DynamicField) field).getUdfHolder().getName();
                }
                if (holderName == null) {
                    toRet.setColumnAlias(field.getName() + ":" + fun);
                } else {
                    toRet.setColumnAlias((holderName + "." + field.getName()) + ":" + fun);
                }
            } else {
                toRet = super.getFunctionalColumn(field, fun);
            }
        }

        return toRet;
    }

    /**
     * Does nothing here, so child history is recorded without a pre-step.
     */
    protected void preHookForChildHistory(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        //to be overwritten by child entity handlers
    }

    public RuleValidator getRuleValidatorInstance(Entity processingEntity, Field field, EntityBeanObject currentBean) throws SDPAPIException {
        Entity ruleEntity = processingEntity;
        String ruleContext = null;
        // Without a bean, rules run against the processing entity itself. With a bean, the rule
        // entity is the one the bean refers to. The processing entity's name is passed as context
        // only when the two differ.
        if (currentBean != null) {
            ruleEntity = ((PreDefaultEntityHandler) processingEntity.getHandlerInstance()).getRefferedEntity(currentBean);
            if (!processingEntity.equals(ruleEntity)) {
                ruleContext = processingEntity.getName();
            }
        }

        return new DefaultRuleValidator(ruleEntity, currentBean, ruleContext);
    }

    @Override
    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        Criteria criteria = null;
        // The search index is used only for a non-empty search string on an entity that has a
        // search-enabled module. The result restricts the identifier column to the ids the index
        // returned; in every other case the parent's criteria apply.
        if ((input != null) && (input.getGlobalSearchString() != null) && !("").equals(input.getGlobalSearchString())) {
            LuceneIndexUtil luceneIndexUtil = LuceneIndexUtil.getInstance();
            Long searchModuleId = luceneIndexUtil.getSearchEnabledModuleID(entity);
            if (searchModuleId != null) {
                Field identifierField = entity.getIdentifierField();
                List<Long> ids = luceneIndexUtil.search(searchModuleId, input.getGlobalSearchString());
                Column col = Column.getColumn(identifierField.getTableName(), identifierField.getColumnName());
                criteria = new Criteria(col, ids.toArray(), 8);
                return criteria;
            }
        }
        return super.getGlobalSearchCriteria(input, query);
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo)throws SDPAPIException{
        Criteria crit = super.getFilterCriteria(sq,input,navigationInfo);

        // Only an empty filter name is rewritten, and a null name is left alone. The replacement
        // is the internal name looked up from the "id" in filter_by, which becomes 0 when that key
        // is absent. The criteria above are built before this rewrite.
        if(input.getFilterName() != null && input.getFilterName().equals("")) {
            input.setFilterName(CustomFilterUtil.getInstance().getInternalNameForFilterID(entity.getName(), new JSONObject(input.getFilterBy()).optLong("id")));
        }


        return crit;
    }

    public long getDescriptionSize() throws Exception{
        return ServiceDeskUtil.getInstance().getDescriptionSize();
    }

    protected void extractFieldsFromExpression(Expression expression, List<Field> fields) {
        ConditionalOperator conditionalOperator = null;
        // A logical node takes its right operand directly when that operand is a condition,
        // otherwise it recurses into it. The left operand is always recursed into, so conditions
        // on both sides are collected.
        if (expression instanceof LogicalOperator logicalOperator) {
            if (logicalOperator.getRightOperand() instanceof ConditionalOperator) {
                conditionalOperator = (ConditionalOperator) logicalOperator.getRightOperand();
            } else {
                extractFieldsFromExpression(logicalOperator.getRightOperand(), fields);
            }
            extractFieldsFromExpression(logicalOperator.getLeftOperand(), fields);
        } else if (expression instanceof ConditionalOperator) {
            conditionalOperator = (ConditionalOperator) expression;
        }
        if (conditionalOperator!= null) {
            // The left operand of a condition is cast to Variable, so a condition with any other
            // left operand throws here.
            Variable v = (Variable) conditionalOperator.getLeftOperand();
            // A dotted name such as "site.name" resolves to the field before the first dot, here
            // "site".
            if (v.getName().contains(".")) {
                Field field = entity.getFieldByName(v.getName().substring(0, v.getName().indexOf(".")));
                // Each field is added once, however many conditions mention it.
                if (!fields.contains(field)) {
                    fields.add(field);
                }
            }
            else {
                Field field = entity.getFieldByName(v.getName());
                if (!fields.contains(field)) {
                    fields.add(field);
                }
            }

        }
    }

    public boolean isAuthorizedForImport(APIRequest apiRequest) throws Exception {
        // A policy that skips authorization always passes.
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        try {
            String entity = apiRequest.entity.getName();
            String module = apiRequest.inputData.getInputJSON().optString("module");
            // The entity must be among those allowed for the requested module before the wizard
            // check runs. A missing parentEntityId reads as 0.
            if (ImportUtil.getInstance().userAllowedEntities(module).containsKey(entity)) {
                JSONObject inputFromClient = apiRequest.inputData.getInputJSON();

                if (ImportUtil.getModuleInstance(module).isAuthorizedToViewImportWizard(inputFromClient.optString("parentEntity"), inputFromClient.optLong("parentEntityId"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

}
