/*
 * Turns spreadsheet rows into user or org-user import input, and finds the existing user a row
 * refers to. Most choices depend on whether the MDH setup is active. getInputData starts from the
 * parent's JSON. It validates the primary email, de-duplicates secondary emails and maps a
 * view-scope label to a code. It also resolves the reporting manager and the department to ids,
 * which can reactivate or create departments and sites through the V3 API. getEntityId looks up a
 * user by login name with domain, then by email, then by login name alone. The rest shapes the
 * field list for the mapping wizard and picks entity names and paths.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In this class getAccountId returns null, so every account filter below is skipped unless a
 * subclass overrides it; the protected hooks near the end are the points a subclass can change.
 */
public class UserImportAgent extends DefaultImportAgent {

	private static final Logger LOGGER = Logger.getLogger(UserImportAgent.class.getName());

	public UserImportAgent(String module) {
		super(module);
	}

	@Override
	public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {

		// && binds tighter than ||, so this reads as (MDH and SDOrgAdmin) or (no MDH and SDAdmin);
		// an SDOrgAdmin without MDH, or an SDAdmin under MDH, is refused.
		if (MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")
				|| !MDHSettings.getInstance().isMDHSetup() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return true;
		}
		return false;
	}

	/**
	 * Only the upload operation has a path; any other operation name yields an empty string.
	 */
	@Override
	public String getReqPathForConvenienceOperation(String entity, String parentEntity, Long parentEntityId, String convenienceOperationName) {
		String reqPath = "";
		if ("upload".equals(convenienceOperationName)) {
			reqPath = (MDHSettings.getInstance().isMDHSetup() ? "orgusers" : "users") + "/upload?for=import";
		}
		return reqPath;
	}

	@Override
	public JSONArray finaliseEntitiesListForUser(JSONArray entities_to_import) {
		// Only the first element is relabelled, so the array must hold at least one object;
		// org.json's getJSONObject(0) throws on an empty array.
		if (MDHSettings.getInstance().isMDHSetup()) {
			entities_to_import.getJSONObject(0).put("entity", "orguser");
		} else {
			entities_to_import.getJSONObject(0).put("entity", "user");
		}
		return entities_to_import;
	}

	/**
	 * The parent builds the base JSON from the mapped columns; the steps below then add or
	 * override the fields that need validation or lookups.
	 */
	@Override
	public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
		JSONObject input_data = super.getInputData(parentEntityName, parentEntityId, entity, mappings, headers, rowData, reqPath);


		//the email is validated only when email_id is mapped
		if (mappings.containsKey("email_id")) {
			String importedFieldName = mappings.getProperty("email_id");
			String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
			// A mapped but blank email cell also fails this check, so such a row is rejected
			// rather than imported without an email.
			if (!isValidEmail(cellValue))
				throw new SDPAPIException("sdp.emailcheck.invalidmailjserror", 4001, "email_id");
		}
		if (mappings.containsKey("secondary_emailids")) {
			String importedFieldName = mappings.getProperty("secondary_emailids");//secondary_emailids
			String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
			// A blank cell leaves whatever the parent put under secondary_emailids; a non-blank
			// one replaces it with the de-duplicated array.
			if (!"".equals(cellValue))
				input_data.put("secondary_emailids", eliminateDuplicateMailids(cellValue));
		}
		if (mappings.containsKey("requester_allowed_to_view")) {
			String importedFieldName = mappings.getProperty("requester_allowed_to_view");//requester_allowed_to_view
			String cellValue = ImportUtil.getInstance().getCellValueFromRow(headers, importedFieldName, rowData);
			if (!"".equals(cellValue)) {
				// The label must match a getManageRole case exactly; an unknown label rejects the
				// row instead of being dropped quietly.
				Long requesterAllowedToView = getManageRole(cellValue);
				if (requesterAllowedToView != null) {
					input_data.put("requester_allowed_to_view", requesterAllowedToView);
				} else {
					throw new SDPAPIException("sdp.admin.user.requesterallowedtoview", 4001, "requester_allowed_to_view");
				}
			}
		}
		// Either column enables the lookup. Blank cells become null so getUserIdForEmailIdName
		// leaves that criterion out. With both null, or no active match, reporting_to keeps
		// whatever the parent set.
		if (mappings.containsKey("reporting_to_email") || mappings.containsKey("reporting_to")) {
			String reportingToName = mappings.containsKey("reporting_to") ? ImportUtil.getInstance().getCellValueFromRow(headers, mappings.getProperty("reporting_to"), rowData) : null;
			if (reportingToName != null && reportingToName.trim().isEmpty()) {
				reportingToName = null;
			}
			String reportingToEmail = mappings.containsKey("reporting_to_email") ? ImportUtil.getInstance().getCellValueFromRow(headers, mappings.getProperty("reporting_to_email"), rowData) : null;
			if (reportingToEmail != null && reportingToEmail.trim().isEmpty()) {
				reportingToEmail = null;
			}
			Long reportingToUserId = getUserIdForEmailIdName(reportingToEmail, reportingToName);
			if (reportingToUserId != null) {
				input_data.put("reporting_to", new JSONObject().put("id", reportingToUserId));
			}
		}

