package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.Layouts;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;

/**
 * Templates of modules (table TemplateDefinition, ENTITY_ID = the module's id; default values of the module's
 * fields in TemplateFieldValues). A template is reached under its module: /api/v3/modules/{module id}/templates.
 */
public class TemplateUtil {

    /** Modules whose field-and-form rules (FAFR) refer to template fields. */
    private static final Set<String> FAFR_MODULES = Set.of("request", "change");

    /** Convenience operations that only read a template. */
    private static final List<String> READ_OPERATIONS = Arrays.asList("default", "master");

    private TemplateUtil() {
    }

    /**
     * The id of the module whose templates the current request works on: the id of the nearest "module" record
     * in the navigation of the current API request (the template entity is reached under its module). Null when
     * there is none.
     */
    public static Long getTemplatingEntityId(String templateEntityName) {
        APIRequest request = APIContext.getAPIRequest();
        while (request != null) {
            NavigationInfo navigationInfo = request.navigationInfo;
            while (navigationInfo != null) {
                if (navigationInfo.getParentEntity() != null && "module".equals(navigationInfo.getParentEntity().getName())) {
                    return navigationInfo.getParentId();
                }
                navigationInfo = navigationInfo.getGrandParentInfo();
            }
            request = request instanceof APIRequest.SubApiRequest ? ((APIRequest.SubApiRequest) request).getParentRequest() : null;
        }
        return null;
    }

    /**
     * The id of the module's default template (IS_DEFAULT, not deleted); null when it has none.
     */
    public static Long getDefaultTemplateId(Entity templateEntity, String templatingEntityName) throws Exception {
        Criteria criteria = getModuleCriteria(templatingEntityName);
        if (criteria == null) {
            return null;
        }
        criteria = criteria.and(new Criteria(Column.getColumn("TemplateDefinition", "IS_DEFAULT"), true, QueryConstants.EQUAL));
        return getFirstTemplateId(criteria);
    }

    /**
     * The module's default template; null when it has none.
     */
    public static EntityBeanObject getDefaultTemplate(Entity templateEntity, String templatingEntityName) throws Exception {
        return getTemplate(templateEntity, getDefaultTemplateId(templateEntity, templatingEntityName));
    }

    /**
     * The module's master template: its first (oldest) template that is not deleted; null when it has none.
     */
    public static EntityBeanObject getMasterTemplate(Entity templateEntity, String templatingEntityName) throws Exception {
        Criteria criteria = getModuleCriteria(templatingEntityName);
        return criteria == null ? null : getTemplate(templateEntity, getFirstTemplateId(criteria));
    }

    /**
     * A default value may only be given to a field the template's layouts place (or to the holder of the
     * module's additional fields): else 4001 naming the field.
     */
    public static void checkFieldInTemplate(TemplateBean templateBean, String fieldName) throws SDPAPIException {
        if (Layouts.parse(templateBean.getLayouts()).hasField(fieldName)) {
            return;
        }
        Long moduleId = getTemplatingEntityId(null);
        Entity templatingEntity = moduleId == null ? null : Entity.getByName(SDModuleUtil.getEntityName(moduleId));
        Field field = templatingEntity == null ? null : EntityFields.getFieldByName(templatingEntity, fieldName);
        if (field != null && field.isUDFFieldHolder()) {
            return;
        }
        throw new SDPAPIException(4001, fieldName);
    }

    /**
     * Deletes the stored default value of the field in the template.
     */
    public static void deleteTemplateValue(Long templateId, Long fieldId, Object value) throws Exception {
        DeleteQueryImpl delete = new DeleteQueryImpl("TemplateFieldValues");
        Criteria criteria = getValueCriteria(templateId, fieldId);
        if (value != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("TemplateFieldValues", "DEFAULT_VALUE"), String.valueOf(value), QueryConstants.EQUAL));
        }
        delete.setCriteria(criteria);
        DataAccessUtil.getInstance().delete(delete);
    }

    /**
     * Replaces the stored default value of a multi-valued field in the template by the ids still valid.
     */
    public static void UpdateTemplateValue(Long templateId, Long fieldId, List<Long> ids) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("TemplateFieldValues");
        update.setUpdateColumn("DEFAULT_VALUE", new JSONArray(ids).toString());
        update.setCriteria(getValueCriteria(templateId, fieldId));
        DataAccessUtil.getInstance().update(update);
    }

    /**
     * Whether the module has field-and-form rules that refer to template fields.
     */
    public static boolean isFAFRSupported(String templatingEntityName) {
        return templatingEntityName != null && FAFR_MODULES.contains(templatingEntityName);
    }

    /**
     * Whether the user may run the template's convenience operation: when the entity declares the operation with
     * roles, the user needs one of them; otherwise the read operations (default, master) are open to all and the
     * others need the administrator role (SDAdmin).
     */
    public static boolean isUserAllowed(String templateEntityName, Long userId, String operationName) throws Exception {
        Entity templateEntity = Entity.getByName(templateEntityName);
        Operation operation = templateEntity == null ? null : templateEntity.getOperation(operationName);
        JSONArray roles = operation == null ? null : operation.getRoles();
        if (roles != null && !roles.isEmpty()) {
            for (int i = 0; i < roles.length(); i++) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole(roles.getString(i), userId)) {
                    return true;
                }
            }
            return false;
        }
        return READ_OPERATIONS.contains(operationName) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
    }

    private static Criteria getModuleCriteria(String templatingEntityName) {
        SDModule module = templatingEntityName == null ? null : SDModuleUtil.getModuleDetails(templatingEntityName);
        if (module == null) {
            return null;
        }
        Criteria criteria = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), module.getId(), QueryConstants.EQUAL);
        Criteria notDeleted = new Criteria(Column.getColumn("TemplateDefinition", "ISDELETED"), true, QueryConstants.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("TemplateDefinition", "ISDELETED"), null, QueryConstants.EQUAL));
        return criteria.and(notDeleted);
    }

    private static Long getFirstTemplateId(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TemplateDefinition"));
        query.addSelectColumn(Column.getColumn("TemplateDefinition", "TEMPLATE_ID"));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("TemplateDefinition", "TEMPLATE_ID"), true));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        Row row = dobj.getRow("TemplateDefinition");
        return row == null ? null : (Long) row.get("TEMPLATE_ID");
    }

    private static EntityBeanObject getTemplate(Entity templateEntity, Long templateId) throws Exception {
        return templateId == null ? null : ((PreDefaultEntityHandler) templateEntity.getHandlerInstance()).get(templateId);
    }

    private static Criteria getValueCriteria(Long templateId, Long fieldId) {
        return new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
    }
}
