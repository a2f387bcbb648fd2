package com.adventnet.servicedesk.reports.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.reports.apifw.data.APIReportData;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.RowMap;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.export.Exporter;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportUtil{

	private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());

	/**
	 * Builds the folder and report details visible to the current user, in the order of the user's saved reorder preference
	 * @return JSON with the folder list under "FOLDER" and the reports of each folder id under "REPORT"
	 * @throws Exception
	 */
	public JSONObject getReportDetailsJSON() throws Exception{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
		JSONObject jsonObject = new JSONObject();
		String reorderJSONStr = PersonalizationUtil.getInstance().getUserPersonalization("report-reorder","reorderJSON");
		LinkedHashMap<Long, RowMap<String, Object>> folders = ReportDataUtil.getInstance().getReportFolders(); 
		LinkedHashMap<Long, RowMap<String, Object>> reports = ReportDataUtil.getInstance().getReports();
		JSONObject folderDetails = new JSONObject();
		JSONArray folderArray = new JSONArray();

		if (reorderJSONStr != null) {
			JSONObject reorderJSON = new JSONObject(reorderJSONStr);
			for (int jsonIter=0; jsonIter<reorderJSON.length(); jsonIter++) {
				JSONObject folder = reorderJSON.getJSONObject(Integer.toString(jsonIter));
				JSONObject reportJSON = folder.getJSONObject("reportJSON");
				Long folderId = folder.getLong("folderId");
				HashMap<String, Object> folderMap = folders.get(folderId);

				if (folderMap != null) {
					String folderTitle = (String) folderMap.get("FOLDER_NAME");
					String folderDesc = (String) folderMap.get("FOLDER_DESC");

					try {
						folderDesc = bnd.getString(folderDesc);
					} catch (Exception ex) {
						// do nothing
					}
							
					Long folderOwnerId = (Long) folderMap.get("OWNERID");
					JSONObject folderJSON = new JSONObject();
					folderJSON.put("FOLDER_ID",folderId);
					try {
						folderTitle = bnd.getString(folderTitle);
					} catch (Exception ex) {
						// do nothing
					}

					String folderOwner = folderOwnerId.longValue() == -1L ? bnd.getString("sdp.reports.customReport.systemuser") : ServiceDeskUtil.getInstance().getUserName(folderOwnerId);
					folderJSON.put("FOLDER_TITLE", folderTitle);
					folderJSON.put("FOLDER_DESC", folderDesc);
					folderJSON.put("FOLDER_OWNER", folderOwner);
					folderArray.put(folderJSON);
					JSONArray reportArray = new JSONArray();

					for (int reportIter=0; reportIter <reportJSON.length(); reportIter++) {
						Long reportId = reportJSON.getLong(Integer.toString(reportIter));
						RowMap<String, Object> reportMap = reports.get(reportId);

						if (reportMap != null) {
							Long ownerId = reportMap.getLong("OWNERID");
							boolean isPublic = reportMap.getBoolean("IS_PUBLIC");

							if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ownerId.equals(userId) || ownerId.equals(-1L) || isPublic) {
								JSONObject report = new JSONObject();
								report.put("REPORT_ID",reportId);
								report.put("folderId", folderId);
								String reportTitle = reportMap.getString("REPORT_NAME");

								try {
									reportTitle = bnd.getString(reportTitle);
								} catch (Exception ex) {
									// do nothing
								}

								report.put("REPORT_TITLE", reportTitle);
								String reportDesc = reportMap.getString("REPORT_DESC");

								try {
									reportDesc = bnd.getString(reportDesc);
								} catch (Exception ex) {
									// do nothing
								}

								report.put("REPORT_DESC", reportDesc);
								Long reportOwnerId = reportMap.getLong("OWNERID");
								String reportOwner = reportOwnerId.longValue() == -1L ? bnd.getString("sdp.reports.customReport.systemuser") : ServiceDeskUtil.getInstance().getUserName(reportOwnerId);
								report.put("REPORT_OWNER", reportOwner);
								report.put("REPORT_TYPE", getReportType(reportMap.get("REPORTTYPE_ID")));
								reportArray.put(report);
							}
						}
					}
					
					folderDetails.put(folderId.toString(), reportArray);
				}
			}
			
			jsonObject.put("FOLDER",folderArray);
			jsonObject.put("REPORT", folderDetails);
		}

		return jsonObject;
	}
	/**
	 * Gets the localized Report Type of the report
	 * @param reporttype_id report type id of the report
	 * @return String, the id itself when no label can be resolved
	 */
	public String getReportType(Object reporttype_id) throws Exception {
		String reportIdStr = reporttype_id.toString();
		String i18N = null;

		switch (reportIdStr) {
			case "1":
				i18N = "sdp.reports.customReport.tabulareport"; // No I18N
				break;
			case "2":
				i18N = "sdp.reports.customReport.queryreport"; // No I18N
	    		break;
			case "3":
				i18N = "sdp.reports.customReport.matrixreport"; // No I18N
	    		break;
			case "4":
				i18N = "sdp.reports.customReport.advancedmatrixreport"; // No I18N
				break;
			case "5":
    			i18N = "sdp.reports.default.summary_rs"; // No I18N
    			break;
			case "6":
				i18N = "sdp.folder.auditreport"; // No I18N
	    		break;
			case "7":
				i18N = "sdp.inventory.ci.history"; // No I18N
	    		break;
			case "8":
    			i18N = "request.metrics.report"; // No I18N
    			break;
		}

		try {
   			return new SDResourceBundle(ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId())).getString(i18N);
   		} catch(Exception e) {
   			e.printStackTrace();
   			return reportIdStr;
   		}
	}

	/**
	 * Gets Report Type of the report
	 * @param reporttype_id report type id of the report
	 * @return String
	 */
	public String getReportTypeOnEng(Object reporttype_id) throws Exception {
		String reportIdStr = reporttype_id.toString();
		String type = null;

		switch (reportIdStr) {
			case "1":
				type = "tabular_report"; // No I18N
				break;
			case "2":
				type = "query_report"; // No I18N
	    		break;
			case "3":
				type = "matrix_report"; // No I18N
	    		break;
			case "4":
				type = "advanced_matrix_report"; // No I18N
				break;
			case "5":
    			type = "summary_report"; // No I18N
    			break;
			case "6":
				type = "audit_report"; // No I18N
	    		break;
			case "7":
				type = "ci_history_report"; // No I18N
	    		break;
			case "8":
    			type = "request_metrics_report"; // No I18N
    			break;
		}

		return type;
	}

	/**
	 * Checks if the user specified is allowed to access the specified module.
	 * @param moduleId
	 */
	public boolean isModuleAllowed(Long moduleId) throws Exception	{
		return true;
	}

	public boolean isReportAllowed(Long reportId) throws Exception	{
		return true;
	}
	
	public boolean isTaskAllowed(Long instanceId, Long userId) throws Exception	{
		return true;
	}

	/**
	 * Logs an unauthorised report action and forwards to the authorisation error page.
	 * @param message
	 */
	public ActionForward throwReportException(ActionMapping map, String message)	{
		LOGGER.log(Level.INFO,"*** Not authorised report action performed ***. {0}",message);
		return map.findForward("AuthError");
	}

	public Criteria handleAccountManagerSQL(String subModId, Criteria cri) throws Exception	{
		return cri;
	}


	public ArrayList getMetricGroupColumns(HttpServletRequest req) throws Exception	{
		ArrayList metricGroupColumns = new ArrayList();

		for(int i=1; i<=5; i++)	{
			String groupBy = req.getParameter("metricGroupBy_"+i);
			if(groupBy == null || "-1".equals(groupBy))	{
				break;
			}

			metricGroupColumns.add(new Long(groupBy));
		}

		return metricGroupColumns;
	}	

	/**
	 * Gets the module-id for the specified module	
	 * @param moduleName name of the module for which ID has to be obtained
	 * @return ID of the module
	 * @throws Exception
	 */
	public Long getModuleIdByName(String moduleName) throws Exception
	{
		return getModuleIdByName(moduleName, false);		
	}

	public Long getModuleIdByName(String moduleName, Boolean isALL ) throws Exception{

		Long moduleId = null;
		DataObject moduleNames = getModuleNamesList(isALL);

		Criteria cri = new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"),moduleName,0);

		if(moduleNames != null && moduleNames.containsTable("Report_Modules")){
			moduleId = (Long)moduleNames.getValue("Report_Modules",1,cri);
		}

		return moduleId ;
	}

	/**
	 * To fetch the customFunction report details in JsonObject format	
	 * @param executor to get the reportId
	 * @return JSONObject
	 */
	public JSONObject getCustomFunctionEntityObj(String executor) throws Exception
	{
		JSONObject customFunctionObj = new JSONObject();
		try{
			String reportParamName = "$REPORTID:";  // No I18N
			executor = executor.trim();
			String[] buildExecutorString =   executor.split("\\s+"); // No I18N
			int aruguments_len = buildExecutorString.length;
			for(int i=0;i< aruguments_len;i++)
			{ 
				if(buildExecutorString[i].contains(reportParamName))										
				{
					try{

						String reportIdStr = buildExecutorString[i].substring(buildExecutorString[i].indexOf(":")+1,buildExecutorString[i].length());

						Long reportId = Long.parseLong(reportIdStr);
						HashMap hashReport  = APIReportData.getInstance().getReportInformation(reportId);
						String report_Name = (hashReport.get("REPORT_NAME")).toString();
						JSONArray reportArray = getReportAsJson(reportId);
						customFunctionObj.put(report_Name,reportArray);
					} catch(Exception e){
						e.printStackTrace();
					}
				}

			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return customFunctionObj;
	}

	/**
	 * To get the JsonArray str for the given reportId
	 * @param reportId to get the JsonOArray
	 * @return JSONArray
	 */
	public JSONArray getReportAsJson(Long reportId)
	{
		JSONArray inputArr = new JSONArray();
		String csvFilePath=null;
		try{
			ByteArrayOutputStream byteArrayOutputStream =	exportToCSV(reportId);
			csvFilePath=getReportDirectory()+File.separator+reportId+".csv";
			writeStreamToFile(byteArrayOutputStream,csvFilePath);
			String  json_file_path= csvToJSONConverter(csvFilePath,reportId);
			if(json_file_path == null)
			{
				return inputArr;
			}
			String inputData = CommonUtil.getInstance().readFile(json_file_path);
			inputArr = new JSONArray(inputData);

		}
		catch(Exception e)
		{
			e.printStackTrace();
			return inputArr;
		}
		finally
		{
			if (csvFilePath != null)
			{
				File csvFile = new File(csvFilePath);
				if (csvFile.exists())
				{
					csvFile.delete();
				}
			}
		}

		return inputArr;
	}

	/**
	 * Converts the CSV report file into a JSON array of header/value objects and writes it to a file
	 * @return path of the written JSON file, or null when it could not be written
	 */
	public String csvToJSONConverter(String csvFilePath, Long reportId){

		String output_file_path = null;

		JSONArray inputArrayay = new JSONArray();
		File file = new File(csvFilePath);
		FileInputStream stream=null;
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		try{
			stream = new FileInputStream(file);      
			CSVReader reader = new CSVReader(new InputStreamReader(stream), ',', '"',true, true);
			Vector headers = new Vector();
			Vector data;
			String output_dir = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "custom_schedule_reports" ;
			if(!(new File(output_dir).isDirectory())){
				new File(output_dir).mkdir();
			}


			try{
				headers.addAll(reader.getAllFieldsInLine());
				for (;;) {
					try {
						data = reader.getAllFieldsInLine();
						JSONObject jsonObject=new JSONObject();
						for(int i=0; i<data.size();i++){
							String strData = (String)data.get(i);
							String head = (String)headers.get(i);
							jsonObject.put(head,strData);
						}
						inputArrayay.put(jsonObject);
					}
					catch (EOFException ettn1) {
						break;
					}
					catch (IOException ettn) {
						LOGGER.log(Level.SEVERE,"Some problem reading the report, possibly malformed data. Continuing...", ettn);
					}
				}
			}
			catch(Exception e)
			{
				LOGGER.log(Level.SEVERE,"Report :: Exception occurred on converting report from CSV to JSON Format",e);
				reader.close();
			}

			                   
			output_file_path = output_dir+File.separator+reportId.toString()+"_"+helpdeskId+"_csh.json";
			File output = new File(output_file_path);
			FileWriter writer = new FileWriter(output);
			writer.write(inputArrayay.toString());
			writer.close();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				stream.close();
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}

		}
		
		return output_file_path;
	}
	
	public void sendMailNotification(HashMap reportConfig, boolean isEdited, Long userId) throws Exception
	{
		HashMap reportDetails = new HashMap();
		reportDetails.put("ownerid", Long.parseLong(reportConfig.get("OWNERID").toString()));
		reportDetails.put("report_name", reportConfig.get("REPORT_NAME").toString());
		reportDetails.put("isPublic", Boolean.parseBoolean(reportConfig.get("IS_PUBLIC").toString()));

		if(NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification").getFirstRow("NotificationContent").getBoolean("ISENABLED")){
			sendMailNotification(reportDetails, isEdited, Boolean.FALSE, userId); 
		} else{
			LOGGER.log(Level.INFO, "Report :: SDAdmin has configured as not to send mail. Hence Technician is not notified");
		}

	}
	
	public void sendMailNotification(HashMap reportdetails, boolean isEdited, boolean isScheduleReport,Long userId){

		try{

			Long ownerId = (Long)reportdetails.get("ownerid");

			if (Objects.equals(userId,ownerId)) {
				return;
			}

			String mailId = ServiceDeskUtil.getInstance().getUserEMailID(ownerId);

			if(mailId == null || mailId.length() == 0){
				LOGGER.log(Level.INFO, "User ( id : {0} ) of  doesn't have any mailId. Hence, technician is not notified", ownerId);
			}
			ArrayList SDAdminList = new ArrayList(MDHUtil.getInstance().getSDAdminList().keySet());

			if(!SDAdminList.contains(ownerId.toString()) && mailId != null){

				mailId = getAdminMailIds(SDAdminList,userId)+mailId;
			}
			else{

				mailId = getAdminMailIds(SDAdminList,userId);
			}

			String mailSubject = null ;
			String mailMessage = null ;
			SDResourceBundle bnd = new SDResourceBundle(ownerId);
			if(isScheduleReport){
				String reportName = (String)reportdetails.get("report_name");
				String subject = (String)reportdetails.get("subject");;
				String message = (String)reportdetails.get("message");
				Object[] subParams = {ServiceDeskUtil.getInstance().getUserName(userId)};
				Object[] msgParams = {reportName,subject,message,ServiceDeskUtil.getInstance().getUserName(userId)};
				try{
					mailSubject = isEdited? bnd.getString("reports.schedule.editbyadmin.subject",subParams) : bnd.getString("reports.schedule.deletebyadmin.subject",subParams);
					mailMessage = isEdited? bnd.getString("reports.schedule.editbyadmin.message",msgParams) : bnd.getString("reports.schedule.deletebyadmin.message",msgParams);
					
					mailMessage = mailMessage+"\n\n"+bnd.getString("reports.schedule.automatedmail");
				}
				catch(Exception e){
					mailSubject = isEdited ? "Scheduled Report updated by "+subParams[0] : "Scheduled Report deleted by "+subParams[0];
					StringBuilder messageBuilder = new StringBuilder();
					messageBuilder.append("Hi");
					messageBuilder = isEdited ? messageBuilder.append(",\n\nThe scheduled report with the following details was updated by your administrator ").append(msgParams[3]) : messageBuilder.append(",\n\nThe scheduled report with the following details was deleted by your administrator ").append(msgParams[3]);
					mailMessage = messageBuilder.append(".").append("\n\nScheduled Report Name(s): ").append(msgParams[0]).append("\nSubject: ").append(msgParams[1]).append("\nMessage: ").append(msgParams[2])
						.append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString();
				}

			}
			else{
				String reportType;
				try{
					reportType = ((Boolean)reportdetails.get("isPublic")) ? bnd.getString("sdp.dashboard.common.public") : bnd.getString("sdp.dashboard.common.private");
				} catch (Exception e) {
					reportType = ((Boolean)reportdetails.get("isPublic")) ? "Public" : "Private";		// NO OUTPUTENCODING
				}

				Object[] subParams = {reportType,ServiceDeskUtil.getInstance().getUserName(userId)};
				Object[] msgParams = {reportType, reportdetails.get("report_name"),ServiceDeskUtil.getInstance().getUserName(userId)};
				try{
					mailSubject = isEdited ? bnd.getString("reports.editedby.subject",subParams) : bnd.getString("reports.deletedby.subject",subParams);
					mailMessage = isEdited ? bnd.getString("reports.editedby.message",msgParams) : bnd.getString("reports.deletedby.message",msgParams);
					mailMessage = mailMessage+"\n\n"+bnd.getString("reports.schedule.automatedmail");
				}
				catch(Exception e){
					mailSubject = isEdited ? subParams[0]+" report updated by "+subParams[1] : "Report deleted by "+subParams[1];
					StringBuilder messageBuilder = new StringBuilder();
					messageBuilder.append("Hi,\n\n").append(msgParams[0]+" report "+":"+msgParams[1]);
					mailMessage = isEdited ? messageBuilder.append("is updated by ").append(msgParams[2]).append(".").append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString() 
						      				: messageBuilder.append("is deleted by ").append(msgParams[2]).append(".").append("\n\nThis is an automated message. Please do not reply to this email.\n\nRegards,\nIT Department.").toString();
				}
			}

			NotificationFactory.getInstance().sendMailNotification(mailId, mailSubject, mailMessage, null, "text/plain", null, null, null, null);

		}
		catch(Exception e){

			e.printStackTrace();
		}



	}

	/**
	 * handle flow after checking authorisation of user
	 * @param map
	 * @param reportId
	 * @param moduleId
	 * @param module
	 * @return
	 * @throws Exception
	 */
	public ActionForward checkAuthorisation(ActionMapping map, Long reportId, Long moduleId, String module) throws Exception{
		if(reportId != null && !isReportAllowed(reportId) || (moduleId != null && !isModuleAllowed(moduleId))){
			return throwReportException(map, module);
		}
		return null;
	}
	
	public Exporter getReportExporter(String type, ByteArrayOutputStream byteArrayOutputStream, JasperPrint print) throws ParserConfigurationException
	{
		return getReportExporter(type, byteArrayOutputStream, print, false);
	}
}
