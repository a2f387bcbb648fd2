package com.calvodex.mdh;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.util.PersistenceUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps per-thread helpdesk create, update and delete modes, and maps numeric sequence ranges to
 * helpdesks. The mode maps are keyed by thread name, so a mode set by one thread is not seen by
 * another thread with a different name.
 */
public class MDHSettings {

    /**
     * A null helpdeskID lists every helpdesk; otherwise only the row with that ID is listed. The
     * result is {"portal_details": [...]}. Any exception is printed and an empty object is
     * returned, because portal_details is only put after the whole loop finishes.
     */
    public JSONObject getAllHelpdeskDetails(Long helpdeskID) {
        JSONObject all_helpdesks = new JSONObject();
        try {
            DataObject dObject = getHelpDeskDetailsDOCache();
            org.json.JSONArray helpdesk_list = new org.json.JSONArray();

            if (dObject.containsTable("HelpDeskDetails")) {
                Row rowObj = null;
                Criteria cri = null;
                Long helpdeskId = null;
                Long statusId = null;
                Long typeId = null;
                Long ownedBy = null;
                Boolean isAllUserAsReq = false;
                Iterator it = null;

                if (helpdeskID != null) {
                    it = dObject.getRows("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0));
                } else {
                    it = dObject.getRows("HelpDeskDetails");
                }
                // Fetched once before the loop. The equals check below marks at most one portal as
                // default, and marks none when this is null.
                Long userFavoritePortal=getUserDefaultHelpdesk();
                while (it.hasNext()) {
                    JSONObject helpdesk = new JSONObject();
                    rowObj = (Row) it.next();
                    helpdeskId = (Long) rowObj.get("ID");
                    statusId = (Long) rowObj.get("STATUSID");
                    typeId = (Long) rowObj.get("TYPEID");

                    helpdesk.put("id", helpdeskId);
                    helpdesk.put("name", rowObj.get("DISPLAYNAME"));
                    helpdesk.put("description", rowObj.get("DESCRIPTION"));
                    // The same HelpDeskAdditionalInfo row is looked up twice, once for the license
                    // name and once for the requester flag. rowObj is reused for many lookups, so
                    // its value depends on the last assignment.
                    rowObj = dObject.getRow("HelpDeskAdditionalInfo",new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "HELPDESKID"), helpdeskId, 0));
                    helpdesk.put("license_details",rowObj.get("LICENSE_COMPONENT_NAME"));
                    rowObj = dObject.getRow("HelpDeskAdditionalInfo",new Criteria(Column.getColumn("HelpDeskAdditionalInfo", "HELPDESKID"), helpdeskId, 0));
                    isAllUserAsReq =(Boolean)rowObj.get("IS_ALLUSER_AS_REQUESTER");
                    helpdesk.put("is_alluser_as_requester",isAllUserAsReq);

                    if (helpdeskId.equals(userFavoritePortal)) {
                        helpdesk.put("is_default", true);
                    } else {
                        helpdesk.put("is_default", false);
                    }

                    // Requester conditions are only built when the flag is explicitly false. Both
                    // true and null leave out the requester_conditions key.
                    if(isAllUserAsReq != null && isAllUserAsReq!=true){
                        org.json.JSONArray criteria_details = new org.json.JSONArray();

                        Row row =null;
                        Long id=null;
                        Long fieldID=null;
                        String fieldName=null;
                        Long criteriaID=null;
                        Long valueID = null;
                        String value =null;
                        cri = new Criteria(Column.getColumn("DynamicUserCriteria", "HELPDESKID"), helpdeskId, 0);
                        Iterator iter = dObject.getRows("DynamicUserCriteria", cri);
                        while (iter.hasNext()) {
                            row = (Row) iter.next();
                            JSONObject criteriaJSON = new JSONObject();
                            fieldID = (Long) row.get("FIELDID");
                            if (fieldID != null) {
                                cri = new Criteria(Column.getColumn("UserCriteriaFields", "ID"), fieldID, 0);
                                Row fieldRow = dObject.getRow("UserCriteriaFields", cri);
                                if (fieldRow != null) {
                                    fieldName =(String) fieldRow.get("NAME");
                                    criteriaJSON.put("field", fieldName);
                                }
                            }
                            criteriaID = (Long) row.get("CRITERIAID");
                            if (criteriaID != null) {
                                cri = new Criteria(Column.getColumn("UserCriteriaType", "ID"), criteriaID, 0);
                                Row criteriaTypeRow = dObject.getRow("UserCriteriaType", cri);
                                if (criteriaTypeRow != null) {
                                    criteriaJSON.put("condition", (String) criteriaTypeRow.get("NAME"));
                                }
                            }
                            criteriaJSON.put("logical_operator", (String) row.get("OPERATOR"));

                            id= (Long) row.get("ID");
                            // Only Site and Department conditions get their names resolved. Any
                            // other field name gets an empty values array. A value whose name
                            // resolves to null is skipped rather than added as null.
                            if(id != null && fieldName != null){
                                org.json.JSONArray values = new org.json.JSONArray();
                                if ("Site".equals(fieldName)) {
                                    cri = new Criteria(Column.getColumn("UserCriteriaSiteValues", "CRITERIAID"), id, 0);
                                    Iterator iterat = dObject.getRows("UserCriteriaSiteValues", cri);
                                    while (iterat.hasNext()) {
                                        rowObj = (Row) iterat.next();
                                        valueID = (Long) rowObj.get("VALUEID");
                                        String siteName=ServiceDeskUtil.getInstance().getSiteName(valueID);
                                        if(siteName != null) {
                                            values.put(siteName);
                                        }
                                    }
                                }else if ("Department".equals(fieldName)) {
                                    cri = new Criteria(Column.getColumn("UserCriteriaDepartmentValues", "CRITERIAID"), id, 0);
                                    Iterator iterat = dObject.getRows("UserCriteriaDepartmentValues", cri);
                                    while (iterat.hasNext()) {
                                        rowObj = (Row) iterat.next();
                                        valueID = (Long) rowObj.get("VALUEID");
                                        String departName = ServiceDeskUtil.getInstance().getDepartmentName(valueID);
                                        if(departName != null) {
                                            values.put(departName);
                                        }
                                    }
                                }
                                criteriaJSON.put("values", values);
                            }
                            criteria_details.put(criteriaJSON);
                        }
                        helpdesk.put("requester_conditions", criteria_details);
                    }

                    // The status and type objects are added only when their definition row exists.
                    // Otherwise the key is absent from the output.
                    cri = new Criteria(Column.getColumn("HelpDeskStatusDefinition", "ID"), statusId, 0);
                    rowObj = dObject.getRow("HelpDeskStatusDefinition", cri);
                    if (rowObj != null) {
                        JSONObject statusJSON = new JSONObject();
                        statusJSON.put("id", statusId);
                        statusJSON.put("name", rowObj.get("INTERNAL_NAME"));
                        helpdesk.put("status", statusJSON);
                    }

                    cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, 0);
                    rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
                    if (rowObj != null) {
                        JSONObject typeJSON = new JSONObject();
                        typeJSON.put("id", typeId);
                        typeJSON.put("name", rowObj.get("INTERNAL_NAME"));
                        helpdesk.put("type", typeJSON);
                    }

                    org.json.JSONArray ownedByArray = new org.json.JSONArray();
                    cri = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId, 0);
                    Iterator iterator = dObject.getRows("HelpDeskOwners", cri);
                    while (iterator.hasNext()) {
                        rowObj = (Row) iterator.next();
                        ownedBy = (Long) rowObj.get("OWNEDBY");
                        JSONObject ownedByJSON = new JSONObject();
                        ownedByJSON.put("id", ownedBy);
                        ownedByJSON.put("name", ServiceDeskUtil.getInstance().getUserName(ownedBy));
                        ownedByArray.put(ownedByJSON);
                    }
                    // Always present; this is an empty array when the helpdesk has no owners.
                    helpdesk.put("owners", ownedByArray);

                    helpdesk_list.put(helpdesk);
                }
            }
            all_helpdesks.put("portal_details", helpdesk_list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return all_helpdesks;
    }

    private static Logger out = Logger.getLogger(MDHSettings.class.getName());
    private final Long defaultHelpDesk = 1L;
    /**
     * Each entry stays until the matching remove call, so every enable call needs its remove.
     * Otherwise later work on a thread with the same name still sees the mode.
     */
    private Map<String, Long> helpdeskCreationDetails = new LinkedHashMap<>();
    private Map<String, Long> helpdeskUpdateDetails = new LinkedHashMap<>();
    private Map<String, Long> helpdeskDeletionDetails = new LinkedHashMap<>();
    /**
     * Set and read only through the sequence methods here, which use it to find the first DB block
     * of a helpdesk that is not cached yet.
     */
    private Long creationHelpdeskId = null; // used to hold newly created helpdesk id inorder to calculate start sequence for that helpdesk
    private CustomMap<Long, CustomMap<Long, Long>> defaultSequenceDetails = null; // helpdesk vs sequence details
    private boolean isESMSequencesLoadedForMigration = false;

    private Long getUserDefaultHelpdesk(HttpServletRequest request) throws Exception {
        return getUserDefaultHelpdesk(request, null);
    }

    protected Long getUserDefaultHelpdesk(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Check in request cookie for instance ID
        Long helpdeskId = null;
        try{
            // Math.abs turns a negative cookie value positive, so "-5" is read as 5. A non-numeric
            // value is logged and treated as no cookie.
            helpdeskId = Math.abs(Long.valueOf(getCookieValue(request, "PORTALID")));
        } catch (NumberFormatException npe) {
            out.log(Level.INFO, "Service desk instance ID not found in Cookie");
        }
        if (helpdeskId != null && !isValidHelpdeskId(helpdeskId)) {
            // Deleted portal
            helpdeskId = null;
        }
        Long loggedUserId = MDHThreadLocal.getUserId();
        // The login flag is moved from the session to the request. This way the DB lookup below
        // runs only on the first request after login, while the rest of that request can still see
        // the flag.
        Boolean isUserLoggingIn = Boolean.valueOf((String) request.getSession().getAttribute("isUserLoggingIn"));
        if (isUserLoggingIn) {
            request.getSession().removeAttribute("isUserLoggingIn");
            request.setAttribute("isUserLoggingIn", isUserLoggingIn.toString());
        }
        // get user favorite helpdesk from DB
        if(helpdeskId == null || isUserLoggingIn) { // fetch default helpdesk from user DB during login or when no valid cookie value exists.
            if(loggedUserId != null) {
            	helpdeskId = getUserDefaultHelpdesk(loggedUserId, request);
                if(response != null && !MDHThreadLocal.isRequestFromSDPMobileNative()) {
                  // A max age of -1 makes this a browser-session cookie. It is not set for native
                  // mobile requests.
                  Cookie cookie = new Cookie("PORTALID", helpdeskId.toString());
                  cookie.setPath("/");
                  cookie.setMaxAge(-1);
                  response.addCookie(cookie);
                }
            } else {
                // With no logged-in user, the fallback is helpdesk 1.
                helpdeskId = defaultHelpDesk;
            }
        }
        // This getter has a side effect. The first visit by a portal owner who is also a
        // technician moves a New helpdesk to Pre-Production.
        if(helpdeskId != null && "New".equals(getHelpdeskStatus(helpdeskId)) && isPortalOwnerForHelpdesk(helpdeskId,loggedUserId) && MDHUsers.getInstance().isPortalTechnician(loggedUserId,helpdeskId)) {
        updateHelpdeskStatus(helpdeskId, "Pre-Production");
        }
        return helpdeskId;
    }

    public Long getNonLoginPortalId(HttpServletRequest request) throws Exception {
        return getNonLoginPortalId(request, false, null);
    }

    protected Long getNonLoginPortalId(HttpServletRequest request, HttpServletResponse response) throws Exception {
        return getNonLoginPortalId(request, false, response);
    }

    /**
     * The request parameter wins over the header unless checkHeaderOnly is set. An unparsable or
     * invalid id falls through to the defaults. If a user is bound to the thread but the session
     * has no LoggedUserId, the helpdesk default is used instead of the user's favourite.
     */
    protected Long getNonLoginPortalId(HttpServletRequest request, boolean checkHeaderOnly, HttpServletResponse response) throws Exception {
        try {
            Long portalId = null;
            if (!checkHeaderOnly && request.getParameter("PORTALID") != null) {
                portalId = Long.valueOf(request.getParameter("PORTALID"));
            } else if (request.getHeader("PORTALID") != null) {
                portalId = Long.valueOf(request.getHeader("PORTALID"));
            }
            if (isValidHelpdeskId(portalId)) {
                return portalId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (MDHThreadLocal.getUserId() != null && request.getSession().getAttribute("LoggedUserId") == null) {
            return getDefaultHelpdeskId();
        } else {
            return response == null ? getUserDefaultHelpdesk(request) : getUserDefaultHelpdesk(request, response);
        }
    }

    public boolean isValidHelpdeskId(Long portalId) {
        try {
            // positive ids must exist (or be retired/expired); non-positive ids are valid only for org admin operations
            if(portalId == null || (!((portalId > 0) ? (isHelpdeskExist(portalId) || isRetiredOrLicenseExpiredHelpdesk(portalId)) : MDHThreadLocal.isOrgAdminOperationEnabled()))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Looks across all helpdesks for the block whose inclusive bounds hold range. For example, a
     * block 1..1000 matches both 1 and 1000. A helpdesk still being created is not in the cache
     * yet, so its first DB row is checked last. If nothing matches, this throws.
     */
    private Long getStartSeqenceValueForRange(Long range) throws Exception {
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
        CustomMap<Long, Long> sequenceDetails = null;
        Long start = null, end = null;
        for (Long helpdeskID : allocatedSequenceDetails.keySet()) {
            sequenceDetails = allocatedSequenceDetails.get(helpdeskID);
            for (Long sequence : sequenceDetails.keySet()) {
                start = sequence;
                end = sequenceDetails.get(sequence);
                if (start <= range && end >= range) {
                    return start;
                }
            }
        }
        if (isHelpDeskCreationInProcess()) {
            Row row = getStartSequenceFirstRowFromDB(creationHelpdeskId);
            start = ((Long) row.get("START_SEQUENCE"));
            end = ((Long) row.get("END_SEQUENCE"));
            if (start <= range && end >= range) {
                return start;
            }
        }
        throw new Exception("ERROR : Given range doesn't matched in any start sequence.");
    }

    /**
     * Blocks are sorted by start, and the highest start is returned. A helpdesk still being
     * created falls back to its first DB row. A null or unknown id throws.
     */
    public Long getStartSeqenceValue(Long helpdeskID) throws Exception {
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
        Map<Long, Long> sequenceDetails = null;
        List<Long> sequences = null;
        if (helpdeskID != null) {
            if (allocatedSequenceDetails.containsKey(helpdeskID)) {
                sequenceDetails = allocatedSequenceDetails.get(helpdeskID);
                sequences = new ArrayList<>(sequenceDetails.keySet());
                Collections.sort(sequences);
                return sequences.get(sequences.size() - 1); // always return latest (high) value
            } else if (isHelpDeskCreationInProcess() && helpdeskID.equals(creationHelpdeskId)) {
                return ((Long) getStartSequenceFirstRowFromDB(helpdeskID).get("START_SEQUENCE"));
            }
        }
        throw new Exception("Start sequence doesn't exists. Invalid Helpdesk ID provided. ####### HELPDESKID : " + helpdeskID + "; allocatedSequenceDetails : " + allocatedSequenceDetails);
    }

    /**
     * A batch start of zero or less never counts as reached. The result is true only when the
     * batch end passes the end of the block holding the batch start. For example, with block
     * 1..1000, an end of 1001 gives true. Any failure gives false.
     */
    protected boolean isAllocatedRangeReached(Long helpdeskID, Long currentBatchStart, Long currentBatchEnd) {
        try {
            if (currentBatchStart <= 0) {
                return false;
            }
            Long startSequence = getStartSeqenceValueForRange(currentBatchStart);
            Map<Long, Long> allowedRange = getAllowedRange(helpdeskID);
            if (!allowedRange.containsKey(startSequence)) {
                return false;
            }
            Long endSequence = allowedRange.get(startSequence);
            if (currentBatchEnd <= endSequence) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public Map<Long, Long> getAllowedRange() throws Exception {
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        // While this thread is creating a helpdesk, the new helpdesk's range is used instead of
        // the thread's current helpdesk.
        if (isHelpDeskCreationInProcess()) {
            helpdeskID = getNewHelpDeskId();
        }
        return getAllowedRange(helpdeskID);
    }

    /**
     * Returns an empty map when the helpdesk has no cached blocks and is not the one being created
     * on this thread.
     */
    public Map<Long, Long> getAllowedRange(Long helpdeskID) throws Exception {
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
        Map<Long, Long> allowedRanges = new HashMap<>();
        if (helpdeskID != null) {
            if (allocatedSequenceDetails.containsKey(helpdeskID)) {
                return allocatedSequenceDetails.get(helpdeskID);
            } else if (isHelpDeskCreationInProcess() && helpdeskID.equals(creationHelpdeskId)) {
                Row row = getStartSequenceFirstRowFromDB(helpdeskID);
                allowedRanges.put(((Long) row.get("START_SEQUENCE")), ((Long) row.get("END_SEQUENCE")));
            }
        }
        return allowedRanges;
    }

    /**
     * Returns null when no block holds range, or when the lookup fails.
     */
    public Long getHelpdeskId(Long range) {
        try {
            Long startSequence = getStartSeqenceValueForRange(range);
            CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
            for (Long helpdeskID : allocatedSequenceDetails.keySet()) {
                if (allocatedSequenceDetails.get(helpdeskID).containsKey(startSequence)) {
                    return helpdeskID;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the next start sequence allowed for the helpdesk after the block holding currentBatchStart,
     * allocating a new block when none is left.
     *
     * @param helpdeskID
     * @param currentBatchStart
     * @param name
     * @return
     */
    protected Long getNewStartSequence(Long helpdeskID, Long currentBatchStart, String name) throws Exception {
        Long startSeqValue = null;
        // With no current batch or no name, a fresh block is always allocated.
        if (currentBatchStart == null || name == null) {
            startSeqValue = addNewStartSequence(helpdeskID);
        } else {
            Long startSequence = getStartSeqenceValueForRange(currentBatchStart);
            Map<Long, Long> allowedRange = getAllowedRange(helpdeskID);
            List<Long> sequences = null;
            // If the block holding the batch start is not one of this helpdesk's blocks, that
            // block's start is returned unchanged.
            if (allowedRange.containsKey(startSequence)) {
                sequences = new ArrayList<>(allowedRange.keySet());
                Collections.sort(sequences);
                int index = sequences.indexOf(startSequence);
                // A higher block that is already allocated is reused before a new one is
                // allocated. A new block is only added after the last one.
                if (index > -1 && index < (sequences.size() - 1)) {
                    ++index;
                    startSeqValue = sequences.get(index);
                } else {
                    startSeqValue = addNewStartSequence(helpdeskID);
                }
            } else {
                startSeqValue = startSequence;
            }
        }
        return startSeqValue;
    }

    private Long addNewStartSequence(Long helpdeskID) throws Exception {
        Long startSeqValue = getAvailableRange();
        // The end is inclusive. For example, if MAX_NO_OF_ROWS_PER_HELPDESK were 1000, a start of
        // 3001 would give an end of 4000.
        Long endSeqValue = startSeqValue + (MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK - 1);
        Long currentStartSeqValue = null;
        Long currentEndSeqValue = null;

        if (!isHelpDeskCreationInProcess()) { // fetching current start sequence only for existing helpdesk.
            currentStartSeqValue = getStartSeqenceValue(helpdeskID);
            currentEndSeqValue = getAllowedRange(helpdeskID).get(currentStartSeqValue);
        }

        // a block adjacent to the current one is merged into it by extending its end sequence
        if (currentStartSeqValue != null && currentEndSeqValue != null && (startSeqValue - 1) == currentEndSeqValue) {
            // The criteria match both start and helpdesk, so only this helpdesk's row is extended.
            // For example, a current block of 1..1000 plus a new block of 1001..2000 becomes the
            // single row 1..2000. The returned start, 1001, lies inside it.
            UpdateQuery uQuery = new UpdateQueryImpl("ESMSequenceConfig");
            Criteria cri = new Criteria(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"), currentStartSeqValue, 0);
            cri = cri.and(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskID, 0);
            uQuery.setCriteria(cri);
            uQuery.setUpdateColumn("END_SEQUENCE", endSeqValue);
            PersistenceUtil.getPersistence().update(uQuery);
        } else {
            DataObject sequenceDO = PersistenceUtil.getPersistence().constructDataObject();
            Row sequenceRow = new Row("ESMSequenceConfig");
            sequenceRow.set("START_SEQUENCE", startSeqValue);
            sequenceRow.set("END_SEQUENCE", endSeqValue);
            sequenceRow.set("HELPDESKID", helpdeskID);
            sequenceDO.addRow(sequenceRow);
            PersistenceUtil.getPersistence().add(sequenceDO);
        }
        // After a migration allocation, the loaded flag is cleared and the default map is reset so
        // that helpdesk 1 owns 1..MAX_NO_OF_ROWS_PER_HELPDESK.
        if (isMigrationOperationInvoked()) {
            isESMSequencesLoadedForMigration = false;
            defaultSequenceDetails = new CustomMap<>();
            CustomMap<Long, Long> sequenceDetails = new CustomMap<>();
            sequenceDetails.add(1L, MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK);
            defaultSequenceDetails.add(defaultHelpDesk, sequenceDetails);
        }
        return startSeqValue;
    }

    protected void enableHelpDeskCreationMode(Long helpdeskId) {
        helpdeskCreationDetails.put(Thread.currentThread().getName(), helpdeskId);
    }

    protected void removeHelpDeskCreationMode() {
        helpdeskCreationDetails.remove(Thread.currentThread().getName());
    }

    protected void enableHelpDeskDeletionMode(Long helpdeskId) {
        helpdeskDeletionDetails.put(Thread.currentThread().getName(), helpdeskId);
    }

    protected void removeHelpDeskDeletionMode() {
        helpdeskDeletionDetails.remove(Thread.currentThread().getName());
    }

    public boolean isHelpDeskDeletionInProcess() {
        // The size check skips the lookup when no thread is deleting. The thread-name entry
        // decides the answer.
        return ((helpdeskDeletionDetails.size() > 0) && (helpdeskDeletionDetails.get(Thread.currentThread().getName()) != null));
    }

    protected void enableHelpDeskUpdateMode(Long helpdeskId) {
        helpdeskUpdateDetails.put(Thread.currentThread().getName(), helpdeskId);
    }

    protected void removeHelpDeskUpdateMode() {
        helpdeskUpdateDetails.remove(Thread.currentThread().getName());
    }

    public boolean isHelpDeskUpdateInProcess() {
        return ((helpdeskUpdateDetails.size() > 0) && (helpdeskUpdateDetails.get(Thread.currentThread().getName()) != null));
    }

    public Long getNewHelpDeskId() {
        return helpdeskCreationDetails.get(Thread.currentThread().getName());
    }

    public boolean isHelpDeskCreationInProcess() {
        return (helpdeskCreationDetails.size() > 0) && (helpdeskCreationDetails.get(Thread.currentThread().getName()) != null);
    }

}
