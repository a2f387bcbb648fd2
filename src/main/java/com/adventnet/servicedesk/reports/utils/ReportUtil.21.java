package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ReportUtil {

    private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());
    protected ArrayList<String> internalReservedTableList=new ArrayList<>();
    public boolean isPathAccessible(String path) throws Exception {
        Path givenPath = Paths.get(path);
        if (!Files.isDirectory(givenPath)) {
            path = givenPath.getParent().toAbsolutePath().toString();
        }
        File file = new File(path);
        boolean isValidPath = false;
        String defaultAttachmentPath = ServiceDeskUtil.getInstance().getServerHomeDir();
        String newCanonicalPath = file.getCanonicalPath().toLowerCase() + File.separator;
        String serverCanonicalPath = new File(defaultAttachmentPath).getCanonicalPath().toLowerCase() + File.separator;
        String attachPattern="^(?!.*\\.\\.).*$";
        if (SecurityUtil.matchPattern(path, attachPattern)) {
            if (newCanonicalPath.equals(serverCanonicalPath) || newCanonicalPath.indexOf(serverCanonicalPath) != 0) {
                isValidPath = true;
            }
        }
            boolean pathAccessible = false;
            try {
                Path schedulePath = Paths.get(path);
                if (Files.isExecutable(schedulePath) && Files.isReadable(schedulePath) && Files.isWritable(schedulePath)) {
                    pathAccessible = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOGGER.log(Level.INFO,"Report :: Exception while checking path accessibility");
                return false;
            }
            return pathAccessible && isValidPath;
    }

    private void createReadOnlyUserAndRevokeFunctionsForBundledDB(DBAdapter dbAdapter, String url, String superUser, String superUserPassword, String userName, String password) throws RuntimeException{
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            connection = DriverManager.getConnection(url, superUser, superUserPassword);

            // single quotes in the password are doubled so the literal stays intact
            preparedStatement = connection.prepareStatement("CREATE USER "+ userName +" WITH LOGIN PASSWORD '"+ String.valueOf(password).replace("'", "''") +"';");
            preparedStatement.execute();

            preparedStatement = connection.prepareStatement("GRANT CONNECT ON DATABASE " + dbAdapter.getDBName(connection) + " TO "+ userName +";");
            preparedStatement.execute();

            preparedStatement = connection.prepareStatement("GRANT USAGE ON SCHEMA public TO "+ userName +";");
            preparedStatement.execute();

            preparedStatement = connection.prepareStatement("GRANT SELECT ON ALL TABLES IN SCHEMA public TO " + userName +";");
            preparedStatement.execute();

            String[] reservedFunctions = {"version","current_catalog","current_database","current_query","current_role","current_schema","current_user","inet_client_addr","inet_client_port","inet_server_addr","inet_server_port","pg_backend_pid","pg_conf_load_time","pg_is_other_temp_schema","pg_listening_channels","pg_my_temp_schema","pg_postmaster_start_time","pg_trigger_depth","session_user","user","has_any_column_privilege","has_column_privilege","has_database_privilege","has_foreign_data_wrapper_privilege","has_function_privilege","has_language_privilege","has_schema_privilege","has_sequence_privilege","has_server_privilege","has_table_privilege","has_tablespace_privilege","has_type_privilege","pg_has_role","pg_collation_is_visible","pg_conversion_is_visible","pg_function_is_visible","pg_opclass_is_visible","pg_operator_is_visible","pg_opfamily_is_visible","pg_table_is_visible","pg_ts_config_is_visible","pg_ts_dict_is_visible","pg_ts_parser_is_visible","pg_ts_template_is_visible","pg_type_is_visible","format_type","pg_describe_object","pg_get_constraintdef","pg_get_functiondef","pg_get_function_arguments","pg_get_function_identity_arguments","pg_get_function_result","pg_get_indexdef","pg_get_keywords","pg_get_ruledef","pg_get_serial_sequence","pg_get_triggerdef","pg_get_userbyid","pg_get_viewdef","pg_options_to_table","pg_tablespace_databases","pg_tablespace_location","pg_typeof","pg_collation_for","col_description","obj_description","shobj_description","txid_current","txid_current_snapshot","txid_snapshot_xip","txid_snapshot_xmax","txid_snapshot_xmin","txid_visible_in_snapshot","current_setting","set_config","pg_cancel_backend","pg_reload_conf","pg_rotate_logfile","pg_terminate_backend","pg_create_restore_point","pg_current_xlog_insert_location","pg_current_xlog_location","pg_start_backup","pg_stop_backup","pg_switch_xlog","pg_xlogfile_name","pg_xlogfile_name_offset","pg_xlog_location_diff","pg_is_in_recovery","pg_last_xlog_receive_location","pg_last_xlog_replay_location","pg_last_xact_replay_timestamp","pg_is_xlog_replay_paused","pg_xlog_replay_pause","pg_xlog_replay_resume","pg_column_size","pg_database_size","pg_indexes_size","pg_relation_size","pg_size_pretty","pg_table_size","pg_tablespace_size","pg_total_relation_size","pg_ls_dir","pg_read_file","pg_read_binary_file","pg_stat_file","pg_advisory_lock","pg_advisory_lock_shared","pg_advisory_unlock_all","pg_advisory_unlock_shared","pg_advisory_xact_lock","pg_advisory_xact_lock_shared","pg_try_advisory_lock","pg_try_advisory_lock_shared","pg_try_advisory_xact_lock","pg_try_advisory_xact_lock_shared","pg_settings","pg_stat_activity","pg_sleep","CERTENCODED","CERTPRIVATEKEY","CURRENT_USER","DATABASE_PRINCIPAL_ID","HAS_DBACCESS","HAS_PERMS_BY_NAME","IS_MEMBER","IS_ROLEMEMBER","IS_SRVROLEMEMBER","LOGINPROPERTY","ORIGINAL_LOGIN","PERMISSIONS","PWDENCRYPT","PWDCOMPARE","SESSION_USER","SESSIONPROPERTY","SUSER_ID","USER_NAME","SUSER_SID","SUSER_SNAME","SYSTEM_USER","USER","USER_ID","pg_advisory_unlock","pg_sleep_for","pg_sleep_until","pg_blocking_pids","pg_current_logfile","pg_notification_queue_usage","pg_safe_snapshot_blocking_pids","row_security_active","pg_statistics_obj_is_visible","pg_get_statisticsobjdef","pg_index_column_has_property","pg_index_has_property","pg_indexam_has_property","to_regclass","to_regproc","to_regprocedure","to_regoper","to_regoperator","to_regtype","to_regnamespace","to_regrole","pg_identify_object","pg_identify_object_as_address","txid_current_if_assigned","txid_status","pg_xact_commit_timestamp","pg_last_committed_xact","pg_control_checkpoint","pg_control_system","pg_control_init","pg_control_recovery","pg_current_wal_flush_lsn","pg_current_wal_insert_lsn","pg_current_wal_lsn","pg_is_in_backup","pg_backup_start_time","pg_switch_wal","pg_walfile_name","pg_walfile_name_offset","pg_wal_lsn_diff","pg_last_wal_receive_lsn","pg_last_wal_replay_lsn","pg_is_wal_replay_paused","pg_wal_replay_pause","pg_wal_replay_resume","pg_create_physical_replication_slot","pg_drop_replication_slot","pg_create_logical_replication_slot","pg_logical_slot_get_changes","pg_logical_slot_peek_changes","pg_logical_slot_get_binary_changes","pg_logical_slot_peek_binary_changes","pg_replication_origin_create","pg_replication_origin_drop","pg_replication_origin_oid","pg_replication_origin_session_setup","pg_replication_origin_session_reset","pg_replication_origin_session_is_setup","pg_replication_origin_session_progress","pg_replication_origin_xact_setup","pg_replication_origin_xact_reset","pg_replication_origin_advance","pg_replication_origin_progress","pg_logical_emit_message","pg_size_bytes","pg_filenode_relation","pg_collation_actual_version","pg_import_system_collations","brin_summarize_new_values","brin_summarize_range","brin_desummarize_range","gin_clean_pending_list","pg_ls_logdir","pg_ls_waldir","pg_stat_replication","pg_export_snapshot","pg_relation_filenode","pg_relation_filepath","pg_get_owned_sequence","pg_get_object_address","pg_read_all_stats","collationfor","collation for","current_catalog","current_role","current_schema","current_user","session_user","user"};
            List<String> functionList = Arrays.asList(reservedFunctions);
            preparedStatement = connection.prepareStatement("SELECT format('%I(%s)', p.proname, pg_catalog.pg_get_function_identity_arguments(p.oid)) AS functions FROM   pg_catalog.pg_proc p JOIN   pg_catalog.pg_namespace n ON n.oid = p.pronamespace WHERE p.proname in (" + functionList.stream().map(x -> "'".concat(x.trim()).concat("'")).collect(Collectors.joining(",")) + ") ORDER BY p.proname");
            resultSet = preparedStatement.executeQuery();
            functionList = new ArrayList<>();
            while (resultSet.next()) {
                String tempUserName = resultSet.getString("functions");
                if (!userName.equals(tempUserName) && !superUser.equals(tempUserName) ) {
                    functionList.add(tempUserName);
                }
            }
            List<String> userList = new ArrayList<>();
            preparedStatement = connection.prepareStatement("SELECT usename FROM pg_catalog.pg_user;");
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                String tempUserName = resultSet.getString("usename");
                if (!userName.equals(tempUserName) && !superUser.equals(tempUserName) ) {
                    userList.add(tempUserName);
                }
            }

            preparedStatement = connection.prepareStatement("REVOKE EXECUTE ON FUNCTION "+String.join(",",functionList)+" FROM public");
            preparedStatement.execute();

            preparedStatement = connection.prepareStatement("REVOKE EXECUTE ON FUNCTION "+String.join(",",functionList)+" FROM " + userName);
            preparedStatement.execute();

            for (String user : userList) {
                try {
                    preparedStatement = connection.prepareStatement("GRANT EXECUTE ON FUNCTION "+String.join(",",functionList)+" TO " + user);
                    preparedStatement.execute();
                    LOGGER.log(Level.FINE, "Report :: GRANT privilege are done for {0}", user);
                } catch (Exception e) {
                    LOGGER.log(Level.FINE, "Report :: GRANT privilege are failed for {0}",user);
                    LOGGER.log(Level.FINE, "GRANT :: Query {0} \n {1}", new Object[]{preparedStatement.toString(), e});
                }
            }

            LOGGER.log(Level.INFO, "Report :: Read Only User on {0} created", dbAdapter.getDBName(connection));
        }catch (Exception e){
            e.printStackTrace();
            if (e.getMessage().contains("already exists"))
            {
                dropReadOnlyUser(url, superUser, superUserPassword, userName);
                createReadOnlyUserAndRevokeFunctionsForBundledDB(dbAdapter, url, superUser, superUserPassword, userName, password);
            }
            else{
                throw new RuntimeException("Exception occurred while read only user creation :: "+e.getMessage());
            }
        }
        finally {
            try {
                if(resultSet != null){
                    resultSet.close();
                }
                if(preparedStatement != null){
                    preparedStatement.close();
                }
                if(connection != null){
                    connection.close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "Report :: Exception while closing connection when read only user creation\n {0}", e.getMessage());
            }
        }
    }
    public void revokeTableAccessPermissions() throws Exception {
        Properties dbProps = new Properties();
        FileInputStream fileIS = new FileInputStream(new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf"));
        Connection connection = null;
        PreparedStatement revokeTablePermissionStmt = null;
        ResultSet resultSet = null;
        try {
            dbProps.load(fileIS);
            String url;
            String username = null;
            String password = null;
            String superUserName=null;
            String superUserPassword=null;
            url = dbProps.getProperty("url");
            if (url == null) {
                throw new RuntimeException("" + "Invalid URL configured for DB\tURL\t:" + url);
            }
            username = dbProps.getProperty("rodatasource.username");
            password = dbProps.getProperty("rodatasource.password");
            password = CryptoUtil.decrypt(password);
            DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
            if (dbAdapter.isBundledDB())
            {
                DataObject dob = ResourcesUtil.getInstance().get("DBCredentialsAudit", (Criteria) null);
                if(dob != null && dob.containsTable("DBCredentialsAudit"))
                {
                    superUserName = (String) dob.getFirstValue("DBCredentialsAudit", "USERNAME");
                    superUserPassword = (String) dob.getFirstValue("DBCredentialsAudit", "PASSWORD");
                }
                superUserPassword = CryptoUtil.decrypt(superUserPassword);

                connection = DriverManager.getConnection(url, superUserName, superUserPassword);

                try {
                    if (ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser") != null)
                    {
                        if (!Boolean.parseBoolean(ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser")))
                        {
                            createReadOnlyUserAndRevokeFunctionsForBundledDB(dbAdapter, url, superUserName, superUserPassword, username, password);
                        }
                    }
                } catch (Exception e) {
                    if(e.getMessage().contains("already exists"))
                    {
                        LOGGER.log(Level.INFO,"Report :: Read Only User  :: {0}", e.getMessage());
                    }
                    else{
                        throw new Exception(e);
                    }

                }
                ReportDataUtil.getInstance().updateReportConfigParamValue("ROUser", "Use_ROUser", Boolean.TRUE.toString());

                for (String tableName : ReportUtil.getInstance().initReservedTableList()) {
                    DatabaseMetaData meta = connection.getMetaData();
                    resultSet = meta.getTables(null, "public", tableName.toLowerCase(), new String[]{"TABLE"});
                    if (resultSet.next()) {
                        revokeTablePermissionStmt = connection.prepareStatement("REVOKE SELECT ON " + tableName.toLowerCase() + " FROM " + username + ";");
                        revokeTablePermissionStmt.execute();
                    }
                }
            }
        } catch (Exception exception) {
            throw new RuntimeException("Exception while fetching reports data source properties\n" + exception.getMessage());
        } finally {
            if (connection != null) {
                connection.close();
            }
            if (revokeTablePermissionStmt != null) {
                revokeTablePermissionStmt.close();
            }
            fileIS.close();
            if (resultSet != null) {
                resultSet.close();
            }
        }
    }

    public Connection getReadOnlyUserConnection() throws Exception {
        Connection conn = null;
        String userCreated = ReportDataUtil.getInstance().getReportConfigParamValue("ROUser", "Use_ROUser");
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        if (dbAdapter.isBundledDB() && Boolean.parseBoolean(userCreated))
        {
            conn= RelationalAPI.getInstance().getConnection("rodatasource");
        }
        else if(Boolean.parseBoolean(userCreated) ){
            conn= RelationalAPI.getInstance().getConnection("rodatasource");
        }
        else
        {
            conn = RelationalAPI.getInstance().getConnection();
        }
        return conn;

    }

    private ArrayList<String> initInternalReservedTables() throws Exception {
        Properties dbProps = new Properties();
        ArrayList<String> allTables = new ArrayList<>();
        String allTableSQL;
        if(ReportUtil.getInstance().getActiveDBServer().equals("mssql")){
            allTableSQL = "SELECT DISTINCT Name FROM ( SELECT name FROM sys.objects WHERE type_desc IN ('SYSTEM_TABLE', 'INTERNAL_TABLE', 'USER_TABLE', 'VIEW') UNION SELECT name FROM sys.tables UNION SELECT name FROM sysobjects WHERE xtype IN ('U', 'S') UNION SELECT name FROM sys.system_views UNION SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES ) AS t WHERE NOT EXISTS ( SELECT 1 FROM TableDetails WHERE TABLE_NAME = t.name ) AND NOT EXISTS ( SELECT 1 FROM sys.objects WHERE name = t.name AND type_desc = 'VIEW' AND is_ms_shipped = 0 );";
        }
        else{
            allTableSQL = "SELECT Distinct(table_name) as \"Name\"\n" +
                    "FROM information_schema.tables\n" +
                    "WHERE lower(table_name) NOT IN (SELECT lower(table_name)\n" +
                    "from TableDetails ) and (table_schema like 'information_schema' or table_schema like 'pg_catalog')\n" +
                    "ORDER BY table_name;";
        }
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        FileInputStream dbParamsInputStream = null;
        try {
            String url;
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            if (relationalAPI.getDBAdapter().isBundledDB())
            {
                dbParamsInputStream = new FileInputStream(System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf");
                dbProps.load(dbParamsInputStream);

                url = dbProps.getProperty("url");
                DataObject dob = ResourcesUtil.getInstance().get("DBCredentialsAudit", (Criteria) null);
                if (dob != null && dob.containsTable("DBCredentialsAudit")) {
                    String superUserName = (String) dob.getFirstValue("DBCredentialsAudit", "USERNAME");
                    String superUserPassword = (String) dob.getFirstValue("DBCredentialsAudit", "PASSWORD");

                    try {
                        connection = DriverManager.getConnection(url, superUserName, CryptoUtil.decrypt(superUserPassword));
                    } catch (Exception exception) {
                        LOGGER.log(Level.INFO,"Report :: Exception while fetching internal tables with super user in bundled DB", exception);
                        connection = relationalAPI.getConnection();
                    }

                }
            } else {
                connection = relationalAPI.getConnection();
            }
            preparedStatement = connection.prepareStatement(allTableSQL);
            resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                allTables.add(resultSet.getString("Name"));
            }
        } catch (Exception exception) {
            throw new Exception("Exception while fetching internal Tables.");
        } finally {
            if (dbParamsInputStream != null) {
                dbParamsInputStream.close();
            }

            DBUtilities.closeQuietly(connection);
            DBUtilities.closeQuietly(preparedStatement);
            DBUtilities.closeQuietly(resultSet);
        }
        return allTables;
    }

    private synchronized void setInternalReservedTables(ArrayList<String> tableList) {
        synchronized (internalReservedTableList) {
            this.internalReservedTableList = tableList;
        }
    }
}
