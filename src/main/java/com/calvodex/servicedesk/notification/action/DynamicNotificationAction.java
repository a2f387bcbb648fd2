/*
 * Works out where a clicked notification should send the user and marks that notification read. It
 * reads the notification type, module id and notification id from the request, and the
 * notification is marked read for the current user. A lookup row for the type supplies a URL key
 * and a common-notification flag. The key is filled in through the resource bundle or swapped for
 * a fixed path depending on the type. For non-common notifications whose module belongs to another
 * helpdesk, the user's default helpdesk is switched and a PORTALID cookie is set. Some types then
 * override the path, and iframe parameters are appended before a forward is returned.
 */
package com.calvodex.servicedesk.notification.action;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DynamicNotificationAction {

	private static Logger logger = Logger.getLogger(DynamicNotificationAction.class.getName());

	public ActionForward redirectModuleUrl(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String notifyType = request.getParameter("notifyType");
		// A missing or non-numeric moduleId or dynamicNotifId makes the Long constructor throw
		// NumberFormatException before any work is done.
		Long moduleId = new Long(request.getParameter("moduleId"));
		Long dynamicNotifId = new Long(request.getParameter("dynamicNotifId"));

		Long helpdeskid = null;
		
		Boolean openInIframe = false;
		// isIframeSupported becomes true only when the request sends openInIframe=true and the
		// type appears in this array.
		String[] iframeNotifTypes = { "req-assign","notes-add","req-reply","req-edit","req-share","request-notes-mention","task-assign","task-comment-mention","task-comment-reply","prob-note-mention"
				,"req-requesting-cancel","req-cancelled" };

		if (ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_SLA_BELL_AND_MOBILE_NOTIFICATION_FEATURE_ENABLED) {
			// The array is copied into an ArrayList because the list from Arrays.asList cannot
			// grow.
			List<String> iframeNotifTypesList = new ArrayList<>(Arrays.asList(iframeNotifTypes));
			iframeNotifTypesList.add("req-escalation");
			iframeNotifTypesList.add("req-escalation-1");
			iframeNotifTypesList.add("req-escalation-2");
			iframeNotifTypesList.add("req-escalation-3");
			iframeNotifTypesList.add("req-escalation-4");
			iframeNotifTypesList.add("req-escalation-fr");
			iframeNotifTypes = iframeNotifTypesList.toArray(new String[0]);	
		}
		Boolean isIframeSupported = false;


		if (request.getParameter("helpdeskid") != null) {
			helpdeskid = new Long(request.getParameter("helpdeskid"));
		}
		if (request.getParameter("openInIframe") != null) {
			openInIframe = Boolean.valueOf(request.getParameter("openInIframe"));
			if (openInIframe) {
				// Search order does not affect the result; the loop stops at the first match.
				for (int i = iframeNotifTypes.length - 1; i > -1; i--) {
					if (iframeNotifTypes[i].equals(notifyType)) {
						isIframeSupported = true;
						break;
					}
				}
			}
		}
		String path = null;
		// This stays false unless the lookup row sets it, and false lets the helpdesk-switch check
		// below run.
		boolean isCommonNotification = Boolean.FALSE;
		try {
			Long userID = ServiceDeskUtil.getInstance().getUserId();
			if (dynamicNotifId != null && userID != null) {
				TechnicianSpaceUtil tsUtil = TechnicianSpaceUtil.getInstance();
				// The notification is marked read before the URL lookup, so it stays read even if
				// a later step throws.
				tsUtil.markNotificationAsRead(dynamicNotifId, userID);
				Row rowObj = tsUtil.getRedirectUrlForNotification(notifyType);
				path = (String) rowObj.get("MESSAGE_URL_KEY");
				// The value is compared as text, so any stored value whose string form is "true"
				// in any letter case counts as common.
				isCommonNotification = Boolean.valueOf(rowObj.get("ISCOMMONNOTIFICATION").toString());
				SDResourceBundle bnd = new SDResourceBundle(request);
				if("tech-count".equals(notifyType) || "azure-tech-count".equals(notifyType)) {
					// The bundle message for these types takes the module id as argument 0 and the
					// helpdesk id as argument 1.
					path = bnd.getString(path, new Object[]{moduleId.toString(), helpdeskid.toString()});
				}else if("req-count".equals(notifyType) && MDHSettings.getInstance().isMDHSetup()) {
					path = "/ESM.do?type=users&viewType=list&changeTo=addeletedusers";
				}else if("azure-req-count".equals(notifyType) && MDHSettings.getInstance().isMDHSetup()) {
					path = "/ESM.do?type=users&viewType=list&changeTo=azuredeletedusers";
				}else if("network-path-down".equals(notifyType)) {
					path = MDHSettings.getInstance().isMDHSetup() ? "/ESM.do?type=attachmentSettings": "/app#/admin/attachment-settings";
				} else if("secondary-server-down".equals(notifyType) || "cache-server-down".equals(notifyType)){
					path = MDHSettings.getInstance().isMDHSetup() ? "/ESM.do?type=loadbalancer" : "/app#/admin/loadbalancer";
				}else {
					// All remaining types fill the message with the module id as its only
					// argument.
					path = bnd.getString(path, new Object[] { moduleId.toString() });
					if ("req-approval".equals(notifyType)) {
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						Long approvalId = sdpBridge.getApprovalIdForUser(moduleId);
						if (approvalId != null) {
							path += "&approval_id=" + approvalId;
						}
						// PORTALID is the helpdesk that owns the module, not the one currently
						// active.
						path += "&PORTALID=" + MDHSettings.getInstance().getHelpdeskId(moduleId);
					} else if("PR-approval".equals(notifyType)){
						path += "&approval_id=" + tsUtil.getApprovalIdForUser(moduleId) + "&PORTALID=" + MDHSettings.getInstance().getHelpdeskId(moduleId);
					}
				}
			}

		} catch (Exception exp) {
			// Failures are logged. If path was never set, the exception reaches the caller.
			logger.log(Level.SEVERE, "Unable to resolve redirect for notification type " + notifyType, exp);
			// A non-null path here means the failure came after the path was built, so that
			// partial path is still used.
			if (path == null) {
				throw exp;
			}
		}

		if (path != null) {
			if(!isCommonNotification) {
				Long modId = moduleId.longValue();
				// Objects.equals also treats two null helpdesk ids as equal, which skips the
				// switch.
				Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
				Long helpdeskID = MDHSettings.getInstance().getHelpdeskId(modId);
				if (!Objects.equals(currentHelpdeskID, helpdeskID)) {
					boolean isPortalSwitched = MDHSettings.getInstance().updateUserDefaultHelpdesk(request,
							AuthUtil.getUserCredential().getUserId(), helpdeskID);
					if (isPortalSwitched) {
						// Set PORTALID Cookie
						Cookie cookie = new Cookie("PORTALID", helpdeskID.toString());
						cookie.setPath("/");
						// A max age of -1 makes this a session cookie that is not kept after the
						// browser closes.
						cookie.setMaxAge(-1);
						response.addCookie(cookie);
					}
				}
			}
			// These overrides run after the helpdesk switch and replace the looked-up path
			// entirely.
			if ("task-assign".equals(notifyType) || "task-comment-mention".equals(notifyType) || "task-comment-reply".equals(notifyType)) {
				path = "/ui/tasks?mode=detail&from=notification&taskId=" + moduleId;
			}

			if("prob-note-mention".equals(notifyType)) {
			    path = "/ui/print?entity_id="+moduleId+"&module=problem";
            }
            if("platformai-insufficient-quota".equalsIgnoreCase(notifyType)){
                path = "https://platform.openai.com/settings/organization/billing/overview";
            }
			if(isIframeSupported) {
				// For example, "/ui/tasks?mode=detail&from=notification&taskId=5" gains
				// "&externalframe=true&previewSlider=true&noheader=true".
				path = path + "&externalframe=true&previewSlider=true&noheader=true";
			}

			ActionForward af = new ActionForward(path, true);
			return af;
		}
		// This is reached only when no path was set, for example when there is no current user id.
		return null;

	}

}
