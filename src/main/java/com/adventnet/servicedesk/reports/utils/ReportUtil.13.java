package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.utils.RowMap;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import javax.servlet.http.HttpServletRequest;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.IOUtils;

public class ReportUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());
	/**
	 * These static lists are shared by all instances and are filled by the init methods below.
	 */
	protected static ArrayList<String> reservedKeywordsList = new ArrayList();
	protected static ArrayList<String> reservedTableList = new ArrayList();
	
    /**
     * Reads the cached GlobalConfig rather than the database. It returns true only when the
     * REPORTS / PRINT_OVERFLOW_HEADER value equals "true" ignoring case. A missing row or any
     * other value gives false.
     */
    public boolean isPrintOverFlowEnabled() throws Exception{
        Criteria categoryCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "REPORTS" , QueryConstants.EQUAL);
        Criteria parameterCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "PRINT_OVERFLOW_HEADER" , QueryConstants.EQUAL);
        DataObject globaConfigDO=ServiceDeskUtil.getInstance().getGlobalConfigCache();
        String print_enabled=null;
        Object obj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE",categoryCriteria.and(parameterCriteria));
        if(obj != null)
		{
		    print_enabled = obj.toString();
            if(print_enabled.equalsIgnoreCase("true"))
            {
                return true;
            }
		}
        return false;
    }

	/**
	 * Rebuilds the shared static list from scratch on every call. It is cleared first, so repeated
	 * calls do not duplicate entries. Callers get the shared list itself, not a copy.
	 */
	public synchronized ArrayList<String> initReservedTableList() throws Exception {
		synchronized (reservedTableList) {
			if (reservedTableList != null) {
				reservedTableList.clear();
			} else {
				reservedTableList = new java.util.ArrayList();
			}
			
			reservedTableList.add("AaaAccHttpSession");
            reservedTableList.add("AaaPassword");
            reservedTableList.add("RememberMeDetails");
            reservedTableList.add("ADSTFAUserEnrollment");
            reservedTableList.add("IDSAuthnFwFactorTOTPEnrollment");
            reservedTableList.add("IDSAuthnFwFactorBackupCodeEnrollment");
            reservedTableList.add("IDSFwState");
            reservedTableList.add("IDSAuthnFwAuthnToken");
            reservedTableList.add("IDSAuthnFwAuthnTokenVsResources");
            reservedTableList.add("IDSAuthnFwEnrollmentSettings");
            reservedTableList.add("IDSAuthnFwEnrollmentSettingsVsFactorConfig");
            reservedTableList.add("IDSAuthnFwFactor");
            reservedTableList.add("IDSAuthnFwFactorBackupCodeConfig");
            reservedTableList.add("IDSAuthnFwFactorConfig");
            reservedTableList.add("IDSAuthnFwFactorEmailConfig");
            reservedTableList.add("IDSAuthnFwFactorEmailEnrollment");
            reservedTableList.add("IDSAuthnFwFactorTOTPConfig");
            reservedTableList.add("IDSAuthnFwMFAAttemptAudit");
            reservedTableList.add("IDSAuthnFwMFAAttemptAuditVsAuthnFactorAttempt");
            reservedTableList.add("IDSAuthnFwUserEnrollment");
            reservedTableList.add("IDSAuthnFwUserEnrollmentVsFactorConfig");
            reservedTableList.add("IDSFwEndpoint");
            reservedTableList.add("IDSFwEndpointAccessRule");
            reservedTableList.add("IDSFwEndpointAccessRuleAuthnSettings");
            reservedTableList.add("IDSFwEndpointAccessRuleVsAuthnFactorConfig");
            reservedTableList.add("IDSFwEndpointAccessRuleVsResources");
            reservedTableList.add("IDSFwEndpointModule");
            reservedTableList.add("CustomFunctionDetails");
           	reservedTableList.add("AdminAuditHistoryJson");
           	reservedTableList.add("MobileAuthKey");
           	reservedTableList.add("COMMONPASSWORD");
           	reservedTableList.add("PasswordInfo");
           	reservedTableList.add("PasswordResetLink");
           	reservedTableList.add("BackupSchedule");
           	reservedTableList.add("DBCredentialsAudit");
            reservedTableList.add("ChatJson");
            reservedTableList.add("PlatformAI_Configuration");
            reservedTableList.add("ThrottleExceedingHistory");
            reservedTableList.add("RateLimitHistory");
            reservedTableList.add("ThrottleExceededURLS");
            reservedTableList.add("IntegKeysThrottles");
            reservedTableList.add("ThrottleURLConfig");
            reservedTableList.add("URLPatterns");
            // These four tables are listed only when MDHSettings reports an MDH setup, so the
            // result depends on that setting at call time.
            if(MDHSettings.getInstance().isMDHSetup()) {
                reservedTableList.add("UserAdditionalFields_multiselect");
                reservedTableList.add("UserAdditionalFields_history");
                reservedTableList.add("UserAdditionalFields_historydiff");
                reservedTableList.add("CustomPickListValues");
            }
           	reservedTableList.add("OauthToken");
           	reservedTableList.add("OauthCredential");

           	reservedTableList.add("TaskTable");
           	reservedTableList.add("ReminderHistory");
           	reservedTableList.add("ReminderHistoryDiff");
            reservedTableList.add("CustomTrustStore");
            reservedTableList.add("TechnicianKeyDefinition");
           	reservedTableList.add("NetworkProxyDetails");

            reservedTableList.add("UDM_User_Connector");
            reservedTableList.add("UDM_User_Connector_Logo");
            reservedTableList.add("UDM_User_Connector_Documents");
            reservedTableList.add("UDM_User_Connector_Scope");
            reservedTableList.add("UDM_User_Connector_Auth_Param");
            reservedTableList.add("UDM_User_Connector_Param_Option");
            reservedTableList.add("UDM_User_Connector_OAuth_Configuration");
            reservedTableList.add("UDM_User_Connector_Dynamic_OAuth_Configuration");
            reservedTableList.add("UDM_Connected_Service");
            reservedTableList.add("UDM_Catered_Connected_Service");
            reservedTableList.add("UDM_User_Connected_Service");
            reservedTableList.add("UDM_Connector_Configuration");
            reservedTableList.add("UDM_Connector_Config_Permission");
            reservedTableList.add("UDM_Connection_Details");
            reservedTableList.add("UDM_Connection_Environment");
            reservedTableList.add("UDM_Connection_Authorization");
            reservedTableList.add("UDM_Connection_Environment_Authorization");
            reservedTableList.add("UDM_Proxied_Connection_Authorization");
            reservedTableList.add("UDM_Creator_Connection_Authorization");
            reservedTableList.add("UDM_Environment");
            reservedTableList.add("EncryptionCryptTags");
            reservedTableList.add("MobileNotifications");

            reservedTableList.add("AttachmentConfig");
			
		}
		return reservedTableList;
	}

	/**
	 * Fills the shared keyword list with lower-case entries: eight common ones, plus extras for
	 * the active database type. Any type other than mssql, mysql or postgres is logged and thrown
	 * as an Exception after the common entries have already been added.
	 */
	private void initReservedKeywordsList() throws Exception {
		String dbType = getActiveDBServer();
		// some keywords which are common to all supported databases.
		reservedKeywordsList.add("update");
		reservedKeywordsList.add("insert");
		reservedKeywordsList.add("delete");
		reservedKeywordsList.add("alter");
		reservedKeywordsList.add("drop");
		reservedKeywordsList.add("truncate");
		reservedKeywordsList.add("into");
		reservedKeywordsList.add("create");

		// adding database specific keywords
		if ("mssql".equals(dbType)) {
			reservedKeywordsList.add("exec");
			reservedKeywordsList.add("xp_cmdshell");
			reservedKeywordsList.add("sp_rename");
		} else if ("mysql".equals(dbType)) {
			reservedKeywordsList.add("load_file");
			reservedKeywordsList.add("infile");

		} else if ("postgres".equals(dbType)) {
			reservedKeywordsList.add("exec");
			reservedKeywordsList.add("copy");

		} else {
        	LOGGER.log(Level.SEVERE, "Report :: Unsupported DB Type: {0}", dbType);
        	throw new Exception("Unsupported DB Type: "+dbType);
		}
	}

    /**
     * Looked up by reflection, so this class compiles and runs without PIIUtil. The result is the
     * raw String from PIIUtil, or null if the class is absent or the call fails.
     */
    public String isFileProtectionRequired(){

        String isFileProtectionRequired = null;
        try {
            Class PIIUtil = Class.forName("com.calvodex.servicedesk.compliance.pii.PIIUtil");
            Method getInstance = PIIUtil.getMethod("getInstance");
            Object userObj = getInstance.invoke(PIIUtil);
            Method method = userObj.getClass().getMethod("isFileProtectionRequired");
            isFileProtectionRequired = (String) method.invoke(userObj);
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Report :: Exception while obtaining file protection required status", e);
        }
        return isFileProtectionRequired;

    }

    /**
     * With a user id, fetches that user's file-protection password, passing true as the second
     * argument. With a null id, fetches the common one. Both are looked up by reflection, and any
     * failure, including a missing class, is logged and returns null.
     */
    public String getPasswordForUserId(Long userId){
        String password = null;
        try {
            if (userId != null){
                Class UserAdminUtil = Class.forName("com.adventnet.servicedesk.setup.util.UserAdminUtil");
                Method getInstance = UserAdminUtil.getMethod("getInstance");
                Object userObj = getInstance.invoke(UserAdminUtil);
                Method method = userObj.getClass().getMethod("getFileProtectPassword", Long.class,Boolean.class);
                password = (String) method.invoke(userObj, userId, true);
            } else {
                Class PIIUtil = Class.forName("com.calvodex.servicedesk.compliance.pii.PIIUtil");
                Method getInstance = PIIUtil.getMethod("getInstance");
                Object userObj = getInstance.invoke(PIIUtil);
                Method method = userObj.getClass().getMethod("getCommonFileProtectPassword");
                password = (String) method.invoke(userObj);
            }
        }catch (Exception e){
            LOGGER.log(Level.INFO, "Report :: Exception while obtaining password for userId: {0} {1}", new Object[]{userId, e});
        }
        return password;
    }

    /**
     * Adds the file to an AES-encrypted, deflated zip at the destination path. Any failure,
     * including a null password, surfaces as a plain Exception that names only the input file.
     */
    public File zipTheFile(String inputFile, String destination, String password) throws Exception {
	    try {
            ZipFile zipFile = new ZipFile(destination, password.toCharArray());
            File sourceFile = new File(inputFile);
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            zipFile.addFile(sourceFile, parameters);
            return zipFile.getFile();
        }catch (Exception e) {
            throw new Exception("Exception while zipping the input file " + inputFile);
        }

    }

    /**
     * Wraps the whole buffer as one AES-encrypted, deflated entry. The entry is named from the
     * current time and the lower-cased file type, for example "<millis>.csv". A null password or
     * fileType, or any write error, is logged and whatever was already written is returned, which
     * may be empty.
     */
    public ByteArrayOutputStream zipTheStream(ByteArrayOutputStream byteArrayOutputStream, String password, String fileType) {
	    ByteArrayOutputStream zippedData = new ByteArrayOutputStream();
	    ZipOutputStream zipOS = null;
	    try {
            zipOS = new ZipOutputStream(zippedData, password.toCharArray());
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setEncryptFiles(true);
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            parameters.setFileNameInZip(System.currentTimeMillis() + "." + fileType.toLowerCase());
            long length = byteArrayOutputStream.size();
            int offset = 0;
            // write in chunks of at most 1 MB
            int chunkSize = (length > (1L * 1024 * 1024)) ? 1024 * 1024 : byteArrayOutputStream.size();
            new ZipEntry(System.currentTimeMillis() + "." + fileType.toLowerCase());
            zipOS.putNextEntry(parameters);
            while (offset < length) {
                zipOS.write(byteArrayOutputStream.toByteArray(), offset, chunkSize);
                offset += chunkSize;
                // The last chunk shrinks to the bytes that remain, so the write never reads past
                // the end of the buffer.
                chunkSize = length - offset > chunkSize ? chunkSize : byteArrayOutputStream.size() - offset;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Report :: Exception while trying to zip report file", e);
            return zippedData;
        } finally {
            // Both streams are closed even on failure. Closing the ZipOutputStream writes the
            // archive trailer, so zippedData holds a complete archive only after this point.
            IOUtils.closeQuietly(zipOS);
            IOUtils.closeQuietly(zippedData);
        }
        return zippedData;
    }

    /**
     * Builds an all-pages export of the given SQL, with nulls rendered as empty strings. It runs
     * under the designer object of the current user from ServiceDeskUtil.
     */
    public ByteArrayOutputStream export(String sqlQuery, String exportFormat, String reportTitle, DefaultReportCustomizer rendererClass) throws Exception {
		Properties prop = new Properties();
		prop.setProperty("EXPORT_ALL_PAGES", "true");
		prop.setProperty("report_type", exportFormat);
		prop.setProperty("SQL_QUERY", sqlQuery);
		prop.setProperty("replace_null_as", "");
		prop.put("is_from_flexi_export", Boolean.TRUE);
		prop.setProperty("module", "export");
		CoreReportDesigner crd = DesignerObject.getDesignerObject(ServiceDeskUtil.getInstance().getUserId());
		return crd.generateSQLReport(null, reportTitle, true, prop, rendererClass, false);
	}

	/**
	 * Matching is case-sensitive on upper-case names. An unknown or null type yields the bare
	 * millisecond timestamp with no extension.
	 */
	public String getReportFileName(String fileType) {

        StringBuilder fileName = new StringBuilder(String.valueOf(System.currentTimeMillis()));

		if ("PDF".equals(fileType)) {
			fileName.append(".pdf");
		} else if ("XLS".equals(fileType)) {
			fileName.append(".xls");
		} else if ("XLSX".equals(fileType)) {
			fileName.append(".xlsx");
		} else if ("CSV".equals(fileType)) {
			fileName.append(".csv");
		} else if ("HTML".equals(fileType)) {
			fileName.append(".html");
		} else if ("XML".equals(fileType)) {
            fileName.append(".xml");
        } else if ("DOC".equals(fileType)) {
            fileName.append(".doc");
        } else if ("DOCX".equals(fileType)) {
            fileName.append(".docx");
        }
        return String.valueOf(fileName);
	}
	
	public CoreReportDesigner getDesignerObject( Long userId, HttpServletRequest req ) throws Exception {
		return DesignerObject.getDesignerObject( userId );
	}

	/**
	 * Returns the ID column of every row the report-items query yields for this user, as Long
	 * values. Database errors are rethrown, and the result set, statement and connection are
	 * closed in that order either way.
	 */
	public ArrayList getAllowedReportForUser( Long userId ) throws Exception {
		SelectQueryImpl sql = getReportItemsQuery(null,
				null,
				userId);
		Connection conn = null;
		Statement stmt = null;
		ArrayList reportList = new ArrayList();
		ResultSet dst = null;
		try {
			RelationalAPI relAPI = RelationalAPI.getInstance();
			conn = DBUtilities.getInstance().getConnection("Get report list for user");
			stmt = conn.createStatement();
			// The helpdesk criteria must be added to the query before it is turned into SQL,
			// otherwise the generated statement would not carry it.
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			dst = stmt.executeQuery(relAPI.getSelectSQL(sql));
			while (dst.next()) {
				reportList.add(new Long(dst.getLong("ID")));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtilities.closeQuietly(dst);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		
		return reportList;
	}
	
	/**
	 * Selects the distinct values of one column, sorted ascending.
	 */
	public SelectQueryImpl constructSQL(String table_name,String column_name, String subModId) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table_name));
		sql.addSelectColumn(Column.getColumn(table_name, column_name, column_name).distinct());
		sql.addSortColumn(new SortColumn(table_name, column_name, true));
		return sql;
	}
	
	/**
	 * Any error reading the setting is printed and treated as not disabled.
	 */
	public boolean isReportAverageAsDoubleDisabled() {
		boolean isReportAverageAsDoubleDisabled = false;
		try {
			isReportAverageAsDoubleDisabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(
					"REPORTS", "DISABLE_REPORT_AVG_DOUBLE");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isReportAverageAsDoubleDisabled;
	}

    /**
     * A custom font file at the configured path wins for every locale. Otherwise a Windows font is
     * chosen per locale when that file exists, and anything unmatched or missing falls back to
     * non-embedded Helvetica with Cp1252.
     */
    public HashMap applyOtherLanguageStyle(String locale) throws Exception {
        HashMap fontStyle = new HashMap();
        boolean defaultFont = Boolean.TRUE;
        String custom_font_path = this.getReportSettingVariables().get("fontpath").toString();
        File f = new File(custom_font_path);

        if (f.exists()) {
            LOGGER.log(Level.FINE, "Report :: Applying Custom Font");
            fontStyle.put("FontName", custom_font_path);
            fontStyle.put("Encoding", "Identity-H");
            fontStyle.put("Embedded", Boolean.valueOf(true));
            defaultFont = Boolean.FALSE;
        } else {
            if ("ru".equals(locale)) {
                LOGGER.log(Level.FINE, "Report :: RussianFont ");
                File file = new File("C:\\Windows\\fonts\\tahoma.ttf");

                if (file.exists()) {
                    fontStyle.put("FontName", "C:\\Windows\\fonts\\tahoma.ttf");
                    // Russian uses the Cp1251 code page with Tahoma, while the other locale fonts
                    // use Identity-H.
                    fontStyle.put("Encoding", "Cp1251");
                    fontStyle.put("Embedded", true);
                    defaultFont = Boolean.FALSE;
                }
            } else if ("ar".equals(locale) || "cs".equals(locale) || "hr".equals(locale) || "vi".equals(locale) || "iw".equals(locale)) {
                LOGGER.log(Level.FINE, "Report :: ArabicFont / czechFont / Croatian / Hebrew");
                File file = new File("C:\\Windows\\fonts\\arial.ttf");

                if (file.exists()) {
                    fontStyle.put("FontName", "C:\\Windows\\fonts\\arial.ttf");
                    fontStyle.put("Encoding", "Identity-H");
                    fontStyle.put("Embedded", true);
                    defaultFont = Boolean.FALSE;
                }
            } else if ("th".equals(locale)) {
                LOGGER.log(Level.FINE, "Report :: Thai Font :: {0}", locale);
                File file = new File("C:\\Windows\\fonts\\tahoma.ttf");

                if (file.exists()) {
                    fontStyle.put("FontName", "C:\\Windows\\fonts\\tahoma.ttf");
                    fontStyle.put("Encoding", "Identity-H");
                    fontStyle.put("Embedded", true);
                    defaultFont = Boolean.FALSE;
                }
            }

            if (defaultFont) {
                LOGGER.log(Level.FINE, "Report :: Normal Font :: {0}", locale);
                fontStyle.put("FontName", "Helvetica");
                fontStyle.put("Encoding", "Cp1252");
                fontStyle.put("Embedded", Boolean.valueOf(false));
            }
        }

        return fontStyle;
    }

	/**
	 * The report must be present in the cached report map. It is generated as CSV under the report
	 * owner's id, not the calling user's.
	 */
	public ByteArrayOutputStream exportToCSV(Long reportId) throws Exception{
		RowMap<String,Object> report = (RowMap)ReportDataUtil.getInstance().getReports().get(reportId);
		Long userId = report.getLong("OWNERID");
		String reportFormat = "CSV";
		return generateReport(reportId, userId, reportFormat, null, null);
	}
}
