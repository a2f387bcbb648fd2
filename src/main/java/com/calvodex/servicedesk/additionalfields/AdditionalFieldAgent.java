/*
 * Defines what each module's handling of additional fields must supply: the UDF table and column
 * types, display-name and option validation, option and field-count limits, foreign-key and report
 * settings, deletion rules, and the field types and entities a field may use. The
 * post-DB-operation, authorization, history, criteria and naming hooks are default methods that do
 * nothing or return null or false, so implementations override only the ones they need.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Criteria;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public interface AdditionalFieldAgent {

    /**
     * Wrapped in an ArrayList rather than left as the fixed-size Arrays.asList view, so the shared
     * static list can be added to or removed from at runtime, and any such change is seen through
     * every implementation.
     */
    public static final List<String> RESERVED_KEY_WORDS = new ArrayList<>(Arrays.asList(
            "template",
            "draft",
            "workflow",
            "tags",
            "images",
            "tasks",
            "comments",
            "reminders",
            "attachments",
            "task_dependencies",
            "notifications",
            "worklogs",
            "approvals",
            "upload",
            "cm_api_name",
            "approval_levels",
            "approval_status",
            "repeat_count",
            "timer_name",
            "current_sheduled_timer",
            "timer_stage_name",
            "transition_to_execute",
            "flow_instance"
    ));

    public String getUDFTable(EntityBeanObject udfBean) throws Exception;

    public String getColumnDataType(EntityBeanObject udfBean, CustomModuleConstants.CustomFieldType cfType, Boolean isExistingField, String fieldName) throws Exception;

    public void validateDisplayName(EntityBeanObject eob) throws Exception;

    public int getMaxOptionsAllowedLimit(CustomModuleConstants.CustomFieldType fieldType);

    public int getMaxOptionsAllowedToSelect(CustomModuleConstants.CustomFieldType fieldType);

    public void validateAdditionalAttributes(JSONObject input, JSONObject existingInput) throws Exception;

    public boolean shouldDisplayNameBeUnique(EntityBeanObject eob) throws Exception;

    public int getFKConstraint(String fieldName, EntityBeanObject udfBean) throws Exception;

    public boolean isReportEntryNeededForReferEntityField(Long referredEntityId, CustomModuleConstants.CustomFieldType fieldType) throws Exception;

    public List<String> getExtraTablesForColumnCreation(EntityBeanObject eob);

    public String getBaseEntity(JSONObject inputData) throws Exception;

    public EntityBeanObject getCategoryConfigBean(EntityBeanObject eob) throws Exception;

    public boolean isUniqueField(Map<String,FieldDiff> diff, EntityBeanObject entityBeanObject, Entity entity) throws Exception;

    public void updateFieldsCount(EntityBeanObject eob, EntityBeanObject oldEob) throws Exception;

    /**
     * Empty by default, so modules with no post-save work for fields need not implement it.
     * optionsPostDBOperations below is empty in the same way.
     */
    default public void fieldsPostDBOperations(EntityEvent event) {}

    default public void optionsPostDBOperations(EntityEvent event, boolean isFromBulk) {}

    /**
     * The empty bodies here and in optionsAuthorization neither refuse nor change anything by
     * default. Because both return void, an override that throws an exception is the only way they
     * can signal failure.
     */
    default public void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    }

    default public void optionsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
    }

    /**
     * Returns null for every field name unless overridden.
     */
    public default String getDisplayNameHistoryDiff(String fieldName) {
        return null;
    }

    public void markAsDelete(EntityBeanObject eob, String fieldName) throws Exception;

    public boolean isFieldAllowedToDelete(EntityBeanObject eob) throws Exception;

    public JSONArray getSupportedFieldTypes(EntityBeanObject eob, String entity) throws Exception;

    public JSONArray getEntitiesToRefer(EntityBeanObject eob, String entity) throws Exception;

    public int getMaxFieldCount(EntityBeanObject eob, EntityBeanObject categoryConfigBean) ;

    /**
     * Returns null criteria by default. Together with the false defaults below, a module that
     * overrides nothing adds no field-type-usage filter, no help-desk id in column names and no
     * field group in history.
     */
    public default Criteria getCriteriaForFieldTypeUsage(JSONObject inputData) { return null; }

    public void validateOptionNameLength(EntityBeanObject definedEob, String optionName) throws Exception;

    public default boolean isHelpDeskIDAppendInColumnName(EntityBeanObject udfBean) { return false;}

    public default boolean captureFieldGroupInHistory(){return false;}
}
