package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.imports.ImportUtil;
import com.calvodex.servicedesk.utils.ReactionUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.entity.SDOperation;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.ExportUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultEntityHandler extends PreDefaultEntityHandler {

	  @Override
	  public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		  // Export reuses the entity's get_list operation, so it needs that operation (4007 if
		  // missing) and the caller must hold its roles.
		  if(apiRequest.convenienceOperationName.equals("export")) {
	  			Operation oper = SDPAPIUtil.getEntityOperation(entity, "get_list");
	  			if (oper == null) {
					throw new SDPAPIException(4007);
				}
				NavigationInfo navInfo = apiRequest.navigationInfo;
	  			navInfo = modifyNavigationInfo(null, navInfo);
	  			AuthInfo info =	SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, navInfo, apiRequest.convenienceOperationName, true);
				apiRequest.authInfo = info;
				apiRequest.requestPolicy.fromClient = true;
				// An empty role list is treated the same as no role list.
				JSONArray roles = oper.getRoles() != null && !oper.getRoles().isEmpty() ? new JSONArray(oper.getRoles()) : null;
				if (!isAuthorized(info, roles, null, apiRequest)){
					throw new SDPAPIException(4002);
				}
				ListInfo input = getListInfo(apiRequest);
				// Export options come from the "export" object of the input. Missing input or a
				// missing key gives null options.
				JSONObject exportJson = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().optJSONObject("export") : null ;
				FileResponse fr = ExportUtil.export(apiRequest, exportJson, getList(input,apiRequest));
				return new APIResult(fr);
	  		}
	  
	  		//Attachment Check..
		if ("upload".equals(apiRequest.convenienceOperationName)) {
			InputData inputdata = apiRequest.inputData;
			AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
			

			// Check Max Limit for Attachment.
			Field attachmentField = null;
			if (apiRequest.convenienceOperationParam != null) {
				attachmentField = EntityFields.getFieldByName(entity, apiRequest.convenienceOperationParam);
				if (attachmentField == null) {
					throw new SDPAPIException(4001, apiRequest.convenienceOperationParam);
				}
			} else {
				attachmentField = entity.getFieldByName("attachments");
			}
			
			//do not check for count if not available.
			if (attachmentField != null && !apiRequest.inputData.getParams().containsKey("for")) {
				// When an entity id is present and the operation is not ADD, the upload targets an
				// existing record. Its current attachment count is fetched through the attachment
				// handler's _total_count operation, and 50 or more is rejected with 4018. This
				// check runs only when the field has no tuple properties.
				if (inputdata.getEntityId() != null && (inputdata.getEntityId() == null || !apiRequest.operation.equals(EntityOperation.ADD))) {
					// Add Tuple Limit Check
					if (attachmentField.getTuplePropertyList() == null) {
						Entity attachmentEntity = Entity.getByName("attachment");

						NavigationInfo navInfo = new NavigationInfo(entity, apiRequest.entityId, attachmentField, apiRequest.navigationInfo);
						APIRequest totalCountRequest = APIRequest.getInstance(new InputData(attachmentEntity, new ListInfo()), navInfo, true, EntityOperation.GET);
						totalCountRequest.convenienceOperationName = "_total_count";
						attachmentEntity.getHandlerInstance().handleAPICall(totalCountRequest);
						APIResult result = totalCountRequest.result;

						long count = ((JSONObject) result.er.getData()).getLong("attachments");
						if (50 <= count) {
							throw new SDPAPIException(4018);
						}
					}
				}
				else {
					// Otherwise the file is not yet associated with a record. The limit comes from
					// the field's first tuple property, or from the global unassociated limit when
					// there is none, and is compared with this user's pending uploads. For
					// example, a limit of 10 with 10 pending uploads rejects with 4018.
					List<TupleProperty> tuplePropertiesList = attachmentField.getTuplePropertyList() != null ? attachmentField.getTuplePropertyList() : null;
					long tupleLimit;

					if (tuplePropertiesList != null && !tuplePropertiesList.isEmpty()) {
						tupleLimit = tuplePropertiesList.get(0).getMaximumLimit();
					}
					else {
						tupleLimit = AttachmentAPIUtil.getUnassociatedFileTupleLimit();
					}
					long unassociatedAttachments = AttachmentUtil.getInstance().countUnassociatedAttachments(apiRequest.userId, apiRequest.entity, apiRequest.navigationInfo);
					if (tupleLimit <= unassociatedAttachments) {
						throw new SDPAPIException(4018);
					}
				}
			}

			// For an existing record the old bean is loaded and the check runs as an UPDATE, so
			// uploading follows edit permission on that record.
			EntityBeanObject entityJSON = null;
			if (apiRequest.entityId != null) {
				entityJSON = get(apiRequest.entityId);
				authInfo.oldBean = entityJSON;
				authInfo.originalEntityOperation = EntityOperation.UPDATE;
			}

			if (!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
				throw new SDPAPIException(4002);
			}

			// The entity id is cleared for an add through the upload API
			if (inputdata.getEntityId() != null && apiRequest.operation.equals(EntityOperation.ADD)) {
				inputdata.setEntityId(null);
			}

			// Call AttachmentUtil to process attachment based on Request.
			APIResult res = AttachmentUtil.getInstance().handleAttachments(apiRequest, entity);
			return res;
		}

		if ("get_history_attachments".equals(apiRequest.convenienceOperationName)) {
			AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
			EntityBeanObject bean = null;
			if (apiRequest.entityId != null) {
				bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
			}
			if (!isAuthorized(authInfo, null, bean, apiRequest)) {
				throw new SDPAPIException(4002);
			}
			return getHistoryAttachments(apiRequest.inputData.getEntityId());
		}
		
		// Both reaction operations are checked as a plain GET with no operation name, so read
		// access is enough even to react.
		if ("react".equals(apiRequest.convenienceOperationName) || "get_reactions".equals(apiRequest.convenienceOperationName)) {

			AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, null, true);
			
			// Checking Authorization..
			if (!isAuthorized(authInfo, null, null, apiRequest)) {
				throw new SDPAPIException(4002);
			}

			JSONObject reactionsResult = ReactionUtil.getInstance().handleReactions(entity, apiRequest);
			apiRequest.er.setData(reactionsResult);
			return new APIResult(apiRequest.er);
		}

		if ("association_summary".equals(apiRequest.convenienceOperationName) || "get_all_associations".equals(apiRequest.convenienceOperationName)) {
			AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
			EntityBeanObject bean = null;
			if (apiRequest.entityId != null) {
				bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
			}
			if (!isAuthorized(authInfo, null, bean, apiRequest)) {
				throw new SDPAPIException(4002);
			}
			return "association_summary".equals(apiRequest.convenienceOperationName) ? AssociationUtil.getInstance().getAssociationSummary(apiRequest.entity, apiRequest.entityId) : AssociationUtil.getInstance().getAllAssociations(apiRequest.entity, apiRequest.entityId);
		}
		
		//Import.
		if (apiRequest.convenienceOperationName.equals("import")) {
			
			if(!isAuthorizedForImport(apiRequest)) {
				throw new SDPAPIException(4002);
			}

			JSONObject importResult = ImportUtil.getInstance().handleImport(apiRequest);
			apiRequest.er.setData(importResult);
			return new APIResult(apiRequest.er);
		}
		
		//Metadata.
		if ("metadata".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.GET) {
			if (entity instanceof SDModule) {

				JSONObject metadata = getMetaDataFor(apiRequest);
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("metadata");
				er.setData(metadata);
				er.addMessages(new EntityMessages());
				SDModule module = (SDModule) entity;

				// Changes in any of these tables invalidate the metadata ETag.
				List<String> tablesForCacheInvalidation = Arrays.asList("EntityDefinition", "CustomPermission", "EntityFieldMapping", "EntityLayoutMapping", "EntityFeatureMapping", "LayoutConfig", "LayoutSectionMapping", "SectionConfig", "ColumnAliases");
				// The ETag is keyed by entity name, module id, operation name and navigation, so
				// each module caches its own metadata.
				er.setETag(ETagStore.getETag((JSONObject) er.getData(), apiRequest.entity.getName(), module.getId(), apiRequest.convenienceOperationName, apiRequest.navigationInfo, tablesForCacheInvalidation));
				
				return new APIResult(er);
			} 
			else {
				throw new SDPAPIException(4007);
			}
		}

		SDModule module = entity instanceof SDModule ? (SDModule) entity : null;
		// Only dynamic modules with a non-default operation of this name are handled here. Every
		// other request goes to the parent handler.
		if (module != null && module.isDynamicEntity() && module.getOperationMap() != null && module.getOperationMap().containsKey(apiRequest.convenienceOperationName)) {
			SDOperation operation = (SDOperation) module.getOperationMap().get(apiRequest.convenienceOperationName);
		if(operation != null && !operation.isDefault()){
		// Custom-function operations must use the declared HTTP method (4020). They need an id in
		// the path or a list of ids in the input (4012 "id"). An inactive function is refused
		// before any record is read.
		if (operation.getCustomFunction() != null) {
				if(!operation.getMethod().equals(apiRequest.operation.getHttpMethod())) {
					throw new SDPAPIException(4020);
				}
				if((apiRequest.entityId == null && apiRequest.inputData == null) || (apiRequest.entityId == null && apiRequest.inputData != null && apiRequest.inputData.getEntityIDs() == null)) {
					throw new SDPAPIException(4012, "id");
				}
				if(!CustomFunctionUtil.getCustomFunctionByID(operation.getCustomFunction()).getBoolean("is_active")){
					throw new SDPAPIException("dre.disable.success", 4001);
				}
				
				JSONObject result = null;
				// Bulk form: each id is authorized and run on its own, and the one AuthInfo is
				// reused with only oldBean and parentInfo reset per id. A script failure becomes a
				// failure message for that id and the loop continues. An authorization failure
				// throws and ends the whole batch.
				if(apiRequest.entityId == null) {
					Long[] entityIDs = apiRequest.inputData.getEntityIDs();
					for(Long entityId: entityIDs) {
						EntityBeanObject oldBean = SDPAPIUtil.getEntityBeanObject(apiRequest.entity.getName(), entityId);
						AuthInfo authInfo = apiRequest.authInfo;
						if (authInfo == null) {
							authInfo = new AuthInfo(entity, EntityOperation.UPDATE, oldBean);
							authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
							apiRequest.authInfo = authInfo;
						}
						authInfo.oldBean = oldBean;
						authInfo.parentInfo = apiRequest.navigationInfo;
						// Import requests skip the per-record authorization.
						if (!apiRequest.requestPolicy.isImport && !isAuthorized(authInfo, null, oldBean, apiRequest)) {
							throw new SDPAPIException(4002);
						}
						EntityMessages messages = new EntityMessages(entityId);

						// The script receives the record as a JSON string such as {"id":42}, not
						// as a nested object.
						result = CustomFunctionUtil.executeScript(operation.getCustomFunction(), new JSONObject().put("customModuleObj", "{\"id\":" + entityId + "}"));
						if(!result.getString("result").equals("success")){
							messages.addFailure(new SDPAPIException(result.getString("errorMessage"), 4004));
							apiRequest.er.addMessages(messages);
						}
						else{
							apiRequest.er.addMessages(messages);
						}						
					}
					return new APIResult(apiRequest.er);
			}
				EntityBeanObject oldBean = SDPAPIUtil.getEntityBeanObject(apiRequest.entity.getName(), apiRequest.entityId);
				AuthInfo authInfo = apiRequest.authInfo;
				if (authInfo == null) {
					authInfo = new AuthInfo(entity, EntityOperation.UPDATE, oldBean);
					authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
					apiRequest.authInfo = authInfo;
				}
				authInfo.oldBean = oldBean;
				authInfo.parentInfo = apiRequest.navigationInfo;
				if (!apiRequest.requestPolicy.isImport && !isAuthorized(authInfo, null, oldBean, apiRequest)) {
					throw new SDPAPIException(4002);
				}
				
				// Single-record form: unlike the bulk loop, a script failure throws 4004 carrying
				// the script's error message.
				result = CustomFunctionUtil.executeScript(operation.getCustomFunction(), new JSONObject().put("customModuleObj", "{\"id\":" + apiRequest.entityId + "}"));
				if(!result.getString("result").equals("success")){
					throw new SDPAPIException(result.getString("errorMessage"), 4004);
				}
				EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.convenienceOperationName);
				er.addMessages(new EntityMessages());
				return new APIResult(er);
			}
			else if (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) {
				JSONObject bean;
				if (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null && !apiRequest.inputData.getInputJSON().isEmpty()) {
					bean = apiRequest.inputData.getInputJSON().getJSONObject(apiRequest.convenienceOperationName);
				}
				else {
					bean = new JSONObject();
				}
				List<JSONObject> fields = operation.getRequiredFields();
				//Check mandatory fields for the operation.
				for(JSONObject f: fields)
				{
					Field field = EntityFields.getFieldByName(entity, f.getString("field_name"));
					// Standalone-CRUD fields are sub-entities. Absent non-form sub-fields get
					// their defaults, and empty mandatory ones reject as "field.subfield". The
					// sub-entity is then taken out of the bean rather than stored inline.
					if (field.isStandaloneCRUD()) {
						JSONObject subEntJSON = !bean.isNull(field.getName()) ? bean.optJSONObject(field.getName()) : new JSONObject();
						List<JSONObject> subEntityFields = operation.getRequiredSubEntityFields().get(field.getName());
						for (JSONObject subEntityField : subEntityFields) {
							Field subField = EntityFields.getFieldByName(field.getRefEntity(), subEntityField.getString("field_name"));
							if (!subEntityField.getBoolean("form_field") && subEntJSON.isNull(subField.getName()) && !subEntityField.isNull("default_value")) {
								subEntJSON.put(subField.getName(), PlaceHolderUtil.autoFill(subEntityField.getString("default_value"), subField, EntityOperation.ADD));
							}
							if (subEntityField.optBoolean("mandatory") && (subEntJSON == null || subEntJSON.isNull(subField.getName()) || (!subEntJSON.isNull(subField.getName()) && subEntJSON.getString(subField.getName()).isEmpty()))) {
								throw new SDPAPIException(4012, field.getName() + "." + subField.getName());
							}
							if((subEntJSON.isNull(subField.getName()) ||(!subEntJSON.isNull(subField.getName()) && subEntJSON.getString(subField.getName()).isEmpty()))){
								subEntJSON.remove(subField.getName());
								bean.remove(field.getName());
							}
						}
						if (subEntJSON != null && !subEntJSON.isEmpty()) {
							// Only tasks with a title and comments with content are created as
							// sub-requests. Any other sub-entity data is just removed from the
							// bean.
							if ((field.getName().equals("tasks") && !subEntJSON.isNull("title")) ||(field.getName().equals("comments") && !subEntJSON.isNull("content"))) {
								   // In bulk mode the sub-entity data is stored as a transient
								   // value keyed by its field instead of being added as a
								   // sub-request.
								   if(apiRequest.isBulkOperation()) {
									   Map<Field, JSONObject> refEntityDataMap = new HashMap<Field, JSONObject>();
									   refEntityDataMap  .put(field, subEntJSON);
									   if(!refEntityDataMap.isEmpty()) {
											apiRequest.setTransientValue("custom_operation_subrequest_datamap", refEntityDataMap);
										} 
								   }
								   else {
									InputData refEntityData = new InputData(subEntJSON, null, field.getRefEntity(), (Long)null, true);
									apiRequest.addSubRequest(field, refEntityData, Boolean.FALSE).operation = EntityOperation.ADD;
								   }
							}
							bean.remove(field.getName());
						}
					}
					if (!field.isStandaloneCRUD() && !f.getBoolean("form_field") && bean.isNull(field.getName()) && !f.isNull("default_value")) {
						String defaultVal = f.getString("default_value");
						// A default written as a JSON object, e.g. {"id":"5","name":"High"}, is
						// reduced to its id "5" before placeholder filling.
						if(defaultVal.startsWith("{")){
							JSONObject job = new JSONObject(defaultVal);
							if(!job.isNull("id")){
								defaultVal = job.getString("id");
							}
						}
						bean.put(field.getName(), PlaceHolderUtil.autoFill(defaultVal, field, EntityOperation.ADD));
					}
					// Mandatory fields are checked only after defaults are filled, so a mandatory
					// field with a default never fails here.
					if (f.optBoolean("mandatory") && bean.isNull(field.getName())) {
						throw new SDPAPIException(4012, field.getName());
					}
				}
				// In bulk mode the same bean is wrapped once per id, giving one bean object for
				// each target record.
				if(apiRequest.isBulkOperation()) {
					Long[] entityIDs = apiRequest.inputData.getEntityIDs();
					EntityBeanObject[] eboArray = new EntityBeanObject[entityIDs.length];
					for(int i = 0; i < entityIDs.length; i++) {
						EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(entity, bean);
						eboArray[i] = ebo;
					}
					apiRequest.inputData.setEntityBeanObjects(eboArray);
				}
				else {
					EntityBeanObject ebo = EntityBeanObject.getNewBeanObject(entity, bean);
					apiRequest.inputData.setEntityBeanObject(ebo);
				}
				if (apiRequest.operation == EntityOperation.UPDATE) {
					edit(apiRequest);
				}
				else {
					add(apiRequest);
				}
				// The audit entry is written only after add or edit returns without an exception.
				if(UserAuditUtil.getInstance().isUserAuditListenerExists(apiRequest.entity)){
					SDModuleUtil.addUserAuditLogEntryForCustomAPIOperation(apiRequest);
				}
				return new APIResult(apiRequest.er);
			}
			else if(apiRequest.operation == EntityOperation.GET) 
			{
				JSONObject input = operation.getCustomInput();
				apiRequest.inputData = InputData.getInputDataForCustomOperation(input, entity, apiRequest.entityId);
				// Operations without an id return a list, and the others need an id and return one
				// record. Any mismatch between the two gives 4007.
				if (operation.isWithoutID() == false && apiRequest.entityId != null) 
				{
					return getEntity(apiRequest.entityId, apiRequest);
				}
				else if (operation.isWithoutID() == true && apiRequest.entityId == null) 
				{
					return new APIResult(getList(apiRequest.inputData.listInfoObj, apiRequest));
				}
				else{
					throw new SDPAPIException(4007);
				}
			}
			else if(apiRequest.operation == EntityOperation.DELETE)
			{
				throw new SDPAPIException("Delete operation not supported", 4004, operation.getName());
			}
		}
		}
		
		  return super.handleOperation(apiRequest);
	    }
	  
}
