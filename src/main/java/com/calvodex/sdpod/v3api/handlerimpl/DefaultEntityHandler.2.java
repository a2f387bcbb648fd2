package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.customfilter.CustomFilterModuleInterface;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Entity handler that scopes search queries to the current MSP account, loads user-defined fields
 * through a cache, and builds field-level history diffs between two DataObjects.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {


    protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());

    private Map<String,String> accountFieldMap;

	private Map<String,String> allAccountsFieldMap = new HashMap();

	 private Map<String,Boolean> includeNullMapping;

    private Map<String,Boolean> includeMSPAccountMapping;

    private Map<String,String> accountGroupFieldMap;
    HashMap<String,List<String>> entityMap;
	 /**
     * Override this function to customize add in the allowed values Json
     * @param referringEntity
     * @param referringField
     * @param allowedValuesList
     * @param info
     */
    protected void includeDataInAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValuesList,ListInfo info) {
       
        if(APIContext.getAPIRequest()!=null){
            APIRequest apiRequest = APIContext.getAPIRequest();
            // Extra allowed-values data is added only for external calls in the list_view_filter
            // context with the custom view feature on. An SDPAPIException from the module lookup
            // leaves the list unchanged.
            if(!apiRequest.isInternalCall() && "list_view_filter".equals(apiRequest.inputData.getContextParam())) {
                String module = referringEntity.getName();
               
                boolean enabled = CustomFilterUtil.isCustomViewFeatureEnabled(module);
                   
                if(enabled){
                    try {
                        CustomFilterModuleInterface customFilterModule = CustomFilterUtil.getInstance().getModuleInstance(module);
                        customFilterModule.appendAdditionalDataInAllowedValues(referringField,allowedValuesList,info);
                    } catch (SDPAPIException e) {
                      
                    }
                }
            }
        }
       
    }

    public String generateImageToken(String entityName, Long recordID, APIRequest apiRequest, boolean setCreator) {
        // When setCreator is false, no user id is passed for the token.
        return InlineImageUtil.getInstance().getImageToken(entityName, recordID, setCreator ? apiRequest.userId : null);
    }
    
    private boolean hasImageTypeFieldInAllowedValues() {
        boolean hasImageTypeField = false;
        String[] allowedValueFields = getFieldsForAllowedValues();
        for (String fieldName : allowedValueFields){
            Field field = entity.getFieldByName(fieldName);
            if(field!=null && field.getRefEntity()!=null && field.getRefEntity().equals(Entity.getByName("media"))) {
                hasImageTypeField = true;
                break;
            }
        }
        return hasImageTypeField;
    }

    /**
     * Unlike the check above, this one scans every reference field of the entity and ignores the
     * "images" field.
     */
    private boolean hasImageTypeFieldInAllowedValue() {
        boolean hasImageTypeField = false;
        List<Field> allowedValueFields = EntityFields.getRefEntityFields(entity);
        for (Field field : allowedValueFields){
            if(field!=null && field.getRefEntity()!=null && field.getRefEntity().equals(Entity.getByName("media")) && !field.getName().equals("images")) {
                hasImageTypeField = true;
                break;
            }
        }
        return hasImageTypeField;
    }


    public Map<String,Field> getDynamicFields(Field udfHolder) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();
        // The cache key carries the context param, so each context gets its own cached field set.
        // For entity "a", holder "b" and context "c" the key is "a_b_c"; with no context it is
        // "a_b".
        String contextParam = apiRequest != null  && apiRequest.inputData.getContextParam() != null ? "_" + apiRequest.inputData.getContextParam() :  "";
        String cachekey = udfHolder.getEntity().getName() + "_" + udfHolder.getName() + contextParam;
        Map<String,LinkedHashMap<String,Field>> fields = (Map) CacheUtil.getFromCache(cachekey);
        if (fields == null) {
           
            List<String> tableList = new ArrayList<>(2);
            tableList.add("ColumnAliases");
            tableList.add("EntityFieldMapping");
            String udfModuleName = udfHolder.getUdfModuleName();
           
            if(isNewUDFFlow() && entity!=null) {
                if(entity.isTemplate()){
                    // Templates get an empty map, and nothing is cached for them.
                    return new HashMap<>();
                }
               String moduleToAdd=null;
                SDModule module = (SDModule) entity;
                Set<Long> moduleIds=new HashSet<>();
                if (udfModuleName != null) {
                    module = SDModuleUtil.getModuleDetails(udfModuleName);
                    moduleIds.add(module.getId());
                    // The module's handler is cast to DefaultEntityHandler, so a module with any
                    // other handler type fails here with a ClassCastException.
                    moduleToAdd = ((DefaultEntityHandler)module.getHandlerInstance()).getAdditionalEntitiesForUDFLoading();
                    if (moduleToAdd != null) {
                        moduleIds.add(SDModuleUtil.getEntityID(moduleToAdd));
                    }
                } else {
                    List<Long> parentIds = SDModuleUtil.getParentModules(module.getId());
                    if (!parentIds.isEmpty()) {
                        moduleIds.addAll(parentIds);
                    }
                    moduleIds.add(module.getId());
                    
                }
                // If no module was resolved from the holder, or that module adds no extra entity,
                // this handler's own additional entity is used instead.
                if(moduleToAdd==null)
                {
                    moduleToAdd = getAdditionalEntitiesForUDFLoading();
                    if(moduleToAdd!=null)
                    {
                        moduleIds.add(SDModuleUtil.getEntityID(moduleToAdd));
                    }
                }
               
                fields = AdditionalFieldUtil.getDynamicFields(entity,udfHolder, moduleIds);
            }
            else{
               
                udfModuleName = MDHSettings.getInstance().getDynamicTableName(udfModuleName);
                tableList.add("UDF_PickListValues");
               
                fields =new HashMap<>();
                fields.put("published",getDynamicFieldsForTable(udfHolder,udfModuleName));
            }
            // The listed tables tie this cache entry to them. The older path also lists
            // UDF_PickListValues, so pick-list changes refresh its fields.
            CacheUtil.addToCache(cachekey, fields, tableList);
        }
       
        // A copy is returned so callers never modify the cached map. Suspended fields are added
        // after published ones, so a name found in both resolves to the suspended field.
        Map<String,Field> fieldMap =new HashMap<>(fields.getOrDefault("published",new LinkedHashMap<>()));
        // Suspended fields are left out only for metainfo requests outside the details_page
        // context. Every other call, including one with no request, gets them.
        if (apiRequest == null || !DefaultOperations.METAINFO.equals(DefaultOperations.getOperation(apiRequest.convenienceOperationName)) || apiRequest.inputData == null || "details_page".equals(apiRequest.inputData.getContextParam())){
            fieldMap.putAll(fields.getOrDefault("suspended",new LinkedHashMap<>()));
        }

        return fieldMap;
    }

    /**
     * Returning true routes UDF loading through module ids rather than a dynamic table name.
     */
    protected boolean isNewUDFFlow() {
        return false;
    }
   
    protected LinkedHashMap<String,Field> getDynamicFieldsForTable( Field udfHolder, String udfTableName) throws Exception{
        LinkedHashMap<String,Field> dynamicFields = new LinkedHashMap<>();
        DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
        if (dob.containsTable("ColumnAliases")) {
            Iterator<Row> udfRows = dob.getRows("ColumnAliases");
            while (udfRows.hasNext()) {
                Row row = udfRows.next();
                Long id = (Long) row.get("COLUMNALIASESID");
                String fieldType = (String) row.get("FIELD_TYPE");
                CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
                // Without an API_NAME, the name is the field type's API name plus the row id. For
                // example, id 42 gives "<apiName>_42".
                String name = row.get("API_NAME") != null ? (String) row.get("API_NAME") : cusFieldType.getApiName() + "_" + id;
                dynamicFields.put(name, AdditionalFieldUtil.getDynamicField(entity, udfHolder, row, null));
            }
        }
        return dynamicFields;
    }
    
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // User, technician and orguser references are returned as raw ids. Other references
        // resolve to the referred record's primary field value when it is present.
        if (!"user".equals(field.getRefEntityName()) && !"technician".equals(field.getRefEntityName()) && !"orguser".equals(field.getRefEntityName())) {
            JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long) value);
            AbstractEntityHandler hdlr = (AbstractEntityHandler) field.getRefEntity().getHandlerInstance();
            Field primaryField = hdlr.getPrimaryField(field.getRefEntity());
            if (primaryField != null && partialData != null && partialData.has(primaryField.getName())) {
                value = partialData.get(primaryField.getName());
            }
        }
        return value;
    }
    /*
     * Maps entities to their referring entities; the map is passed on when deciding
     * whether the MSP account criteria is skipped for a search.
     */
    private void populateEntityVsReferringEntityMap() {
		// User and technician map to null, meaning no referring entities are listed for them.
		entityMap.put("user" , null);
        entityMap.put("technician" , null);

        entityMap.put("support_group",Arrays.asList(new String[]{"request","request_maintenance","problem","change","release", "request_task","problem_task","change_task","release_task"}));
        entityMap.put("asset_asset",Arrays.asList(new String[]{"request","request_maintenance"}));
    }


     /**
     * Override this function if you want to override the criteria applied in search query on GET /in this form
     * @param input
     * @param sq
     * @return
     * @throws Exception
     */
    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        // Outside an MSP license, or when any check below bails out, the base criteria is returned
        // unchanged.
        Criteria ret = super.getSearchCriteria(input, sq);

        if (ServiceDeskUtil.isMSPLicense()) {
            ArrayList<Long> accountIds = new ArrayList<>();
            String entityName = entity.getName();
            if(skipAccountCriteriaForMSP(input,entityName,entityMap)){
                return ret;
            }
            String accountFieldName = accountFieldMap.getOrDefault(entityName,"account");
            Map<String,Field> entityFieldsMap = EntityFields.getFieldMap(entity);

            Field accountField = entityFieldsMap.get(accountFieldName);

            if (accountField == null) {

                return ret;
            }

            Long accountID = AccountThreadLocal.getAccountId();
            // An account id of 0 is treated the same as no account, so no account filter is
            // applied.
            if (accountID == null || Long.valueOf(0l).equals(accountID)) {

                return ret;
            }

            accountIds.add(accountID);

            getColumn(accountFieldName, sq);

            if (checkForIncludeNullAccountMapping(entityName)) {
                // A null entry in the IN list lets records with no account match as well.
                accountIds.add(null);

            }
            if(checkForIncludeMSPAccountMapping(entityName)) {
                Long msp = MSPFactory.getAccountUtil().getMSPOrganization();
                accountIds.add(msp);
            }

                // 8: IN comparator, 0: EQUAL comparator
                Criteria accountCri = getCriteriaForField(accountField, accountIds.toArray(), 8);
				String allAccountsField = allAccountsFieldMap.get(entityName);
				if(allAccountsField!=null){
					Criteria allAccountCri = getCriteriaForField(entityFieldsMap.get(allAccountsField), Boolean.TRUE, 0);
					accountCri = APIFrameworkUtil.mergeCriteria(allAccountCri, accountCri, false);
				}
                String agFieldName = accountGroupFieldMap.getOrDefault(entityName,"associated_account_groups");
                Field agField = entity.getFieldByName(agFieldName); // this check is needed here cause there are some entities like data_import which dont have account groups
                if(agField!=null){
                    // Account groups are merged in only for entities that have the account-group
                    // field.
                    accountCri = APIFrameworkUtil.mergeCriteria(accountCri, MSPFactory.getAccountUtil().getAGCriteriaForAccs(entityName, accountIds.toArray()), Boolean.FALSE);
                }
                ret = APIFrameworkUtil.mergeCriteria(ret, accountCri);


            List<String> requiredFields = input.getRequiredFields();
            // The account column is added to the select when the caller did not ask for it, so it
            // appears in the result.
            if (sq != null && (requiredFields == null || (!requiredFields.contains(accountFieldName)))) {
                addColumnInSelectQuery(sq, accountField);
            }
        }

        return ret;
    }

    protected boolean skipAccountCriteriaForMSP(ListInfo input, String entityName, HashMap<String, List<String>> entityMap) throws Exception{
    	return MSPFactory.getMSPDeskUtil().skipAccountCriteriaForAPI(input, entityName,entityMap);
	}
   
    /**
     * The desk util decides first. After that, only the presence of the entity name as a key
     * matters, not the mapped Boolean.
     */
    protected boolean checkForIncludeNullAccountMapping(String entityName) throws Exception{
        if(MSPFactory.getMSPDeskUtil().checkForIncludeNullAccountMapping(entityName)){
            return true;
        }
        return includeNullMapping.containsKey(entityName);
    }

    /**
     * Same order as the null-account check: the desk util first, then key presence in the local
     * map.
     */
    protected boolean checkForIncludeMSPAccountMapping(String entityName) throws Exception {
        if (MSPFactory.getMSPDeskUtil().checkForIncludeMSPAccountMapping(entityName)) {
            return true;
        }
        return includeMSPAccountMapping.containsKey(entityName);
    }

	@Override
    public void applyEntityScope(SelectQuery query){

       super.applyEntityScope(query);
		if(ServiceDeskUtil.isMSPLicense()) {
			try {
				APIRequest apiRequest = APIContext.getAPIRequest();
				// Account scoping is added here only while the PROJECT_IMPORT_MSP transient value
				// is set. Any exception is logged at INFO, and the query keeps only the base
				// scope.
				if( apiRequest!=null && apiRequest.getTransientValue("PROJECT_IMPORT_MSP")!=null) {
					Criteria origCri = query.getCriteria();
					// An empty ListInfo is passed, so the search criteria comes only from the
					// account rules, not from request filters.
					Criteria accountCri = getSearchCriteria(new ListInfo(), query);
					query.setCriteria(APIFrameworkUtil.mergeCriteria(origCri, accountCri));
				}
			} catch (Exception ex) {
				LOGGER.log(Level.INFO, "Exception in applyEntityScope, \n", ex);
			}
		}
	}

    /**
     * The diff is always returned as a list. It is empty when either DataObject is null.
     */
    public List<FieldDiff> getFieldDifference(DataObject olddo, DataObject newdo) throws Exception {
        return getDiff(olddo,newdo);
    }
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        List<String> excludeFieldList = Arrays.asList(new String[]{"internal_name", "last_updated_time", "last_updated_by", "updated_time", "updated_by"});// fields left out of the diff
        if (newdo != null && olddo != null) {
            List<Field> list = EntityFields.getFields(entity);

            for (Field field : list) {
                // Media fields other than images and videos record only that a change happened:
                // the FieldDiff carries no old or new values.
                if(field.getRefEntity()!=null && "media".equals(field.getRefEntity().getName())){
                    if("images".equals(field.getName()) || "videos".equals(field.getName())){
                        continue;
                    }
                    boolean mediaFieldUpdated = false;
                    if (field.isCollection()) {
                        ArrayList<Long> oldList = new ArrayList<>();
                        ArrayList<Long> newList = new ArrayList<>();
                        Iterator newDOIterator = newdo.getRows(field.getTableName());
                        while (newDOIterator.hasNext()) {
                            Row row = (Row) newDOIterator.next();
                            Long val = (Long) row.getLong(field.getColumnName());
                            if (val == null) continue;
                            newList.add(val);
                        }
                        Iterator oldDOIterator = olddo.getRows(field.getTableName());
                        while (oldDOIterator.hasNext()) {
                            Row row = (Row) oldDOIterator.next();
                            Long val = (Long) row.getLong(field.getColumnName());
                            if (val == null) continue;
                            oldList.add(val);
                        }
                        // The list comparison is order-sensitive, so the same media ids in a
                        // different order count as a change.
                        mediaFieldUpdated = !oldList.equals(newList);
                    } else {
                        Object oldValue = olddo.containsTable(field.getTableName())?olddo.getFirstValue(field.getTableName(), field.getColumnName()):null;
                        Object newValue = newdo.containsTable(field.getTableName())?newdo.getFirstValue(field.getTableName(), field.getColumnName()):null;
                        mediaFieldUpdated = APIFrameworkUtil.valueDiffers(oldValue, newValue, field);
                    }
                    if(mediaFieldUpdated){
                        String fieldOrColName = getColumnNameForHistoryDiff(field);
                        historyDiffValues.add(new FieldDiff(fieldOrColName, null, null));
                    }
                    continue;
                }
                // Dummy, HTML, internal and standalone-CRUD fields and the excluded names are not
                // diffed directly. A UDF holder instead expands into its dynamic fields, each
                // diffed with the holder's name.
                if (!field.isDummyColumn() && !field.isHtml() && !field.isInternal() && !field.isStandaloneCRUD() && !excludeFieldList.contains(field.getName())) {
                    addDiffForField(olddo, newdo, field, null, historyDiffValues);
                } else if (field.isUDFFieldHolder()) {

                    Map<String,Field> fields = UDFValueHandler.getDynamicFields(field);

                    for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
                        if (field.isHtml() || field.isStandaloneCRUD()) continue;
                        addDiffForField(olddo, newdo, fieldEntry.getValue(), field, historyDiffValues);
                    }


                }
            }
        }
        return historyDiffValues;
    }

    /**
     * Adds FieldDiff entries for one field to historyDiffValues. udfHolder is null for regular
     * fields.
     */
    protected final void addDiffForField(DataObject olddo, DataObject newdo, Field field, Field udfHolder, List<FieldDiff> historyDiffValues) throws Exception {
        String udfHolderName = udfHolder != null ? udfHolder.getName() : null;
        if (!field.isCollection()) {
            Object oldVal = null;
            if(olddo.containsTable(field.getTableName())) {
            	oldVal = olddo.getFirstValue(field.getTableName(), field.getColumnName());
            	// Encrypted values are decrypted before comparing, so the same plaintext under
            	// different ciphertexts does not count as a change.
            	if(field.isEncrypted()){
            		oldVal = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(String.valueOf(oldVal));
            	}
            }
            Object newVal = null;
            if(newdo.containsTable(field.getTableName())) {
            	newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
            	if(field.isEncrypted()) {
            		newVal = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(String.valueOf(newVal));
            	}
            }
            // Double values are converted to their display form before comparing. Values that
            // differ only below display precision then compare by that form.
            if(FieldType.DOUBLE.equals(field.getFieldType())) {
            	if(oldVal instanceof Double) {
            		oldVal=SDPAPIUtil.getDisplayValue(field, oldVal);
            	}
            	if(newVal instanceof Double) {
            		newVal=SDPAPIUtil.getDisplayValue(field, newVal);
            	}
            }
            if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
                String fieldOrColName = getColumnNameForHistoryDiff(field);
                // Referenced ids are resolved to names only after a difference is found, which
                // avoids lookups for unchanged fields.
                if (!JSONObject.NULL.equals(oldVal) && field.getRefEntityName() != null) {
                    oldVal = getNameForReferEntity(oldVal, field);
                }
                if (!JSONObject.NULL.equals(newVal) && field.getRefEntityName() != null) {
                    newVal = getNameForReferEntity(newVal, field);
                }
                historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, oldVal, newVal));
            }
        } else {
            String tableName = field.getTableName(), columnName = field.getColumnName();
            ArrayList<Object> oldList = new ArrayList<>();
            ArrayList<Object> newList = new ArrayList<>();

            Iterator<Row> oldIter = olddo.getRows(tableName);
            while (oldIter.hasNext()) {
                Row row = oldIter.next();
                Object val = row.get(columnName);
                // Null cells are skipped. Collection values are resolved to names before
                // comparing, so membership is tested on names.
                if (val == null) continue;
                if (field.getRefEntityName() != null) {
                    val = getNameForReferEntity(val, field);
                }
                oldList.add(val);
            }

            Iterator<Row> newIter = newdo.getRows(tableName);
            while (newIter.hasNext()) {
                Row row = newIter.next();
                Object val = row.get(columnName);
                if (val == null) continue;
                if (field.getRefEntityName() != null) {
                    val = getNameForReferEntity(val, field);
                }
                newList.add(val);
            }
            String fieldOrColName = getColumnNameForHistoryDiff(field);
            // Both checks use contains, which costs O(n*m) and treats duplicate values as one.
            List<Object> deleteList = new ArrayList<>(), addedList = new ArrayList<>();
            for (Object temp : oldList) {
                if (!newList.contains(temp)) deleteList.add(temp);
            }
            for (Object temp : newList) {
                if (!oldList.contains(temp)) addedList.add(temp);
            }
            // Clearing every value records one diff with no values. For example, old [A,B] and new
            // [] give (null,null), while old [A,B] and new [B,C] give deleted [A] and added [C].
            if(oldList.size()>0 && newList.size() ==0) {
                historyDiffValues.add(new FieldDiff(fieldOrColName,udfHolderName,null,null));
            }
            else {
                if (deleteList.size() > 0) {
                    historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, deleteList, null));
                }
                if (addedList.size() > 0) {
                    historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, null, addedList));
                }
            }
        }
    }
}
