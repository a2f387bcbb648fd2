package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship.ModuleRelationshipField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Associations between modules (table ModuleRelationship): a relationship gives the source module a field named
 * SOURCE_API_PLURAL_NAME and the destination module one named DESTINATION_API_PLURAL_NAME, each holding the
 * associated records of the other module.
 */
public class AssociationUtil {

    private static final Logger LOGGER = Logger.getLogger(AssociationUtil.class.getName());

    private static final AssociationUtil INSTANCE = new AssociationUtil();

    private AssociationUtil() {
    }

    public static AssociationUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the field is the field of a module association: the field's entity is a module that is the source
     * (or destination) of a relationship whose source (or destination) plural API name is the field's name.
     */
    public boolean isAssociationField(Field field) {
        if (field == null || !(field.getEntity() instanceof SDModule)) {
            return false;
        }
        Long moduleId = ((SDModule) field.getEntity()).getId();
        if (moduleId == null) {
            return false;
        }
        Criteria asSource = new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), moduleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_API_PLURAL_NAME"), field.getName(), QueryConstants.EQUAL));
        Criteria asDestination = new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), moduleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_API_PLURAL_NAME"), field.getName(), QueryConstants.EQUAL));
        try {
            DataObject dobj = DataAccessUtil.getInstance().get("ModuleRelationship", asSource.or(asDestination));
            return dobj.containsTable("ModuleRelationship");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Module relationships of field " + field.getName() + " not read", e);
            throw new IllegalStateException("Module relationships of field " + field.getName() + " not read", e);
        }
    }

    /**
     * For each association field of the record's entity: the field, the associated module and the number of
     * records associated with the record (convenience operation "association_summary").
     */
    public APIResult getAssociationSummary(Entity entity, Long entityId) throws Exception {
        JSONArray summary = new JSONArray();
        EntityBeanObject bean = getRecord(entity, entityId);
        for (Field field : getAssociationFields(entity)) {
            JSONArray records = getAssociatedRecords(bean, field);
            summary.put(getAssociationJSON(field).put("count", records.length()));
        }
        return getResult(entity, new JSONObject().put("association_summary", summary));
    }

    /**
     * For each association field of the record's entity: the field, the associated module and the associated
     * records (convenience operation "get_all_associations").
     */
    public APIResult getAllAssociations(Entity entity, Long entityId) throws Exception {
        JSONArray associations = new JSONArray();
        EntityBeanObject bean = getRecord(entity, entityId);
        for (Field field : getAssociationFields(entity)) {
            associations.put(getAssociationJSON(field).put("records", getAssociatedRecords(bean, field)));
        }
        return getResult(entity, new JSONObject().put("associations", associations));
    }

    private EntityBeanObject getRecord(Entity entity, Long entityId) throws Exception {
        if (entityId == null) {
            throw new SDPAPIException(4012, "id");
        }
        EntityBeanObject bean = ((PreDefaultEntityHandler) entity.getHandlerInstance()).get(entityId);
        if (bean == null) {
            throw new SDPAPIException(4007);
        }
        return bean;
    }

    private List<Field> getAssociationFields(Entity entity) throws Exception {
        List<Field> fields = new ArrayList<>();
        for (Field field : EntityFields.getFields(entity)) {
            if (isAssociationField(field)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private JSONObject getAssociationJSON(Field field) {
        JSONObject json = new JSONObject().put("name", field.getName());
        Entity refEntity = field.getRefEntity();
        if (refEntity != null) {
            json.put("module", new JSONObject().put("name", refEntity.getName()).put("display_name", refEntity.getDisplayValue()));
        }
        return json;
    }

    private JSONArray getAssociatedRecords(EntityBeanObject bean, Field field) {
        Object value = bean.opt(field.getName());
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof JSONObject) {
            return new JSONArray().put(value);
        }
        LOGGER.log(Level.FINE, "No associated records in field {0}", field.getName());
        return new JSONArray();
    }

    private APIResult getResult(Entity entity, JSONObject data) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        er.setData(data);
        er.addMessages(new EntityMessages());
        return new APIResult(er);
    }

    /**
     * Whether the relationship's own fields may be shared: its association type (reference "association_type")
     * says so with "field_sharable"; false when it does not.
     */
    public Boolean isFieldSharable(ModuleRelationship moduleRelationship) {
        JSONObject associationType = moduleRelationship.optJSONObject(ModuleRelationshipField.ASSOCIATION_TYPE.getName());
        return associationType != null && associationType.optBoolean("field_sharable", false);
    }

    /**
     * Turns an inverse relationship round: the source and destination modules, API names, plural API names and
     * filters change places.
     */
    public void swapSourceAndDestinationFields(ModuleRelationship moduleRelationship) {
        swap(moduleRelationship, ModuleRelationshipField.SOURCE_MODULE, ModuleRelationshipField.DESTINATION_MODULE);
        swap(moduleRelationship, ModuleRelationshipField.SOURCE_API_NAME, ModuleRelationshipField.DESTINATION_API_NAME);
        swap(moduleRelationship, ModuleRelationshipField.SOURCE_API_PLURAL_NAME, ModuleRelationshipField.DESTINATION_API_PLURAL_NAME);
        swap(moduleRelationship, ModuleRelationshipField.SOURCE_FILTER, ModuleRelationshipField.DESTINATION_FILTER);
    }

    private void swap(ModuleRelationship bean, ModuleRelationshipField first, ModuleRelationshipField second) {
        Object firstValue = bean.opt(first.getName());
        Object secondValue = bean.opt(second.getName());
        bean.remove(first.getName());
        bean.remove(second.getName());
        if (secondValue != null) {
            bean.put(first.getName(), secondValue);
        }
        if (firstValue != null) {
            bean.put(second.getName(), firstValue);
        }
    }

    /**
     * The module with its parent and child modules (ids).
     */
    public List<Long> getParentAndChildModules(Long moduleId) {
        List<Long> moduleIds = new ArrayList<>();
        moduleIds.add(moduleId);
        moduleIds.addAll(SDModuleUtil.getParentModules(moduleId));
        moduleIds.addAll(SDModuleUtil.getChildModules(moduleId));
        return moduleIds;
    }
}
