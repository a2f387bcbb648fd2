/*
 * Turns technician-to-site assignments into access checks, either as query Criteria that limit a
 * table column to the sites a technician may see or as in-memory lookups. UserSiteMapping rows are
 * streamed once into two cached maps, site to technicians and technician to sites, and
 * SiteConfigSettings rows are cached per config ID as site-to-referred-site pairs used to resolve
 * parent sites. Most lookups pass a site through getParentSiteID before reading the maps, so sites
 * that refer to the same site share one technician list. Cache keys depend on the MDHThreadLocal
 * AI-agent flag, which the isAgent overloads set around a call and restore afterwards.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * The shared instance may be a subclass registered elsewhere, which is why getSiteConfigSettingsDO
 * is protected and can be overridden.
 */
public class TechSiteMappingUtil {

    private static Logger logger = Logger.getLogger(TechSiteMappingUtil.class.getName());

    /**
     * Holder idiom: the static block runs once, on the first getInstance call, under the JVM's
     * class-initialization lock, so no extra synchronization is needed.
     */
    static private class ObjectHolder {
        public static TechSiteMappingUtil instance;

        static {
            try {
                ServiceDeskUtil.getInstance();
                // An implementation registered under TECHSITEMAPPING_UTIL takes precedence, and
                // the plain class is used only when the lookup returns null.
                instance = (TechSiteMappingUtil) ServiceDeskUtil.getUtilClassInstance("TECHSITEMAPPING_UTIL", null);
                if (instance == null) {
                    instance = new TechSiteMappingUtil();
                }
            } catch (Exception ex) {
                // The exception is swallowed and the block never reruns, so after a failed lookup
                // getInstance keeps returning null for the life of the class loader.
                logger.log(Level.SEVERE, "Unable to instantiate class for TechSiteMappingUtil:", ex);
            }
        }
    }

