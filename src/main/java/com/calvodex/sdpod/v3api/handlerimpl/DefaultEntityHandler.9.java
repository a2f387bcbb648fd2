package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.imports.ImportUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entity handler that keeps long field history in files, collects attachment ids and history files
 * for deletion, filters metainfo by request context, adds translated columns to queries and builds
 * workflow history entries.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {

    protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName()) ;
    protected Map<String, String> historyDiffColumns;
    private Map<String, String> accountGroupFieldMap;

    // history related methods

    private String getHistoryAttachmentPath(Long entityId) throws Exception {
        String fileRange =  AttachmentUtil.getInstance().getFolderNameForID(entityId);
        String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
        String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
    // If the configured attachment folder is absent, the server home is used as the root instead.
    if (!new File(attachmentPathHome).exists()) { attachmentPathHome = ServiceDeskUtil.getInstance().getServerHomeDir(); }
        // The layout is attachment home, "fileAttachments", the portal path joined directly to
        // "History", the entity name, the id range folder, then the id.
        // getHistoryAttachmentsToDelete builds the same layout to find these files.
        String filePath = attachmentPathHome + File.separator + "fileAttachments"  + File.separator + portalBasedPath + "History" + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(entity.getName()) + File.separator + fileRange   ;
        filePath = filePath + File.separator + entityId  ;
        return filePath ;
    }
    protected void createHistoryDiffFiles(String oldContent , String newContent , Long entityId , Field field,List<FieldDiff> diffForHistory) throws Exception {
			// When newContent is null, no file is written and no diff is added.
			if(newContent != null){
				try
				{
					String filePath = getHistoryAttachmentPath(entityId)  ;
                    filePath = filePath + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(getColumnNameForHistoryDiff(field).toLowerCase()) ;

					// Both files share this timestamp stem, so a _PREV file and its _CURRENT file
					// can be paired by name.
					String date = new SimpleDateFormat ("MM_dd_yyyy_HH_mm_ss_SSS").format (Long.valueOf (new Date ().getTime ()));

				//Current version
					File file = new File(filePath);
					// FileWriter does not create parent folders, so the field folder must exist
					// before either file is opened.
					file.mkdirs();
					String cfileName=date+"_CURRENT.html";
					BufferedWriter out = new BufferedWriter(new FileWriter(filePath+ File.separator +cfileName));
					out.write(newContent);
					out.close();

				//Previous version
					String pfileName=date+"_PREV.html";
					BufferedWriter oldOut = new BufferedWriter(new FileWriter(filePath+ File.separator +pfileName));
					oldOut.write(oldContent);
					oldOut.close();

					// The diff stores only file names behind the marker prefix.
					// getHistoryAttachments later rebuilds the folder from the entity id and the
					// stored field name, so this layout and the one in getHistoryAttachmentPath
					// have to stay in step.
					diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), "#HISTORY_IN_FILE#-"+pfileName, "#HISTORY_IN_FILE#-"+cfileName ));
				}
				catch (Exception ex)
				{
					throw ex ;
				}
			}
		}

    protected APIResult getHistoryAttachments(Long entityId) throws Exception {
        APIResult response = null ;

        // getLong throws when "id" is missing or not numeric.
        Long historyId = APIContext.getAPIRequest().inputData.getInputJSON().getLong("id") ;

        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("history_attachmnet") ;
        JSONObject historyObj = new JSONObject() ;

        // Entities without a history diff table get a response that holds messages but no data.
        if(entity.getHistoryDiffTable() != null ){
        	String hisdiff = entity.getHistoryDiffTable();
        	SelectQuery sq = new SelectQueryImpl(Table.getTable(hisdiff));
            sq.addSelectColumn(new Column(entity.getHistoryDiffTable(), "*"));
            
            Criteria criteria = new Criteria(Column.getColumn(hisdiff,"HISTORYID"), historyId, 0); 
            // The marker is the prefix that createHistoryDiffFiles writes into old and new values.
            // This limits the match to diffs whose content was moved to files.
            Criteria criteria1 = new Criteria(Column.getColumn(hisdiff,historyDiffColumns.get("old_value")), "#HISTORY_IN_FILE#", 12);
            sq.setCriteria(criteria.and(criteria1));
		
		
            DataObject obj = DataAccessUtil.getInstance().get(sq);

            if (obj.isEmpty()) {
                // When no diff row matches this id, it is reported as error 4001 against
                // history_id.
                throw new SDPAPIException(4001, "history_id");
            }

            Row r = obj.getFirstRow(entity.getHistoryDiffTable());

            String fieldName = (String) r.get(historyDiffColumns.get("field"));

            String oldValue = (String) r.get(historyDiffColumns.get("old_value"));
            String newValue = (String) r.get(historyDiffColumns.get("new_value"));

            String oldContent = getHistoryContentFromFile(fieldName, entityId, oldValue);
            String newContent = getHistoryContentFromFile(fieldName, entityId, newValue);

            historyObj.put("old_val", oldContent) ;
            historyObj.put("new_val", newContent) ;

            er.setData(historyObj);
            }

        er.addMessages(new EntityMessages()) ;
        response = new APIResult(er) ;

        return response ;
    }

    private String getHistoryContentFromFile(String fieldName,Long entityId,String fileName) throws Exception{

    	fieldName=SecurityUtil.getInstance().removeDirectoryTraversalChars(fieldName);
    	fileName=SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
    	String filePath = getHistoryAttachmentPath(entityId) + File.separator + fieldName;
    	// Stored values look like "#HISTORY_IN_FILE#-<name>". The marker has no hyphen, so
    	// everything after the first '-' is the file name: "#HISTORY_IN_FILE#-a_PREV.html" gives
    	// "a_PREV.html". A value without '-' is used whole, because indexOf returns -1 and the
    	// substring then starts at 0.
    	filePath = filePath + File.separator + fileName.substring(fileName.indexOf('-')+1,fileName.length());

    	String content = CommonUtil.getInstance().readFile(filePath);
    	return content;
    }

    protected  void getAttachmentstoDelete( ArrayList <Long> htmlAttchments, ArrayList <File> historyAttachments) throws Exception {
        // Only the entity of the current request is processed; its id is wrapped in a list for the
        // recursive walk.
        getFileIds(new ArrayList<Long>(Arrays.asList(APIContext.getAPIRequest().inputData.getCurrentEntityID())),entity,htmlAttchments,historyAttachments);
    }

    /**
     * Walks the fields recursively. Attachment-backed fields add their history files and
     * attachment ids. Sub-entity fields that hold such fields resolve the sub-entity ids and
     * repeat the walk with the referenced entity. The entity parameter hides the instance field,
     * so nested calls work on the sub-entity.
     */
    private void getFileIds(ArrayList<Long> entityIds, Entity entity,  ArrayList <Long> htmlAttchments, ArrayList <File> historyAttachments) throws Exception {
        List<Field> fields = new ArrayList<>() ;
        fields.addAll(EntityFields.getStandaloneCrudFields(entity)) ;
        fields.addAll(EntityFields.getHtmlFields(entity));
        for(Field field : fields){
            // The handler of the field's own entity must be a PreDefaultEntityHandler, or this
            // cast fails.
            PreDefaultEntityHandler hdlr = (PreDefaultEntityHandler) field.getEntity().getHandlerInstance() ;
            if(field.saveAsAttachment()){
                for(Long entityId:entityIds){
                    historyAttachments.addAll(getHistoryAttachmentsToDelete(entity.getName(), entityId));
                }
                htmlAttchments.addAll(getEntityIds(entityIds,field.getTableName(),field.getAttachmetColumnName(),entity.getIdentifierField().getColumnName(),entity));

            }
            else if((field.isStandaloneCRUD() || field.isAddRefEntityEnabled()) && field.getTableName()!=null && hdlr.getSubEntitiesWithSaveAsAttachment().contains(field)){
                ArrayList<Long >  subentityIds= getEntityIds(entityIds,field.getTableName(),field.getColumnName(),entity.getIdentifierField().getColumnName(),entity);
                // An empty id list ends the recursion and avoids a query with no ids.
                if(!subentityIds.isEmpty()) { getFileIds(subentityIds,field.getRefEntity(),htmlAttchments,historyAttachments); }

            }
        }
    }


    private ArrayList<Long> getEntityIds(ArrayList<Long> entityIds,String tableName,String columnName, String critColumnName,Entity entity) throws DataAccessException {

        // When the table has no column named like the identifier, the link is taken from the first
        // local column of the foreign key to the identifier's table.
        if(!(new Row(tableName).getColumns().contains(critColumnName))){
            ForeignKeyDefinition fk  = QueryConstructor.getSuitableFK(tableName,entity.getIdentifierField().getTableName());
            critColumnName = ((ForeignKeyColumnDefinition)fk.getForeignKeyColumns().get(0)).toJSON().getString("localcolumnname");
        }

        ArrayList <Long> ids=new ArrayList<>();

        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(Column.getColumn(tableName,columnName));
        sq.addSelectColumn(Column.getColumn(tableName,critColumnName));
        Criteria c = new Criteria(Column.getColumn(tableName,critColumnName), entityIds.toArray(), 8);
        sq.setCriteria(c);

        DataObject dob = DataAccessUtil.getInstance().get(sq);
        Iterator it = dob.getRows(tableName);
        while (it.hasNext()) {
            Row r = (Row)it.next();
            Long attachmentId = r.getLong(columnName);
            // Null ids are skipped and duplicates are dropped, keeping the order in which ids are
            // first seen.
            if(attachmentId != null && !ids.contains(attachmentId))
                ids.add(attachmentId);
        }
        return ids;
    }

    protected List<File> getHistoryAttachmentsToDelete (String entityName,Long entityId) throws Exception {
        String rootDir = ServiceDeskUtil.getInstance().getAttachmentPath();
        String fileRange = AttachmentUtil.getInstance().getFolderNameForID(entityId);
        String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
        entityName=SecurityUtil.getInstance().removeDirectoryTraversalChars(entityName);
        fileRange=SecurityUtil.getInstance().removeDirectoryTraversalChars(fileRange);

        String targetFolderPath = rootDir + File.separator + "fileAttachments"
                + File.separator + portalBasedPath + "History" + File.separator + entityName + File.separator +  fileRange    + File.separator + entityId;

        File file = new File(targetFolderPath);
        List<File> historyAttachment = new ArrayList<> ();
        getDirectoryContents(file, historyAttachment);
        return historyAttachment;
    }

    private  void getDirectoryContents(File directory, List<File> historyAttachment) throws Exception {
        File[] files = directory.listFiles();
        // listFiles returns null when the folder is missing or is not a directory, so an entity
        // with no history yields an empty list.
        if(files == null)
            return;
        // Subfolders are flattened, and only plain files are collected.
        for (File file : files) {
            if (file.isDirectory()) {
                getDirectoryContents(file, historyAttachment);
            } else {
                historyAttachment.add(file);
            }
        }
    }

    // other custom methods


    @Override
    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
        // The translated column is added before the parent class adjusts the query.
        TranslationUtil.getInstance().addTranslatedColumn(apiRequest, query, entity);

        return super.modifyListQuery(input, query, apiRequest);
    }
    @Override
    protected SelectQuery getSelectQueryForPartialData(Entity referringEntity,Field referringField ,List<String> partialFieldsRequired) throws Exception {

        SelectQuery sq = super.getSelectQueryForPartialData(referringEntity,referringField,partialFieldsRequired);

        APIRequest apiRequest = APIContext.getAPIRequest();

        // Translation is added for the referring entity, using the request taken from the current
        // API context.
        TranslationUtil.getInstance().addTranslatedColumn(apiRequest, sq, referringEntity);

        return sq;
    }

    public boolean isTrashedInstance(Long entityId) throws Exception {

        // Entities that cannot be trashed are never reported as trashed. Otherwise the instance is
        // loaded to check.
        if(this.isTrashable()) {
            return isTrashedInstance(this.get(entityId));
        }

        return false;
    }

    public void attachmentPostDBOperation(EntityBeanObject parentBean, EntityOperation operation, EntityEvent event) throws Exception {
        //No default implementation
    }
    public void mediaPostDBOperation(EntityEvent event, Long entityId) throws Exception{
        //No default implementation
    }
    /**
     * Denies by default; non-login attachment access is refused unless this is overridden.
     */
    public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean , APIRequest apiRequest) {
        return false ;
    }

    /**
     * Denies miscellaneous file downloads by default.
     */
    public boolean isAuthorizedForMiscFileDownload(EntityBeanObject ebo, APIRequest apiRequest) {
        return false;
    }
   /**
    * Dynamic fields with these display types are left out of udf_refer_entity_fields and
    * associations metainfo.
    */
   private static final List<CustomModuleConstants.CustomFieldType> IGNORED_TYPES_FOR_FILTER = Arrays.asList(CustomModuleConstants.CustomFieldType.HTML, CustomModuleConstants.CustomFieldType.ATTACHMENT, CustomModuleConstants.CustomFieldType.EMAIL,
           CustomModuleConstants.CustomFieldType.URL, CustomModuleConstants.CustomFieldType.COLOR, CustomModuleConstants.CustomFieldType.PHONE, CustomModuleConstants.CustomFieldType.DATE,
           CustomModuleConstants.CustomFieldType.DATE_TIME);
    private static final String FILTER_RANGE_CRITERIA = "FILTER_RANGE_CRITERIA";


    @Override
    protected boolean includeFieldInMetainfo(Field field , InputData inputData , NavigationInfo parentInfo){
        String contextParam = null ;
        // Without input data or a context parameter, none of the context rules below match.
        if(inputData != null && inputData.getContextParam()!= null){
            contextParam = inputData.getContextParam() ;
        }
        if("reports".equals(contextParam) && (field.isEncrypted() || (field.getRefEntity() != null && field.getRefEntityName().equals("attachment")) || FieldType.ATTACHMENT.equals(field.getFieldType()) || FieldType.HTML.equals(field.getFieldType()))) {
            return false;
        }
        if(("udf_refer_entity_fields".equals(contextParam) || "associations".equals(contextParam)) && (FieldType.HTML.equals(field.getFieldType()) || (field.isDynamicField() && field.getDisplayType() != null && IGNORED_TYPES_FOR_FILTER.contains(CustomModuleConstants.CustomFieldType.getFieldType(field.getDisplayType()))))){
            return false;
        }
        // In the udf_refer_entity_fields context, the entity's inactive field is left out.
        if("udf_refer_entity_fields".equals(contextParam) && APIFrameworkUtil.getInactiveField(entity) != null && APIFrameworkUtil.getInactiveField(entity).getName().equals(field.getName()) ){
            return false;
        }
        // In the import context, only the restricted-field rule applies before the parent decides.
        if("import".equals(contextParam)) {
            if(inputData != null && inputData.getInputJSON() != null){
                String module = inputData.getInputJSON().optString("import_module");
                if (ImportUtil.getInstance().isRestrictedFieldForImport(field, module, entity.getName())) {
                    return  false;
                }
            }
        }else {
            // Dynamic attachment fields are kept here, ahead of the association and authorization
            // checks. In the "reports" context they were already dropped above.
            if (field.isDynamicField() && "attachment".equals(field.getRefEntityName())) {
                return true;
            }
            // Association metainfo keeps only form fields that are not html.
            if ("associations".equals(contextParam) && (!field.isFormField() || (field.isFormField() && "html".equals(field.getType())))) {
                return false;
            }

            if (AssociationUtil.getInstance().isAssociationField(field)) {
                if("import".equals(contextParam)) {
                    return false ;
                }
                // An association field is listed only when the user may GET its referenced entity
                // in this navigation. Any exception hides the field.
                AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(field.getRefEntity(), EntityOperation.GET, null, null, true);
                APIRequest apiRequest = APIContext.getAPIRequest();
            try {
                    APIRequest subReq = APIRequest.getInstance(apiRequest.inputData, new NavigationInfo(entity, apiRequest.entityId, field, null), false, EntityOperation.GET);
                    return ((AbstractEntityHandler) field.getRefEntity().getHandlerInstance()).isAuthorized(authInfo, null, null, subReq);
                }catch(Exception e){
                    return false;
                }
            }

        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    @Override
    public void handleAPICall(APIRequest request) throws Exception {

        // Account ids must be loaded before super.handleAPICall, so that adds and updates see
        // them.
        if(ServiceDeskUtil.isMSPLicense() && accountGroupFieldMap.containsKey(request.entity.getName()) &&
                (request.operation.equals(EntityOperation.ADD) || request.operation.equals(EntityOperation.UPDATE))) {
            /*
             *  Loading account ids based on the account group ids of add and update requests
             */
            MSPFactory.getAccountUtil().loadAccIdsOfAccGroups(request);
        }

        // Only plain GETs are audited, not convenience operations. The audit runs before the call
        // is handled, so it is logged even if handling fails.
        if(request.operation == EntityOperation.GET && request.convenienceOperationName == null){
            UserAuditUtil.getInstance().logUserAuditforGetCall(request);
        }

        super.handleAPICall(request);
    }

    @Override
    protected boolean  includeChildFields(Field f,Field childfield, InputData inputData){
        String contextParam = inputData.getContextParam() ;
        // In reports, child fields marked partial for reports are included whatever the parent
        // class decides.
        if("reports".equals(contextParam)  && childfield.isPartialFieldForReports()){
            return true ;
        }
        return super.includeChildFields(f, childfield, inputData);
    }

    protected void populateWorkFlowHistory(String operation, JSONObject historyJSON , JSONArray diffArray){

        try{

            if(historyJSON.has("details")){

                JSONArray detailsArr = historyJSON.getJSONArray("details");

                // A detail that is not a JSON object throws, and the catch below ends the loop.
                // Entries already added stay in diffArray.
                for( Object detail : detailsArr){
                    new JSONObject();

                    JSONObject detailJSON = (JSONObject)detail;

                    JSONObject displayObj = new JSONObject();
                    JSONObject fieldObj = new JSONObject();

                    //filter field name
                    fieldObj.put("display_name", SDPAPIUtil.getI18NString(detailJSON.getString("field")));
                    fieldObj.put("name", detailJSON.getString("field"));
                    displayObj.put("field", fieldObj);


                    String currentValue =  getDisplayValueFromHistoryJSON(detailJSON);
                    displayObj.put("current_value",currentValue);

                    // An explicit filter_entity in the detail takes precedence over the operation
                    // mapping.
                    if(detailJSON.has("filter_entity")){
                        displayObj.put("filter_entity", SDPAPIUtil.getI18NString(detailJSON.getString("filter_entity")));
                    }else {
                        String filterEntityStr = "";
                        // Operations not listed here keep the empty key. A null operation throws
                        // in the switch and is only logged.
                        switch (operation) {
                            case "WORKFLOW_CUSTOM_MENU":
                                filterEntityStr = "common.custom.menu";
                                break;
                            case "WORKFLOW_NEGATE":
                                filterEntityStr = "request.history.operationdenied";
                                break;
                            case "WORKFLOW_EXTERNAL_ACTION":
                                filterEntityStr = "external.action";
                                break;
                            case "WORKFLOW_E_MAIL_NOTIFICATION":
                                filterEntityStr = "sdp.admin.security.settings.email.notification";
                            break;
                            case "WORKFLOW_SMS_NOTIFICATION":
                                filterEntityStr = "notification.sms.action";
                                break;
                            case "WORKFLOW_WEBHOOK":
                                filterEntityStr = "common.webhook";
                                break;
                            case "WORKFLOW_TIMER_ACTION":
                                filterEntityStr = "timer.action";
                                break;
                            case "WORKFLOW_SDP_ACTION":
                                filterEntityStr = "sdp.action";
                                break;
                            case "WORKFLOW_MODIFIED_FLOW_BUILDER":
                                filterEntityStr = "common.workflow.label";
                              break;
                        }
                        filterEntityStr = SDPAPIUtil.getI18NString(filterEntityStr);
                        displayObj.put("filter_entity", filterEntityStr);
                    }


                    diffArray.put(displayObj);
                }

            }

        } catch (Exception e) {
            // The message supplier runs only when SEVERE is loggable.
            LOGGER.log(Level.SEVERE, e, () -> String.format("Exception while constructing workflow history for the entity:%s ", entity.getName()));
        }

    }


}
