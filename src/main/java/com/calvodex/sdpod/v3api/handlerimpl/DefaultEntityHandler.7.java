package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultEntityHandler extends PreDefaultEntityHandler {

	@Override
	protected List<String> getModifiedFieldsRequired(List<String> fieldsRequired) {
		fieldsRequired = super.getModifiedFieldsRequired(fieldsRequired);
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null && "export".equals(apiRequest.convenienceOperationName)) {
			List<String> fieldsForExport = new ArrayList<>();
			
			boolean isFieldsReqPresent = true;
			boolean hasDynamicTextField = false;
			// With no requested fields the list-view defaults are used, and the filters below
			// become stricter.
			if(fieldsRequired == null || fieldsRequired.isEmpty()) {
				isFieldsReqPresent = false;
				fieldsRequired = EntityFields.getDefaultFieldsForListView(entity).stream().map(field -> field.getName()).collect(Collectors.toList());
			}
			// The identifier field is always exported when the entity has one.
			Field identifierField = apiRequest.entity.getIdentifierField();
			if(identifierField != null) {
				String idField = identifierField.getName();
				if(!fieldsRequired.contains(idField)) {
					fieldsRequired.add(idField);
				}
			}
			boolean isUDFTextLimitRequired = "request".equals(apiRequest.entity.getName());

			// Any exception while checking a field drops that field from the export instead of
			// failing the request.
			for (String fieldName : fieldsRequired) {
				try {
					Field field = EntityFields.getFieldByName(entity, fieldName);
					
					FieldType fieldType = field.getFieldType();
					
					boolean isAllowedFieldForExport = true;
					if(fieldType == FieldType.REFERED_FIELD) {
						String refEntityName = field.getRefEntityName();
						if("attachment".equals(refEntityName) || "media".equals(refEntityName)){
							isAllowedFieldForExport = false;
						}
						else if (! isFieldsReqPresent && field.getReferenceField() == null) {
							isAllowedFieldForExport = false;
						}
					}
					
					if(field.isHtml()) {
						isAllowedFieldForExport = false;
					}else if(!isFieldsReqPresent && (!field.isFieldForListView() || field.getDisplayKey() == null || field.isInternal())) {
						isAllowedFieldForExport = false;
					}

					// Set only for the request entity, and only for dynamic string fields that
					// passed the filters above.
					if(isAllowedFieldForExport && isUDFTextLimitRequired && field.isDynamicField() && field.getFieldType() == FieldType.STRING) {
						hasDynamicTextField = true;
					}
					
					if(isAllowedFieldForExport && !fieldsForExport.contains(fieldName)) {
						// Dynamic fields are exported under their holder's prefix, so holder h and
						// field f become "h.f"; a name already starting with "h." is kept as it
						// is.
						if(field.isDynamicField() && ((DynamicField) field).getUdfHolder() != null) {
							String udfHolderName = ((DynamicField) field).getUdfHolder().getName();
							if(!fieldName.startsWith(udfHolderName+".")) {
								fieldsForExport.add(udfHolderName + "." + fieldName);
							}
							else {
								fieldsForExport.add(fieldName);
							}
						}
						else {
							fieldsForExport.add(fieldName);
						}
					}
				}
				catch (Exception ex) {
					
				}
			}
			// Always set during export, to false when there is no such field, so later stages can
			// read it.
			apiRequest.setTransientValue("export_has_dynamic_text_fields", hasDynamicTextField);
			// The filtered list replaces both the request's list-info fields and the return value,
			// so the two stay the same.
			apiRequest.inputData.listInfoObj.setFieldsRequired(fieldsForExport);
			fieldsRequired = fieldsForExport;
		}
		return fieldsRequired;
	}
	
	@Override
	protected boolean removeInvalidFieldsFromFieldsRequired(List<String> fieldsRequired) {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// During export the parent's removal of invalid fields is skipped, because the list was
		// already filtered.
		if (apiRequest != null && "export".equals(apiRequest.convenienceOperationName)) {
			return true;
		}
		return super.removeInvalidFieldsFromFieldsRequired(fieldsRequired);
	}

	/**
	 * The entity must be an SDModule, or the cast throws.
	 */
	protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
		JSONObject metadataJson = new JSONObject();
		SDModule module  = (SDModule) entity;
		metadataJson.put("module_details", module.getModuleDetailAsJSON());
		metadataJson.put("layout", CustomModuleUtil.getLayoutForEntity(module));
		metadataJson.put("metainfo", getMetaInfoFor(apiRequest));
		return metadataJson;
	}
	
	@Override
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		boolean isEnabled = SDPAPIUtil.validateLicenseForEntity(entity.getName());
		if(!isEnabled) {
			// An unlicensed entity is still allowed for internal calls when SAMPLE_ENTRIES is set
			// on the current thread.
			if(apiRequest != null && apiRequest.isInternalCall() && MDHThreadLocal.getAdditionalInfo("SAMPLE_ENTRIES") != null) {
				isEnabled = true;
			}
		}
		return isEnabled;
	}

	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		// The time object is replaced by a client date-time object built from its value.
		if(historyJson != null && historyJson.getJSONObject("time") != null && historyJson.getJSONObject("time").get("value") != null){
			historyJson.put("time",SDPAPIUtil.getClientDateTimeObj(historyJson.getJSONObject("time").get("value")));
		}
		return historyJson;
	}
	
	@Override
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity childEntity, DataObject entityDO,
			Object idValue, EntityOperation ep) throws Exception {
		//mapping rows are not added here for the media sub-entity
		if (!"media".equals(childEntity.getName())) {
			super.addMappingRowsForSubEntity(navigationInfo, childEntity, entityDO, idValue, ep);
		}
	}
	
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest,
			Map<String, FieldDiff> fieldDiff) throws Exception {
		Field identifierField = EntityFields.getIdentifierField(entity);
		Long entityId = (Long) dobj.getFirstValue(identifierField.getTableName(), identifierField.getColumnName());

		// Inline media and image fields are handled before the HTML fields that are saved as
		// attachments.
		processInlineMediaFiles(entityJSON, entityId, dobj, apiRequest, fieldDiff);
		processImageFields(entityJSON, entityId, apiRequest, fieldDiff);
		List<Field> fields = EntityFields.getHtmlFields(entity);
		// HTML fields saved as attachments
		for (Field field : fields) {
			if (field.saveAsAttachment()) {
				// Without an old bean, as on ADD, the previous value is null.
				String oldValue = (apiRequest.authInfo != null && apiRequest.authInfo.oldBean != null)? apiRequest.authInfo.oldBean.optString(field) : null;
				AttachmentAPIUtil.getInstance().moveContentToFile(entity, field, oldValue, dobj, apiRequest.operation);
			}
		}
	}

	/**
	 * The Inline Images are handled here.
	 *
	 * @param entityJSON
	 * @param entityId
	 * @param dobj
	 * @param apiRequest
	 * @param fieldDiff
	 * @throws Exception
	 */
	protected void processInlineMediaFiles(EntityBeanObject entityJSON, Long entityId, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {

		final String templateEntityName;
		List<Field> htmlFields = null;
		// For templates the HTML fields come from the templated entity, and their content is read
		// from the nested object under that entity's name.
		if (entity.isDescendantOf(Entity.getByName("template"))) {
			templateEntityName = ((TemplateHandler) entity.getHandlerInstance()).getEntityNameForTemplate();
			htmlFields = EntityFields.getHtmlFields(Entity.getByName(templateEntityName)).stream()// No I18N
					.filter(f -> !f.isDynamicField())// No I18N
					.collect(Collectors.toList());
			htmlFields.addAll(AdditionalFieldUtil.getHtmlUDFFieldsWhichSupportInlineImage(Entity.getByName(templateEntityName)));
		} else {
			templateEntityName = null;
			htmlFields = EntityFields.getHtmlFields(entity).stream()// No I18N
					.filter(f -> !f.isDynamicField())// No I18N
					.collect(Collectors.toList());
			htmlFields.addAll(AdditionalFieldUtil.getHtmlUDFFieldsWhichSupportInlineImage(entity));
		}

		if(!htmlFields.isEmpty()) {
			for (Field field : htmlFields) {
				String content = null;

				if (templateEntityName != null) {
					content = entityJSON.getJSONObject(templateEntityName).optString(field.getName());
				}
				else if(field.getGroup() != null && !entityJSON.isNull(field.getGroup())) {
					content = entityJSON.getJSONObject(field.getGroup()).optString(field.getName());
				}
				else if(field.isDynamicField()) {
					Object object = entityJSON.opt(field);
					content = object != null && object != JSONObject.NULL ? object.toString() : null;
				}
				else {
					content = entityJSON.optString(field.getName());
				}

				if(StringUtils.isNotEmpty(content)) {
					// The request path is used only for direct calls; convenience operations and
					// calls without a path get a constructed path.
					String path = apiRequest.reqPath != null && apiRequest.convenienceOperationName == null ? apiRequest.reqPath : SDPAPIUtil.constructPath(apiRequest.navigationInfo, entity, null, "", "", true);
					if(apiRequest.operation == EntityOperation.ADD || apiRequest.isBulkOperation() || apiRequest.reqPath == null || apiRequest.convenienceOperationName != null) {
						// For example "/requests" and "/requests/" with id 5 both give
						// "/requests/5".
						path = path.endsWith("/") ? (path+entityId) : (path + "/" + entityId);
					}
					String result = InlineImageUtil.handleHTMLContent(dobj, entity, entityId, field, apiRequest.userId.longValue(), content, path);

					// Templates also store the submitted content as the field's default value,
					// keyed by template id and the field id found by name in the templating
					// module's field map.
					if (templateEntityName != null) {
						entityJSON.getJSONObject(templateEntityName).put(field.getName(), result);
						Long moduleId = TemplateUtil.getTemplatingEntityId(entity.getName());
						BidiMap<Long, String> entityFieldMap = CustomModuleUtil.getFieldIdNameMap(moduleId);
						Long fieldId = entityFieldMap.getKey(field.getName());
						// comparator 0: equal
						Criteria criteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), entityId, 0);// No I18N
						criteria = criteria.and(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), fieldId, 0));// No I18N
						Row templateFieldValuesRow = dobj.getRow("TemplateFieldValues", criteria);

						if (templateFieldValuesRow == null) {
							templateFieldValuesRow = new Row("TemplateFieldValues");// No I18N
							templateFieldValuesRow.set("TEMPLATE_ID", entityId);// No I18N
							templateFieldValuesRow.set("FIELD_ID", fieldId);// No I18N
							templateFieldValuesRow.set("DEFAULT_VALUE", content);// No I18N
							dobj.addRow(templateFieldValuesRow);
						} else {
							templateFieldValuesRow.set("DEFAULT_VALUE", content);// No I18N
							dobj.updateRow(templateFieldValuesRow);
						}
					} else {
						entityJSON.put(field.getName(), result);
					}
				}
			}
			// On ADD the data object is saved here, so rows added above are written; nothing is
			// saved when there are no HTML fields.
			if(apiRequest.operation.equals(EntityOperation.ADD)) {
				DataAccessUtil.getInstance().update(dobj);
			}
		}
	}

	/**
	 * Old and new ids are gathered into lists shared by all image fields, and the database is
	 * touched only after the loop: ids are marked associated, replaced ids get ISDELETED set in
	 * one bulk update, then any mapping rows are saved.
	 */
	public void processImageFields(EntityBeanObject entityJSON, Long entityId, APIRequest apiRequest, Map<String , FieldDiff> fieldDiff) throws Exception {
		List<Field> imageFields = InlineImageUtil.getInstance().getImageTypeFields(entity);
		if(!imageFields.isEmpty())
		{
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();

			List<Long> idsToBeAssociated = new ArrayList<>();
			List<Long> idsToBeMarkedAsDeleted = new ArrayList<>();
			List<Long> oldIds = new ArrayList<>();
			List<Long> newIds = new ArrayList<>();

			for(Field field : imageFields)
			{
				FieldDiff diff = fieldDiff.get(field.getName());

				//storing the old media ID of the previous media field
				if(diff != null && field.isCollection() && apiRequest.operation == EntityOperation.UPDATE)
				{
					JSONArray oldValues = (JSONArray) diff.getOldValue();
					for (int index = 0; index < oldValues.length(); index++)
					{
						Long oldImageId = oldValues.getJSONObject(index).getLong("id"); // No I18N
						oldIds.add(oldImageId);
					}
				}
				// A field is handled on ADD only when it has a value, and on any other operation
				// only when it appears in the diff.
				if ((apiRequest.operation == EntityOperation.ADD && !entityJSON.isNull(field)) || fieldDiff.containsKey(field.getName()))
				{
					JSONArray jsonArray = null;
					// A single image value is wrapped in a one-element array, and a null value
					// gives an empty array, so both shapes share the loop below.
					if(field.isCollection())
					{
						jsonArray = (JSONArray) entityJSON.get(field);
					}
					else
					{
						jsonArray = new JSONArray();
						if(!entityJSON.isNull(field))
						{
							jsonArray.put((Object) entityJSON.get(field));
						}
					}
					for(int index = 0; index < jsonArray.length(); index++)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(index);
						long newId = jsonObject.getLong("id"); // No I18N
						newIds.add(newId);
						// An id that was already attached before the update is not associated
						// again, and gets no new mapping row.
						if (!oldIds.contains(newId)){
							idsToBeAssociated.add(newId);
							String imagesFieldName = getImagesFieldName(apiRequest, field);
							// A mapping row is needed only when the image field is stored in a
							// different table from the images field.
							if(!field.getTableName().equals(entity.getFieldByName(imagesFieldName).getTableName())) {
								InlineImageUtil.getInstance().populateMappingTable(dataObject, entity, entityId, newId, imagesFieldName);
							}
						}
					}

					// On UPDATE a collection marks only old ids missing from the new ones as
					// deleted; a single-valued field marks its old id as deleted whenever it
					// changed.
					if(apiRequest.operation == EntityOperation.UPDATE)
					{
						if(field.isCollection())
						{
							for(long oldImageId : oldIds) {
								if (!newIds.contains(oldImageId)) {
									idsToBeMarkedAsDeleted.add(oldImageId);
								}
							}
						}
						else
						{
							Long oldValue = (Long) diff.getOldValue();
							idsToBeMarkedAsDeleted.add(oldValue);
						}
					}
				}
			}

			if(!idsToBeAssociated.isEmpty())
			{
				InlineImageUtil.getInstance().markAsAssociated(idsToBeAssociated);
			}
			if(!idsToBeMarkedAsDeleted.isEmpty())
			{
				UpdateQuery updateQuery = new UpdateQueryImpl("MediaDetails");

				// comparator 8: in
				updateQuery.setCriteria(new Criteria(new Column("MediaDetails","MEDIAID"), idsToBeMarkedAsDeleted.toArray(), 8));//No I18N
				updateQuery.setUpdateColumn("ISDELETED", true);// No I18N

				DataAccessUtil.getInstance().update(updateQuery);
			}
			if(!dataObject.isEmpty())
			{
				DataAccessUtil.getInstance().update(dataObject);
			}
		}
	}

	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		return InlineImageUtil.getInstance().canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
	}

	public boolean canCopyAttachment(Long attachmentId, Row attachmentRow, Long userId, String sourceModule,
			Long sourceEntityId, Field attachmentField) throws Exception {
		Entity sourceEntity = Entity.getByName(sourceModule);
		if (sourceEntity == null) {
			return false;
		}
		// Any failure while building or checking the source URL refuses the copy.
		if (sourceEntityId != null) { //When SourceEntityId is present, validate the attachment URL of the source entity.
			try {
				NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/" + sourceEntity.getPluralName() + "/" + sourceEntityId + "/"+attachmentField.getName()+"/" + attachmentId);// No I18N
				APIFrameworkUtil.validateURL(navInfo, sourceEntity, new Long[] {sourceEntityId});
			}
			catch (Exception e) {
				return false;
			}
		}
		else {
			//without a source entity id, only attachments stored for the same module can be copied
			String attachmentModule = attachmentRow.getString("MODULE");// No I18N
			// A row with no module refuses the copy.
			if(attachmentModule == null || !attachmentModule.equals(sourceModule)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Allows every conversion by default; subclasses may override.
	 */
	public boolean isImageAPIToStaticUrlConversionAllowed(Row imageRow, String apiUrl, String staticDestinationPath) {
		return true;
	}

	/**
	 * Refuses by default; subclasses may override.
	 */
	protected boolean canCopyMediaTypeValue(Row mediaDetailRow, Field referringField, Long referringEntityId) {
		return false;
	}

	/**
	 * Off by default; subclasses may override.
	 */
	protected boolean isPrimaryImageMarkingNeeded() {
		return false;
	}

	/**
	 * Inline content is removed first, then the listed attachments.
	 */
	protected void deleteHTMLContent(Long id, APIRequest apiRequest, List<Long> attachmentIds) throws Exception {
		InlineImageUtil.getInstance().deleteHTMLContent(apiRequest.navigationInfo, entity, id);
		//ATTACHMENT HANDLER FOR INLINE IMAGE
		AttachmentAPIUtil.getInstance().deleteHTMLAttachment(attachmentIds);
	}

	/**
	 * Allows by default; subclasses may override.
	 */
	protected boolean isAuthorizedToViewMediaInNonLogin(AuthInfo info, JSONArray definedRoles, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
		return true;
	}

	/**
	 * Files are marked deleted before the parent delete runs, so a failure while marking stops the
	 * delete.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException,Exception {
		markAssociatedFilesAsDeleted(apiRequest.inputData.getCurrentEntityID(), entity);
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	/**
	 * Marks the files associated with the given entity record as deleted.
	 * @param id
	 * @param entity
	 * @throws Exception 
	 */
	protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
		InlineImageUtil.getInstance().markAssociatedFilesAsDeleted(id, entity);
	}
	
	private static final HashMap<String,HashMap<String,String>> RECENT_ITEM_CONFIG=new HashMap<String,HashMap<String,String>>(); // No I18N
}