    public static TechSiteMappingUtil getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * Builds a subquery of USERIDs mapped to the parent of siteID and wraps it as a DerivedColumn,
     * so the outer query matches tableName.columnName against technicians of that site.
     * getParentSiteID throws for an unknown site and yields null for null, 0 or -1, which makes
     * the subquery look for users mapped to no site.
     */
    public Criteria getTechRestrictedCriteria(Long siteID, String tableName, String columnName) throws Exception {

        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));

        Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), getParentSiteID(siteID),
                0);
        subQuery.setCriteria(criteria);
        subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
        // The helpdesk criteria must be applied before the subquery is wrapped, because the
        // DerivedColumn embeds this same query object.
        MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
        return new Criteria(Column.getColumn(tableName, columnName), new DerivedColumn("USERID", subQuery),
                8);
    }

    /**
     * Uses the current MDHUsers user as the technician.
     */
    public Criteria getSiteRestrictedCriteria(String tableName, String columnName) throws Exception {
        return getSiteRestrictedCriteria(MDHUsers.getInstance().getUserId(), tableName, columnName);
    }

    /**
     * Returns null rather than a criteria for SDAdmin users and for users without the Restrict
     * site access role, so a caller combining the result with other criteria must handle null.
     */
    public Criteria getSiteRestrictedCriteria(Long techID, String tableName, String columnName) throws Exception {

        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", techID)
                || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", techID)) {
            return null;
        }

		SelectQueryImpl subQuery = null;

        // In the asset build sites have no referral step, matching getParentSiteID returning the
        // site unchanged there, so the subquery lists the tech's mapped sites directly.
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
            subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
            Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techID,
                    0);
            subQuery.setCriteria(criteria);
        } else {
            // Joins on REFER_TO_SITE_ID = SITEID and selects SiteConfigSettings.SITEID, so the
            // result is every site whose reference points at a site the tech is mapped to; with
            // the tech on site 10 and site 11 referring to 10, site 11 is returned.
            subQuery = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
            subQuery.addJoin(new Join("SiteConfigSettings", "UserSiteMapping", new String[]{"REFER_TO_SITE_ID"},
                    new String[]{"SITEID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techID,
                    0);
            // The same config filter is ANDed into both halves of the OR below, so rows of other
            // config IDs never enter the subquery.
            Criteria techConfigCri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 7,
                    0);
            criteria = criteria.and(techConfigCri);

            // Technicians allowed to see unsited records also get the config rows whose
            // REFER_TO_SITE_ID is null, whichever user those rows belong to.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", techID)
                    || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", techID)) {
                Criteria referSitesCri = new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null,
                        0).and(techConfigCri);
                criteria = criteria.or(referSitesCri);
            }
            subQuery.setCriteria(criteria);
            subQuery.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));

            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
        }

        Criteria returnCriteria = new Criteria(Column.getColumn(tableName, columnName),
                new DerivedColumn("SITEID", subQuery), 8);
        // The same role check is repeated here so that records with no site value in the outer
        // table also pass; this OR is applied in both build branches.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", techID)
                || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", techID)) {
            returnCriteria = returnCriteria
                    .or(new Criteria(Column.getColumn(tableName, columnName), null, 0));
        }

        return returnCriteria;
    }

    /**
     * Same rules as the three-argument getSiteRestrictedCriteria, but the subquery joins
     * SiteConfigSettings.SITEID to SDOrganization.ORG_ID and selects the organization NAME.
     * tableName.columnName must therefore hold site names, not IDs.
     */
    public Criteria getSiteRestrictedCriteriaViaName(Long techID, String tableName, String columnName) throws Exception {

        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", techID)
                || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access", techID)) {
            return null;
        }

		SelectQueryImpl subQuery = null;

        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
            subQuery.addJoin(new Join("UserSiteMapping", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 1));
            subQuery.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
            Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techID,
                    0);
            subQuery.setCriteria(criteria);
        } else {
            subQuery = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
            subQuery.addJoin(new Join("SiteConfigSettings", "UserSiteMapping", new String[]{"REFER_TO_SITE_ID"},
                    new String[]{"SITEID"}, 1));
            subQuery.addJoin(new Join("SiteConfigSettings", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, 1));
            Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techID,
                    0);
            Criteria techConfigCri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), 7,
                    0);
            criteria = criteria.and(techConfigCri);

            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", techID)
                    || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", techID)) {
                Criteria referSitesCri = new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null,
                        0).and(techConfigCri);
                criteria = criteria.or(referSitesCri);
            }
            subQuery.setCriteria(criteria);
            subQuery.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));

            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
        }

        Criteria returnCriteria = new Criteria(Column.getColumn(tableName, columnName),
                new DerivedColumn("SITEID", subQuery), 8);
        if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", techID)
                || ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site", techID)) {
            returnCriteria = returnCriteria
                    .or(new Criteria(Column.getColumn(tableName, columnName), null, 0));
        }

        return returnCriteria;
    }

    /**
     * No role check here: a criteria is always built. The join takes SiteConfigSettings rows of
     * any CONFIGID that refer to the tech's sites. includeNullSite is unboxed at the if, so
     * passing null throws NullPointerException.
     */
    public Criteria getSiteRestrictedCriteria(Long techID, String tableName, String columnName, Boolean includeNullSite)
            throws Exception {

        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        subQuery.addJoin(new Join("UserSiteMapping", "SiteConfigSettings", new String[]{"SITEID"},
                new String[]{"REFER_TO_SITE_ID"}, 1));
        Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techID, 0);
        subQuery.setCriteria(criteria);
        subQuery.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));

        MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
        Criteria returnCriteria = new Criteria(Column.getColumn(tableName, columnName),
                new DerivedColumn("SITEID", subQuery), 8);
        if (includeNullSite) {
            returnCriteria = returnCriteria
                    .or(new Criteria(Column.getColumn(tableName, columnName), null, 0));
        }
        return returnCriteria;
    }

    public Criteria getLogicalTechForLoggedInTech(Long techId, String tableName, String columnName) throws Exception {
        // Defaults to resolving the technician list in memory rather than through a subquery.
        return getLogicalTechForLoggedInTech(techId, tableName, columnName, false);
    }

    /**
     * isSubQuery is unboxed, so null throws. The subquery branch leaves resolution to the
     * database; the other branch reads the cached maps now and embeds the IDs as a literal array.
     */
    public Criteria getLogicalTechForLoggedInTech(Long techId, String tableName, String columnName, Boolean isSubQuery)
            throws Exception {
        if (isSubQuery) {
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
            subQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID").distinct());
            // Reuses the three-argument site restriction on UserSiteMapping.SITEID, so the users
            // returned are those sharing a site the tech may see, under the same SDAdmin and role
            // rules.
            subQuery.setCriteria(getSiteRestrictedCriteria(techId, "UserSiteMapping", "SITEID"));
            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            return new Criteria(Column.getColumn(tableName, columnName), new DerivedColumn("USERID", subQuery),
                    8);
        } else {
            // The list may be empty when the site-to-tech cache holds nothing, giving a criteria
            // over an empty array.
            return new Criteria(Column.getColumn(tableName, columnName), getAllOtherTechsOfAssociatedSites(techId)
                    .toArray(), 8);
        }
    }

    /**
     * Only two comparators are ever produced: a caller passing 0 or 8 gets 8, and any other value
     * gets 9. The criteria targets AaaUser.USER_ID, so the outer query must include AaaUser.
     */
    public Criteria getCriteriaForUserSiteFilter(int comparator) throws Exception {
        // Query : SELECT USERID FROM USERSITEMAPPING WHERE (SITEID is NULL);
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        sq.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, 0));
        sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
        MDHSettings.getInstance().updateHelpdeskCriteria(sq);

        Column dc = new DerivedColumn("USER_ID", sq);
        return new Criteria(Column.getColumn("AaaUser", "USER_ID"), dc,
                (comparator == 0 || comparator == 8) ? 8
                        : 9);
    }

    /**
     * Same shape as the non-asset branch of getSiteRestrictedCriteria, but the caller picks the
     * config ID, no role is checked and null-site records are never added.
     */
    public Criteria getSiteRestrictedCriteriaForSDSiteAdmin(Long techID, String tableName, String columnName,
                                                            int configId) throws Exception {
        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
        subQuery.addJoin(new Join("SiteConfigSettings", "UserSiteMapping", new String[]{"REFER_TO_SITE_ID"},
                new String[]{"SITEID"}, 1));
        Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techID, 0);
        Criteria techConfigCri = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId,
                0);
        subQuery.setCriteria(criteria.and(techConfigCri));
        subQuery.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));

        MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
        Criteria returnCriteria = new Criteria(Column.getColumn(tableName, columnName),
                new DerivedColumn("SITEID", subQuery), 8);
        return returnCriteria;
    }

    /**
     * Built purely in memory with no query or cache access; both conditions name UserSiteMapping
     * columns, so it fits only queries on that table.
     */
    public Criteria getCriteriaForTechAndWithoutNullSite(Long userId) {
        Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, 1));
        return criteria;
    }

    public ArrayList<Long> getAccessibleSites(Long techId, String module) throws Exception {
        // A null techId falls back to ServiceDeskUtil's current user, not to MDHUsers as other
        // defaults here do.
        if (techId == null) {
            techId = ServiceDeskUtil.getInstance().getUserId();
        }
        // Restricted techs get only mapped and referring sites, except SDOrgAdmin users, who get
        // every active site like unrestricted techs.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess(module, techId)
                && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin", techId)) {
            return getAssociatedAndReferencedSites(techId);
        } else {
            // Copies the active-site keys into a new list, so callers may change the result
            // without touching the site map.
            ArrayList<Long> sites = new ArrayList<>(ServiceDeskUtil.getInstance().getAllActiveSites().keySet());
            return sites;
        }
    }

    public Boolean isCommonSiteExistWithLoggedInTech(Long techID2) throws Exception {
        return isCommonSiteExistWithTechnicians(MDHUsers.getInstance().getUserId(), techID2);
    }

    /**
     * Both lists are clones, so retainAll cannot alter the cache. Null site entries count as a
     * shared site: [1, null] and [null] intersect to [null], giving true.
     */
    public Boolean isCommonSiteExistWithTechnicians(Long techID1, Long techID2) throws Exception {
        ArrayList<Long> techID1Sites = getAssociatedSites(techID1);
        ArrayList<Long> techID2Sites = getAssociatedSites(techID2);
        techID1Sites.retainAll(techID2Sites);
        if (techID1Sites.isEmpty()) {
            return false;
        }
        return true;
    }

    public HashMap<Long, String> getAssociatedAndReferencedSiteNamesWithNullSite(Long techId, Boolean addScopeCheck) throws Exception {
        HashMap<Long, String> associatedSites = getAssociatedAndReferencedSiteNames(techId, "Assets", addScopeCheck);
        ServiceDeskUtil.getInstance();
        // The extra entry is added only outside MSP licensing and only for SDAdmin users,
        // all-access technicians or holders of ViewRequestsNotInAnySite.
        if(!ServiceDeskUtil.isMSPLicense() && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", techId)
                    || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(techId)
                    || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", techId))) {
            ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(techId));
            String departmentDefaultString = bundle.getString("sdp.admin.org.technician.organizationdefault");
            // Key 0 is the value getParentSiteID maps to null, so a caller passing it back selects
            // records with no site; its label comes from the tech's locale bundle.
            associatedSites.put(new Long(0), departmentDefaultString);
        }
        return associatedSites;
    }

    public HashMap<Long, String> getAssociatedAndReferencedSiteNames(Long techId, Boolean addScopeCheck) throws Exception {
        return getAssociatedAndReferencedSiteNames(techId, "Assets", addScopeCheck);
    }

    public HashMap<Long, String> getAssociatedAndReferencedSiteNames(Long techId, String module, Boolean addScopeCheck) throws Exception {
        // addScopeCheck is unboxed, so null throws. With the check on and the module unrestricted
        // for the tech, every active site is returned; otherwise only mapped and referring sites
        // are.
        if (addScopeCheck && !ServiceDeskUtil.getInstance().isRestrictedAccess(module, techId)) {
            return (HashMap<Long, String>) ServiceDeskUtil.getInstance().getAllActiveSites();
        } else {
            return getAssociatedAndReferencedSiteNames(techId);
        }

    }

    /**
     * Each name is fetched with a separate getSiteName call, one per site ID.
     */
    public HashMap getAssociatedAndReferencedSiteNames(Long techID) throws Exception {
        HashMap<Long, String> allAssociatedSitesWithNames = new HashMap();
        ArrayList<Long> allAssociatedSites = getAssociatedAndReferencedSites(techID);
        for (Long id : allAssociatedSites) {
            allAssociatedSitesWithNames.put(id, ServiceDeskUtil.getInstance().getSiteName(id));
        }
        return allAssociatedSitesWithNames;
    }

    public ArrayList<Long> getAssociatedSites() throws Exception {
        return getAssociatedSites(MDHUsers.getInstance().getUserId());
    }

    public ArrayList<Long> getAssociatedSitesWithOutNullSite() throws Exception {
        ArrayList<Long> associatedSites = getAssociatedSites();
        // ArrayList.remove(Object) drops only the first null, so a list holding the null site
        // twice would keep one.
        associatedSites.remove(null);
        return associatedSites;
    }

    /**
     * Returns a clone of the cached list so callers can change it freely; a tech with no mapping
     * rows gets a new empty list.
     */
    public ArrayList<Long> getAssociatedSites(Long techID) throws Exception {

        if (getTechVsSites().get(techID) == null) {
            return new ArrayList<>();
        }
        return (ArrayList<Long>) getTechVsSites().get(techID).clone();
    }

    /**
     * Keeps every config-7 site whose referred site is one the tech is mapped to. With the tech on
     * [10] and the cache {10→10, 11→10, 12→20}, the result is 10 and 11 in HashMap order. A cache
     * value of null matches when the tech has a null site.
     */
    public ArrayList<Long> getAssociatedAndReferencedSites(Long techID) throws Exception {
        ArrayList<Long> allAssociatedSites = new ArrayList<>();
        ArrayList<Long> customSites = getAssociatedSites(techID);
        HashMap<Long, Long> siteConfigSettings = getSiteconfigSettingsCache(7);
        for (Map.Entry<Long, Long> entry : siteConfigSettings.entrySet()) {
            Long key = entry.getKey();
            Long value = entry.getValue();
            if (customSites.contains(value)) {
                allAssociatedSites.add(key);
            }
        }
        // With no config rows at all the mapped sites are returned unchanged, since otherwise the
        // loop above would return nothing.
        if (siteConfigSettings.size() == 0) {
            allAssociatedSites.addAll(customSites);
        }
        return allAssociatedSites;
    }

    public ArrayList<Long> getAllOtherTechsOfAssociatedSites(Long techId) throws Exception {
        ArrayList<Long> associatedSites = new ArrayList<>(getAssociatedSites(techId));
        //A technician without any associated site gets all technicians of all sites
        if (associatedSites.size() == 0) {
            return new ArrayList<>(getAllTechnicians());
        }
        return getAssociatedTechs(associatedSites);
    }


    public ArrayList<Long> getAssociatedTechs(Long siteId) throws Exception {
        ArrayList<Long> siteIDs = new ArrayList<>();
        siteIDs.add(siteId);
        return getAssociatedTechs(siteIDs);
    }
	
	/**
	 * Each site is mapped to its parent and deduplicated before reading the cache: sites 11 and 12
	 * both referring to 10 cause one lookup on 10. A null, 0 or -1 site reads technicians of the
	 * null site; an unknown site throws.
	 */
	public ArrayList<Long> getAssociatedTechs(ArrayList<Long> sites) throws Exception {
        HashSet<Long> uniqueSites = new HashSet<>();
        HashSet<Long> uniqueTechs = new HashSet<>();
        for (Long siteID : sites) {
            uniqueSites.add(getParentSiteID(siteID));
        }
        for (Long siteID : uniqueSites) {
			if(getSiteVsTechs().containsKey(siteID)){
				uniqueTechs.addAll(getSiteVsTechs().get(siteID));
			}
        }
        // The HashSet removes technicians shared by several sites, so the order of the result is
        // unspecified.
        return new ArrayList<>(uniqueTechs);
    }

    public Hashtable getAssociatedTechNames(Long siteId) throws Exception {
        // -1 becomes null up front, and getParentSiteID would also map it to null, so either way
        // the lookup lands on technicians with no site.
        if (siteId != null && siteId == -1) {
            siteId = null;
        }
        // Hashtable rejects null keys and values, so a null user ID or a null name from
        // getUserName throws NullPointerException.
        Hashtable<Long, String> techVsName = new Hashtable<>();
        ArrayList<Long> techs = getAssociatedTechs(siteId);
        for (Long id : techs) {
            techVsName.put(id, ServiceDeskUtil.getInstance().getUserName(id));
        }
        return techVsName;
    }


    public Hashtable getAssociatedTechNames(ArrayList<Long> siteIds) throws Exception {
        Hashtable<Long, String> techVsName = new Hashtable<>();
        ArrayList<Long> techs = getAssociatedTechs(siteIds);
        for (Long id : techs) {
            techVsName.put(id, ServiceDeskUtil.getInstance().getUserName(id));
        }
        return techVsName;
    }

    /**
     * Unions the lists of every site key, the null site included, so a tech mapped to several
     * sites appears once.
     */
    public ArrayList<Long> getAllTechnicians() throws Exception {
        HashSet<Long> availabletechs = new HashSet<>();
        for (ArrayList list : getSiteVsTechs().values()) {
            availabletechs.addAll(list);
        }
        return new ArrayList<>(availabletechs);
    }

    /**
     * Raw Hashtable with the same null rule as getAssociatedTechNames.
     */
    public Hashtable getAllTechniciansWithName() throws Exception {
        ArrayList<Long> availabletechs = getAllTechnicians();
        Hashtable techdetails = new Hashtable();
        for (Long id : availabletechs) {
            techdetails.put(id, ServiceDeskUtil.getInstance().getUserName(id));
        }
        return techdetails;
    }


    public JSONObject getSiteTechModel() throws Exception {

        JSONObject siteTechJSON = null;
        ArrayList tableNames = new ArrayList();
        tableNames.add("SiteDefinition");
        tableNames.add("PortalTechnicians");
        tableNames.add("UserSiteMapping");
        tableNames.add("SiteConfigSettings");
        tableNames.add("ZiaAgentDefinition");
        // Lookup with double-checked locking: a cache read, then a second read under the lock so
        // only one thread builds the model.
        siteTechJSON = (JSONObject) CacheUtil.getFromCache("SITE_TECH_MODEL", MDHThreadLocal.isAIAgentEnabled(), tableNames, true);

        if (siteTechJSON == null) {
            synchronized (this) {
                siteTechJSON = (JSONObject) CacheUtil.getFromCache("SITE_TECH_MODEL", MDHThreadLocal.isAIAgentEnabled(), tableNames, true);
                if (siteTechJSON == null) {
                    Set referedSites = ServiceDeskUtil.getInstance().getPureReferedSites(7).keySet();
                    siteTechJSON = new JSONObject();
                    // The null-site list is stored under "0", the ID getParentSiteID treats as no
                    // site. org.json drops a key put with a null value, so "0" is absent when no
                    // technician lacks a site.
                    siteTechJSON.put("0", getSiteVsTechs().get(null));
                    for (Map.Entry<Long, ArrayList<Long>> entry : getSiteVsTechs().entrySet()) {
                        if (entry.getKey() != null) {
                            siteTechJSON.put(entry.getKey().toString(), getSiteVsTechs().get(entry.getKey()));
                        }
                    }

                    // This loop runs after the one above, so a purely referring site's own entry
                    // is replaced by a one-element list holding -1.
                    for (Object id : referedSites) {
                        ArrayList techList = new ArrayList();
                        techList.add(new Long("-1"));
                        siteTechJSON.put(id.toString(), techList);
                    }
                    // Stored under the same AI-agent flag and table list used for the read, so
                    // agent and non-agent callers keep separate models.
                    CacheUtil.addToCache("SITE_TECH_MODEL", MDHThreadLocal.isAIAgentEnabled(), siteTechJSON, tableNames);
                }
            }
        }
        return siteTechJSON;
    }
	
    public boolean validateLoggedInSiteTech(Long siteID) throws Exception {
        // Uses ServiceDeskUtil's current user.
        return validateSiteTech(siteID, ServiceDeskUtil.getInstance().getUserId());
    }

	/**
	 * Both the key check and the list read go through the parent site. With site 11 referring to
	 * 10 and site 10's techs [5, 6], tech 6 passes for site 11. An unknown site throws instead of
	 * returning false.
	 */
	public boolean validateSiteTech(Long siteID, Long techID) throws Exception {
        return (getSiteVsTechs().containsKey(getParentSiteID(siteID)) && 
                getSiteVsTechs().get(getParentSiteID(siteID)).contains(techID));
    }
	
	/**
	 * Group membership comes from TechQueueMappingUtil's cache; a group with no entry fails.
	 */
	public boolean validateGroupTech (Long queueID, Long techID) throws Exception{
		return (TechQueueMappingUtil.getInstance().getGroupVsTechs().containsKey(queueID) && 
			TechQueueMappingUtil.getInstance().getGroupVsTechs().get(queueID).contains(techID));
	}

    /**
     * && binds tighter than ||, so the group's site must be in the map and either both it and the
     * parent of siteID are null or the two are equal. A queue with no site passes for site 0,
     * whose parent is null.
     */
    public boolean validateGroupSite (Long queueID, Long siteID) throws Exception{
		return (getGroupVsSite().containsKey(queueID) && 
                (getGroupVsSite().get(queueID) == null && getParentSiteID(siteID) == null
                        || getGroupVsSite().get(queueID) != null && getGroupVsSite().get(queueID).equals(getParentSiteID(siteID))));
	}
	
	/**
	 * Only pairs whose IDs are present are checked; with both queueID and techID null every site
	 * passes.
	 */
	public boolean validateSGT(Long siteID, Long queueID, Long techID)throws Exception{
		if(queueID != null && techID != null){
			return (validateGroupSite(queueID,siteID) && validateSiteTech(siteID,techID) && validateGroupTech(queueID, techID));
		}
		else if(queueID != null){
			return validateGroupSite(queueID, siteID);
		}
		else if(techID != null){
			return validateSiteTech(siteID,techID);
		}
		return true;
	}
    
    public boolean siteTechAccessibility(Long siteID) throws Exception{
        return siteTechAccessibility(siteID,ServiceDeskUtil.getInstance().getUserId());
    }

    public boolean siteTechAccessibility(Long siteID,Long techID) throws Exception{
        return siteTechAccessibility(siteID,techID,"Assets");
    }
    /**
     * Only a module with restricted access for the tech is checked; otherwise every site passes.
     * The shorter overloads default to the current user and the Assets module.
     */
    public boolean siteTechAccessibility(Long siteID,Long techID,String module) throws Exception{
        if(ServiceDeskUtil.getInstance().isRestrictedAccess(module,techID)){
            return validateSiteTech(siteID,techID);
        }
        return true;
    }

    /**
     * Builds an unsaved row; the caller must add it to a DataObject and persist it.
     */
    public Row setAndReturnUserSitemappingRow(Long userid, Long siteId, Long helpDeskId) {
        Row r = new Row("UserSiteMapping");
        r.set("USERID", userid);
        r.set("SITEID", siteId);
        r.set("HELPDESKID", helpDeskId);
        return r;
    }

    /**
     * Removes every UserSiteMapping row of the tech in one delete call.
     */
    public void deleteAssociatedSites(Long techID) throws Exception {
        ResourcesUtil.getInstance().delete(
                new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techID, 0));
    }

    /**
     * Same delete for many techs, with the IDs passed as strings.
     */
    public void deleteAssociatedSites(String[] techIDArray) throws Exception {
        ResourcesUtil.getInstance().delete(
                new Criteria(Column.getColumn("UserSiteMapping", "USERID"), techIDArray, 8));
    }
	
	public Long getParentSiteID(Long siteID) throws Exception {
        // In the asset build the site is returned as given, so null, 0, -1 and unknown IDs pass
        // through without the exception thrown below.
        if (ServiceDeskUtil.getInstance().isAssetBuild()) {
            return siteID;
        }
		return getParentSiteID(siteID, 7);
	}
	
    public Long getParentSiteID(Long siteID, int configID) throws Exception {

        // 0 and -1 are treated like null, meaning no site.
        if (siteID == null || siteID == 0 || siteID == -1) {
            return null;
        }
        HashMap<Long, Long> siteConfigSettings = getSiteconfigSettingsCache(configID);
        // containsKey rather than a null check: a site whose REFER_TO_SITE_ID is null returns null
        // here instead of throwing.
        if (siteConfigSettings.containsKey(siteID)) {
            return siteConfigSettings.get(siteID);
        }
        // Deleted sites are left out of the cache, so their IDs also land here.
        throw new Exception("Invalid site id passed to getParentSiteID() Siteid: " + siteID);
    }

    private HashMap<Long, Long> getSiteconfigSettingsCache(int configID) throws Exception {

        // Any config ID other than 1 or 2 is read as 7, so getParentSiteID(x, 5) uses the config-7
        // map.
        if (!(configID == 1 || configID == 2)) configID = 7;
        HashMap<Long, Long> siteConfigSettings = (HashMap<Long, Long>) CacheUtil.getFromCache("SITETECHCONFIGSETTINGS",
                "CONFIG_" + configID);
        if (siteConfigSettings == null) {
            // Locks on the shared instance, the same monitor used by the site-tech builders; Java
            // monitors are reentrant, so nested calls from a builder holding the lock do not
            // deadlock.
            synchronized (this) {
                siteConfigSettings = (HashMap<Long, Long>) CacheUtil.getFromCache("SITETECHCONFIGSETTINGS",
                        "CONFIG_" + configID);
                if (siteConfigSettings == null) {
                    siteConfigSettings = new HashMap<>();
                    DataObject siteConfigSettingsDO = getSiteConfigSettingsDO(configID);

                    Iterator it = siteConfigSettingsDO.getRows("SiteConfigSettings");
                    while (it.hasNext()) {
                        Row r = (Row) it.next();
                        // getLong can return null for REFER_TO_SITE_ID, which is stored as a null
                        // value for that site.
                        siteConfigSettings.put(((Long) r.getLong("SITEID")), (Long) r.getLong("REFER_TO_SITE_ID"));
                    }
                    ArrayList<String> tableNames = new ArrayList<String>();
                    tableNames.add("SiteConfigSettings");
                    tableNames.add("SiteDefinition");
                    CacheUtil.addToCache("SITETECHCONFIGSETTINGS", "CONFIG_" + configID, siteConfigSettings, tableNames);
                }
            }
        }
        return siteConfigSettings;
    }

    /**
     * Joins SiteDefinition only to drop deleted sites through its ISDELETED filter.
     */
    protected DataObject getSiteConfigSettingsDO(int configID) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteConfigSettings"));
        sq.addJoin(new Join("SiteConfigSettings", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
        Criteria cr = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configID, 0);
        cr = cr.and(new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), false, 0));
        sq.setCriteria(cr);
        sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITECONFIGID"));
        sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "CONFIGID"));
        sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "SITEID"));
        sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"));
        return DataAccessUtil.getInstance().get(sq);
    }
    
    public HashMap<Long, Long> getGroupVsSite() throws Exception {

        HashMap<Long, Long> queueVsSite = (HashMap<Long, Long>) CacheUtil.getFromCache("GROUP_SITE_MAPPING");
        if (queueVsSite == null) {
            queueVsSite = new HashMap<>();
            DataObject queueDO = ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();
            Iterator queueItrForTech = queueDO.getRows("QueueDefinition");

            while (queueItrForTech.hasNext()) {
                Row r = (Row) queueItrForTech.next();
                // A group with no site is stored with a null value, which validateGroupSite treats
                // as matching a null parent site.
                if (r.get("SITEID") == null) {
                    queueVsSite.put((Long) r.getLong("QUEUEID"), (Long) r.get("SITEID"));
                } else {
                    queueVsSite.put((Long) r.getLong("QUEUEID"), (Long) r.getLong("SITEID"));
                }
            }
            List tableList = new ArrayList(1);
            tableList.add("QueueDefinition");
            CacheUtil.addToCache("GROUP_SITE_MAPPING", queueVsSite, tableList);
        }
        return queueVsSite;
    }

    /**
     * On a miss both maps are rebuilt together, and only the one asked for is returned.
     */
    private HashMap<Long, ArrayList<Long>> getTechVsSites() throws Exception {
        HashMap<Long, ArrayList<Long>> techVsSite = (HashMap<Long, ArrayList<Long>>) CacheUtil.getFromCache("TECH_SITE_MAPPING", MDHThreadLocal.isAIAgentEnabled());
        if (techVsSite == null) {
            techVsSite = populateSiteTechCache(true);
        }
        return techVsSite;
    }

    private HashMap<Long, ArrayList<Long>> getSiteVsTechs() throws Exception {
        HashMap<Long, ArrayList<Long>> siteVsTech = (HashMap<Long, ArrayList<Long>>) CacheUtil.getFromCache("SITE_TECH_MAPPING", MDHThreadLocal.isAIAgentEnabled());
        if (siteVsTech == null) {
            siteVsTech = populateSiteTechCache(false);
        }
        return siteVsTech;
    }

    private HashMap<Long, ArrayList<Long>> populateSiteTechCache(Boolean isTechVsSites) throws Exception {
        String cacheKey = isTechVsSites ? "TECH_SITE_MAPPING" : "SITE_TECH_MAPPING";
        // An empty cached map counts as a miss, so with no UserSiteMapping rows every call queries
        // the database again.
        HashMap<Long, ArrayList<Long>> siteAndTech = (HashMap<Long, ArrayList<Long>>) CacheUtil.getFromCache(cacheKey, MDHThreadLocal.isAIAgentEnabled());
        if (siteAndTech == null || siteAndTech.isEmpty()) {
            synchronized (this) {
                siteAndTech = (HashMap<Long, ArrayList<Long>>) CacheUtil.getFromCache(cacheKey, MDHThreadLocal.isAIAgentEnabled());
                if (siteAndTech == null || siteAndTech.isEmpty()) {
                    HashMap<Long, ArrayList<Long>> siteVsTech = new HashMap<>();
                    HashMap<Long, ArrayList<Long>> techVsSite = new HashMap<>();
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
                    sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
                    sq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
                    sq.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));

                    MDHSettings.getInstance().updateHelpdeskCriteria(sq);
                    long startTime = System.currentTimeMillis();
                    // A one-element array serves as a counter because the lambda can only capture
                    // effectively final locals.
                    final long[] count = {0};
                    try (Stream<Record> records = Records.query(sq).stream()) {
                        records.forEach(record -> {
                            // getAsLong lets SITEID be null, so technicians without a site are
                            // grouped under a null key. Rows (5, 10), (5, null), (6, 10) give {10:
                            // [5, 6], null: [5]} and {5: [10, null], 6: [10]}.
                            Long siteId = record.getAsLong("SITEID");
                            Long userId = record.getLong("USERID");
                            siteVsTech.computeIfAbsent(siteId, k -> new ArrayList<>()).add(userId);
                            techVsSite.computeIfAbsent(userId, k -> new ArrayList<>()).add(siteId);
                            count[0]++;
                        });

                        long endTime = System.currentTimeMillis();
                        logger.info("Time taken to fetch and construct site and tech cache: " + (endTime - startTime) + " milliseconds And Records processed: " + count[0]);
                        List<String> tableList = Arrays.asList("UserSiteMapping", "SiteConfigSettings", "ZiaAgentDefinition");
                        // Both maps are cached under the current AI-agent flag, so agent and
                        // non-agent contexts hold separate copies.
                        CacheUtil.addToCache("SITE_TECH_MAPPING", MDHThreadLocal.isAIAgentEnabled(), siteVsTech, tableList);
                        CacheUtil.addToCache("TECH_SITE_MAPPING", MDHThreadLocal.isAIAgentEnabled(), techVsSite, tableList);
                    }

                    // The local map is returned rather than read back from the cache, so the
                    // caller gets the map just built.
                    return isTechVsSites ? techVsSite : siteVsTech;
                }
            }
        }
        return siteAndTech;
    }

    /**
     * The thread-local flag is restored in finally even when the call throws, so later code on a
     * reused thread sees the previous value and its cache keys.
     */
    public ArrayList<Long> getAccessibleSites(Long techId, String module, boolean isAgent) throws Exception {
        boolean prev = MDHThreadLocal.isAIAgentEnabled();
        try {
            MDHThreadLocal.setAIAgentEnabled(isAgent);
            return getAccessibleSites(techId, module);
        } finally {
            MDHThreadLocal.setAIAgentEnabled(prev);
        }
    }

    /**
     * Same flag handling; the returned list is a clone taken under the agent-specific cache.
     */
    public ArrayList<Long> getAssociatedSites(Long techID, boolean isAgent) throws Exception {
        boolean prev = MDHThreadLocal.isAIAgentEnabled();
        try {
            MDHThreadLocal.setAIAgentEnabled(isAgent);
            return getAssociatedSites(techID);
        } finally {
            MDHThreadLocal.setAIAgentEnabled(prev);
        }
    }

    /**
     * Technician names are resolved while the agent flag is set, so the site-to-tech map read
     * matches the requested context.
     */
    public Hashtable getAssociatedTechNames(ArrayList<Long> siteIds, boolean isAgent) throws Exception {
        boolean prev = MDHThreadLocal.isAIAgentEnabled();
        try {
            MDHThreadLocal.setAIAgentEnabled(isAgent);
            return getAssociatedTechNames(siteIds);
        } finally {
            MDHThreadLocal.setAIAgentEnabled(prev);
        }
    }

    public Hashtable getAllTechniciansWithName(boolean isAgent) throws Exception {
        boolean prev = MDHThreadLocal.isAIAgentEnabled();
        try {
            MDHThreadLocal.setAIAgentEnabled(isAgent);
            return getAllTechniciansWithName();
        } finally {
            MDHThreadLocal.setAIAgentEnabled(prev);
        }
    }

    /**
     * Validation reads the maps for the requested context; an unknown site still throws after the
     * flag is restored.
     */
    public boolean validateSiteTech(Long siteID, Long techID, boolean isAgent) throws Exception {
        boolean prev = MDHThreadLocal.isAIAgentEnabled();
        try {
            MDHThreadLocal.setAIAgentEnabled(isAgent);
            return validateSiteTech(siteID, techID);
        } finally {
            MDHThreadLocal.setAIAgentEnabled(prev);
        }
    }

    public boolean validateGroupTech(Long queueID, Long techID, boolean isAgent) throws Exception {
        boolean prev = MDHThreadLocal.isAIAgentEnabled();
        try {
            MDHThreadLocal.setAIAgentEnabled(isAgent);
            return validateGroupTech(queueID, techID);
        } finally {
            MDHThreadLocal.setAIAgentEnabled(prev);
        }
    }
}
