/*
 * Works out which license applies to the running server and to the helpdesk bound to the current
 * thread, and exposes the edition, module flags and counts derived from it. A lazily created
 * singleton runs initLicenseProps on construction; on SCP it first tries to load a subclass by
 * reflection. That method validates the license through Wield, sets the static product flags (MSP,
 * SCP, multi-helpdesk, localization, load balancer) and rewrites each helpdesk's license component
 * name. Later getters such as getLicenseProperties, getLicenseType and getLicenseDetails query
 * Wield on every call and choose a component from the helpdesk in MDHThreadLocal. The trial
 * methods apply, describe and revert a trial through the trial-upgrade classes, then call
 * initLicenseProps again so the static flags match the new license.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.zoho.me.tools.prevalent.trial.InProductTrialUpgrade;
import com.zoho.me.tools.prevalent.trial.TrialUpgradeUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nearly all state is static and is shared by every instance, including an SCP subclass instance.
 * Each construction and each successful trial apply or revert rewrites these flags through
 * initLicenseProps. Only serviceName belongs to the instance.
 */
public class MDHLicense{
    
    private static Logger logger = Logger.getLogger(MDHLicense.class.getName());
    private static MDHLicense mdh_license =null;
    /**
     * Stays null until initLicenseProps runs. getLicenseProperties compares it with equals inside
     * its try block, so a call made before initialization logs the error and returns an empty map.
     */
    private static String productName = null;
    /**
     * Filled from the license user name during initLicenseProps. It keeps the empty string if
     * validation fails before that step.
     */
    public static String licenseUserName="";
    /**
     * Set to "YES" only when the GlobalConfig IS_SAS_BUILD value is exactly "TRUE". Nothing here
     * resets it, so once set it holds for the life of the class.
     */
    private static String isSasBuild= null;
    /**
     * Set true by initLicenseProps or isMSPLicense when the product name matches the MSP product
     * string. toggleMsp can overwrite it in either direction.
     */
    private static boolean mspLicense = false;
    /**
     * True only when one of the three helpdesk products carries the ESM license type string. For
     * any other product it keeps its previous value, which is false by default.
     */
    private static boolean isMDHLicense = false;
    /**
     * Switched to "Asset" for the asset product. Nothing here switches it back.
     */
    public static String ownerModuleName = "Helpdesk";
    /**
     * Replaced only for the asset product. Because it is an instance field, each new instance
     * starts again from the helpdesk service name.
     */
    private String serviceName = "AdventNetServiceDesk";
    /**
     * Guards the one-time product-name check in isMSPLicense. initLicenseProps sets mspLicense
     * without setting this guard, so isMSPLicense still asks Wield once.
     */
    private static boolean isMSPLicenseComputed = false;
    /**
     * Computed in initLicenseProps from the LocalizedSDP property and the user type;
     * isLocalizationSupported returns it.
     */
    private static boolean isLocalizedSDP = false;
    /**
     * Built for the current user when the holder class initializes. It stays null if that fails,
     * and the trial methods that call bnd.getString then fail as well.
     */
    private static SDResourceBundle bnd = null;
    private static boolean scpLicense = false;  //MSP+SCP goes here
    private static boolean isSCPLicenseComputed = false;
    /**
     * Becomes true for SCP when the Portals module has NoOfUsers, or for a non-ESM Standard SCP
     * license. It is never reset to false within this class.
     */
    private static boolean isSCPGlobalTechCountLicense = false;
    
    /**
     * Holder idiom: the JVM runs this static block exactly once, under its class-initialization
     * lock, on the first getInstance call. That gives lazy, thread-safe creation of the singleton.
     */
    private static class ObjectHolder {

        public static MDHLicense instance;

        static {
            // isSCPLicense asks Wield directly, so the subclass decision does not depend on any
            // MDHLicense constructor having run.
            if (MDHLicense.isSCPLicense()) {
                try {
                    String className = "com.calvodex.mdh.SCPMDHLicense";
                    // A null parameter-type array looks up a no-argument getInstance, and invoking
                    // it with a null target requires that method to be static.
                    Method getInstance = Class.forName(className).getMethod("getInstance",null);
                    instance = (MDHLicense) getInstance.invoke(null, null);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Unable to instantiate class for MDHSettings:",e);
                    // If the subclass cannot be loaded or invoked, the plain class is used
                    // instead, so getInstance never returns null because of this path.
                    instance = new MDHLicense();
                }
            }
            else {
                instance = new MDHLicense();
            }
            try {
                // The bundle is created after the instance, so constructor code cannot use bnd.
                // initLicenseProps does not touch it.
                if (bnd == null) {
                    bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                }
            }
            catch(Exception ex) {
                logger.log(Level.SEVERE, "Unable to instantiate resource for MDHLicense:",ex);
            }
        }
    }
    
    /**
     * The first call triggers ObjectHolder initialization, including the license computation.
     * Every later call returns the same object.
     */
    public static MDHLicense getInstance(){
	    return ObjectHolder.instance;
    }
    
    /**
     * Each construction re-runs the full license computation, which writes the shared static flags
     * and HelpDeskAdditionalInfo rows. A subclass constructor does the same through this
     * constructor.
     */
    public MDHLicense() {
            initLicenseProps();
    }
    