		// Called before the department lookup; the department search reads the account back from
		// input_data through getAccountId, so an account stored here can filter it.
		updateAccountToInputData(input_data, mappings);

		// A mapped site alone is enough to resolve a department, because a blank department name
		// falls back to General inside getDepartmentId.
		if (mappings.containsKey("site") || mappings.containsKey("department")) {
			String departmentName = mappings.containsKey("department") ? ImportUtil.getInstance().getCellValueFromRow(headers, mappings.getProperty("department"), rowData) : null;
			String siteName = getSiteName(mappings, headers, rowData);
			// addReferEntityIfNotExists from the client decides whether missing departments and
			// sites may be created.
			Long departmentId = getDepartmentId(departmentName, siteName, inputFromClient.getBoolean("addReferEntityIfNotExists"), getAccountId(input_data));
			if (departmentId != null) {
				input_data.put("department", new JSONObject().put("id", departmentId));
			}
		}
		return input_data;
	}

	private Boolean isValidEmail(String email) {
		Boolean toReturn = false;
		if (email != null && email.contains("@") && email.contains(".")) {
			Long atTheRateCount = email.codePoints().filter(ch -> ch == '@').count();
			if (atTheRateCount > 1) {
				return toReturn;
			}
			String subString = email.substring(email.indexOf("@"), email.length());
			if (subString.contains(".")) {
				toReturn = true;
			}
		}
		return toReturn;
	}

	/**
	 * Searches by name, then by site name (or no site when siteName is null), then by account when
	 * one is given, and takes the first hit. A deleted hit is reactivated; if that update fails,
	 * null is returned and the row gets no department.
	 */
	private Long getDepartmentId(String deptName, String siteName, boolean addReferEntity, Long accountId) throws Exception {
		Long deptId = null, siteId = null;
		// A missing or empty name means the General department. A row that maps only site S
		// therefore looks up General under site S.
		deptName = deptName != null && !deptName.isEmpty() ? deptName : "General";
		JSONObject searchCriteria = new JSONObject();
		JSONArray childrenCriteria = new JSONArray();
		searchCriteria.put("field", "name");
		searchCriteria.put("condition", "is");
		searchCriteria.put("value", deptName);
		searchCriteria.put("logical_operator", "and");
		if (siteName != null) {
			childrenCriteria.put(new JSONObject().put("field", "site.name").put("condition", "is").put("value", siteName).put("logical_operator", "and"));
		} else {
			childrenCriteria.put(new JSONObject().put("field", "site").put("condition", "is").put("value", JSONObject.NULL).put("logical_operator", "and"));
		}
		if (accountId != null) {
			childrenCriteria.put(new JSONObject().put("field", "account").put("condition", "is").put("value", accountId).put("logical_operator", "and"));
		}
		searchCriteria.put("children", childrenCriteria);
		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteria);
		listInfo.put("fields_required", new JSONArray().put("id").put("deleted"));

		APIRequest department = SDPAPIUtil.invokeListAPICall("department", new JSONObject().put("list_info", listInfo), null,
				null, null, ServiceDeskUtil.getInstance().getUserId(), false,
				false, null, null, null, Boolean.FALSE);


		if (SDPAPIUtil.isAPICallSuccessfull(department)) {
			if (((JSONObject[]) department.result.er.getData()).length > 0) {
				deptId = ((JSONObject[]) department.result.er.getData())[0].getLong("id");
				Boolean isInactiveDepartment = ((JSONObject[]) department.result.er.getData())[0].getBoolean("deleted");
				if (isInactiveDepartment) {
					JSONObject inputJSONForUpdate = new JSONObject();
					inputJSONForUpdate.put("deleted", false);
					APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("department", deptId, null, inputJSONForUpdate, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, true, true);
					if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
						return null;
					}
				}
			}
		}

		// When nothing matched and creation is allowed, the site is resolved first (and created if
		// absent). The department is then searched again by site id before a new one is added.
		if (deptId == null && addReferEntity) {
			siteId = getSiteId(siteName, accountId);
			if ((deptName == null) || (deptName != null && "".equals(deptName))) {
				deptName = "General";
			}
			// This second search keys on site id and has no account filter, so it can find and
			// reuse a department that the first, name-based search missed.
			deptId = updateAndGetDepartmentId(deptName, siteId);
			if (deptId == null) {
				JSONObject inputJSONForAdd = new JSONObject();
				inputJSONForAdd.put("name", deptName);
				inputJSONForAdd.put("description", "Department created from user import");
				if (siteId != null) {
					inputJSONForAdd.put("site", new JSONObject().put("id", siteId));
				}
				APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("department", null, inputJSONForAdd,
						ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, true, true);
				// If the add call fails, deptId stays null and the row is imported with no
				// department.
				JSONObject response = apiRequest.result.getResultJSON(EntityOperation.ADD);
				if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
					deptId = response.getJSONObject("department").optLong("id");
				}
			}
		} else if (deptId == null && !addReferEntity && ServiceDeskUtil.isMSPLicense()) { //throw error only in MSP
			// Without creation rights, a missing department is an error only under an MSP license;
			// otherwise null is returned and no department is set.
			throw new SDPAPIException("sdp.msp.dept.site.not.exist", 4001);
		}
		return deptId;
	}

	/**
	 * Does the same lookup and reactivation as getDepartmentId, but keyed on site id instead of
	 * site name and with no account filter. Returns null when nothing matches or when reactivation
	 * fails.
	 */
	private Long updateAndGetDepartmentId(String deptName, Long siteId) throws Exception {
		Long deptId = null;
		JSONObject searchCriteria = new JSONObject();
		searchCriteria.put("field", "name");
		searchCriteria.put("condition", "is");
		searchCriteria.put("value", deptName);
		searchCriteria.put("logical_operator", "and");
		if (siteId != null)
			searchCriteria.put("children", new JSONArray().put(new JSONObject().put("field", "site.id").put("condition", "is").put("value", siteId).put("logical_operator", "and")));
		else
			searchCriteria.put("children", new JSONArray().put(new JSONObject().put("field", "site").put("condition", "is").put("value", JSONObject.NULL).put("logical_operator", "and")));

		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria", searchCriteria);
		listInfo.put("fields_required", new JSONArray().put("id").put("deleted"));

		APIRequest department = SDPAPIUtil.invokeListAPICall("department", new JSONObject().put("list_info", listInfo), null,
				null, null, ServiceDeskUtil.getInstance().getUserId(), false,
				false, null, null, null, Boolean.FALSE);


		if (SDPAPIUtil.isAPICallSuccessfull(department)) {
			if (((JSONObject[]) department.result.er.getData()).length > 0) {
				deptId = ((JSONObject[]) department.result.er.getData())[0].getLong("id");
				Boolean isInactiveDepartment = ((JSONObject[]) department.result.er.getData())[0].getBoolean("deleted");
				if (isInactiveDepartment) {
					JSONObject inputJSONForUpdate = new JSONObject();
					inputJSONForUpdate.put("deleted", false);
					APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("department", deptId, null, inputJSONForUpdate, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, true, true);
					if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
						return null;
					}
				}
			}
		}
		return deptId;
	}

	/**
	 * A null site name returns null, and the department is then created with no site. Otherwise it
	 * finds the first site with that name, within the account when one is given, and creates the
	 * site when none exists.
	 */
	private Long getSiteId(String siteName, Long accountId) throws Exception {
		Long siteId = null;
		if (siteName != null) {
			JSONObject searchCriteria = new JSONObject();
			searchCriteria.put("field", "name");
			searchCriteria.put("condition", "is");
			searchCriteria.put("value", siteName);
			searchCriteria.put("logical_operator", "and");
			if (accountId != null) {
				searchCriteria.put("children", new JSONArray().put(new JSONObject().put("field", "account").put("condition", "is").put("value", accountId).put("logical_operator", "and")));
			}
			JSONObject listInfo = new JSONObject();
			listInfo.put("search_criteria", searchCriteria);
			listInfo.put("fields_required", new JSONArray().put("id"));

			APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("site", new JSONObject().put("list_info", listInfo), null,
					null, null, ServiceDeskUtil.getInstance().getUserId(), false,
					false, null, null, null, Boolean.FALSE);

			if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
				if (((JSONObject[]) apiRequest.result.er.getData()).length > 0) {
					siteId = ((JSONObject[]) apiRequest.result.er.getData())[0].getLong("id");
				}
			}

			if (siteId == null) {
				siteId = addSite(siteName, accountId);
			}
		}
		return siteId;
	}

	/**
	 * Adds a site, linked to the account when one is given, and returns its id, or null when the
	 * add call fails.
	 */
	private Long addSite(String siteName, Long accountId) throws Exception {
		Long siteId = null;
		JSONObject inputData = new JSONObject();
		inputData.put("name", siteName);
		inputData.put("description", "Site created from user import");
		if (accountId != null) {
			inputData.put("account", new JSONObject().put("id", accountId));
		}
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("site", null, inputData,
				ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, true, true, true);
		JSONObject response = apiRequest.result.getResultJSON(EntityOperation.ADD);
		if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			siteId = response.getJSONObject("site").optLong("id");
		}
		return siteId;
	}

	/**
	 * Only ACTIVE users match. The email may hit the primary or any secondary address, and name
	 * and email must both match when both are given; the first row wins. With both null, no user
	 * matches and null is returned.
	 */
	private Long getUserIdForEmailIdName(String emailId, String first_name) throws Exception {
		Long toReturnId = null;
		if (emailId == null && first_name == null) return null;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		// AaaUser is joined to SDUser for the status, to the contact info for the primary email,
		// and to RequesterEMailIDs for secondary addresses.
		selectQuery.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
		selectQuery.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
		selectQuery.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));
		selectQuery.addJoin(new Join("AaaUser", "RequesterEMailIDs", new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
		if (first_name != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), first_name, 0, false));

		}
		// The two email columns are OR-ed inside their own group, so the status and name
		// conditions still apply to both.
		if (emailId != null) {
			Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, 0, false);
			emailCriteria = emailCriteria.or(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), emailId, 0, false));
			criteria = criteria.and(emailCriteria);
		}
		selectQuery.setCriteria(criteria);
		DataObject dObj = DataAccessUtil.getInstance().get(selectQuery);
		// With several matches, for example two active users sharing a first name, only the first
		// row's id is used.
		if (dObj != null && dObj.containsTable("AaaUser")) {
			Row row = dObj.getFirstRow("AaaUser");
			toReturnId = (Long) row.get("USER_ID");
		}
		return toReturnId;
	}

	private JSONArray eliminateDuplicateMailids(String secMailIds) {

		HashSet<String> mailIds = new HashSet<String>();
		String[] secMailIdsArray = secMailIds.split(",");
		for (String mailId : secMailIdsArray) {
			mailIds.add(mailId.trim());
		}
		return new JSONArray(mailIds);
	}

	/**
	 * Maps the exact, case-sensitive wizard label to its stored code. Any other text returns null,
	 * which getInputData turns into an error.
	 */
	protected Long getManageRole(String role) throws SDPAPIException {
		switch (role) {
			case "Only their own requests"://No i18n
				return 0L;
			case "All their Department requests"://No i18n
				return 1L;
			case "All their Site requests"://No i18n
				return 2L;
			case "All requests"://No i18n
				return 4L;
			default://No i18n
				return null;
		}
	}

	/**
	 * Tries three lookups in order and stops at the first id found: login name with the row's
	 * domain, then primary email, then login name with no domain. Returns null when all three
	 * miss.
	 */
	@Override
	public Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId) {
		Long userId = null;
		Long accountID = getAccountId(inputJSON);
		// login_name may be absent when only the email column is mapped; the login-name lookups are then skipped.
		String loginName = inputJSON.has("login_name") ? inputJSON.getString("login_name") : null;

        // The current AI-agent flag is saved here so that both finally blocks can restore it after
        // the login lookups force it on.
        boolean isAiAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
		try {
            // The domain id is turned into its name because the login lookup takes names; an
            // absent or JSON-null domain gives a null name.
            Long domainId = inputJSON.has("domain") && !inputJSON.isNull("domain") ? inputJSON.getJSONObject("domain").getLong("id") : null;
            String domainName = domainId != null ? SDPAPIUtil.getRefEntityPartialData(Entity.getByName("domain"), domainId).getString("name") : null;
            MDHThreadLocal.setAIAgentEnabled(true);
            if (loginName != null) {
                userId = getUserId(loginName, domainName, accountID);
            }
        } catch (SDPAPIException e) {
            // An SDPAPIException aborts the row as an unchecked exception. Any other failure is
            // only logged, and the email lookup still runs.
            throw new RuntimeException(e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while fetching user id ", e);
            e.printStackTrace();
		} finally {
            MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
        }

		if(userId == null) {
			// An absent or blank email skips straight to the login lookup without a domain.
			String emailAddress = inputJSON.has("email_id") ? inputJSON.getString("email_id") : null;

			try {
				if(emailAddress != null && !emailAddress.trim().isEmpty()) {
					userId = getUserId(emailAddress, accountID);
				}

                if(userId == null && loginName != null) {
                    // The flag is set again here because the first finally block has already
                    // restored it.
                    MDHThreadLocal.setAIAgentEnabled(true);
                    userId = com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getUserIdForUserDomainNames(loginName, null, accountID);
                }
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while fetching user id ", e);
			} finally {
                MDHThreadLocal.setAIAgentEnabled(isAiAgentEnabled);
            }
		}
		return userId;
	}

	public Long getAccountId(JSONObject inputJson) {
		return null;
	}

	/**
	 * Takes the first AaaUser row matched by getUserSelectQuery and returns null when no row
	 * matches.
	 */
	private Long getUserId(String emailId, Long accID) throws Exception {
		Long userId = null;
		SelectQueryImpl sql = getUserSelectQuery(emailId, accID);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj.containsTable("AaaUser")) {
			Row aaaUserRow = dObj.getFirstRow("AaaUser");
			userId = (Long) aaaUserRow.get("USER_ID");
		}
		return userId;
	}

	/**
	 * Unlike getUserIdForEmailIdName, this matches only the primary contact email and applies no
	 * status filter. Under an MSP license with an account, the user must also be in a department
	 * whose site maps to that account.
	 */
	private SelectQueryImpl getUserSelectQuery(String emailId, Long accID) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		sql.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
		sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1));

		Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, 0, false);
		if (ServiceDeskUtil.isMSPLicense() && accID != null) {
			sql.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
			sql.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 2));
			sql.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
			emailCriteria = emailCriteria.and(new Criteria(new Column("AccountSiteMapping", "ACCOUNTID"), accID, 0));
		}
		sql.setCriteria(emailCriteria);
		sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
		return sql;
	}

	@Override
	public JSONObject getModuleFieldForImport(String entityName, String parentEntity, Long parentEntityId) {
		// Mandatory fields are removed from the general set first, so each field appears in only
		// one of moduleFields or mandatoryFields.
		JSONObject fields = getFields(entityName, parentEntity, parentEntityId);
		JSONObject mandatoryFields = getMandatoryFieldsFromInput(fields, entityName);
		Iterator<String> mandatoryFieldsItr = mandatoryFields.keys();
		while (mandatoryFieldsItr.hasNext()) {
			fields.remove(mandatoryFieldsItr.next());
		}
		JSONObject moduleFieldsCategoryWise = getFieldsCategoryWise(fields);
		JSONObject mandatoryFieldsCategoryWise = getFieldsCategoryWise(mandatoryFields);
		List<Field> udfHolderList = EntityFields.getUDFHolderFields(Entity.getByName(entityName));
		JSONObject udfFieldsTypeWise = new JSONObject();
		// Each UDF holder's nested fields are grouped by type into one shared object. A holder
		// missing from fields throws and fails the whole call.
		for (Field udfHolder : udfHolderList) {
			if (udfHolder != null) {
				try {
					JSONObject udfFields = fields.getJSONObject(udfHolder.getName()).getJSONObject("fields");
					fields.remove(udfHolder.getName());
					udfFieldsTypeWise = getFieldsTypeWise(udfFields, entityName, "udf_fields", udfFieldsTypeWise);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		JSONObject toReturn = new JSONObject();
		toReturn.put("moduleFields", moduleFieldsCategoryWise);
		toReturn.put("mandatoryFields", mandatoryFieldsCategoryWise);
		toReturn.put("udf_fields", udfFieldsTypeWise);
		return toReturn;
	}

	/**
	 * Groups fields under the name getFieldCategory gives them; for example, email_id and phone
	 * both land under contactInfo. Fields with no category are left out.
	 */
	private JSONObject getFieldsCategoryWise(JSONObject fields) {
		JSONObject fieldsCategoryWise = new JSONObject();
		Iterator<String> fieldKeys = fields.keys();
		while (fieldKeys.hasNext()) {
			String fieldName = fieldKeys.next();
			JSONObject field = fields.getJSONObject(fieldName);
			String fieldCategory = getFieldCategory(fieldName);
			if (fieldCategory != null) {
				JSONObject jsonObj = null;
				if (fieldsCategoryWise.optJSONObject(fieldCategory) == null) {
					jsonObj = new JSONObject();
				} else {
					jsonObj = fieldsCategoryWise.getJSONObject(fieldCategory);
				}
				jsonObj.put(fieldName, field);
				fieldsCategoryWise.put(fieldCategory, jsonObj);
			}
		}
		return fieldsCategoryWise;
	}

	/**
	 * Protected, so a subclass can add or move fields; a null result keeps the field out of the
	 * category lists.
	 */
	protected String getFieldCategory(String fieldName) {
		String fieldCategory = null;
		switch (fieldName) {
			case "name"://No i18n
			case "first_name"://No i18n
			case "middle_name"://No i18n
			case "last_name"://No i18n
			case "employee_id"://No i18n
			case "description"://No i18n
			case "is_vipuser"://No i18n
			case "requester_allowed_to_view"://No i18n
				fieldCategory = "personalDetails";//No i18n
				break;
			case "email_id"://No i18n
			case "phone"://No i18n
			case "mobile"://No i18n
			case "sms_mail_id"://No i18n
			case "secondary_emailids"://No i18n
				fieldCategory = "contactInfo";//No i18n
				break;
			case "department"://No i18n
			case "jobtitle"://No i18n
			case "reporting_to"://No i18n
			case "reporting_to_email"://No i18n
			case "site":
				fieldCategory = "departmentDetails";
				break;
			case "login_name"://No i18n
			case "password"://No i18n
			case "domain"://No i18n
				fieldCategory = "selfservice";//No i18n
				break;
			default:
				break;
		}
		return fieldCategory;
	}

	@Override
	public String getMappingUrl() {
		return "/import/UserMapFields.jsp";
	}

	/**
	 * Returns the entity name for the upload, orguser under MDH and user otherwise, rather than a
	 * path.
	 */
	@Override
	public String getUrlToUploadFile(String module, String entity) {
		return MDHSettings.getInstance().isMDHSetup() ? "orguser" : "user";
	}

	@Override
	public Boolean isRetrospectiveImport() {
		return true;
	}


	/**
	 * Pick-list UDF values go into the input as the raw cell text. Null cells and all other fields
	 * use the parent's conversion.
	 */
	@Override
	public void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field, String reqPath) throws Exception {
		if (cellValue != null && field.getName().contains("udf_pick"))
			inputJSON.put(field.getName(), cellValue);
		else
			super.constructInputJsonFromMappings(inputJSON, cellValue, field, reqPath);
	}

    /**
     * Empty in this class; getInputData calls it after the reporting-manager step and before the
     * department lookup.
     */
    protected void updateAccountToInputData(JSONObject inputData, Properties mapping) {
    }

    /**
     * Returns the site cell when site is mapped, and null otherwise; getDepartmentId treats null
     * as a department with no site.
     */
    protected String getSiteName(Properties mappings, Vector headers, Vector rowData) {
        return mappings.containsKey("site") ? ImportUtil.getInstance().getCellValueFromRow(headers, mappings.getProperty("site"), rowData) : null;
    }

    /**
     * Looks up a user by login name, scoped by domain name and account; getEntityId calls it with
     * the AI-agent flag forced on.
     */
    protected Long getUserId(String loginName, String domainName, Long accountId) throws Exception {
        return com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getUserIdForUserDomainNames(loginName, domainName, accountId);
    }
}
