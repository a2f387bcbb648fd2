/*
 * Serves the scheduled_report entity while limiting access to ReportScheduleTask rows by their
 * OWNERID. Listing, single-record queries and authorization each compare OWNERID with the current
 * user's id, and let the SDAdmin or ReportConfigAdmin roles reach other users' tasks. isAuthorized
 * relies on isOwnerCheckPassed, which reads the owner through fetchOwnerId, before falling back to
 * the parent class's role check. On save, convertToDO adds a ScheduleSiteMapping row when an MSP
 * license is in use.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduledReportAPIHandler extends DefaultEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(ScheduledReportAPIHandler.class.getName());

    public ScheduledReportAPIHandler(Entity entity){
        super(entity);
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) {
        String filterBy = input.getFilterBy();
        Criteria crit = null;
        try {
            // Starts from an owner-only filter, so a list without filter_by, or with any filter
            // name other than "all", returns only the current user's tasks.
            crit = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
            if (filterBy != null) {
                JSONObject filterByObj = new JSONObject(input.getFilterBy());
                String filterName = filterByObj.getString("name");
                // Dropping the criterion removes the owner limit entirely. Both the "all" name and
                // one of the two admin roles are needed, so a plain user asking for "all" still
                // sees only their own tasks.
                if ("all".equals(filterName) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin"))) {
                    crit = null;
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return crit;
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Only single-record calls on scheduled_report go through the owner check. List calls,
        // convenience operations and requests whose policy skips authorization go straight to the
        // parent check.
        if (apiRequest != null && apiRequest.entityId != null && apiRequest.convenienceOperationName == null
                && !apiRequest.requestPolicy.skipAuthorization && "scheduled_report".equals(apiRequest.entity.getName())) {
            EntityOperation op = apiRequest.operation;
            // A failed owner check denies at once. A passed one still has to satisfy the parent's
            // role check, so ownership never widens the access those roles grant.
            if ((op == EntityOperation.GET || op == EntityOperation.UPDATE || op == EntityOperation.DELETE)
                    && !isOwnerCheckPassed(apiRequest.entityId, op)) {
                return false;
            }
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    // Restrict the scheduled_report query to records owned by the current
    // user unless the caller holds SDAdmin or ReportConfigAdmin. Skipped when
    // the current request policy sets skipAuthorization.
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery query = super.getSelectQueryForEntityGet(id);
        APIRequest currentReq = APIContext.getAPIRequest();
        boolean skipAuth = currentReq != null && currentReq.requestPolicy != null
                && currentReq.requestPolicy.skipAuthorization;
        if (!skipAuth && !isPrivilegedViewer()) {
            Criteria ownerCri = new Criteria(Column.getColumn("ReportScheduleTask", "OWNERID"),
                    ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
            Criteria orig = query.getCriteria();
            // ANDing keeps the id criterion built by the parent, so a non-owner's query matches no
            // row rather than someone else's record.
            query.setCriteria(orig == null ? ownerCri : orig.and(ownerCri));
        }
        return query;
    }

    private boolean isPrivilegedViewer() throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
                || ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin");
    }

    /**
     * Decides GET, UPDATE and DELETE access in order: owner first, then SDAdmin, then
     * ReportConfigAdmin for anything but UPDATE. For example, a ReportConfigAdmin who does not own
     * task 42 may read or delete it but not update it. A missing row or any lookup exception
     * returns false, so errors deny access.
     */
    private boolean isOwnerCheckPassed(Long taskId, EntityOperation op) {
        try {
            Long rowOwnerId = fetchOwnerId(taskId);
            if (rowOwnerId == null) {
                return false;
            }
            Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
            boolean isOwner = rowOwnerId.equals(currentUserId);
            if (isOwner) {
                return true;
            }
            boolean isSDAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
            if (isSDAdmin) {
                return true; // SDAdmin has full access.
            }
            if (op == EntityOperation.UPDATE) {
                return false;
            }
            return ServiceDeskUtil.getInstance().isUserContainsRole("ReportConfigAdmin");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to load OWNERID for scheduled_report id " + taskId, e);
            return false;
        }
    }

    /**
     * Returns null for a null id or when no ReportScheduleTask row matches the TASKID. Otherwise
     * it returns the OWNERID of the first matching row.
     */
    private Long fetchOwnerId(Long taskId) throws Exception {
        if (taskId == null) {
            return null;
        }
        Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "TASKID"), taskId, QueryConstants.EQUAL);
        DataObject dObj = ResourcesUtil.getInstance().get("ReportScheduleTask", cri);
        if (dObj == null || dObj.isEmpty()) {
            return null;
        }
        java.util.Iterator<?> it = dObj.getRows("ReportScheduleTask");
        if (!it.hasNext()) {
            return null;
        }
        Row row = (Row) it.next();
        return (Long) row.get("OWNERID");
    }

    public boolean isSubReqErrorMsgNeeded() {
        return true;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dataObject = super.convertToDO(apiRequest);
        // Under an MSP license the DataObject gets a ScheduleSiteMapping row keyed by the task's
        // TASKID, unless it already holds that table. Only TASKID is set on the new row.
        if(ServiceDeskUtil.isMSPLicense() && !dataObject.containsTable("ScheduleSiteMapping")){
            Row row = new Row("ScheduleSiteMapping");
            row.set("TASKID", dataObject.getValue("ReportScheduleTask", "TASKID", (Criteria) null));
            dataObject.addRow(row);
        }
        return dataObject;
    }


}