    /**
     * The order matters: the SaaS flag, then Wield validation, then the MSP and SCP flags and
     * isMDHLicense, which getLicenseComponentName reads. The module properties merged after that
     * feed the load-balancer and localization decisions, and the helpdesk rows are rewritten last.
     * Any exception stops the remaining steps and only prints a stack trace, so flags already set
     * keep their new values and later ones keep their old values.
     */
    public void initLicenseProps() {
            try {
                    // This map is local and discarded at the end. Only the static flags derived
                    // from it outlive the call.
                    ConcurrentHashMap licenseProp = new ConcurrentHashMap();
                    String sas_enabled = getProductType();
                    if (sas_enabled != null && sas_enabled.equals("TRUE")) {
                            isSasBuild = "YES";
                    }
                    Properties tempProp = null;
                    Wield wield = getWieldInstance();
                    System.setProperty("IsWeb", "true");
                    productName = wield.getProductName();
                    // Server home is taken as the parent of the working directory, with a trailing
                    // separator.
                    String serverHome = System.getProperty("user.dir") + File.separator + ".." + File.separator;
                    wield.validateInvoke(productName, serverHome, false, "lib", true);
                    licenseUserName = wield.getUserName();
                    if ("AdventNet CalvoDex ServiceDesk Plus - MSP".equals(productName)) {
                            mspLicense = true;
                    }                    
                    if (productName.equals("AdventNet CalvoDex SupportCenter Plus")) {
                            scpLicense = true;
                            // Both conditions are needed: the Portals module must exist and it
                            // must define NoOfUsers.
                            if(wield.getModuleProperties("Portals")!=null && wield.getModuleProperties("Portals").get("NoOfUsers")!=null){
                                isSCPGlobalTechCountLicense = true;
                            }
                    }
                    // This branch also admits the SCP product, through scpLicense, and the MSP
                    // product, through mspLicense.
                    if ("AdventNet CalvoDex ServiceDesk Plus".equals(productName) || scpLicense || mspLicense) {
                        if ("ESM".equals(wield.getLicenseTypeString())) {
                            isMDHLicense = true;
                        }
                        else {
                            isMDHLicense = false;
                        }
                        // getLicenseComponentName reads scpLicense and isMDHLicense, which is why
                        // both are assigned above before this call.
                        tempProp = wield.getModuleProperties(getLicenseComponentName());
                        if (tempProp == null) {
                            // A missing component module falls back to the fixed trial defaults
                            // (one user, 200 devices, Enterprise).
                            tempProp = getTrailLicenseProp();
                        }
                        if (isMDHLicense) {
                            // Under ESM each module's Properties object is stored as a single
                            // value keyed by module name. The flat entries merged from tempProp
                            // below then sit beside those nested values.
                            ArrayList compNames = wield.getAllModules();
                            int size = compNames.size();
                            for (int i = 0; i < size; i++) {
                                String comName = (String) compNames.get(i);
                                licenseProp.put(comName, wield.getModuleProperties(comName));
                            }
                        }
                    }
                    else if ("AdventNet CalvoDex AssetExplorer".equals(productName)) {
                        tempProp = wield.getModuleProperties("AssetExplorer");
                        ownerModuleName = "Asset";
                        serviceName = "AdventNetAssetExplorer";
                    }
                    // Flushing lets data built under the previous license be rebuilt; the existing
                    // comment names these caches. A failure here is only logged, and license setup
                    // continues.
                    if (!productName.equals("AdventNet CalvoDex AssetExplorer")) {
                            //flush the license dependent caches
                            try {
                                    ArrayList tableList = new ArrayList(3);
                                    tableList.add("RequestTemplate_List");
                                    tableList.add("ZIA_ApprovalPrediction");
                                    tableList.add("ZIA_ReopenPrediction");
                                    CacheManager.getCacheRepository().removeCachedData(tableList);
                                    CacheManager.getCacheRepository().clearCachedData("ZIA_APPROVAL_NOTIFICATIONS");
                                    CacheManager.getCacheRepository().clearCachedData("ZIA_APPROVALPREDICTION_PARTIALDATA");
                                    ManagerialDashBoardUtil.clearPermittedViewsCache();
                            } catch (Exception ex) {
                                    logger.log(Level.SEVERE, "Unable to remove the cache {0}", ex.getMessage());
                            }
                    }
                    // Flat component properties overwrite any entry with the same key, including a
                    // module-name key added in the loop above.
                    licenseProp.putAll(tempProp);
                    
                    try{
                        if(!productName.equals("AdventNet CalvoDex AssetExplorer")) {
                            // Boolean.valueOf on an absent value yields false, so a license
                            // without Load_Balancer disables the flag.
                            AELoadbalancerUtil.isLBLicense = Boolean.valueOf((String)licenseProp.get("Load_Balancer"));
                            if(isMDHLicense){
                                // For ESM the load-balancer flag comes only from the Portals
                                // module. A missing key gives false.
                                AELoadbalancerUtil.isLBLicense = wield.getModuleProperties("Portals").containsKey("Load_Balancer") ? Boolean.parseBoolean(wield.getModuleProperties("Portals").getProperty("Load_Balancer")) : false;
                            }
                            // Only a primary node that has load balancing enabled in its
                            // configuration file is marked as license-expired, and only when the
                            // license lacks the load-balancer flag.
                            if(AELoadbalancerUtil.getInstance().isEnabledFromFile() && AELoadbalancerUtil.getInstance().isPrimary() && !AELoadbalancerUtil.isLBLicense){
                                AELoadbalancerUtil.getInstance().updateStatusToLicenseExpired();
                            }
                        }
                    }catch(Exception ex){
                        logger.log(Level.SEVERE, "Unable to get/update loadbalancer configuration {0}", ex.getMessage());
                    }
                    String isLocalized = (String) licenseProp.get("LocalizedSDP");
                    if(isMDHLicense){
                        isLocalized = wield.getModuleProperties("Portals").getProperty("LocalizedSDP");
                    }
                    // Localization is off only when the value exists, is not "true" (ignoring
                    // case) and the user type is not "F". For example "false" with type "R" gives
                    // false, "false" with type "F" gives true, and a missing value gives true.
                    if ((isLocalized != null) && !("true").equalsIgnoreCase(isLocalized) && !(wield.getUserType().equals("F"))) {
                            isLocalizedSDP = false;
                    } else {
                            isLocalizedSDP = true;
                    }
                    if (scpLicense && !isMDHLicense && getLicenseType().equalsIgnoreCase("Standard")) {            //standard edition uses the global technician count
                        isSCPGlobalTechCountLicense = true;
                    }
                    // Applies when the license is not ESM but several helpdesks are set up. Each
                    // helpdesk row is rewritten, for example on SCP: the default helpdesk 1 gets
                    // "SupportCenter" and status Production, while helpdesk 5 gets
                    // "NO_LICENSE_ALLOCATED_5".
                    if (!isMDHLicense && MDHSettings.getInstance().isMDHSetup()) {
                        DataObject helpDeskDO = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
                        Iterator itr = helpDeskDO.getRows("HelpDeskDetails");
                        while (itr.hasNext()) {
                            Row row = (Row) itr.next();
                            Long helpdeskID = (Long) row.get("ID");
                                String compName = "ServiceDesk";
                                if (scpLicense) {
                                    compName = "SupportCenter";
                                }
                                UpdateQuery uQuery = new UpdateQueryImpl("HelpDeskAdditionalInfo");
                                // Inside this branch isMDHLicense() is false, so the test reduces
                                // to whether the helpdesk is not the default one.
                                if (!isMDHLicense() && !MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)) {
                                    compName = "NO_LICENSE_ALLOCATED_" + helpdeskID;
                                }
                                uQuery.setUpdateColumn("LICENSE_COMPONENT_NAME", compName);
                                uQuery.setCriteria(new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "HELPDESKID"), helpdeskID, 0));
                                // The default helpdesk is put back in Production, so it cannot
                                // stay in a license-expired state left over from an earlier
                                // license.
                                if (MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)) {
                                    MDHSettings.getInstance().updateHelpdeskStatus(helpdeskID, "Production");
                                }
                                // One update is issued per helpdesk row; a failure stops the loop
                                // at the outer catch.
                                ResourcesUtil.getInstance().update(uQuery);
                            }
                    }
                    logger.log(Level.FINE, "licenseProperties :: {0}", licenseProp);
            } catch (Exception e) {
                    e.printStackTrace();
            }
    }
    
    
    /**
     * Looks up the GlobalConfig entry with category BUILD_INSTALLED and parameter IS_SAS_BUILD and
     * returns its PARAMVALUE. It returns null when no row exists or the query fails. The caller
     * compares the result with "TRUE" case-sensitively.
     */
    public String getProductType(){
	try{
	    Criteria cri = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"BUILD_INSTALLED", 0);
	    cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_SAS_BUILD", 0);
	    DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("GlobalConfig",cri);	    
            if(!dObject.containsTable("GlobalConfig")){
                return null;
            }
            // If several rows match, only the first row's value is used.
            return (String)dObject.getFirstRow("GlobalConfig").get("PARAMVALUE");            
	}catch(Exception e){
	    e.printStackTrace();
	}
	return null;
    }
    
    /**
     * Resolves the license module name for the helpdesk in MDHThreadLocal. Without a
     * multi-helpdesk setup or an ESM license it returns the default name and repairs a
     * license-expired status. Otherwise it uses the helpdesk row's stored name and may mark the
     * helpdesk License expired. Callers should expect database writes from this getter.
     */
    private String getLicenseComponentName() {
        String compName = "ServiceDesk";
        if (scpLicense) {
            compName = "SupportCenter";
        }                            //For MSP+SCP License         
        // A copy of the default name is kept because compName is overwritten by the helpdesk row
        // below.
        String defCompName = compName;
        try {
            Wield wield = getWieldInstance();
            if (!MDHSettings.getInstance().isMDHSetup() && !isMDHLicense()) {
                if ("License expired".equals(MDHSettings.getInstance().getHelpdeskStatus())) {  //After MDH purge single helpdesk scnario
                    MDHSettings.getInstance().updateHelpdeskStatus(MDHThreadLocal.getHelpdesk(), "Production");
                }
            }
            else {  //MDH
                Criteria crit = new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0);
                DataObject dataObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
                Row row = dataObject.getRow("HelpDeskAdditionalInfo", crit);
                if (row != null) {
                    compName = (String) row.get("LICENSE_COMPONENT_NAME");
                    String mdhStatus = MDHSettings.getInstance().getHelpdeskStatus(MDHThreadLocal.getHelpdesk());
                    // Under a non-ESM license the default helpdesk always resolves to the default
                    // name, whatever its row stores.
                    if (MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk()) && !isMDHLicense()) {
                        compName = defCompName;
                    }
                    // A Production helpdesk whose module is absent from the license is marked
                    // License expired. Its component name is still returned.
                    if ("Production".equals(mdhStatus) && !wield.isModulePresent(compName)) {
                        MDHSettings.getInstance().updateHelpdeskStatus(MDHThreadLocal.getHelpdesk(), "License expired");
                    }
                    logger.log(Level.FINE, "compName is calling {0}", compName);
                }
            }
        }
        catch (Exception ex) {
            // If an error occurs, the name reached so far is returned, which is the default name
            // when the failure happens before the row lookup.
            logger.log(Level.SEVERE, "Exceptions is getting while fetching the license details {0}", ex.getMessage());
        }
        return compName;
    }

    public boolean isMDHLicense() {
        return isMDHLicense;
    }
    
    /**
     * An SCP server running in the ESM directory reports the default helpdesk's edition, and if
     * that fails it falls through to the other paths. A non-SaaS build returns Edition from
     * getLicenseProperties, which can be null. A SaaS build returns PRODUCT_TYPE from the first
     * LicenseKey row, or "Standard" when there is no row or the query fails.
     */
    public String getLicenseType() {
        if (MDHLicense.isSCPLicense() && MDHThreadLocal.isESMDirectory()) {
            try {
                return getDefaultLicenseType();
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while getting default license type from esm directory", e);
            }
        }
	if(!IsSasBuild()){
            ConcurrentHashMap licenseProps = getLicenseProperties();
            // The values are passed as a String array so each fills the {0}, {1} or {2}
            // placeholder of the log message in order.
            logger.log(Level.FINE,"###License Type : {0},isMDHLicense : {1}, helpdesk : {2}",new String[]{String.valueOf(licenseProps.get("Edition")), String.valueOf(isMDHLicense), String.valueOf(MDHThreadLocal.getHelpdesk())});
            return (String) licenseProps.get("Edition");            
        }
        try{
            DataObject dObject =PersistenceUtil.getPurePersistenceLite().get("LicenseKey",(Criteria) null);            
            if(!dObject.containsTable("LicenseKey")){
                return "Standard";
            }
            return (String)dObject.getFirstRow("LicenseKey").get("PRODUCT_TYPE");
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception while trying to getLicenseType "+e);
        }
        return "Standard";
    }
        
    /**
     * Only the exact value "YES" counts; null or anything else gives false.
     */
    public boolean IsSasBuild(){
	if(isSasBuild!= null && isSasBuild.equals("YES")){
	    return true;
	}
	return false;
    }
    
    /**
     * Returns a fresh Properties object with fixed defaults on each call, so callers may change it
     * without affecting later calls. getLicenseDetails falls back to the same four values.
     */
    public Properties getTrailLicenseProp(){
	Properties prop = new Properties();
	try{
	    prop.put("NoOfUsers", "1");
	    prop.put("NoOfDevices", "200");
	    prop.put("Project_Management", "true");
	    prop.put("Edition", "Enterprise");
	}catch(Exception ex)
	{
	    logger.log(Level.SEVERE, "Exception is getting while setting property {0}", ex);
	}
	logger.log(Level.FINE, "license property is calling {0}", prop);
	return prop;
    }
    
    /**
     * Overwrites the cached flag without setting isMSPLicenseComputed. A false set before the
     * first isMSPLicense call can therefore still become true when that call checks the product
     * name.
     */
    public void toggleMsp(boolean ismsp){
	    mspLicense = ismsp;					
    }
        
    /**
     * Asks Wield for the product name once. If that throws, the computed flag stays false and the
     * next call tries again; until then the current mspLicense value is returned.
     */
    public static boolean isMSPLicense() {
        try {
            if (!isMSPLicenseComputed) {            //computed only once
                Wield wield = getWieldInstance();
                String name = wield.getProductName();
                if (name.equals("AdventNet CalvoDex ServiceDesk Plus - MSP")) {
                    mspLicense = true; 
                }
                isMSPLicenseComputed = true;
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Unable to check for MSP license. Reason: "+e);
        }
        return mspLicense;
    }

    /**
     * Same one-time check as isMSPLicense, for the SCP product name.
     */
    public static boolean isSCPLicense() {
        try {
            if (!isSCPLicenseComputed) {            //computed only once
                Wield wield = getWieldInstance();
                String name = wield.getProductName();
                if (name.equals("AdventNet CalvoDex SupportCenter Plus")) {
                    scpLicense = true; 
                }
                isSCPLicenseComputed = true;
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Unable to check for SCP license. Reason: "+e);
        }
        return scpLicense;
    }
    
    public static boolean isMSPOrSCP() {
        return (isSCPLicense() || isMSPLicense());
    }
    
    public String getServiceName() {
        return serviceName;
    }
    
    /**
     * Builds a new map on every call. The asset product returns its module properties with Edition
     * set from the product category. The other products read the component for the thread's
     * helpdesk, fall back to trial defaults when it is absent, and under ESM overlay the Portals
     * module. An error is logged and the map built so far is returned, which may be empty.
     */
    public ConcurrentHashMap getLicenseProperties(){
        ConcurrentHashMap licenseProp = new ConcurrentHashMap();
        ConcurrentHashMap licensePropTemp = new ConcurrentHashMap();
        try {
            Properties tempProp = null;
            if (productName.equals("AdventNet CalvoDex AssetExplorer")) {
                Wield wield = Wield.getInstance();
                tempProp = wield.getModuleProperties("AssetExplorer");
                licenseProp.putAll(tempProp);
                licenseProp.put("Edition", wield.getProductCategoryString());
                return licenseProp;
            }
            // This value may be null when no helpdesk is bound to the thread; the single-helpdesk
            // test below handles that case.
            Long threadLocal = MDHThreadLocal.getHelpdesk();
            Wield wield = Wield.getInstance();
            tempProp = wield.getModuleProperties(getLicenseComponentName());
            // && binds tighter than ||, so the test is (non-ESM and the thread's helpdesk is
            // Production) or (no helpdesk and non-ESM). Both halves require a non-ESM license.
            if (!isMDHLicense() && MDHSettings.getInstance().isProductionHelpdesk(threadLocal) || (threadLocal == null && !isMDHLicense())) {  //single helpdesk
                licenseProp.putAll(tempProp);
                // putIfAbsent keeps an Edition value the module already defines and fills it from
                // the license type string only when missing.
                licenseProp.putIfAbsent("Edition", wield.getLicenseTypeString());
                return licenseProp;
            }
            if (tempProp == null) {
                licenseProp.putAll(getTrailLicenseProp());
            }
            else {
                licenseProp.putAll(tempProp);
                licenseProp.putIfAbsent("Edition", wield.getLicenseTypeString());
            }
            if (isMDHLicense()) {
                ArrayList compNames = wield.getAllModules();
                int size = compNames.size();
                for (int i = 0; i < size; i++) {
                    String comName = (String) compNames.get(i);
                    licensePropTemp.put(comName, wield.getModuleProperties(comName));
                }
                // Portals values replace same-named component values. For example, NoOfUsers=10 in
                // the component and NoOfUsers=50 in Portals gives 50.
                licenseProp.putAll((Map) licensePropTemp.get("Portals"));
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception is Getting while fetching the license details {0}", ex.getMessage());
        }
        logger.log(Level.FINE, "###License properties : {0} ### , isMDHLicense : {1},helpdesk : {2}", new String[]{licenseProp.toString(), String.valueOf(isMDHLicense), String.valueOf(MDHThreadLocal.getHelpdesk())});
        return licenseProp;
    }
    
    /**
     * A null or blank category returns null without any reflection. Otherwise the ConsoleAgent
     * getLicCategProps(String) result is returned, or null when that call yields nothing.
     */
    public static Properties getLicCategProps(String category){
	    Properties toReturn = null;
	    if(category != null && !category.trim().equals("")){
		    try{
			Class<?>[] partypes = new Class[1];
			partypes[0] = String.class;
			Object[] arglist = new Object[1];
			arglist[0] = new String(category);
			Object obj = invokeConsoleAgentMethod("getLicCategProps",partypes,arglist);
			toReturn = (obj!=null ? (Properties)obj : toReturn);
		    } 
		    catch (Exception e) {
			e.printStackTrace();
		    }
	    }
	    return toReturn;
    }
	
   /**
    * ConsoleAgent is resolved by name at runtime. A missing class, a missing method or a failed
    * invocation is printed and yields null. The target passed to getInstance is ignored because
    * that method is looked up and called as a static method.
    */
   private static Object invokeConsoleAgentMethod(String methodName,Class<?>[] partypes, Object[] arglist){
	Object toReturn = null;
	try{
	    Class<?> consoleAgentClass = Class.forName("com.adventnet.console.agent.ConsoleAgent");
	    Method getInstanceMethod = consoleAgentClass.getMethod("getInstance");
	    Object o = getInstanceMethod.invoke(consoleAgentClass);
	    Method consoleAgentMethodToBeInvoked = consoleAgentClass.getMethod(methodName, partypes);
	    toReturn = consoleAgentMethodToBeInvoked.invoke(o, arglist);
	}
	catch(Exception e){
	    e.printStackTrace();
	}
	return toReturn;
    }
   
   /**
    * A non-SaaS build returns the name that initLicenseProps cached. A SaaS build reads
    * PRODUCT_NAME from the first LicenseKey row, and returns null when there is no row or the
    * query fails.
    */
   public String getProductName(){
       if(!IsSasBuild()){
            return productName; 
       }       
       try{
            DataObject dObject =PersistenceUtil.getPurePersistenceLite().get("LicenseKey",(Criteria) null);           
            if(!dObject.containsTable("LicenseKey")){
                return null;
            }
            return (String)dObject.getFirstRow("LicenseKey").get("PRODUCT_NAME");
        }
       catch(Exception e){
            e.printStackTrace();
       }
	return null;
   }
   
   /**
    * A null user type or type "F" gives false at once. Types "R" and "T" give true only when the
    * module's property equals "true", ignoring case; any other type gives false. For example
    * "ChangeModule" set to "TRUE" with type "T" returns true. Any exception also returns false.
    */
   public Boolean checkModuleInLicense(String module){
	    try
	    {
	    	Wield w = getWieldInstance(); 
	    	String licenseType = w.getUserType();
	    	logger.log(Level.INFO, "License Type : {0}", licenseType);
	    	
	    	if(licenseType == null || licenseType.equals("F")){
	    		return false;
	    	}
			ConcurrentHashMap licenseProps = getLicenseProperties();
					logger.log(Level.FINE, "LICENSE PROPERTIES :-> {0}", licenseProps);
	    	String moduleCheck = null;
			moduleCheck = (String)licenseProps.get(module);
			logger.log(Level.FINE,"{0} is {1}", new Object[]{module,moduleCheck});
	    	if(licenseType.equals("R")){
	    		if (moduleCheck != null && moduleCheck.equalsIgnoreCase("true")) 
	            {
	                return true;
	            }
	    	}
	    	else if(licenseType.equals("T")){
	    		if (moduleCheck != null && moduleCheck.equalsIgnoreCase("true")) 
	            {
	                return true;
	            }
	    	}
	    	return false;
	    }
	    catch(Exception grp)
	    {
	    	return false;
	    }
	}
   
   
  /**
   * Lists license modules whose key contains ServiceDesk (or SupportCenter on SCP) and that no
   * helpdesk row uses yet, and only under an ESM license. The result is {"license_details":[{key:
   * moduleJson, ...}]}. For example, with modules ServiceDesk and ServiceDesk2 where a helpdesk
   * already holds ServiceDesk, only ServiceDesk2 is listed.
   */
  public JSONObject getAvailableLicense() {
    JSONObject availableLicenseList = new JSONObject();
    JSONObject finalList = new JSONObject();
    try {
      Wield wield = getWieldInstance();
      String licenseData = wield.getAllModulesAsJson(true);
      JSONObject licenseJson = new JSONObject(licenseData);
      for (Iterator licenseItr = licenseJson.keys(); licenseItr.hasNext(); ) {
        String licenseKey = licenseItr.next().toString();
        // A key is skipped unless it contains ServiceDesk, or it contains SupportCenter while the
        // product is SCP.
        if ((licenseKey == null) || ((!licenseKey.contains("ServiceDesk")) && ((!isSCPLicense()) || (!licenseKey.contains("SupportCenter"))))) {
          continue;
        }
        DataObject dataObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        Criteria criteria = new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "LICENSE_COMPONENT_NAME"), licenseKey, 0);
        Row row = dataObject.getRow("HelpDeskAdditionalInfo", criteria);
        // Under a non-ESM license every key is skipped here, so the inner object stays empty.
        if ((row != null) || (!"ESM".equals(wield.getLicenseTypeString()))) {
          continue;
        }
        availableLicenseList.put(licenseKey, licenseJson.get(licenseKey));
      }
      JSONArray jsonArray;
      if (availableLicenseList != null) {
        jsonArray = new JSONArray();
        jsonArray.put(availableLicenseList);
        finalList = finalList.put("license_details", jsonArray);
      }
    } catch (Exception ex) {
      logger.log(Level.SEVERE, "Exceptions is getting while fetching the license json details {0}", ex);
    }
    logger.log(Level.FINE, "availableLicenseList is calling {0}", finalList);
    return finalList;
  }  
  
  /**
   * Reads LICENSE_COMPONENT_NAME from the cached HelpDeskAdditionalInfo row of the given helpdesk.
   */
  private String getLicenseComponentName(Long helpdeskId) throws DataAccessException {
        DataObject dObject = MDHSettings.getInstance().getHelpDeskDetailsDOCache();
        Row helpdeskRow = dObject.getRow("HelpDeskAdditionalInfo", new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "HELPDESKID"), helpdeskId, 0));
        String licenseComponentName = (String) helpdeskRow.get("LICENSE_COMPONENT_NAME");
        return licenseComponentName;
    }
    
  /**
   * Follows the chain default helpdesk id, then its component name, then its license details, and
   * returns the Edition value. A missing Edition makes the JSON get throw, and getLicenseType
   * catches that.
   */
  private String getDefaultLicenseType() throws DataAccessException {
        Long defaultHelpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
        String defaultLicenseComponentName = getLicenseComponentName(defaultHelpdeskId);
        JSONObject licenseDetails = getLicenseDetails(defaultLicenseComponentName, defaultHelpdeskId);
        String licenseType = licenseDetails.get("Edition").toString();
        return licenseType;
    }
  
  /**
   * Returns the module JSON for key with techCount and assetCount added, or trial defaults when
   * the module is absent. In the finally block the thread's skip-user-validation flag is set back
   * to its value on entry, whatever the calls in between left it as.
   */
  public JSONObject getLicenseDetails(String key,Long helpdeskID){
		JSONObject licenseDetails = new JSONObject();
                Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		try {
			Wield wield = getWieldInstance();
			String licenseData = wield.getAllModulesAsJson(true);
			JSONObject licenseJson = new JSONObject(licenseData);
                        String defaultKey="ServiceDesk";
			if(isSCPLicense()){
			    defaultKey="SupportCenter";
			}
			// Example under a non-ESM license: for Production helpdesk 7, which is not the
			// default, key "ServiceDesk" becomes "NO_LICENSE_ALLOCATED_7" and the helpdesk is
			// marked License expired. That name is then checked by isModulePresent like any other
			// key.
			if(key.contains(defaultKey) && !isMDHLicense() && MDHSettings.getInstance().isProductionHelpdesk(helpdeskID)){       //portal in same instance
			    if(MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)){   //only one instance will have portal
				key = defaultKey;
			    }
			    else{
				key = "NO_LICENSE_ALLOCATED_"+helpdeskID;
				MDHSettings.getInstance().updateHelpdeskStatus(helpdeskID, "License expired");
			    }
			}
			if(wield.isModulePresent(key) && (licenseJson.optJSONObject(key)!=null)){
			    licenseDetails = licenseJson.getJSONObject(key);
                            // Under a non-ESM license the Edition inside the module JSON is
                            // replaced by the license type string.
                            if(!isMDHLicense()){
					licenseDetails.put("Edition", wield.getLicenseTypeString());
			    }
                        }
                        // An absent module gets the same defaults as getTrailLicenseProp, written
                        // as JSON fields.
                        if(!wield.isModulePresent(key)){
			   	licenseDetails.put("NoOfUsers", "1");
				licenseDetails.put("NoOfDevices", "200");
				licenseDetails.put("Project_Management", "true");
				licenseDetails.put("Edition", "Enterprise");
                        }
                        // Counts are added on the fallback path too. If a count query throws, the
                        // details are returned without counts.
                        int size = getWorkstationCount(helpdeskID);
                        licenseDetails.put("techCount", getTechnicianCount(helpdeskID));
                        licenseDetails.put("assetCount", size);
			logger.log(Level.FINE, "licenseDetails is calling {0}", licenseDetails);
		}
		catch(Exception ex){
			logger.log(Level.SEVERE, "Exception is getting while fetching the license details {0}", ex);
		}
		finally{
		    MDHThreadLocal.setUserSkipValidation(skipUserValidation);
		}
		return licenseDetails;
    }
  
  /**
   * Counts Resources of the given helpdesk in category IT and type Asset. The resource state id is
   * filtered through a subquery that selects the ids of the Disposed and Expired states. The count
   * is 0 when the query returns nothing.
   */
  private int getWorkstationCount(Long helpdeskID) throws Exception {
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceState"));
        subQuery.addSelectColumn(Column.getColumn("ResourceState", "RESOURCESTATEID"));
        String[] states = {"Disposed", "Expired"};
        subQuery.setCriteria(new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), states, 8));
        DerivedColumn derivedColumn = new DerivedColumn("RESOURCESTATEID", subQuery);
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
        String[] base = {"COMPONENTID"};
        String[] derived = {"COMPONENTID"};
        Join j1 = new Join("Resources", "ComponentDefinition", base, derived, 1);
        sq.addJoin(j1);
        String[] componentTypeId = {"COMPONENTTYPEID"};
        Join j2 = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 1);
        sq.addJoin(j2);
        String[] resourceTypeId = {"RESOURCETYPEID"};
        Join j3 = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1);
        sq.addJoin(j3);
        String[] resourceCategoryId = {"RESOURCECATEGORYID"};
        Join j4 = new Join("ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1);
        sq.addJoin(j4);
        String[] resStateId = {"RESOURCESTATEID"};
        Join resStateJoin = new Join("Resources", "ResourceState", resStateId, resStateId, 1);
        sq.addJoin(resStateJoin);
        Criteria wsCrit = new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "IT", 0);
        wsCrit = wsCrit.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0));
        wsCrit = wsCrit.and(new Criteria(new Column("ResourceState", "RESOURCESTATEID"), derivedColumn, 9));
        wsCrit = wsCrit.and(new Criteria(new Column("Resources", "HELPDESKID"), helpdeskID, 0));
        sq.setCriteria(wsCrit);
        // The count column is named RESOURCEID under the Resources alias so the result can be read
        // back with getFirstValue("Resources", "RESOURCEID").
        Column countColumn = Column.getColumn("Resources", "RESOURCEID").count();
        countColumn.setColumnName("RESOURCEID");
        countColumn.setTableAlias("Resources");
        sq.addSelectColumn(countColumn);
        DataObject wsCountDO = MDHSettings.getInstance().getAllHelpdeskData(sq);
        Integer count = 0;
        if (!wsCountDO.isEmpty() && wsCountDO.containsTable("Resources")) {
            count = (Integer) wsCountDO.getFirstValue("Resources", "RESOURCEID");
        }
        return count;
    }
  
  /**
   * Results are cached per helpdesk under "TECHNICIAN_LOGIN_COUNT" plus the id, registered against
   * the PortalTechnicians and AaaLogin tables. On a cache miss it counts PortalTechnicians rows
   * for active portal users of the helpdesk, joined through SDUser and AaaLogin. The count is
   * stored as a string and parsed on return.
   */
  public int getTechnicianCount(Long helpdeskID) throws Exception{
		SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		ArrayList<String> dependentTables = new ArrayList<String>();
		dependentTables.add("PortalTechnicians");
		dependentTables.add("AaaLogin");
		String techloginCount = (String) cacheRepository.getFromCache("TECHNICIAN_LOGIN_COUNT"+helpdeskID);
                int size;
                if (techloginCount == null) {
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
                        sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                        sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
                        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
                        sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
                        sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
			sqImpl.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
			sqImpl.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
			sqImpl.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"},new String[]{"ID"}, 2));
                        sqImpl.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
                        Criteria cri = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
                        cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskID, 0);
                        // Only on service-desk builds is a further criterion added on SDUser
                        // TYPEID, compared with the AIAGENT user type id.
                        if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                            cri = cri.and(Column.getColumn("SDUser", "TYPEID"),ServiceDeskUtil.getInstance().getSDUserTypeID("AIAGENT"),1);
                        }
                        sqImpl.setCriteria(cri);
			DataObject techDO = MDHSettings.getInstance().getAllHelpdeskData(sqImpl);
			 // The count is the number of PortalTechnicians rows in the result, one per technician
			 // link found.
			 size =techDO.size("PortalTechnicians");
                    if (size < 0) {
                        techloginCount = "0";
                    }
                    techloginCount = Integer.toString(size);
                    cacheRepository.addToCache("TECHNICIAN_LOGIN_COUNT"+helpdeskID, techloginCount, dependentTables);
                }
                return Integer.parseInt(techloginCount);
    }
  
 public boolean isLocalizationSupported(){
		logger.log(Level.FINE, "isLocalizedSDP is calling {0}", isLocalizedSDP);
		return isLocalizedSDP;
}

