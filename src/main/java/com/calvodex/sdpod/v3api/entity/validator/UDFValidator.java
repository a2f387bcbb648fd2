/*
 * Checks and normalizes the definition of an additional field before the admin entity framework
 * saves it, and rewrites parts of the request bean along the way. validateAndPreProcess resolves
 * the field type, fixes attachment reference settings and sets the initial status on ADD, then
 * hands off to the superclass. validate resolves module and category, enforces the allowed status
 * changes and module binding, applies the category's configuration flags, checks field group,
 * field count, additional attributes, reference entity options and default value, and stores
 * normalized values back into currentBean. doCombinedUniqueCheck requires and prefixes the API
 * name on ADD before the category agent checks uniqueness. Most rules come from per-category
 * configuration read through AdditionalFieldUtil.getConfig, keyed by the category name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.math.BigInteger;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class UDFValidator extends AdminEntityValidator
{
    /**
     * The long bounds are held as BigInteger so num_range bounds can be compared without overflow;
     * for example "9223372036854775808" parses here and compares above longMax, where
     * Long.parseLong would throw.
     */
    private final BigInteger longMin = new BigInteger(String.valueOf(Long.MIN_VALUE));
    private final BigInteger longMax = new BigInteger(String.valueOf(Long.MAX_VALUE));

    private static final Logger LOGGER = Logger.getLogger(UDFValidator.class.getName());

    public UDFValidator(Entity entity)
    {
        super(entity);
    }

    /**
     * Unknown field_type strings become a 4001 error. Attachment fields always reference the
     * attachment entity with a set_null constraint, replacing whatever the request gave. On ADD,
     * selectable fields with neither reference_entity nor refer_field start in draft status, and
     * every other field has its status removed. The superclass runs last so it sees these
     * adjustments.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        CustomModuleConstants.CustomFieldType fieldType;
        try {
            fieldType = CustomModuleConstants.CustomFieldType.getFieldType(newBean.getString("field_type"));
        } catch (IllegalArgumentException e) {
            // getFieldType signals an unmatched name with IllegalArgumentException, which is
            // reported as an invalid field_type.
            throw new SDPAPIException(4001, "field_type");
        }
        if ("Attachment".equals(fieldType.getFieldName()))
        {
            EntityBeanObject attachmentObject = EntityBeanObject.getNewBeanObject(Entity.getByName("attachment"));
            attachmentObject.put("name", "attachment");
            newBean.put("reference_entity", attachmentObject);
            newBean.put("fk_constraint", "set_null");
        }
        // The operation comes from the request held in APIContext, because this method receives no
        // APIRequest.
        if (APIContext.getAPIRequest().operation.equals(EntityOperation.ADD))
        {
            if (fieldType.isSelectable() && newBean.isNull("reference_entity") && newBean.isNull("refer_field"))
            {
                newBean.put("status", EntityBeanUtil.getTempObject(Entity.getByName("entity_status"), Long.valueOf(AdditionalFieldUtil.getFieldStatusId("draft"))));
            }
            else
            {
                newBean.remove("status");
            }
        }
        super.validateAndPreProcess(oldBean, newBean);
    }

    /**
     * Returns the superclass result, or false when the reference entity preview call fails; every
     * other rule failure is thrown as SDPAPIException. The bean is changed in place, so callers
     * see resolved ids and defaults afterwards.
     */
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        // A module given only by name gets its id looked up here, since the category checks below
        // find the module by id.
        if (!(currentBean.isNull("module")) && (currentBean.getEntityBeanObject("module").getId() == null))
        {
            Long moduleId = SDModuleUtil.getModuleDetails(currentBean.getEntityBeanObject("module").optString("name")).getId();
            currentBean.getEntityBeanObject("module").put("id", moduleId);
        }
        // A field must belong to a module or to a category; with neither, the request fails with
        // 4012.
        if (currentBean.isNull("module") && currentBean.isNull("category"))
        {
           throw new SDPAPIException(4012, "module");
        }
		// When both are given, the category id must equal the category of the module, or category
		// is rejected with 4001.
		if (!(currentBean.isNull("module")) && !currentBean.isNull("category"))
		{
			Long categoryId = (Long) (currentBean.getEntityBeanObject("category").getId());
			Long categoryIdFromModuleId = SDModuleUtil.getModuleDetails(currentBean.getEntityBeanObject("module").getId()).getCategoryId();
			if (!categoryId.equals(categoryIdFromModuleId))
			{
				throw new SDPAPIException(4001, "category");
			}
		} 
		else if (currentBean.isNull("category"))
		{
			// With only a module, the category is taken from the module's details.
			currentBean.put("category",
					EntityBeanUtil.getTempObject(Entity.getByName("entity_category"), SDModuleUtil.getModuleDetails(currentBean.getEntityBeanObject("module").getId()).getCategoryId()));
		}
        // Skipping basic validation returns true right after module and category are resolved, so
        // the superclass validate and all checks below are bypassed.
        if (apiRequest.requestPolicy.skipBasicValidation)
        {
            return true;
        }
        String fieldTypeStr = currentBean.getString("field_type");
        CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);
        EntityBeanObject categoryBean = (EntityBeanObject) currentBean.getEntityBeanObject("category");

        // A status change is only examined on UPDATE with a diff; the unboxing casts expect Long
        // ids in the diff values.
        if (apiRequest.operation.equals(EntityOperation.UPDATE) && diff  != null && diff.containsKey("status"))
        {
           long newStatusId = (Long)diff.get("status").getNewValue();
           long oldStatusId = (Long)diff.get("status").getOldValue();
           // Only published <-> suspended transitions are allowed
           if ((newStatusId == AdditionalFieldUtil.getFieldStatusId("suspended") && oldStatusId == AdditionalFieldUtil.getFieldStatusId("published")) || (newStatusId == AdditionalFieldUtil.getFieldStatusId("published") && oldStatusId == AdditionalFieldUtil.getFieldStatusId("suspended")))
           {
           }
           else
           {
               // Every other transition is rejected, including moves into or out of draft, for
               // example draft to published.
               throw new SDPAPIException(4001, "status");
           }   
        }
        
        // The category name selects the configuration for all later getConfig calls.
        String categoryName = (String)categoryBean.getString("name");
        Boolean isFieldShareable = (Boolean)AdditionalFieldUtil.getConfig(categoryName,"field_shareable");

        // Boolean.FALSE.equals treats a missing field_shareable setting as shareable, so only an
        // explicit false binds the field to a single module.
        if (Boolean.FALSE.equals(isFieldShareable))
        {
            EntityBeanObject moduleBean = (EntityBeanObject) currentBean.opt("module");
            if (apiRequest.operation == EntityOperation.UPDATE)
            {
                // On UPDATE the stored module is the first entity returned for this field's id.
                Long moduleId = (Long) CustomModuleUtil.getEntitiesForField((currentBean.getId())).get(0);
                Long userGivenModule = null;
                if (moduleBean != null)
                {
                    // A module id is preferred over a module name; if neither is present the
                    // module counts as not given.
                    userGivenModule = moduleBean.has("id") ? moduleBean.getId() : (moduleBean.has("name") ? SDModuleUtil.getModuleDetails(moduleBean.getString("name")).getId(): null);
                }
                // When the request names no module, the stored module is written into the bean
                // with its id and name, so later steps and the preview see it.
                if (userGivenModule == null)
                {
                    JSONObject moduleJSON = new JSONObject().put("id", moduleId).put("name", SDModuleUtil.getModuleDetails(moduleId).getName());
                    currentBean.put("module", EntityBeanObject.getNewBeanObject(Entity.getByName("module"), moduleJSON));
                }
                else
                {
                    // A module that differs from the stored one is rejected, so a non-shareable
                    // field cannot move between modules.
                    if (!userGivenModule.equals(moduleId))
                    {
                        throw new SDPAPIException(4001, "module");
                    }
                }
            }
            else if (currentBean.isNull("module"))
            {
                // Outside UPDATE, a non-shareable category requires a module.
                throw new SDPAPIException(4012, "module");
            }
        }
        
        // The superclass result is kept and returned at the end, while the remaining checks still
        // run and may throw.
        boolean isValid = super.validate(diff, currentBean, apiRequest);

        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(categoryName);
        EntityBeanObject categoryConfigBean = udfAgent.getCategoryConfigBean(currentBean);

        // Display name rules are delegated to the category's agent.
        AdditionalFieldUtil.getCategoryInstance(categoryName).validateDisplayName(currentBean);

        if (EntityOperation.ADD.equals(apiRequest.operation))
        {
            // The API name is checked only on ADD, as it is fixed after creation.
            AdditionalFieldUtil.validateFieldAPIName((String) currentBean.optString("name"), categoryName);
        }

        // is_pii and is_encrypted are rejected whenever isUserGivenField reports them and the
        // category's pii_enabled or encrypt_enabled setting is false.
        if (!((Boolean) AdditionalFieldUtil.getConfig(categoryName, "pii_enabled")) && currentBean.isUserGivenField("is_pii"))
        {
            throw new SDPAPIException(4001, "is_pii");
        }

        if (!((Boolean) AdditionalFieldUtil.getConfig(categoryName, "encrypt_enabled")) && currentBean.isUserGivenField("is_encrypted"))
        {
            throw new SDPAPIException(4001, "is_encrypted");
        }

        // Encrypting a selectable field is allowed only if the category stores selectable values
        // as text.
        if (fieldType.isSelectable() && currentBean.optBoolean("is_encrypted") && !AdditionalFieldUtil.saveSelectableValueAsText(categoryName))
        {
            throw new SDPAPIException(4001, "is_encrypted");
        }

        // Field group rules apply only to categories that configure an allowed-values href.
        String allowedValuesUrl = (String) AdditionalFieldUtil.getConfig(categoryName, "field_group_allowed_values_href");
        // The block is labelled so the dummy-column loop below can leave the whole field group
        // section as soon as it finds a match.
        used:if (allowedValuesUrl != null)
        {
            // A missing mandatory_field_group setting counts as not mandatory.
            Object mandatoryFieldGroup =  AdditionalFieldUtil.getConfig(categoryName, "mandatory_field_group");
           if (mandatoryFieldGroup != null && (Boolean) mandatoryFieldGroup && currentBean.isNull("field_group"))
           {
                throw new SDPAPIException(4012, SDPAPIUtil.getI18NString(AdditionalFieldUtil.getConfig(categoryName, "field_group_display_name").toString()));
           }
           // When the group is not editable, old and new ids are compared, with a null side read
           // as an empty object whose optLong gives 0; clearing a group with id 5 compares 5
           // against 0 and fails with 4009.
           if (diff != null && diff.containsKey("field_group") && (!Boolean.parseBoolean(String.valueOf(AdditionalFieldUtil.getConfig(categoryName, "is_field_group_editable")))))
           {
               FieldDiff fieldGroupDiff = diff.get("field_group");
               Object oldValue = fieldGroupDiff.getOldValue(), newValue = fieldGroupDiff.getNewValue();
               JSONObject oldValueJSON = (oldValue != null && oldValue != JSONObject.NULL) ? new JSONObject(oldValue.toString()) : new JSONObject();
               JSONObject newValueJSON = (newValue != null && newValue != JSONObject.NULL) ? new JSONObject(newValue.toString()) : new JSONObject();
               if (oldValueJSON.optLong("id") != newValueJSON.optLong("id"))
               {
                   throw new SDPAPIException(4009, SDPAPIUtil.getI18NString(AdditionalFieldUtil.getConfig(categoryName, "field_group_display_name").toString()));
               }
           }
           if (!currentBean.isNull("field_group"))
           {
                // The navigation info of the href yields the field whose allowed values define
                // valid groups.
                Field refField = APIFrameworkUtil.getNavigationInfo(allowedValuesUrl).getRefField();
                // For a dummy column the allowed values are an in-memory list of JSON objects; the
                // group whose id matches the request replaces field_group with its bare id, and
                // without a match the value stays as supplied.
                if (refField.isDummyColumn())
                {
                    for (Object element : (Iterable<?>) refField.getAllowedValues())
                    {
                        Long fieldGroupID = ((JSONObject) element).optLong("id");
                        if (fieldGroupID.longValue() == (new JSONObject(currentBean.getString("field_group")).optLong("id")))
                        {
                            currentBean.put("field_group", fieldGroupID);
                            break used;
                        }
                    }
                }
                else
                {
                    // Otherwise the supplied group is resolved against the referenced entity, and
                    // its id is stored in place of the JSON.
                    EntityBeanObject refJson = EntityBeanObject.getNewBeanObject(refField.getEntity(), new JSONObject(currentBean.getString("field_group")));
                    Long currentId = (Long) APIFrameworkUtil.checkAllowedValueAndGetId(refField.getEntity(), refField, null, refJson, null);
                    currentBean.put("field_group", currentId);
                }
            }
        }
        
		if (EntityOperation.ADD.equals(apiRequest.operation))
		{
			// The field limit is checked before adding: with 50 existing fields and a maximum of
			// 50, the request fails with 16000.
			if (categoryConfigBean.getInt("total_fields") >= udfAgent.getMaxFieldCount(categoryConfigBean, currentBean))
			{
				throw new SDPAPIException(16000);
			}
			if (!AdditionalFieldUtil.isSupportedFieldType(currentBean, null))
			{
				throw new SDPAPIException(APICodes.CodeEnum.UDF_TYPE_NOT_ALLOWED.getCode());
			}
		}
		
        /*Additional Attributes*/
        JSONObject additionalAttributes = (JSONObject) currentBean.optJSONObject("additional_attributes");
        if (additionalAttributes != null && !additionalAttributes.isEmpty())
        {
            // Each attribute is allowed only for certain types: precision above 1 for decimal,
            // min-len or max-len for single line, num_range for numeric, sort_order for reference
            // fields other than attachment, and is_inline_image_supported for HTML. The -2 default
            // means absent, so any given length of -1 or more counts. Since && binds tighter than
            // ||, each clause is its own attribute and type pair.
            if (additionalAttributes.optInt("precision") > 1 && !(currentBean.getString("field_type").equals(CustomFieldType.DECIMAL.getFieldName())) || (additionalAttributes.optInt("min-len", -2) >= -1 || additionalAttributes.optInt("max-len", -2) >= -1) && !(currentBean.getString("field_type").equals(CustomFieldType.SINGLE_LINE.getFieldName())) || (!(additionalAttributes.isNull("num_range")) && !(currentBean.getString("field_type").equals(CustomFieldType.NUMERIC.getFieldName()))) || (!(additionalAttributes.isNull("sort_order")) && (currentBean.isNull("reference_entity") || fieldType.equals(CustomFieldType.ATTACHMENT))) || (!(additionalAttributes.isNull("is_inline_image_supported")) && !fieldType.equals(CustomFieldType.HTML)))
            {
                throw new SDPAPIException(4001, "additional_attributes");
            }
            if (currentBean.getString("field_type").equals(CustomFieldType.SINGLE_LINE.getFieldName()))
            {
                // The category's single line limit is stored as a string and bounds max-len.
                int singleLineLimit = Integer.parseInt((String) AdditionalFieldUtil.getConfig(categoryName, "sline_char_limit"));
                boolean hasMinLen = !(additionalAttributes.isNull("min-len")), hasMaxLen = !(additionalAttributes.isNull("max-len"));
                // Without max-len the category limit acts as the maximum, so min-len is still
                // checked against it.
                int maxLen = singleLineLimit;
                if (hasMaxLen)
                {
                    maxLen = additionalAttributes.optInt("max-len");
                    // A max-len of -1 clears the setting: it is removed and the category limit
                    // applies.
                    if (maxLen == -1)
                    {
                        (currentBean.optJSONObject("additional_attributes")).remove("max-len");
                        maxLen = singleLineLimit;
                    }
                    else if(maxLen < 1 || maxLen > singleLineLimit)
                    {
                        // Any other max-len must lie in 1 to the limit; with a limit of 250, a
                        // max-len of 300 fails.
                        throw new SDPAPIException(4001, "max-len");
                    }
                }
                if (hasMinLen)
                {
                    int minLen = additionalAttributes.optInt("min-len", -1);
                    if (minLen == -1)
                    {
                        (currentBean.optJSONObject("additional_attributes")).remove("min-len");
                    }
                    else if (minLen < 1 || (maxLen != -1 && maxLen < minLen))
                    {
                        // min-len of -1 is removed; otherwise it must be at least 1 and not above
                        // the maximum, so max-len 10 with min-len 12 fails.
                        throw new SDPAPIException(4001, "min-len");
                    }
                }
            }

            // has is true even for an explicit JSON null, which the isNull check above lets
            // through, so a null num_range on a non-numeric type still fails here.
            if (!(currentBean.getString("field_type").equals(CustomFieldType.NUMERIC.getFieldName())) && additionalAttributes.has("num_range"))
            {
                throw new SDPAPIException(4001, "num_range");
            }
            if (currentBean.getString("field_type").equals(CustomFieldType.NUMERIC.getFieldName()) && !(additionalAttributes.isNull("num_range")))
            {
                // num_range is "min:max" with either side optional. Java's split drops trailing
                // empty parts, so "5:" gives ["5"], ":20" gives ["", "20"], and ":" gives an empty
                // array, which is invalid.
                String[] range = additionalAttributes.getString("num_range").split("\\:");
                boolean isValidRange = true;
                if (range.length == 0 || (range.length == 1 && range[0].isEmpty()))
                {
                    isValidRange = false;
                }
                BigInteger min = null; // this is to remove compiler error
                if (isValidRange && !(range[0]).equals(""))
                {
                    // BigInteger parses values beyond long so they can be rejected as out of
                    // range; text that is not an integer still throws NumberFormatException.
                    min = new BigInteger(range[0].trim());
                    if (min.compareTo(longMin) < 0 || min.compareTo(longMax) > 0)
                    {
                        isValidRange = false;
                    }
                }
                if (isValidRange && range.length == 2)
                {
                    BigInteger max = new BigInteger(range[1].trim());
                    if (max.compareTo(longMin) < 0 || max.compareTo(longMax) > 0)
                    {
                        isValidRange = false;
                    }
                    // The lower bound must be strictly below the upper bound, so "10:5" and "5:5"
                    // both fail; with an empty lower bound this comparison is skipped.
                    if (!(range[0]).equals("") && min.compareTo(max) > -1)
                    {
                        throw new SDPAPIException("additional.field.range.invalid", 4001);
                    }
                }
                if (!isValidRange)
                {
                    throw new SDPAPIException("additional.field.range.invalid", 4001);
                }
            }
            else if (additionalAttributes.has("num_range"))
            {
                // Only reached for a numeric field whose num_range is explicitly null, and that
                // null entry is dropped.
                additionalAttributes.remove("num_range");
            }
            if (fieldType.equals(CustomFieldType.HTML) && !(additionalAttributes.isNull("is_inline_image_supported")))
            {
                // Inline images in HTML fields require the category to support them.
                if (!(Boolean) AdditionalFieldUtil.getConfig(categoryName, "is_inline_image_supported"))
                {
                    throw new SDPAPIException(4001, "is_inline_image_supported");
                }
                else
                {
                    boolean isInlineImageSupport = additionalAttributes.optBoolean("is_inline_image_supported");
                    // On UPDATE, turning inline images off is rejected and turning them on creates
                    // the media mapping table; an unchanged value does nothing.
                    if (diff != null && diff.containsKey("additional_attributes"))
                    {
                        FieldDiff fieldDiff = diff.get("additional_attributes");
                        // The old flag counts as true only if the old attributes were a JSONObject
                        // holding true.
                        boolean oldValue = (fieldDiff.getOldValue() instanceof JSONObject) && ((JSONObject) fieldDiff.getOldValue()).optBoolean("is_inline_image_supported");
                        if (oldValue && !isInlineImageSupport)
                            throw new SDPAPIException(4001, "is_inline_image_supported");
                        else if (!(oldValue) && isInlineImageSupport)
                            createMediaMappingTable(currentBean);
                        
                    }
                    else if (apiRequest.operation.equals(EntityOperation.ADD) && isInlineImageSupport)
                    {
                        // On ADD the table is created when the field starts with inline images on.
                        createMediaMappingTable(currentBean);
                    }
                }
            }
        }
        if (additionalAttributes != null && additionalAttributes.isEmpty())
        {
            // An empty attributes object is stored as JSON null.
            currentBean.put("additional_attributes", JSONObject.NULL);
        }

        JSONObject optionsAdditionalAttributes = (JSONObject) currentBean.optJSONObject("options_additional_attribute_config");
        if (optionsAdditionalAttributes != null && !optionsAdditionalAttributes.isEmpty())
		{
			// String.valueOf turns a missing allow_options_additional_attribute setting into
			// "null", which parses as false and rejects the config.
			if (optionsAdditionalAttributes != null && !Boolean.parseBoolean(String.valueOf(AdditionalFieldUtil.getConfig(categoryName, "allow_options_additional_attribute"))))
			{
				throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTES_NOT_ALLOWED.getCode());
			}
		} else {
            // Absent or empty option attribute configs are stored as JSON null.
            currentBean.put("options_additional_attribute_config", JSONObject.NULL);
        }
        
        // Attachment fields are excluded because validateAndPreProcess already fixed their
        // reference and constraint.
        if (!(currentBean.isNull("reference_entity")) && !fieldType.equals(CustomFieldType.ATTACHMENT))
        {
            if (currentBean.isNull("fk_constraint"))
            {
                // Reference fields default to a restrict constraint, and a given constraint is
                // lowercased so "SET_NULL" is stored as "set_null".
                currentBean.put("fk_constraint","restrict");
            }
            else
            {
                currentBean.put("fk_constraint", (currentBean.getString("fk_constraint")).toLowerCase());
            }
            EntityBeanObject refEnt = (EntityBeanObject) currentBean.getEntityBeanObject("reference_entity");
            Entity refEntity = Entity.getByName(refEnt.getString("name"));
            // The referenced entity must exist, allow references and be permitted for this
            // category and field; the cast expects an SDModule.
            if ((refEntity == null) || !(((SDModule)refEntity).canBeReferred()) || !(AdditionalFieldUtil.isEntityAllowedToRefer(refEntity, categoryName, currentBean)))
            {
                throw new SDPAPIException(4001, "reference_entity");
            }
            
            // A preview request mirroring the new field is built so that a field whose reference
            // and criteria match no records is rejected now.
            JSONObject previewJSON = new JSONObject();
            if (!(currentBean.isNull("module")))
            {
                previewJSON.put("module", currentBean.get("module"));
            }
            else
            {
                previewJSON.put("category", currentBean.get("category"));
            }

            previewJSON.put("reference_entity", currentBean.get("reference_entity"));
            // An unnamed field uses "udf_pick", and the preview result array is read back under
            // the same name.
            String fieldName = currentBean.isNull("name") ? "udf_pick" : currentBean.getString("name");

            previewJSON.put("name", fieldName);

            if (!(currentBean.isNull("additional_attributes")))
            {
                previewJSON.put("additional_attributes", currentBean.get("additional_attributes"));
            }
            else
            {
                // Without attributes the preview sorts ascending.
                previewJSON.put("additional_attributes", new JSONObject().put("sort_order", "asc"));
            }
            if (!(currentBean.isNull("criteria")))
            {
                previewJSON.put("list_info", new JSONObject().put("search_criteria", currentBean.get("criteria")));
            }

            if (!(currentBean.isNull("field_group")))
            {
                previewJSON.put("for", currentBean.get("field_group"));
            }

            // The preview runs as an internal GET on behalf of the requesting user.
            APIRequest previewRequest = SDPAPIUtil.invokeConvenienceOperation("udf_field", null, "/udf_fields/reference_entity_preview", EntityOperation.GET, previewJSON, apiRequest.userId, "reference_entity_preview", null, true, true, false, false, null, false);

            if (!SDPAPIUtil.isAPICallSuccessfull(previewRequest))
            {
                // A failed preview call makes validate return false instead of throwing.
                return false;
            }
            JSONObject resultJSON = previewRequest.result.getResultJSON(EntityOperation.GET);
            if (resultJSON.getJSONArray(fieldName).isEmpty())
            {
                LOGGER.log(Level.INFO, "Matching records not found for the given criteria");
                // An empty result means the field would offer no options, reported as
                // OPTIONS_UNAVAILABLE.
                throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_UNAVAILABLE.getCode());
            }
        }

        // By precedence this reads: ADD with a non-empty default, or a diff that changes
        // default_value with a non-empty default, or changes additional_attributes with non-empty
        // attributes and a non-empty default. A constraint change on UPDATE therefore rechecks the
        // stored default.
        if ((EntityOperation.ADD.equals(apiRequest.operation)) && (!currentBean.optString("default_value").isEmpty()) || ((diff != null) && (diff.containsKey("default_value") && !currentBean.optString("default_value").isEmpty() || diff.containsKey("additional_attributes") && !currentBean.optString("additional_attributes").isEmpty() && !currentBean.optString("default_value").isEmpty())))
        {
            boolean isDefaultValueValid = false;
            String defaultValue = currentBean.getString("default_value");

            // Plain fields take literal defaults, while date, date time and reference fields take
            // placeholders. A selectable field without a reference entity skips the inner block,
            // so any non-empty default is rejected.
            if ((currentBean.isNull("reference_entity") && !fieldType.equals(CustomFieldType.DATE) && !fieldType.equals(CustomFieldType.DATE_TIME)))
            {
                    if (!fieldType.isSelectable())
                    {
                        // A literal must match the field's API data type and must not start with
                        // '$', which marks placeholders.
                        if (AdditionalFieldUtil.isValidDataType(defaultValue,fieldType.getApiType()) && (defaultValue.charAt(0)!= '$' ))
                        {
                            isDefaultValueValid=true;
                        }
                        // Line lengths follow the category limits for single and multi line
                        // fields.
                        if (isDefaultValueValid && (fieldType.equals(CustomFieldType.SINGLE_LINE) && defaultValue.length() > (Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(categoryName,"sline_char_limit"))))))
                        {
                            isDefaultValueValid=false;
                        }
                        else if (isDefaultValueValid && (fieldType.equals(CustomFieldType.MULTI_LINE) && defaultValue.length() > (Integer.parseInt(String.valueOf(AdditionalFieldUtil.getConfig(categoryName,"mline_char_limit"))))))
                        {
                            isDefaultValueValid=false;
                        }
                        if ((isDefaultValueValid && !currentBean.isNull("additional_attributes")))
                        {
                            JSONObject additionalAttribute = currentBean.getJSONObject("additional_attributes");
                            if(!additionalAttribute.isNull("num_range"))
                            {
                                String range = additionalAttribute.getString("num_range");
                                String[] splitter = range.split("\\:");
                                if(splitter.length > 0 && !(splitter[0].equals("")))
                                {
                                    // The default must respect the range; with "10:20" and a
                                    // default of 5, the lower check fails and the message cites
                                    // both bounds, while with "10" alone it cites only the
                                    // minimum.
                                    if (!(minimumValueCheck(defaultValue,splitter[0])))
                                    {
                                        if(splitter.length == 1)
                                        {
                                            throw new SDPAPIException("ae.asset.min.num.limit" , splitter[0], 4001, (String) null);
                                        }
                                        else
                                        {
                                            throw new SDPAPIException("sdp.api.error.constraint.num_range", new Object[]{null,splitter[0],splitter[1]}, 4001, (String) null);
                                        }
                                    }
                                }
                                if(splitter.length == 2 && !(splitter[1].equals("")))
                                {
                                    // The upper bound is checked only when present; ":20" with a
                                    // default of 25 cites just the maximum.
                                    if (!(maximumValueCheck(defaultValue, splitter[1])))
                                    {
                                        if(splitter[0].isEmpty())
                                        {
                                            throw new SDPAPIException("ae.asset.max.num.limit" , splitter[1], 4001, (String) null);
                                        }
                                        else
                                        {
                                            throw new SDPAPIException("sdp.api.error.constraint.num_range", new Object[]{null,splitter[0],splitter[1]}, 4001, (String) null);

                                        }
                                    }
                                }
                            }
                            if(!additionalAttribute.isNull("max-len"))
                            {
                                // Lengths use the trimmed default, so "  abc  " counts as 3
                                // characters against max-len and min-len.
                                Object constraintValue = additionalAttribute.getInt("max-len");
                                int maxLength = (Integer)constraintValue;
                                String valueInStr = (defaultValue).trim();
                                if((valueInStr).length()>maxLength)
                                {
                                    throw new SDPAPIException("sdp.api.error.constraint.max_length", new Object[]{null,maxLength}, 4001, (String) null);
                                }
                            }
                            if(!additionalAttribute.isNull("min-len"))
                            {
                                Object constraintValue = additionalAttribute.getInt("min-len");
                                int minLength = (Integer)constraintValue;
                                String valueInStr = (defaultValue).trim();
                                if((valueInStr).length()<minLength)
                                {
                                    throw new SDPAPIException("sdp.api.error.constraint.min_length", new Object[]{null,minLength}, 4001, (String) null);
                                }
                            }
                        }
                        // only_numeric further requires the default to parse as a long.
                        if(isDefaultValueValid && currentBean.optBoolean("only_numeric") && !AdditionalFieldUtil.isValidDataType(defaultValue,"long") )
                            isDefaultValueValid = false;
                    }
                }
            else
            {
                try
                {
                    // A placeholder default must be recognised by getHolder and start with '$';
                    // the IllegalArgumentException from getHolder leaves the default invalid.
                    PlaceHolderUtil.getHolder(defaultValue);
                    if(defaultValue.charAt(0)=='$')
                    {
                        isDefaultValueValid=true;
                    }
                }
                catch(IllegalArgumentException ex){}
            }
            if(!isDefaultValueValid)
            {
                throw new SDPAPIException(4001, "default_value");
            }

        }
        if (fieldType.equals(CustomFieldType.BOOLEAN) && currentBean.isNull("default_value"))
        {
            // Boolean fields without a default are stored with "false".
            currentBean.put("default_value", Boolean.FALSE.toString());
        }
        // admin_label always follows the field type and overwrites any value given.
        currentBean.put("admin_label" , fieldType.getAdminLabel());
        return isValid;

    }
    /**
     * Parses both values with Long.parseLong and checks inclusively, so a default of 10 passes a
     * minimum of 10; text that is not a long throws NumberFormatException.
     */
    private boolean minimumValueCheck(String inputValue,String minimumVal)
    {
        long minVal = Long.parseLong(minimumVal);
        long inputVal =Long.parseLong(inputValue.toString());
        return (inputVal >= minVal);
    }

    /**
     * Inclusive upper bound check with the same long parsing as the minimum check.
     */
    private boolean maximumValueCheck(String inputValue,String maximumVal)
    {
        Long maxVal = Long.parseLong(maximumVal);
        Long inputVal =Long.parseLong(inputValue.toString());
        return (inputVal <= maxVal);
    }
    /**
     * On ADD for categories not marked internal, a name is required and, if the category supports
     * the prefix, is stored with "udf_" in front, so "cost" becomes "udf_cost". The category agent
     * then checks uniqueness using the prefixed name and this validator's entity.
     */
    protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
    {
        String category = (String) currentBean.getEntityBeanObject("category").getString("name");
        AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
        String udfName = currentBean.optString("name");

        if (EntityOperation.ADD.equals(APIContext.getAPIRequest().operation) && !AdditionalFieldUtil.isInternalAPIName(category))
        {
            if (StringUtils.isEmpty(udfName))
            {
                throw new SDPAPIException(4012, "name");
            }
            
			if ((Boolean)AdditionalFieldUtil.getConfig(category, "is_udf_prefix_supported"))
			{
				udfName = "udf_" + udfName;
				currentBean.put("name", udfName);
			}
        }

        return udfAgent.isUniqueField(diff, currentBean, entity);
    }
    /**
     * The media mapping table is keyed by the module id when the bean has a module and by null
     * otherwise.
     */
    private static void createMediaMappingTable(EntityBeanObject currentBean) throws Exception
    {
        Long entityID = currentBean.has("module") ? currentBean.getEntityBeanObject("module").getId() : null;
        DynamicMetaDataUtil.getMediaMappingTable(entityID);
    }
}
