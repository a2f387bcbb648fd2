package com.calvodex.servicedesk.v3api.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Criteria;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.entity.SDModule;

/**
 * Look-ups over the modules (the SDModule entities of the v3 entity registry).
 */
public final class SDModuleUtil {

    private static final Logger LOGGER = Logger.getLogger(SDModuleUtil.class.getName());

    private SDModuleUtil() {
    }

    public static SDModule getModuleDetails(Long moduleId) {
        Entity entity = Entity.getById(moduleId);
        return entity instanceof SDModule ? (SDModule) entity : null;
    }

    public static SDModule getModuleDetails(String moduleName) {
        Entity entity = Entity.getByName(moduleName);
        return entity instanceof SDModule ? (SDModule) entity : null;
    }

    public static SDModule getModuleDetailByApiPluralName(String apiPluralName) {
        Entity entity = Entity.getByPath("/" + apiPluralName);
        return entity instanceof SDModule ? (SDModule) entity : null;
    }

    public static String getEntityName(Long moduleId) {
        SDModule module = getModuleDetails(moduleId);
        return module == null ? null : module.getName();
    }

    public static Long getEntityID(String moduleName) {
        SDModule module = getModuleDetails(moduleName);
        return module == null ? null : module.getId();
    }

    public static List<SDModule> getAllModuleListByPredicate(Predicate<SDModule> predicate) {
        List<SDModule> list = new ArrayList<SDModule>();
        for (SDModule module : Entity.getModules()) {
            if (predicate == null || predicate.test(module)) {
                list.add(module);
            }
        }
        return list;
    }

    /** The module's parent module (by PARENT_ID), or null. */
    public static SDModule getParentModule(Long moduleId) {
        SDModule module = getModuleDetails(moduleId);
        return module == null || module.getParentId() == null ? null : getModuleDetails(module.getParentId());
    }

    /**
     * Criteria that restrict the users a module's user fields may list; the modules here put no
     * restriction on them (null).
     */
    public static Criteria getUsersListCriteria(APIRequest apiRequest, String moduleName) {
        return null;
    }

    /** The ids of the module's ancestors, nearest first. */
    public static ArrayList<Long> getParentModules(Long moduleId) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (SDModule parent : getAllParentDetails(moduleId)) {
            ids.add(parent.getId());
        }
        return ids;
    }

    /** The module's ancestors (by PARENT_ID), nearest first. */
    public static List<SDModule> getAllParentDetails(Long moduleId) {
        List<SDModule> parents = new ArrayList<SDModule>();
        SDModule module = getModuleDetails(moduleId);
        while (module != null && module.getParentId() != null && parents.size() < 20) {
            module = getModuleDetails(module.getParentId());
            if (module != null) {
                parents.add(module);
            }
        }
        return parents;
    }

    /** The ids of the modules whose parent is the given module. */
    public static ArrayList<Long> getChildModules(Long moduleId) {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (SDModule module : Entity.getModules()) {
            if (moduleId != null && moduleId.equals(module.getParentId())) {
                ids.add(module.getId());
            }
        }
        return ids;
    }

    /** The modules of the given categories that are sub-entities or sub-forms. */
    public static List<SDModule> getSubEntities(List<Long> categoryIds) {
        return getAllModuleListByPredicate(m -> categoryIds.contains(m.getCategoryId())
                && (m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY
                || m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM));
    }

    /** The modules of custom configurations (active ones only when asked). */
    public static List<SDModule> getCustomConfigurations(boolean activeOnly) {
        return getAllModuleListByPredicate(m -> m.getCustomEntityType() == CustomModuleConstants.CustomEntityType.CONFIGURATION
                && (!activeOnly || m.isActive()));
    }

    public static List<SDModule> getAllModulesWithReportsEnabled() {
        return getAllModuleListByPredicate(m -> m.isFeatureEnabled("reports"));
    }

    /**
     * The modules the user may see: active ones and drafts, and every one for internal calls.
     */
    public static Predicate<SDModule> getAuthorisationFilter(Long userId, APIRequest apiRequest) {
        if (apiRequest != null && apiRequest.isInternalCall()) {
            return m -> true;
        }
        return m -> m.isActive() || m.isDraft();
    }

    /** The default layout of the module as its metadata gives it ("default_layout"), else an empty one. */
    public static JSONObject getDefaultLayout(Entity entity, Long moduleId) {
        SDModule module = getModuleDetails(moduleId);
        JSONObject layout = module == null ? null : module.getMeta().optJSONObject("default_layout");
        return layout == null ? new JSONObject() : new JSONObject(layout.toString());
    }

    /** A user audit entry for a custom operation run on a module's record. */
    public static void addUserAuditLogEntryForCustomAPIOperation(APIRequest apiRequest) throws Exception {
        JSONObject data = new JSONObject();
        data.put("action", apiRequest.convenienceOperationName);
        data.put("module", apiRequest.entity.getName());
        if (apiRequest.entityId != null) {
            data.put("module_id", apiRequest.entityId);
        }
        data.put("isAdminEntity", "Admin".equals(apiRequest.entity.getGroup()));
        UserAuditUtil.getInstance().addUserAuditLogs(data, null);
    }
}