/**
 * Checks input in a fixed order: at least one add-on or an edition, then an email, then not both
 * an edition and add-ons. It then merges the request into the current component's license JSON and
 * applies it as a trial. On success the license is re-initialized and a system log entry is
 * written. Failures return a localized message, and an exception returns its message.
 */
public String applyAdvanceTrialLicense(HttpServletRequest request) {
        String returnValue = "";
		logger.log(Level.FINE, "applyAdvanceTrailLicense is calling");
		try{
			JSONObject user_selected_property = new JSONObject(request.getParameter("input_data"));
			if(user_selected_property.isEmpty() || (!user_selected_property.has("ServiceCatalog") && !user_selected_property.has("Project_Management") && !user_selected_property.has("ChangeModule") && !user_selected_property.has("CMDBModule") && !user_selected_property.has("edition"))){
        	return bnd.getString("advance.license.trial.addon.warning.msg");
        }
			if(!user_selected_property.has("emailID")){
				return bnd.getString("sdp.reports.report.emailid");
			}
			// For example {"edition":"Enterprise","ChangeModule":"true","emailID":"..."} is
			// rejected, because an edition upgrade and add-on trials cannot be combined in one
			// request.
			if(user_selected_property.has("edition") && (user_selected_property.has("ServiceCatalog") || user_selected_property.has("Project_Management") || user_selected_property.has("ChangeModule") || user_selected_property.has("CMDBModule"))){
				return bnd.getString("sdp.api.errormessage.invalid.inputdata");
			}
                        // The current edition is kept when only add-ons are requested, and
                        // replaced below when an edition is given.
                        String edition = getLicenseType();
                        String emailID = user_selected_property.getString("emailID");
                        Wield wield = getWieldInstance();
                        String licenseData = wield.getAllModulesAsJson(true);
                        JSONObject licenseJson = new JSONObject(licenseData);
                        String licenseComponentName = "ServiceDesk";
                        // Only MSP and MSP+SCP resolve the helpdesk's own component. Without that
                        // component in the licence the request carries the trial defaults, as for
                        // any absent module.
                        if(isMSPOrSCP()){           //MSP as well as MSP + SCP
                            licenseComponentName = getLicenseComponentName();
                        }
                        JSONObject existing_property = licenseJson.has(licenseComponentName) ? licenseJson.getJSONObject(licenseComponentName) : new JSONObject(getTrailLicenseProp());
			if(user_selected_property.has("edition")){
                                    edition = user_selected_property.getString("edition"); 
                                    // Upgrading the edition raises the device limit to at least
                                    // 200: a missing value or 150 becomes "200", while 500 is
                                    // kept. getInt also accepts numeric strings.
                                    if(!existing_property.has("NoOfDevices") || 200 > existing_property.getInt("NoOfDevices")){
                                        existing_property.put("NoOfDevices", "200");
                                    }
			}
                        else{
                            // Only the four add-on keys are copied into the license JSON; any
                            // other key in the request is ignored here.
                            for (Iterator<String> iterator = user_selected_property.keySet().iterator(); iterator.hasNext();) {
                                    String key = iterator.next();
                                    if("ServiceCatalog".equals(key) || "Project_Management".equals(key) || "ChangeModule".equals(key) || "CMDBModule".equals(key)){
                                        existing_property.put(key, user_selected_property.get(key));
                                    }
                            }
                        } 
                        // The email goes to the trial call as its own argument, so it is removed
                        // from the selection that is passed along and written to the system log.
                        user_selected_property.remove("emailID");  
                        JSONObject input = new JSONObject();
                        // The trial request carries only the one component, keyed by the same name
                        // used to read it.
                        input.put(licenseComponentName,existing_property);
                            boolean result = false;
			InProductTrialUpgrade ipt = new InProductTrialUpgrade();
                        // The trial request uses the product's proxy settings, including its
                        // credentials, for outbound access.
                        ProxySettingsForm proxySettingsForm = ProxySettingsUtil.getInstance().getProxyDetails();
                        Properties proxyDetails = new Properties();
                        proxyDetails.setProperty("host", proxySettingsForm.getProxyHost());
			proxyDetails.setProperty("port", proxySettingsForm.getProxyPort());
			proxyDetails.setProperty("username", proxySettingsForm.getProxyUserName());
			proxyDetails.setProperty("password", proxySettingsForm.getProxyPassword());
                        result = ipt.checkAndApplyTrialLicense(input, 30, edition, true, user_selected_property, emailID,proxyDetails);
			if (result) {
                            // Re-initialization refreshes the static flags and helpdesk rows under
                            // the newly applied license.
                            initLicenseProps();                               
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Advance Trail License","User selected values" + user_selected_property.toString(),null,2,2);
				returnValue = "Success";
                        } else {
				int code = ipt.getErrorCode();
				// Without a configured proxy the user is pointed at proxy setup; with one, a
				// general connectivity message is returned.
				if (code == 1000 || code == 2000){      //connectivity failures
				    if(proxySettingsForm.getProxyId()==null){
					return bnd.getString("advance.license.proxy.warningAlert");
				    }
				    else{
					return bnd.getString("security.internet.connectivity.msg");
				    }
				}
				returnValue = bnd.getString("advance.license.invalid.msg");
			}
                    } catch (Exception ex) {
			returnValue =ex.getMessage();
			logger.log(Level.SEVERE, "Exception is getting while applying the trail license {0}", ex);
                    }
		return returnValue;
        }
	
	/**
	 * Trial information is offered when a free trial is in progress (status 0), or on a
	 * single-helpdesk, non-ESM, registered ("R") install whose edition is neither Enterprise nor
	 * MSPEnterprise. Other installs, and any exception, get is_enabled false. Eligible installs
	 * get a terminal flag, the offer list, or the selected-trial summary, depending on
	 * getTrialLicenseInfo.
	 */
	public JSONObject getAdvanceTrialLicenseDetails() throws Exception {
		JSONObject licenseValue = new JSONObject();
		try{
                     // getLicenseType is evaluated up to twice here, and each call rebuilds the
                     // license properties.
                     if(isFreeTrailSetup() || (!MDHSettings.getInstance().isMDHSetup() && !isMDHLicense() && !"Enterprise".equalsIgnoreCase(getLicenseType())
                        && "R".equalsIgnoreCase(getWieldInstance().getUserType()) && !"MSPEnterprise".equalsIgnoreCase(getLicenseType()))){     
				String trialInfo = getTrialLicenseInfo();
				if("trial_completed".equalsIgnoreCase(trialInfo)){
					licenseValue.put("trial_completed", true);
					return licenseValue;
				}
				else if("license_changed".equalsIgnoreCase(trialInfo)){
					licenseValue.put("license_changed", true);
					return licenseValue;
				}
				else if("trial_notallowed".equalsIgnoreCase(trialInfo)){
					licenseValue.put("trial_notallowed", true);
					return licenseValue;
				}
				
				JSONArray licenseDetailsArry = new JSONArray();
				if("show_license_details".equalsIgnoreCase(trialInfo)){
					// The AdvanceTrial License global setting defaults to "true" when it is
					// absent.
					String trailValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("AdvanceTrial", "License", "true");
					if("false".equalsIgnoreCase(trailValue)){  //Do not collapse the modal 
						licenseValue.put("is_collapse", true);
					}
					// SCP gets no add-on offers in this block; only the edition and CMDB checks
					// below apply to it.
					if(!isSCPLicense()){
                                            if(!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
						licenseDetailsArry.put(addonDetails("servicecatalog_trial_addon", bnd.getString("sdp.itil.common.service.catalog"), "J7P3BuLMVcQ",bnd.getString("advance.license.trial.addon.servicecatalog.tooltip")));
                                            }
						if(!ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
						licenseDetailsArry.put(addonDetails("changemgnt",bnd.getString("sdp.admin.change.commonlistview.heading"), "F7MrrxqUT1o",bnd.getString("advance.license.trial.addon.change.tooltip")));
						}
						if(!ServiceDeskUtil.getInstance().isModuleEnabled("Projects")){
                                                    licenseDetailsArry.put(addonDetails("projectmgnt",bnd.getString("sdp.admin.leftpanel.projectmanagement"),  "lnlvFwJ3lxI",bnd.getString("advance.license.trial.addon.project.tooltip")));
						}
					}
					// Editions other than Professional and MSPProfessional get the Professional
					// edition offer. Professional installs are offered the CMDB add-on instead
					// when it is off and the product is not SCP.
					if((!"Professional".equalsIgnoreCase(getLicenseType()) && !"MSPProfessional".equalsIgnoreCase(getLicenseType()))){
						licenseValue.put("is_show_professional_edition", true);
					}
					else{
						if(!isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")){
						licenseDetailsArry.put(addonDetails("cmdb",bnd.getString("sdp.overview.assetMgmt.cmdb.title"),"kKqioTmfmq0",bnd.getString("sdp.overview.assetMgmt.cmdb.title")));
						}
					}
					licenseValue.put("addons", licenseDetailsArry);
					licenseValue.put("is_enabled", true);
                                        licenseValue.put("license_headermsg", bnd.getString("advance.license.trial.heading"));
					return licenseValue;
				}
				else{
					// Any value other than the status tokens is the trial's stored custom data as
					// JSON text.
					return getSelectedTrialDetails(licenseDetailsArry, licenseValue, trialInfo) ;
				}       
			}
			else{
				licenseValue.put("is_enabled", false);
				return licenseValue;
			}
		}
		catch(Exception ex){
			licenseValue.put("is_enabled", false);
			logger.log(Level.INFO, "Exception is getting while fetching the license details {0}", ex);
			return licenseValue;
		}
	}
	
	/**
	 * Reads each key of the stored trial selection. An edition key sets the title and description,
	 * using the Professional text unless the value is Enterprise or MSPEnterprise. Add-on keys,
	 * matched ignoring case, add their entry to the selected list. The remaining evaluation days
	 * and a heading are then added.
	 */
	private JSONObject getSelectedTrialDetails(JSONArray licenseDetailsArry,	JSONObject licenseValue,String trailInfo) throws Exception{
		JSONObject trailLicenseInfoJson = new JSONObject(trailInfo);
		for (Iterator<String> iterator = trailLicenseInfoJson.keySet().iterator(); iterator.hasNext();) {
                    String key = iterator.next();
                    if ("edition".equalsIgnoreCase(key)) {
                        licenseValue.put("edition_title", bnd.getString("advance.license.trial.professional.edition"));
                        licenseValue.put("edition_desc", bnd.getString("advance.license.trial.professional.edition.info"));
                        if ("Enterprise".equalsIgnoreCase(trailLicenseInfoJson.getString(key)) || "MSPEnterprise".equalsIgnoreCase(trailLicenseInfoJson.getString(key))) {
                            licenseValue.put("edition_title", bnd.getString("advance.license.trial.enterprise.edition"));
                            licenseValue.put("edition_desc", bnd.getString("advance.license.trial.enterprise.edition.info"));
                        }
                    } else {
                        if (key.equalsIgnoreCase("ServiceCatalog")) {
                            licenseDetailsArry.put(addonDetails("servicecatalog_trial_addon", bnd.getString("sdp.itil.common.service.catalog"), "J7P3BuLMVcQ", bnd.getString("advance.license.trial.addon.servicecatalog.tooltip")));
                        }
                        if (key.equalsIgnoreCase("ChangeModule")) {
                            licenseDetailsArry.put(addonDetails("changemgnt", bnd.getString("sdp.admin.change.commonlistview.heading"), "F7MrrxqUT1o", bnd.getString("advance.license.trial.addon.change.tooltip")));
                        }
                        if (key.equalsIgnoreCase("Project_Management")) {
                            licenseDetailsArry.put(addonDetails("projectmgnt", bnd.getString("sdp.admin.leftpanel.projectmanagement"), "lnlvFwJ3lxI", bnd.getString("advance.license.trial.addon.project.tooltip")));
                            }
                            if (key.equalsIgnoreCase("CMDBModule")) {
                                licenseDetailsArry.put(addonDetails("cmdb", bnd.getString("sdp.overview.assetMgmt.cmdb.title"), "kKqioTmfmq0", bnd.getString("sdp.overview.assetMgmt.cmdb.title")));
                            }
                        }
		}
		licenseValue.put("expiry_days",bnd.getString("advance.license.trial.expiry.days",new Object[]{Long.valueOf(getWieldInstance().getEvaluationDays())}));
		licenseValue.put("selected_addons", licenseDetailsArry);
		licenseValue.put("license_headermsg", bnd.getString("advance.license.trial.enable.heading"));
		return licenseValue;
	}

	/**
	 * The result is either a status token or the stored selection as JSON. Status -1 means no
	 * trial yet: "trial_notallowed" when fewer than 30 evaluation days remain, otherwise
	 * "show_license_details". Status 1 gives "trial_completed". Any other status returns the
	 * custom data, or "license_changed" when more than 30 days remain. For example status 0,
	 * custom data {"edition":"Enterprise"} and 12 days returns that JSON text.
	 */
	private String getTrialLicenseInfo() throws Exception{
            String licenseValue = "show_license_details";
            TrialUpgradeUtil trialUpgradeUtil = new TrialUpgradeUtil();
            if(trialUpgradeUtil.getTrailUpgradeStatus() == -1){
                if(getWieldInstance().getEvaluationDays() < 30){
                    licenseValue = "trial_notallowed";
                    return licenseValue;
                }
                return licenseValue;
            }
            else if(trialUpgradeUtil.getTrailUpgradeStatus() == 1){
                return "trial_completed";
            }
            JSONObject jsonObject = trialUpgradeUtil.getCustomData();
            if(jsonObject != null){
                if(getWieldInstance().getEvaluationDays() > 30){
                    licenseValue = "license_changed";
                    return licenseValue;
                }
                licenseValue = jsonObject.toString();
            }
            return licenseValue;
	}

        /**
         * Builds one add-on entry for the UI from an id, display name, link value and tooltip.
         */
        private JSONObject addonDetails(String id, String name, String link,String tooltip) throws Exception{
		JSONObject licenseDetails = new JSONObject();
		licenseDetails.put("id", id);
		licenseDetails.put("name", name);
		licenseDetails.put("link",link);
		licenseDetails.put("tooltip", tooltip);
		return licenseDetails;
	}
	
	/**
	 * Reverts to the original license. On success it writes a system log entry and re-initializes
	 * the flags; a scheduled run writes an additional entry first. It returns {"status":"success"}
	 * or {"status":"failed"}. Exceptions from the revert propagate to the caller.
	 */
	public JSONObject cancelTrial(boolean isSchedule) throws Exception{
	    JSONObject licenseStatus = new JSONObject();
		String returnValue = "success";
		TrialUpgradeUtil trialUpgradeUtil = new TrialUpgradeUtil();
		boolean success = trialUpgradeUtil.revertLicense(null);
		if(success){
			if(isSchedule){
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin","Advance Trail License","The 30 days trial period have completed hence reverted the original license.",null,2,2);
			}
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin","Advance Trail License","The user have cancelled the free trial and reverted to the original license.",null,2,2);
			initLicenseProps();
                    }else{
		        returnValue = "failed";
                    }
                    licenseStatus.put("status", returnValue);
		return licenseStatus;
	}
        
	/**
	 * Returns true only when the trial upgrade status is exactly 0; any other status or any error
	 * returns false.
	 */
	public boolean isFreeTrailSetup() {
		try {
                    TrialUpgradeUtil trialUpgradeUtil = new TrialUpgradeUtil();
                    if (trialUpgradeUtil.getTrailUpgradeStatus() != 0) {
                        return false;
                    }
                } 
                catch (Exception ex) {
                    logger.log(Level.INFO, "Exception is getting while checking the free trial setup {0}", ex);
                     return false;
		}
		return true;
	}

        /**
         * True only for a SupportType module of type Premium whose Expiry, parsed as yyyy-MM-dd,
         * is strictly after the current date, so an expiry date equal to today gives false. A
         * missing or unparsable date ends in the catch and returns false.
         */
        public boolean isShowPremiumLicenseInfo(){
		boolean isPSInfo = false;
                try{    
                    Wield wield = getWieldInstance();
                    Properties supportType = wield.getModuleProperties("SupportType");
                    if (supportType != null  && "Premium".equalsIgnoreCase(supportType.getProperty("Type"))) {
                    	SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd");
                        Date psExpiryDate = sdformat.parse(supportType.getProperty("Expiry"));
                    	Date currentDate = sdformat.parse(DateTime.dateString());
                    	isPSInfo = psExpiryDate.compareTo(currentDate) > 0;
                    }    
                }catch(Exception ex){
                    ex.printStackTrace();
                    isPSInfo = false;
                }    
                return isPSInfo;
	}
        
        public static boolean isSCPGlobalTechCountLicense(){
            return isSCPGlobalTechCountLicense;
        }

        /**
         * Returns the shared Wield instance. With a standalone license, every call sets the en_US
         * locale, the license bundle and a search path of server.home/conf, then validates again.
         * The display flag passed to validation is true only on Windows.
         */
        private static Wield getWieldInstance() {
            Wield wield = Wield.getInstance();
            if (SDDataManager.getIsStandaloneLicense()) {
                wield.setLocale("en", "US");
                wield.setBundleName("license");
                String serverHome = System.getProperty("server.home");
                wield.setSearchPath(serverHome + File.separator + "conf");
                String OS = System.getProperty("os.name");
                boolean displayFlag = ((OS != null) && (OS.toLowerCase().contains("windows")));
                wield.validateInvoke("License Agreement", serverHome, displayFlag, "lib", true);
            }
            return wield;
        }
}
