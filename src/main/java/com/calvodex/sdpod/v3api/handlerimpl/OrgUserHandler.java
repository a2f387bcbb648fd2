package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

/**
 * The handler of orguser, the users of the whole organisation (all portals). Its convenience
 * operation associate_owners (MDHFactory, when a portal is created or its owners are updated) makes
 * the given users the owners of a portal: input {"associate_owners": {"helpdeskid", "owners": [{"id"}],
 * "is_new_helpdesk", "status", "license_details"}}; the portal's HelpDeskOwners rows become the given
 * users, and an owner not yet in the portal joins it as an active user and technician. An owner who is
 * not an org user fails the operation. The users and the portal are reached across all portals, not
 * through the current portal's scoping.
 */
public class OrgUserHandler extends DefaultEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(OrgUserHandler.class.getName());

    public OrgUserHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        if (!"associate_owners".equals(apiRequest.convenienceOperationName)) {
            return super.handleOperation(apiRequest);
        }
        if (!isAuthorized(null, getRolesFor("associate_owners"), null, apiRequest)) {
            throw new SDPAPIException(4002);
        }
        JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject("associate_owners");
        if (input == null || !input.has("helpdeskid")) {
            throw new SDPAPIException(4012, "helpdeskid");
        }
        Long helpdeskId = input.getLong("helpdeskid");
        JSONArray owners = input.optJSONArray("owners");
        if (owners == null || owners.isEmpty()) {
            throw new SDPAPIException(4012, "owners");
        }
        List<Long> ownerIds = new ArrayList<Long>();
        for (int i = 0; i < owners.length(); i++) {
            Long userId = owners.getJSONObject(i).getLong("id");
            if (!ownerIds.contains(userId)) {
                ownerIds.add(userId);
            }
        }
        Persistence persistence = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION;
        DataObject users = persistence.get("SDUser",
                new Criteria(Column.getColumn("SDUser", "USERID"), ownerIds.toArray(new Long[0]), 8));
        for (Long userId : ownerIds) {
            if (users.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)) == null) {
                throw new SDPAPIException(4001, "owners");
            }
        }

        Criteria portalCriteria = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId, 0);
        DataObject existing = persistence.get("HelpDeskOwners", portalCriteria);
        List<Long> existingIds = new ArrayList<Long>();
        Iterator<?> rows = existing.getRows("HelpDeskOwners");
        while (rows.hasNext()) {
            existingIds.add((Long) ((Row) rows.next()).get("OWNEDBY"));
        }
        List<Long> removed = new ArrayList<Long>(existingIds);
        removed.removeAll(ownerIds);
        if (!removed.isEmpty()) {
            persistence.delete(portalCriteria.and(new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"),
                    removed.toArray(new Long[0]), 8)));
        }
        DataObject added = persistence.constructDataObject();
        for (Long userId : ownerIds) {
            if (!existingIds.contains(userId)) {
                Row row = new Row("HelpDeskOwners");
                row.set("HELPDESKID", helpdeskId);
                row.set("OWNEDBY", userId);
                added.addRow(row);
            }
            // An owner works in his portal as one of its technicians (an active portal user with a technician row).
            if (!persistence.get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0)
                    .and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0))).containsTable("PortalUsers")) {
                Row portalUser = new Row("PortalUsers");
                portalUser.set("USERID", userId);
                portalUser.set("HELPDESKID", helpdeskId);
                portalUser.set("STATUS", "ACTIVE");
                added.addRow(portalUser);
                Row technician = new Row("PortalTechnicians");
                technician.set("ID", portalUser.get("ID"));
                technician.set("USERID", userId);
                technician.set("HELPDESKID", helpdeskId);
                added.addRow(technician);
            }
        }
        if (!added.isEmpty()) {
            persistence.add(added);
        }
        LOGGER.log(Level.FINE, "Owners of helpdesk {0}: {1}", new Object[]{helpdeskId, ownerIds});
        for (Long userId : ownerIds) {
            apiRequest.er.addMessages(new EntityMessages(userId));
        }
        return new APIResult(apiRequest.er);
    }
}
