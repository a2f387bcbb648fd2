/*
 * Checks a module relationship bean before it is stored and adjusts it in preProcess. On ADD,
 * validate checks that the four API names differ from each other and from every stored
 * relationship's names, that the modules are under the configured association limit and can
 * associate, that neither plural name matches an existing field, and that no relationship of the
 * same type links the related modules. On ADD and UPDATE it checks the source and destination
 * filters. On UPDATE it rejects changes to fields unless AssociationUtil reports them sharable.
 * Every database check queries the ModuleRelationship table through Criteria objects.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ModuleRelationship;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.AssociationUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleRelationshipValidator extends DefaultEntityValidator {

    private static final Logger LOGGER = Logger.getLogger(ModuleRelationshipValidator.class.getName());

    public ModuleRelationshipValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // Base validation runs first, so its errors come before any relationship-specific error;
        // its boolean result is not used.
        super.validate(diff, currentBean, apiRequest);
        // The bean must be a ModuleRelationship, or this cast throws ClassCastException.
        ModuleRelationship moduleRelationship = (ModuleRelationship) currentBean;
        Long srcEntId = moduleRelationship.getSourceModuleID();
        Long destEntid = moduleRelationship.getDestinationModuleID();
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            // The limit is read only for ADD; a non-numeric config value makes Long.valueOf throw
            // NumberFormatException.
            Long maxAllowedAssociation = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ENTITY_ASSOCIATION", "ASSOCIATION"));
            // These six checks cover every pair among the four API names, and the first equal pair
            // throws. equals is case-sensitive, so "ticket" and "Ticket" pass. For the cross-side
            // pairs, the error names the destination field.
            if(moduleRelationship.getSourceApiName().equals(moduleRelationship.getSourceApiPluralName())) {
                throw new SDPAPIException("api.not.unique", SDPAPIUtil.getI18NString("source.module.api.plural.name"), 4008, ModuleRelationship.ModuleRelationshipField.SOURCE_API_PLURAL_NAME.getName());
            }
            if(moduleRelationship.getDestinationApiName().equals(moduleRelationship.getDestinationApiPluralName())) {
                throw new SDPAPIException("api.not.unique", SDPAPIUtil.getI18NString("associated.module.api.plural.name"), 4008, ModuleRelationship.ModuleRelationshipField.DESTINATION_API_PLURAL_NAME.getName());
            }
            if (moduleRelationship.getSourceApiName().equals(moduleRelationship.getDestinationApiName())) {
                throw new SDPAPIException("api.not.unique", SDPAPIUtil.getI18NString("associated.module.api.name"), 4008, ModuleRelationship.ModuleRelationshipField.DESTINATION_API_NAME.getName());
            }
			if (moduleRelationship.getSourceApiName().equals(moduleRelationship.getDestinationApiPluralName())) {
				throw new SDPAPIException("api.not.unique", SDPAPIUtil.getI18NString("associated.module.api.plural.name"), 4008, ModuleRelationship.ModuleRelationshipField.DESTINATION_API_PLURAL_NAME.getName());
			}
            if (moduleRelationship.getSourceApiPluralName().equals(moduleRelationship.getDestinationApiName())) {
                throw new SDPAPIException("api.not.unique", SDPAPIUtil.getI18NString("associated.module.api.name"), 4008, ModuleRelationship.ModuleRelationshipField.DESTINATION_API_NAME.getName());
            }

            if (moduleRelationship.getSourceApiPluralName().equals(moduleRelationship.getDestinationApiPluralName())) {
                throw new SDPAPIException("api.not.unique", SDPAPIUtil.getI18NString("associated.module.api.plural.name"), 4008, ModuleRelationship.ModuleRelationshipField.DESTINATION_API_PLURAL_NAME.getName());
            }
			// Each name is looked up in all four name columns of every stored relationship. For
			// example, a new source name equal to some relationship's stored destination plural
			// name is rejected here.
			if(isFieldNameAlreadyPresent(moduleRelationship.getSourceApiName())) {
				throw new SDPAPIException(4008, ModuleRelationship.ModuleRelationshipField.SOURCE_API_NAME.getName());
			}
			if(isFieldNameAlreadyPresent(moduleRelationship.getSourceApiPluralName())) {
				throw new SDPAPIException(4008, ModuleRelationship.ModuleRelationshipField.SOURCE_API_PLURAL_NAME.getName());
			}
			if(isFieldNameAlreadyPresent(moduleRelationship.getDestinationApiName())) {
				throw new SDPAPIException(4008, ModuleRelationship.ModuleRelationshipField.DESTINATION_API_NAME.getName());
			}
			if(isFieldNameAlreadyPresent(moduleRelationship.getDestinationApiPluralName())) {
				throw new SDPAPIException(4008, ModuleRelationship.ModuleRelationshipField.DESTINATION_API_PLURAL_NAME.getName());
			}
            // The count covers both directions, so passing the ids in either order gives the same
            // result. A count at or above the configured maximum is rejected here.
            if (getNumberOfModuleRelationship(destEntid, srcEntId) >= maxAllowedAssociation) {
                // Example: with a maximum of 2, one stored A→B and one stored B→A relationship
                // give a count of 2, so a new A↔B relationship is refused.
                throw new SDPAPIException("association.max.limit.exception", 4018);
            }
            // Module details are loaded only after the cheaper name and count checks have passed.
            SDModule sourceModule = SDModuleUtil.getModuleDetails(srcEntId);
            SDModule destinationModule = SDModuleUtil.getModuleDetails(destEntid);
            // The source module is checked before the destination module, so when neither can
            // associate only the source error is reported.
            if(!sourceModule.canAssociate()) {
            	throw new SDPAPIException(4001, ModuleRelationship.ModuleRelationshipField.SOURCE_MODULE.getName());
            }
            if(!destinationModule.canAssociate()) {
            	throw new SDPAPIException(4001, ModuleRelationship.ModuleRelationshipField.DESTINATION_MODULE.getName());
            }
            // Each plural name must not already be a field on its own module. This message is
            // built by string concatenation with the module's display value.
            if (EntityFields.getFieldByName(sourceModule, moduleRelationship.getSourceApiPluralName()) != null) {
                throw new SDPAPIException(moduleRelationship.getSourceApiPluralName() + " already exists in " + sourceModule.getDisplayValue(), 4001);
            }
            if (EntityFields.getFieldByName(destinationModule, moduleRelationship.getDestinationApiPluralName()) != null) {
                throw new SDPAPIException(moduleRelationship.getDestinationApiPluralName() + " already exists in " + destinationModule.getDisplayValue(), 4001);
            }
            // This is the last ADD check; it runs only after every earlier check has passed.
            validateRelationshipUniqueness(moduleRelationship);
        }
        // On UPDATE, the module ids come from the current bean, so filters are checked against the
        // modules already stored on it.
        if (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)) {
            validateFilter(moduleRelationship.getSourceFilter(), srcEntId, ModuleRelationship.ModuleRelationshipField.SOURCE_FILTER.getName());
            validateFilter(moduleRelationship.getDestinationFilter(), destEntid, ModuleRelationship.ModuleRelationshipField.DESTINATION_FILTER.getName());
        }
        if (apiRequest.operation == EntityOperation.UPDATE) {
            Boolean isFieldSharable = AssociationUtil.getInstance().isFieldSharable(moduleRelationship);
            // A diff that does not touch fields passes even when the relationship is not sharable.
            if(!isFieldSharable && diff.containsKey(ModuleRelationship.ModuleRelationshipField.FIELDS.getName())) {
                throw new SDPAPIException(4001, ModuleRelationship.ModuleRelationshipField.FIELDS.getName());
            }
        }
        return true;
    }

    private void validateFilter(String filter, Long entId, String filterFieldName) throws Exception {
        // The allowed set is rebuilt on every call; "account" is added only when isMSPOrSCP is
        // true.
        HashSet<String> allowedRefEntities = new HashSet<>(Arrays.asList(
                "user",
                "technician",
                "status",
                "site",
                "department",
                "vendor",
                "asset"
        ));
        if (ServiceDeskUtil.isMSPOrSCP()) {
            allowedRefEntities.add("account");
        }
        // A null or blank filter is accepted without parsing or any module lookup.
        if (filter == null || filter.trim().isEmpty()) {
            return;
        }
        // The filter must be JSON array text whose elements are objects; otherwise org.json throws
        // a JSONException rather than an SDPAPIException.
        JSONArray filterArray = new JSONArray(filter);
        Entity currEntity = SDModuleUtil.getModuleDetails(entId);
        // Only pick-list reference fields pointing at an allowed entity may be used as filters
        for (int i = 0; i < filterArray.length(); i++) {
            JSONObject filterObj = filterArray.getJSONObject(i);
            // An entry without a "name" key is looked up as an empty string.
            String fieldName = filterObj.optString("name");
            Field field = EntityFields.getFieldByName(currEntity, fieldName);
            // The conditions short-circuit, so getRefEntity is called only on fields that exist
            // and are referred fields. For example, a text field fails the second test and raises
            // 4001 naming the filter field, not the entry.
            if (field == null || !FieldType.REFERED_FIELD.equals(field.getFieldType()) || !allowedRefEntities.contains(field.getRefEntity().getName()) || !"Pick List".equals(field.getDisplayType())) {
                throw new SDPAPIException(4001, filterFieldName);
            }
        }
    }

    // Counts relationships between the two modules in either direction
    private Long getNumberOfModuleRelationship(Long sourceEntId, Long destEntId) throws Exception {
        // This matches rows stored as (sourceEntId, destEntId); destCriteria matches the reversed
        // pair, and the two are joined with or.
        Criteria srcCriteria = new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), sourceEntId, 0);
        srcCriteria = srcCriteria.and(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), destEntId, 0));

        Criteria destCriteria = new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), destEntId, 0);
        destCriteria = destCriteria.and(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), sourceEntId, 0));

        Criteria criteria = srcCriteria.or(destCriteria);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ModuleRelationship"));
        // The query selects a count of ENTITY_ID over the matching rows, so the result is a row
        // count.
        selectQuery.addSelectColumn(Column.getColumn("ModuleRelationship", "ENTITY_ID").count());
        selectQuery.setCriteria(criteria);
        return DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
    	ModuleRelationship moduleRelationship = (ModuleRelationship) currentBean;
    	// The operation comes from the request in APIContext, not from a parameter.
    	if (APIContext.getAPIRequest().operation == EntityOperation.ADD) {
    		// The swap happens before display_name is set, so an inverse relationship takes its
    		// display name from the swapped source side.
    		if (moduleRelationship.getIsInverse()) {
                AssociationUtil.getInstance().swapSourceAndDestinationFields(moduleRelationship);
            }
            moduleRelationship.put("display_name", moduleRelationship.getSourceDisplayName());
    	}
    	else if(diff.containsKey(ModuleRelationship.ModuleRelationshipField.SOURCE_DISPLAY_NAME.getName())) {
            moduleRelationship.put("display_name", moduleRelationship.getSourceDisplayName());
    	}
    }
    
    /**
     * Returns true when any stored relationship uses apiName as its source name, source plural
     * name, destination name or destination plural name.
     */
    private Boolean isFieldNameAlreadyPresent(String apiName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_API_NAME"), apiName,
				0);
		criteria = criteria.or(new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_API_PLURAL_NAME"), apiName,
				0));
		criteria = criteria.or(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_API_NAME"), apiName,
				0));
		criteria = criteria.or(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_API_PLURAL_NAME"),
				apiName, 0));
		DataObject dataObject = DataAccessUtil.getInstance().get("ModuleRelationship", criteria);
		// An empty DataObject means no row matched.
		return !dataObject.isEmpty();

	}

    // Rejects a relationship of the same type between the modules or their parent/child modules
    private void validateRelationshipUniqueness(ModuleRelationship bean) throws Exception {
        // The source and destination id lists are whatever getParentAndChildModules returns for
        // each module id.
        List<Long> srcModuleIds = AssociationUtil.getInstance().getParentAndChildModules(bean.getSourceModuleID());
        List<Long> destModuleIds = AssociationUtil.getInstance().getParentAndChildModules(bean.getDestinationModuleID());
        Long relationshipId = bean.getAssociationTypeID();
        // A row matches when its source is in the source list, its destination is in the
        // destination list and its type equals the new type. A row stored in the reverse direction
        // is not matched by this query.
        Criteria criteria = new Criteria(Column.getColumn("ModuleRelationship", "SOURCE_MODULEID"), srcModuleIds.toArray(), 8);
        criteria = criteria.and(new Criteria(Column.getColumn("ModuleRelationship", "DESTINATION_MODULEID"), destModuleIds.toArray(), 8));
        criteria = criteria.and(new Criteria(Column.getColumn("ModuleRelationship", "ASSOCIATION_TYPEID"), relationshipId, 0));
        DataObject dataObject = DataAccessUtil.getInstance().get("ModuleRelationship", criteria);
        if (!dataObject.isEmpty()) {
            // The error names all three fields together, because only their combination is
            // duplicated.
            throw new SDPAPIException(4008, Arrays.asList(ModuleRelationship.ModuleRelationshipField.SOURCE_MODULE, ModuleRelationship.ModuleRelationshipField.DESTINATION_MODULE, ModuleRelationship.ModuleRelationshipField.ASSOCIATION_TYPE));
        }
    }
}
