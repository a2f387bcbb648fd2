/*
 * Gathers mail-related helpers for a service desk. It builds the host list used for custom trust
 * store checks from the configured mail server rows, and reports which trust store modules are
 * enabled. It writes technician-space notifications, one notification row plus one user row per
 * admin, and refreshes the notification cache. It manages the one-off email debug schedule when
 * debug settings change, and produces sample email-command text for each portal. Most methods
 * catch and log failures and return a default, so callers get a value back rather than an
 * exception.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.EMailDefForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.graph.GraphUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailUtilities {

    private static Logger logger = Logger.getLogger(MailUtilities.class.getName());



    /**
     * Builds a JSON array of host entries, with host, port and TLS flags, for trust store
     * verification; entries from getURLsForOauth come first when OAuth details are given. For ews
     * and graph the host is the full endpoint URL with port -1 and do_https set. For other options
     * it is the server hostname with its configured port. Plain-text connections that are neither
     * secure protocols nor StartTLS add no entry.
     */
    private JSONArray getURLsForTrustStore(String mailConfig, String mailOption, Properties oauthDetails) throws Exception {
        JSONArray hostsArray = new JSONArray();
        if (oauthDetails != null) {
            hostsArray = getURLsForOauth(mailConfig, mailOption, oauthDetails);
        }

        Row mailRow = getMailServerRow("incoming".equals(mailConfig), mailOption, oauthDetails != null ? MailAuthType.OAUTH : MailAuthType.BASIC);

        if (!"ews".equals(mailOption) && !"graph".equals(mailOption)) {
            // Port, protocol and TLS flag are all read from the single MailPortDetails row whose
            // PORTID matches the server row's.
            DataObject portDO = MailUtilities.getInstance().getMailPortDetails();
            Criteria portCriteria = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), mailRow.getLong("PORTID"), 0);
            int port = Integer.parseInt(portDO.getValue("MailPortDetails", "PORT", portCriteria).toString());
            String protocol = portDO.getValue("MailPortDetails", "EMAILTYPE", portCriteria).toString();
            boolean isTLS = Boolean.parseBoolean(portDO.getValue("MailPortDetails", "TLSENABLED", portCriteria).toString());
            // StartTLS means TLS is enabled on a protocol that is not implicitly secure. For
            // example, smtp on port 587 with TLS gives isStartTLS true and an entry such as host
            // h, port 587, starttls true; smtps gives isStartTLS false and no starttls key.
            boolean isStartTLS = isTLS && !isSecuredProtocol(protocol);

            ArrayList<String> hostList = new ArrayList<>();
            hostList.add(mailRow.getString("HOSTNAME"));
            // Only the outgoing server row has an alternate host; both hosts get identical port
            // and TLS settings.
            if ("OutgoingMailServer".equals(mailRow.getTableName())) {
                String altHost = mailRow.getString("ALTERNATEHOSTNAME");
                if (altHost != null && !altHost.isEmpty()) {
                    hostList.add(altHost);
                }
            }

            if (isSecuredProtocol(protocol) || isStartTLS) {
                for (String host : hostList) {
                    JSONObject hostJson = new JSONObject();
                    hostJson.put("host", host);
                    hostJson.put("port", port);
                    if (isStartTLS) {
                        hostJson.put("starttls", isTLS);
                    }
                    hostsArray.put(hostJson);
                }
            }

        } else {

            // ews takes SERVERURL and graph takes GRAPHENDPOINT; a malformed value throws
            // MalformedURLException to the caller.
            URL serverUrl = mailOption.equals("ews") ? new URL(mailRow.getString("SERVERURL")) : new URL(mailRow.getString("GRAPHENDPOINT"));
            if (isSecuredProtocol(serverUrl.getProtocol())) {
                JSONObject hostJson = new JSONObject();
                hostJson.put("host", serverUrl.toString());
                hostJson.put("port", -1);
                hostJson.put("do_https", true);
                hostsArray.put(hostJson);
            }

            // Outgoing Graph mail also needs the Outlook host that getOutlookHostForGraphEndpoint
            // derives from the endpoint. It is flagged as the attachment upload host so it can be
            // told apart from the endpoint entry.
            if("graph".equals(mailOption) && "outgoing".equals(mailConfig)){
                String outlookHost = GraphUtil.getOutlookHostForGraphEndpoint(serverUrl.toString());
                if(outlookHost != null){
                    JSONObject outlookHostJson = new JSONObject();
                    outlookHostJson.put("host", "https://" + outlookHost);
                    outlookHostJson.put("port", -1);
                    outlookHostJson.put("do_https", true);
                    outlookHostJson.put("is_attachment_upload_host", true);
                    hostsArray.put(outlookHostJson);
                }
            }
        }

        return hostsArray;
    }

    /**
     * Checks every mail config, option and auth type combination and returns a comma-joined list
     * of the module names that have a custom trust store configured. Graph with basic auth is
     * skipped, leaving 10 of the 12 combinations. A failing combination is logged and skipped, so
     * the rest are still checked.
     */
    public String getEnabledCustomTrustStoreModules() throws Exception {
        List<String> mailConfigs = Arrays.asList("incoming","outgoing");
        List<String> mailOptions = Arrays.asList("javamail","ews","graph");
        List<String> authTypes = Arrays.asList("basic","oauth");

        StringBuilder enabledCustomTrustStoreModules = new StringBuilder();

        mailConfigs.forEach(mailConfig -> {
            mailOptions.forEach(mailOption -> {
                authTypes.forEach(authType -> {
                    try {
                        if(!mailOption.equals("graph") || !authType.equals("basic")){
                            String moduleName = getCustomTrustStoreModuleName(mailConfig, mailOption, MailAuthType.fromValue(authType));
                            if (MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(moduleName)) {
                                enabledCustomTrustStoreModules.append(moduleName).append(",");
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.WARNING,"Exception while checking for custom truststore for mailConfig :: mailOption :: authType ---> {0} :: {1} :: {2}", new Object[]{mailConfig, mailOption, authType});
                        logger.log(Level.WARNING,"Exception trace - ",e);
                    }
                });
            });
        });

        // Drops the trailing comma left by the loop, for example "a,b," becomes "a,b"; an empty
        // builder is returned as an empty string.
        if(enabledCustomTrustStoreModules.indexOf(",") != -1)
                enabledCustomTrustStoreModules.deleteCharAt(enabledCustomTrustStoreModules.lastIndexOf(","));
        return enabledCustomTrustStoreModules.toString();
    }

    private boolean isSecuredProtocol(String protocol) throws Exception {
        List<String> secured_protocols = Arrays.asList("https", "smtps", "pop3s", "imaps");
        return secured_protocols.contains(protocol);
    }

    /**
     * Returns the configured inline image size limit. The value defaults to 3 if the setting is
     * missing or not a number, and anything below -1 is raised to -1; for example -5 becomes -1,
     * while 0 and 7 pass through unchanged.
     */
    public Long getInlineImageMaxSizeUploadForMail() {
        Long maxSize = 3L;
        try {
            String paramvalue = getInstance().getApplicationSpecificMailConfigValue("EMAIL_PROCESSING", "INLINEIMAGE_MAX_SIZE");
            maxSize = Long.parseLong(paramvalue);
            maxSize = Math.max(maxSize, -1);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while getting the inlineimage max size. So proceeding with 3MB size limit", ex);
        }
        return maxSize;
    }


    /**
     * The property value is cast to boolean, so it must hold a Boolean; a null value would throw
     * on unboxing.
     */
    public boolean isMailDebugEnabled(){
        return (boolean) MailUtilities.getInstance().getCommonMailProperty("maildebug");
    }

    /**
     * Order matters here. The DynamicNotifications row must be in the DataObject before
     * addUserNotifications, which reads its id and checks the table is present. The cache is
     * updated only after the add succeeds. Nothing happens when technician space is disabled.
     */
    public void notifyTechSpace(String notifyType){
        try {
            if (TechnicianSpaceUtil.getInstance().isTSEnabled()) {
                DataObject notifyDO = DataAccessUtil.getInstance().constructDataObject();

                Row dynamicNotifyRow = getDynamicNotifyRow(notifyType, getOwnerForNotifyType(notifyType));
                notifyDO.addRow(dynamicNotifyRow);

                ArrayList<Long> techsToNotify = getTechIDsToBeNotified(notifyType);
                addUserNotifications(notifyDO, techsToNotify);

                DataAccessUtil.getInstance().add(notifyDO);

                if(notifyDO.containsTable("DynamicNotifications")){
                    NotificationOperationHandler.getInstance().updateUserNotificationsCache(notifyDO);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while sending Technician space notifications", ex);
        }
    }

    private Row getDynamicNotifyRow(String notifyType, Long ownerId) throws Exception {
        Row dynamicNotifyRow = new Row("DynamicNotifications");
        dynamicNotifyRow.set("MODULE", "MAIL_FETCHING");
        Long moduleId = null;
        // Only the first key of the allowed range is used as the module id
        for (Iterator<Long> iterator = MDHSettings.getInstance().getAllowedRange().keySet().iterator(); iterator.hasNext();) {
            Long start = (Long) iterator.next();
            moduleId = start;
            break;
        }
        dynamicNotifyRow.set("MODULEID", moduleId);
        dynamicNotifyRow.set("NOTIFY_TYPE", notifyType);
        dynamicNotifyRow.set("NOTIFY_TIME", System.currentTimeMillis());
        dynamicNotifyRow.set("OWNERID", ownerId);
        return dynamicNotifyRow;
    }

    /**
     * Connectivity, stopped and EWS/O365 error notifications are owned by the system user. Every
     * other type, and any failure to look up the system user, falls back to owner 1.
     */
    private Long getOwnerForNotifyType(String notifyType) {
        try {
            if ("mailfetching-connectivity-issue".equals(notifyType) || "mailfetching-stopped".equals(notifyType) || "mail-ews-o365-error".equals(notifyType)){
                return ServiceDeskUtil.getInstance().getSystemUser();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting owner for notifyType", ex);
        }
        return 1L;
    }

    /**
     * Admins are notified for the same three types as in getOwnerForNotifyType plus
     * mail-processing-error; any other type yields an empty list, so no user rows are added.
     */
    private ArrayList<Long> getTechIDsToBeNotified(String notifyType) {
        try {
            if ("mailfetching-connectivity-issue".equals(notifyType) || "mailfetching-stopped".equals(notifyType) || "mail-ews-o365-error".equals(notifyType) || "mail-processing-error".equals(notifyType)) {
                return getSDAdmins();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting techIDs to be notified", ex);
        }
        return new ArrayList<>();
    }

    /**
     * Returns the ids keyed in the admin map; on failure the list stays empty rather than null.
     */
    public ArrayList<Long> getSDAdmins() {
        ArrayList<Long> sdAdmins = new ArrayList<>();
        try {
            sdAdmins = new ArrayList<>(MDHUtil.getInstance().getSDAdminList().keySet());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting SDAdmins", ex);
        }
        return sdAdmins;
    }

    /**
     * Each technician gets one UserNotifications row pointing at the first DynamicNotifications
     * row in the DataObject. A null or empty list, or a missing notification table, adds nothing.
     */
    private void addUserNotifications(DataObject notifyDO, ArrayList<Long> techList) {
        try {
            if (notifyDO != null && notifyDO.containsTable("DynamicNotifications") && techList != null && !techList.isEmpty()) {
                Iterator<Long> iterator = techList.iterator();
                while (iterator.hasNext()) {
                    Long techId = iterator.next();
                    Row userNotifyRow = new Row("UserNotifications");
                    userNotifyRow.set("DYNAMICNOTIFICATIONID", notifyDO.getFirstValue("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
                    userNotifyRow.set("USERID", techId);
                    notifyDO.addRow(userNotifyRow);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while adding user notifications", ex);
        }
    }

    /**
     * parseBoolean returns false for a null or missing value and for anything other than "true",
     * ignoring case.
     */
    public boolean getSkipInlineValidation() throws Exception {
        return Boolean.parseBoolean(MailUtilities.getInstance().getApplicationSpecificMailConfigValue("EMAIL_PROCESSING", "SKIP_INLINE_VALIDATION"));
    }

    /**
     * Picks the facility, hr or default sample by portal short name, ignoring case. It then
     * applies the override hook while the markers are still "##", and only after that swaps in the
     * delimiter. On failure it returns whatever content had been built, possibly an empty string.
     */
    public String getEmailCommandsSampleContent(String delimiter) {
        String sampleContent = "";
        try {
            String portalShortname = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
            if ("facility".equalsIgnoreCase(portalShortname)) {
                sampleContent = "##OPERATION=AddRequest##\n"
                        + "##CATEGORY=Electrical##\n"
                        + "##SUBCATEGORY=Damage or Remove##\n"
                        + "##ITEM=Faulty air conditioner##\n"
                        + "##LEVEL=Tier 1##\n"
                        + "##MODE=Web Form##\n"
                        + "##PRIORITY=High##\n"
                        + "##URGENCY=High##\n"
                        + "##IMPACT=High##\n"
                        + "##GROUP=Building Maintenance##\n"
                        + "##REQUESTER=Guest##\n"
                        + "##REQUESTTYPE=Incident##\n"
                        + "##ASSET=Samsung AC##\n"
                        + "##TECHNICIAN=administrator##\n"
                        + "##REQUESTTEMPLATE=Default Request##";
            } else if ("hr".equalsIgnoreCase(portalShortname)) {
                sampleContent = "##OPERATION=AddRequest##\n"
                        + "##CATEGORY=Forms and Policies##\n"
                        + "##SUBCATEGORY=Healthcare Policy##\n"
                        + "##ITEM=Renew##\n"
                        + "##LEVEL=Tier 1##\n"
                        + "##MODE=Web Form##\n"
                        + "##PRIORITY=High##\n"
                        + "##URGENCY=High##\n"
                        + "##IMPACT=High##\n"
                        + "##GROUP=Insurance Team##\n"
                        + "##REQUESTER=Guest##\n"
                        + "##REQUESTTYPE=Incident##\n"
                        + "##ASSET=Healthcare policy document##\n"
                        + "##TECHNICIAN=administrator##\n"
                        + "##REQUESTTEMPLATE=Default Request##";
            } else {
                sampleContent = "##OPERATION=AddRequest##\n"
                        + "##CATEGORY=Printer##\n"
                        + "##SUBCATEGORY=Tray1##\n"
                        + "##ITEM=Paper Jam##\n"
                        + "##LEVEL=Tier 1##\n"
                        + "##MODE=Web Form##\n"
                        + "##PRIORITY=High##\n"
                        + "##URGENCY=High##\n"
                        + "##IMPACT=High##\n"
                        + "##GROUP=Printer##\n"
                        + "##REQUESTER=Guest##\n"
                        + "##REQUESTTYPE=Incident##\n"
                        + "##ASSET=Printer1##\n"
                        + "##TECHNICIAN=administrator##\n"
                        + "##REQUESTTEMPLATE=Default Request##";
            }
            sampleContent=getModifiedSampleContent(sampleContent);
            sampleContent = replaceSampleContent(sampleContent,delimiter);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Failed to get portal, delimiter specific sample content", ex);
        }
        return sampleContent;
    }

    /**
     * Hook for subclasses to alter the sample before delimiter replacement; here it returns the
     * input unchanged.
     */
    protected String getModifiedSampleContent(String sampleContent) {
       return sampleContent;
    }



    /**
     * Replaces every "##" marker with the delimiter; a null or empty content or delimiter returns
     * the input as is.
     */
    protected String replaceSampleContent(String sampleContent,String delimiter) {
        if(sampleContent == null || sampleContent.isEmpty() || delimiter == null || delimiter.isEmpty()) 
           return sampleContent;

        try{
            // quoteReplacement keeps "$" and "\" in the delimiter literal. For example, delimiter
            // "$$" turns "##OPERATION=AddRequest##" into "$$OPERATION=AddRequest$$" instead of
            // being read as a group reference.
            sampleContent = RegExUtils.replaceAll(sampleContent,"##", Matcher.quoteReplacement(delimiter));
         } catch (Exception e) {
             logger.log(Level.SEVERE,"Exception in replacing the sample content : {0}, with the delimiter {1}",new Object[] {sampleContent,delimiter});
         }
         return sampleContent;
    }

    /**
     * Treats both strings as case-insensitive sets of comma-separated items, so order and
     * duplicates are ignored. For example, "A,b,a" and "b,a" both become {a,b} and compare equal.
     * Items are not trimmed, so "a, b" differs from "a,b". A null on either side, or one empty and
     * one non-empty, gives false; two empty strings give true.
     */
    public boolean compareCommaSeparatedString(String a, String b) {
        boolean equals = false;
        try {
            if (a != null && b != null) {
                if (!a.isEmpty() && !b.isEmpty()) {
                    HashSet<String> aList = new HashSet<>(Arrays.asList(a.toLowerCase().split(",")));
                    HashSet<String> bList = new HashSet<>(Arrays.asList(b.toLowerCase().split(",")));
                    // Equal sizes plus containsAll together mean the two sets are equal.
                    equals = aList.size() == bList.size() && aList.containsAll(bList);
                } else if (a.isEmpty() && b.isEmpty()) {
                    equals = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return equals;
    }

    /**
     * Schedules a one-time run of the debug workflow at the current time of day, the given number
     * of days from now. A null days value fails on unboxing, and toIntExact throws if days exceeds
     * the int range.
     */
    public void createOrUpdateMailDebugSchedule(Long days, String scheduleName)
    {
       logger.log(Level.INFO,"Inside createOrUpdateMailDebugSchedule");
       Calendar cal = Calendar.getInstance();
       cal.add(Calendar.DATE,Math.toIntExact(days));
       Integer hour = new Integer(cal.get(Calendar.HOUR_OF_DAY));
       Integer  minute = new Integer(cal.get(Calendar.MINUTE));
       Properties prop = new Properties();
       prop.setProperty("scheduleName",scheduleName);
       prop.setProperty("workflowName","EmailDebugScheduleTemplate");
       prop.setProperty("scheduleType","Once");
       prop.setProperty("timeOfDay",CalendarScheduler.getConvertedTime(hour,minute));
       prop.setProperty("dateOfMonth","" + cal.get(Calendar.DATE));
       // Calendar.MONTH is zero-based, so January is passed as 0.
       prop.setProperty("monthOfYear","" + cal.get(Calendar.MONTH));
       prop.setProperty("yearOfDecade","" + cal.get(Calendar.YEAR));
       CalendarScheduler scheduler = new CalendarScheduler();
       scheduler.addSchedule(prop);
    }

    /**
     * Compares saved and submitted debug settings. Turning debug on, or changing the period while
     * it stays on, creates the schedule. Turning it off when it was on deletes the schedule, and
     * an unchanged enabled state does nothing. A null saved MAILDEBUG fails on unboxing.
     */
    public void handleEmailDebugScheduleChanges(Row propRow,EMailDefForm mailForm)
    {
        logger.log(Level.INFO,"Inside setMailDebugProperties");
        Boolean enableDebugPrevious = propRow.getBoolean("MAILDEBUG");
        Boolean enableDebugCurrent = Boolean.valueOf(mailForm.getEnableDebug());
        Long mailDebugPeriodDaysPrevious = propRow.getLong("MAIL_DEBUG_PERIOD_DAYS");
        Long mailDebugPeriodDaysCurrent  = Long.valueOf(mailForm.getMailDebugPeriodDays());
        if (enableDebugCurrent)
        {
           if ( !enableDebugPrevious || !Objects.equals(mailDebugPeriodDaysPrevious,mailDebugPeriodDaysCurrent))
           { 
              createOrUpdateMailDebugSchedule(mailDebugPeriodDaysCurrent,getEmailDebugScheduleName(MDHThreadLocal.getHelpdesk()));
           }
        }
        else if (enableDebugPrevious)
        {
             CalendarScheduler scheduler = new CalendarScheduler();
             scheduler.deleteExistingCalendarSchedules(getEmailDebugScheduleName(MDHThreadLocal.getHelpdesk()));
        }
    }

    /**
     * The name is keyed by helpdesk; a null or negative id gives "EmailDebugSchedule_ESM", and id
     * 5 gives "EmailDebugSchedule_5".
     */
    public String getEmailDebugScheduleName(Long helpdeskId)
    {
       return "EmailDebugSchedule_" + String.valueOf(helpdeskId != null && helpdeskId >= 0 ?  helpdeskId : "ESM");
    }

    /**
     * The HTTP_TIMEOUT setting is in seconds and is returned in milliseconds. For example, "45"
     * gives 45000. A missing, zero or negative value keeps the 30000 default, and a non-numeric
     * one is logged and also keeps it.
     */
    public int getTimeOutForHTTP() {
        int timeout = 1000 * 30;
        try {
            String timeoutStr = MailUtilities.getInstance().getMailConfigValue("EMAIL_PROCESSING", "HTTP_TIMEOUT");
            if (timeoutStr != null) {
                int tempTimeout = Integer.parseInt(timeoutStr);
                if (tempTimeout > 0) {
                    timeout = tempTimeout;
                    timeout *= 1000;
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while fetching OAUTH_TIMEOUT from MailConfig. Hence using default timeout of 30000 ms", e);
        }

        logger.log(Level.INFO, "Timeout for HTTP connections is set to {0} ms", timeout);

        return timeout;
    }

    public void updateLastMailFetchedTime()
    {
        logger.log(Level.INFO, "Updating Mail Fetching Schedule Time");
        // The update has no criteria, so LAST_FETCHED_TIME is set on every MailFetchingSchedule
        // row.
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("MailFetchingSchedule");
        updateQuery.setUpdateColumn("LAST_FETCHED_TIME", System.currentTimeMillis());
        try
        {
            DataAccessUtil.getInstance().update(updateQuery);
        }
        catch (Exception e)
        {
            // A failure is logged without the exception and not rethrown, so callers cannot tell
            // the timestamp was not saved.
            logger.log(Level.SEVERE, "Exception while updating mail fetching schedule time");
        }
    }
}
