/*
 * Decides whether a user sees a "what's new" product tour and which slides it shows. getInstance
 * lazily creates the singleton and runs checkForMigratedSetup once, which reads the oldest upgrade
 * record to set isMigratedSetup and firstversion; setups that were never upgraded get no tours.
 * Progress for each tour version is kept in UserProgress.json under
 * custom/ProductTour/WhatsNew/<version>/, mapping user id to an object with lastSlide.
 * isWhatsNewTourRequired caches the current build's progress in whats_new_progressObj, while
 * updateLastSlide rewrites the file and drops that cache; both touch the file under PROGRESS_LOCK.
 * Slides come from whats_new.json and are filtered per user by checkForUserRolesinESM, which
 * switches the helpdesk thread-local across every accessible portal and then restores it.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhatsNewUtil{


    private static WhatsNewUtil instance = null;

    /**
     * Stays false until getInstance has run the upgrade-history check, so every gate keyed on it
     * closes before that.
     */
    private static Boolean isMigratedSetup = false;

    /**
     * Three states: null means the current build has not been checked yet, while true or false is
     * the checked answer.
     */
    private static Boolean build_has_whatsnew = null;

    private static JSONObject whats_new_progressObj = null;

    private static final Object PROGRESS_LOCK = new Object();

    private final static String WHATSNEW_PATH = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"ProductTour"+File.separator+"WhatsNew";

    private final static String CURRENT_BUILD_NUMBER = SDDataManager.getInstance().getBuildNumber();

    private static JSONArray tours_to_load = null;

    /**
     * FROM build of the oldest upgrade; null until checkForMigratedSetup succeeds.
     */
    private static Long firstversion = null;

    private static String latest_version = null;

    private static final ArrayList<String> PROJECT_ROLES = new ArrayList<>(Arrays.asList("Project Admin","Project Manager","Team Leader","Team Member"));

    private static final ArrayList<String> WHATS_NEW_VERSIONS = new ArrayList<>(Arrays.asList("14700","14710","14810","14900","15100","15200"));

    static{
        if(ServiceDeskUtil.isMSPOrSCP()){
            if(ServiceDeskUtil.isMSPLicense()){
                WHATS_NEW_VERSIONS.add("14720");
            }
            WHATS_NEW_VERSIONS.add("14730");
            WHATS_NEW_VERSIONS.add("14800");
        }
    }
    private WhatsNewUtil(){

    }

    public static synchronized WhatsNewUtil getInstance(){

        // The migration check runs only here, on first creation, under the class lock.
        if(instance == null){

            instance = new WhatsNewUtil();
            checkForMigratedSetup();
        }
        return instance;

    }

    /**
     * Function to check whether new tour is required or not for User
     * @param userID User ID
     * @return Boolean
     */
    public Boolean isWhatsNewTourRequired(Long userID)throws Exception{

        Boolean isrequired = false;
        Boolean isMigrated = isMigratedSetup;

        if(!isMigrated){
            return false;
        }

        Boolean buildhasWhatsnew = build_has_whatsnew;
        // False only once the build is known to have no tour, which then skips all file access.
        if((buildhasWhatsnew != null && buildhasWhatsnew)  || buildhasWhatsnew == null){
            //Checking whether the current build has a tour and loading its user progress file
            //If the build is not listed then it doesn't have a tour
            JSONObject progressObj = whats_new_progressObj;
            // An empty {} file counts as empty, so it is re-read on each call until some user has
            // an entry.
            if(progressObj == null || progressObj.isEmpty()){

                if(!WHATS_NEW_VERSIONS.isEmpty() && WHATS_NEW_VERSIONS.contains(CURRENT_BUILD_NUMBER)){
                    build_has_whatsnew = true;

                    String buildPath = WHATSNEW_PATH + File.separator + CURRENT_BUILD_NUMBER + File.separator;
                    File progressJSON = new File(buildPath + "UserProgress.json");
                    synchronized(PROGRESS_LOCK){
                    if(progressJSON.exists()){

                        progressObj = CommonUtil.getInstance().readJSONFile(buildPath + "UserProgress.json");
                        whats_new_progressObj = progressObj;
                    }
                    else if(progressJSON.createNewFile()){

                        progressObj = new JSONObject();
                        CommonUtil.getInstance().writeFile(buildPath + "UserProgress.json",String.valueOf(new JSONObject()),buildPath);
                        whats_new_progressObj = progressObj;
                    }
                    }
                }
                else{
                    build_has_whatsnew = false;
                }
            }

            // Required when the user id is not a key, e.g. with {"5":{"lastSlide":"3"}}, user 7
            // gets true and user 5 gets false. If the file could not be created, progressObj stays
            // null and the result is false.
            if(progressObj != null && !progressObj.has(String.valueOf(userID))){
                isrequired = true;
            }

        }
        return isrequired;
    }

    public JSONArray getToursToDisplay()throws Exception{

        if(tours_to_load == null){
            JSONArray tours = new JSONArray();
            if(!isMigratedSetup){
                // Returned without caching, so a non-migrated setup rebuilds this empty array on
                // each call.
                return tours;
            }

            Long current_build = Long.valueOf(CURRENT_BUILD_NUMBER);
            for(String obj : WHATS_NEW_VERSIONS){
                Long version = Long.valueOf(obj);
                // Keeps versions after the pre-upgrade build up to the current build, in list
                // order. E.g. with firstversion 14700 and build 14900, the base list yields 14710,
                // 14810 and 14900.
                if(firstversion < version && version <= current_build){
                    tours.put(String.valueOf(version));
                }
            }
            tours_to_load = tours;
        }
        return tours_to_load;
    }

    private static void  checkForMigratedSetup(){

        try{
            // Sorted by UPGRADEID ascending and limited to one row, so FROM is the build the setup
            // ran before its earliest recorded upgrade.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
            sql.addSelectColumn(Column.getColumn("UpgradeHistory","UPGRADEID"));
            sql.addSelectColumn(Column.getColumn("UpgradeHistory","FROM"));
            sql.setRange(new Range(0,1));
            sql.addSortColumn(new SortColumn(Column.getColumn("UpgradeHistory","UPGRADEID"), true));
            DataObject dobj = DataAccessUtil.getInstance().get(sql);
            isMigratedSetup = !dobj.isEmpty();
            // With no upgrade row, firstversion is the current build, so no tour is newer than it.
            // On an exception, both fields keep their defaults.
            firstversion = dobj.isEmpty() ? Long.valueOf(CURRENT_BUILD_NUMBER) : (Long)dobj.getFirstRow("UpgradeHistory").get("FROM");
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public JSONArray getRoleBasedSlides(JSONArray slides, Long userID)throws Exception{

        JSONArray tour = new JSONArray();
        ServiceDeskUtil.getInstance();
        Map portals = MDHSettings.getInstance().getAccessiblePortals(userID);
        // Admin status is checked once, with an empty module name, and is reused for every slide.
        Boolean isAdmin = checkForUserRolesinESM(new JSONArray().put("SDAdmin"),userID,"",portals,false);


        int sl_len = slides.length();
        for(int i=0;i<sl_len;i++){

            JSONObject slide = slides.getJSONObject(i);
            String type = slide.optString("type");
            // Only "group" slides are kept; any other type is left out of the result.
            if("group".equals(type)){

                JSONArray group = new JSONArray();
                JSONArray data = slide.getJSONArray("data");
                int dt_len = data.length();
                for(int j=0;j<dt_len;j++){

                    JSONObject groupslide = data.getJSONObject(j);
                    // A slide marked SDAdmin false is hidden from admins even when its roles
                    // match. Slides without roles are shown to everyone else.
                    Boolean sdAdmin = groupslide.optBoolean("SDAdmin",true);
                    JSONArray roles = groupslide.has("roles") ?  (JSONArray) groupslide.get("roles") : null;
                    Boolean add = roles ==null;
                    String module = groupslide.optString("module","");

                    if(roles != null){
                        add = checkForUserRolesinESM(roles,userID,module,portals,false);
                    }

                    if(!sdAdmin && isAdmin){
                        add = false;
                    }

                    if(add){
                        group.put(groupslide);
                    }
                }

                // The input slide object is changed in place, so the caller's array also ends up
                // with the filtered data.
                slide.remove("data");
                slide.put("data",group);
                tour.put(slide);
            }
        }
        return tour;
    }

    public Boolean checkForUserRolesinESM(JSONArray roles,Long userID,String module,Map portals,Boolean checkforTech){

        Boolean result = false;
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        try{

            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();

            // Each accessible portal is made current in turn, so the role and technician checks
            // below run in that portal's context. The first portal that matches returns at once.
            for(Object helpdeskid : portals.keySet()){

                MDHThreadLocal.setHelpdeskId((Long)helpdeskid);

                if(checkforTech){

                    result = sdUtil.isTechnician();
                    if(result){
                        return result;
                    }
                }
                else{

                    for(Object role : roles){

                        // Roles count only in portals where the module is enabled; the empty
                        // module name is used by the admin and technician checks.
                        if(sdUtil.isModuleEnabled(module)){

                            if("SDOrgAdmin".equals(role)){
                                result = MDHSettings.getInstance().isOrganizationAdmin();
                            }else if(PROJECT_ROLES.contains(role) && sdUtil.isServiceDeskBuild()){
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                result = sdpBridge.getUserDefaultProjectRoleString(userID).equals(role);
                            }
                            else{
                                result = sdUtil.isUserContainsRole((String)role,userID);
                            }

                            if(result){
                                return result;
                            }
                        }
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        finally{
            // Restores the caller's helpdesk id even after an early return or an exception, since
            // the loop above overwrote it.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
        }
        // Without a match this is the last check's value, false; after an exception it is whatever
        // had been computed before it.
        return result;
    }

    /**
     * Sorts a copy of WHATS_NEW_VERSIONS in descending string order; the list itself keeps its
     * order. With the base list the result is "15200".
     */
    public static String getWhatsNewLatestVersion(){

        if(latest_version == null){

            ArrayList buildnumbers = new ArrayList(WHATS_NEW_VERSIONS);
            Collections.sort(buildnumbers, Collections.reverseOrder());
            latest_version = (String)buildnumbers.get(0);
        }
        return latest_version;
    }

    /**
     * The next isWhatsNewTourRequired call re-reads the progress file from disk.
     */
    public Boolean dropProgressCacheObj(){
        whats_new_progressObj = null;
        return true;
    }

    public JSONObject getWhatsNewTour(HttpSession session,String version)throws Exception{

        if(!isMigratedSetup){
            return null;
        }

        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        // The technician flag is computed once for each session, across all portals, and then
        // reused by this method and updateLastSlide.
        if(session.getAttribute("IS_USER_TECH_INANYPORTAL") == null){
            Map portals = MDHSettings.getInstance().getAccessiblePortals(userId);
            session.setAttribute("IS_USER_TECH_INANYPORTAL",checkForUserRolesinESM(null,userId,"",portals,true));
        }

        Boolean isTech = (Boolean)session.getAttribute("IS_USER_TECH_INANYPORTAL");
        if(isTech && sdUtil.isServiceDeskBuild()){

            CommonUtil cmUtil = CommonUtil.getInstance();
            String userID = String.valueOf(userId);
            JSONObject slideObj;
            String buildPath = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"ProductTour"+File.separator+"WhatsNew"+File.separator+version+File.separator;
            File buildDir = new File(buildPath);
            // The version is used in the path only after matching a listed tour version. An
            // unknown version or a missing folder yields empty slides with no lastSlide key.
            if(WHATS_NEW_VERSIONS.contains(version) && buildDir.exists() && buildDir.isDirectory()){

                JSONArray slides = cmUtil.readJSONArrayFile(buildPath + "whats_new.json");
                // Users with no saved progress start at slide "0".
                String lastSlide = "0";
                File file = new File(buildPath + "UserProgress.json");

                if(file.exists()){
                    JSONObject progress = cmUtil.readJSONFile(buildPath + "UserProgress.json");
                    if(progress.has(userID)){
                        lastSlide = progress.getJSONObject(userID).getString("lastSlide");
                    }
                }

                JSONArray roleslides = getRoleBasedSlides(slides,Long.valueOf(userID));

                slideObj = new JSONObject().put("slides",roleslides)
                        .put("lastSlide",lastSlide);
            }
            else{
                slideObj = new JSONObject().put("slides",new JSONArray());
            }

            return slideObj;
        }
        // Null for non-technicians and for non service desk builds.
        return null;
    }

    public Boolean updateLastSlide(HttpSession session,String slideID,String version){

        try{

            if(!isMigratedSetup){
                // Null for a non-migrated setup or an unlisted version; false for non-technicians,
                // a missing folder or an exception; true once progress is written.
                return null;
            }

            if(!WHATS_NEW_VERSIONS.contains(version)){
                return null;
            }

            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            CommonUtil cmUtil = CommonUtil.getInstance();
            Long userId = sdUtil.getUserId();

            if(session.getAttribute("IS_USER_TECH_INANYPORTAL") == null){

                Map portals = MDHSettings.getInstance().getAccessiblePortals(userId);
                session.setAttribute("IS_USER_TECH_INANYPORTAL",checkForUserRolesinESM(null,userId,"",portals,true));
            }

            Boolean isTech = (Boolean)session.getAttribute("IS_USER_TECH_INANYPORTAL");
            if(!isTech || !ServiceDeskUtil.getInstance().isServiceDeskBuild()){
                return false;
            }

            String userID = String.valueOf(userId);
            // The version string is passed through removeDirectoryTraversalChars before it is
            // joined into the folder path.
            String version_path = SecurityUtil.getInstance().removeDirectoryTraversalChars(version);
            String buildPath = SDDataManager.getInstance().getRootDir()+"custom"+File.separator+"ProductTour"+File.separator+"WhatsNew"+File.separator+version_path+File.separator;
            File buildDir = new File(buildPath);

            if(buildDir.exists() && buildDir.isDirectory()){
                File file = new File(buildPath + "UserProgress.json");

                synchronized(PROGRESS_LOCK){
                if(!file.exists()){

                    // A new file records this user at slide "0", not at slideID.
                    JSONObject userData = new JSONObject().put("lastSlide",String.valueOf("0"));
                    JSONObject data = new JSONObject().put(userID,userData);
                    cmUtil.writeFile(buildPath + "UserProgress.json",String.valueOf(data),buildPath);
                }
                else{
                    JSONObject progress = cmUtil.readJSONFile(buildPath + "UserProgress.json");

                    if(progress.has(userID)){
                        progress.getJSONObject(userID).put("lastSlide",slideID);
                    }
                    else{
                        // An existing file without this user gains an entry at "0", so slideID is
                        // stored only for users who already have an entry.
                        progress.put(userID,new JSONObject().put("lastSlide","0"));
                    }
                    cmUtil.writeFile(buildPath + "UserProgress.json",String.valueOf(progress),buildPath);
                    dropProgressCacheObj();
                }
                }
            }
            else{
                return false;
            }

        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
