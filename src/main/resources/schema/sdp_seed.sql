-- Seed rows the code needs to start and to run. Plain INSERTs in lower-case names,
-- run once after the tables are created. Generated keys are never given: each table's key sequence
-- hands them out, so on a fresh database the first row of a table gets key 1 (the code's default helpdesk).

-- Help-desk portal core: the statuses and types the portal code compares by INTERNAL_NAME, and the default
-- helpdesk (MDHSettings.defaultHelpDesk = 1), an IT help desk in production; one non-custom helpdesk means
-- a single-helpdesk setup.
INSERT INTO helpdeskstatusdefinition (name, internal_name) VALUES ('New', 'New') ON CONFLICT DO NOTHING;
INSERT INTO helpdeskstatusdefinition (name, internal_name) VALUES ('Pre-Production', 'Pre-Production') ON CONFLICT DO NOTHING;
INSERT INTO helpdeskstatusdefinition (name, internal_name) VALUES ('Production', 'Production') ON CONFLICT DO NOTHING;
INSERT INTO helpdeskstatusdefinition (name, internal_name) VALUES ('Retired', 'Retired') ON CONFLICT DO NOTHING;
INSERT INTO helpdeskstatusdefinition (name, internal_name) VALUES ('License expired', 'License expired') ON CONFLICT DO NOTHING;
INSERT INTO helpdesktypedefinition (name, internal_name, short_name) VALUES ('IT', 'IT', 'it') ON CONFLICT DO NOTHING;
INSERT INTO helpdesktypedefinition (name, internal_name, short_name) VALUES ('Facilities', 'Facilities', 'facility') ON CONFLICT DO NOTHING;
INSERT INTO helpdesktypedefinition (name, internal_name, short_name) VALUES ('Custom', 'Custom', 'custom') ON CONFLICT DO NOTHING;
INSERT INTO helpdeskdetails (name, displayname, description, reordered_index, statusid, typeid)
    SELECT 'IT Help Desk', 'IT Help Desk', 'Default help desk', 1, s.id, t.id FROM helpdeskstatusdefinition s, helpdesktypedefinition t
    WHERE s.internal_name = 'Production' AND t.internal_name = 'IT' ON CONFLICT DO NOTHING;
INSERT INTO helpdeskadditionalinfo (helpdeskid, short_name, is_alluser_as_requester) SELECT id, 'it', false FROM helpdeskdetails WHERE name = 'IT Help Desk' ON CONFLICT DO NOTHING;
INSERT INTO organizationdefaultportal (helpdeskid) SELECT id FROM helpdeskdetails WHERE name = 'IT Help Desk' ON CONFLICT DO NOTHING;
-- The default help desk's key block (MDHSettings key ranges, MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK keys from 1).
INSERT INTO esmsequenceconfig (helpdeskid, start_sequence, end_sequence) SELECT id, 1, 10000000000000 FROM helpdeskdetails WHERE name = 'IT Help Desk' ON CONFLICT DO NOTHING;
-- The organisation administrators' role (MDHFactory hands it to the default portal's administrators when the last other portal goes).
INSERT INTO aaarole (name) SELECT 'SDOrgAdmin' WHERE NOT EXISTS (SELECT 1 FROM aaarole WHERE name = 'SDOrgAdmin');
-- The modules whose configuration files a new portal copies (MDHFactory.modules), each with the file of its per-portal
-- rows (conf/<module>/portal-data.xml); MDHFactory.loadConfigurationXMLs needs every module listed with a configuration file.
INSERT INTO module (modulename, moduleorder) SELECT 'Asset', 1 WHERE NOT EXISTS (SELECT 1 FROM module WHERE modulename = 'Asset');
INSERT INTO module (modulename, moduleorder) SELECT 'CMDB', 2 WHERE NOT EXISTS (SELECT 1 FROM module WHERE modulename = 'CMDB');
INSERT INTO module (modulename, moduleorder) SELECT 'Helpdesk', 3 WHERE NOT EXISTS (SELECT 1 FROM module WHERE modulename = 'Helpdesk');
INSERT INTO module (modulename, moduleorder) SELECT 'ServiceDesk_Client', 4 WHERE NOT EXISTS (SELECT 1 FROM module WHERE modulename = 'ServiceDesk_Client');
INSERT INTO conffile (url) SELECT 'conf/' || m.modulename || '/portal-data.xml' FROM module m
    WHERE m.modulename IN ('Asset', 'CMDB', 'Helpdesk', 'ServiceDesk_Client')
    AND NOT EXISTS (SELECT 1 FROM conffile f WHERE f.url = 'conf/' || m.modulename || '/portal-data.xml');
INSERT INTO conffiletomodule (fileid, module_id) SELECT f.fileid, m.module_id FROM module m JOIN conffile f ON f.url = 'conf/' || m.modulename || '/portal-data.xml'
    ON CONFLICT DO NOTHING;
-- The logo file of each portal type a portal is created from (MDHSettings.addInstanceLogoConfigEntry: esm-<type short name>.png).
INSERT INTO fileinfo (name) SELECT 'esm-' || t.short_name || '.png' FROM helpdesktypedefinition t
    WHERE t.internal_name <> 'Custom' AND NOT EXISTS (SELECT 1 FROM fileinfo f WHERE f.name = 'esm-' || t.short_name || '.png');
-- The logo file of a custom portal given no logo (MDHFactory: esm-blank.png).
INSERT INTO fileinfo (name) SELECT 'esm-blank.png' WHERE NOT EXISTS (SELECT 1 FROM fileinfo f WHERE f.name = 'esm-blank.png');


-- GlobalConfig settings read when the server starts: the bundled cache server (ExternalCacheServerStartUp). Port 6380, not

-- 6379: the machine's own Redis answers there, and the start shuts down whatever it can log in to on that port.
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('RedisCache', 'START_REDIS_SERVER', 'true') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('RedisCache', 'REDIS_IP_ADDRESS', '127.0.0.1') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('RedisCache', 'REDIS_PORT', '6380') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('RedisCache', 'REDIS_MAX_MEMORY', '64') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('RedisCache', 'REDIS_PASSWORD', '') ON CONFLICT DO NOTHING;

-- GlobalConfig settings of security, login and API access (SdpSecurityFilter, AuthenticationUtil, the v3 servlet).
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('SECURITY_SETTINGS', 'LOCAL_IP_DISABLED', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('SECURITY_SETTINGS', 'FORGOT_PASSWORD_ENABLED', 'true') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('SECURITY_SETTINGS', 'FORGOT_PASSWORD_LINK_VALIDITY', '15') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('SECURITY_SETTINGS', 'TFA_ENABLED_FOR_MOBILE_APP', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('SECURITY_SETTINGS', 'PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('LoginInfo', 'enableDomainDropdown', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('LoginInfo', 'ShowFilteredDomainList', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('RequesterFeatures', 'ALLOW_MOBILEAPPS_FOR_REQUESTERS', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('User_Login', 'Enable_LocalAuthentication_Login', 'true') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('AUTHENTICATION', 'ALLOW_LOCAL_AUTH_ON_SAML_ERROR', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('AUTHENTICATION', 'PREFER_LOCALAUTH_IN_DROPDOWN', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('isEnabled', 'EnableCSRFDetection', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('Tech_availability_marking', 'isEnabled', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('SOLUTIONS_NONLOGIN', 'SOLUTION_VIEW_NONLOGIN', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('APIV3', 'RestrictUnsecureAPI', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('API', 'AllowLocalHostAPIAccess', 'true') ON CONFLICT DO NOTHING;

-- GlobalConfig settings of mail, portals, reports and entities.
INSERT INTO globalconfig (category, parameter, paramvalue, helpdeskid) SELECT 'SMTPOutgoingMail', 'REQUIRE_AUTHENTICATION', 'false', id FROM helpdeskdetails WHERE name = 'IT Help Desk' ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('SystemErrorNotification', 'EmailSystemError', 'off') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('ESM', 'MAX_HELPDESK_COUNT', '5') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('ESM', 'MAX_CUSTOM_HELPDESK_COUNT', '5') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('ESMPortalCustomization', 'IS_USER_ALLOW_TO_REORDER_INSTANCE', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('ESMPortalLanding', 'Is_Allowed_Preferred_Portal_For_Users', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('BUILD_INSTALLED', 'IS_SAS_BUILD', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('ALLBU', 'ENABLEDDASHBOARD', 'false') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('RequestUDFMigration', 'IS_COMPLETED_FOR_PORTAL', 'true') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('ASSOCIATION', 'MAX_ENTITY_ASSOCIATION', '10') ON CONFLICT DO NOTHING;

-- Stability settings (StabilityGlobalConfigUtil reads them from GlobalConfig): health meter marks (empty = nothing cleared),

-- database statistics schedule, banners, performance mail recipients (-1 = none), export row limits.
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('HealthMeter', 'OOMClearedDateTime', '') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('HealthMeter', 'NMCClearedDateTime', '') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('UpdateDBStatistics', 'Postgres', 'OFF') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('UpdateDBStatistics', 'MSSQL', 'OFF') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('UpdateDBStatistics', 'Schedule', '') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('Banner', 'ShowUpdateDBStatisticsBanner', 'true') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('Banner', 'ShowAntiVirusBanner', 'true') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('PerformanceEmailNotification', 'UserId', '-1') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('PerformanceEmailNotification', 'OrgRoleId', '-1') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('ReportRows', 'maxRowsLimit', '10000') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('ReportRows', 'udfCharRowsLimit', '10000') ON CONFLICT DO NOTHING;

-- Schema metadata the key-sequence checker reads (IncorrectUVHValuesChecker): one TableDetails row per table.
INSERT INTO tabledetails (table_name) VALUES ('FileInfo') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('HelpDeskStatusDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('HelpDeskTypeDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('HelpDeskDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('MediaDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AaaUser') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AaaLogin') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AaaAccount') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AaaAccSession') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AaaRole') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AaaAuthorizedRole') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AaaContactInfo') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AaaService') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AaaUserContactInfo') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CategoryDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ErrorLog') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('GlobalConfig') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ImpactDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('LevelDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ModeDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('PriorityDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('RequestTypeDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SDOrganization') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SDUser') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('StatusDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UrgencyDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ACColumnConfiguration') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ACColumnConfigurationList') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ACRendererConfiguration') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ACTableViewConfig') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ColumnAliases') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ConfFile') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ConfFileToHelpdesk') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ConstraintDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CUDRoles') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CustomHelpDeskDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DashboardViewDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DashboardViewModules') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DashboardViewToReportMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DashboardViewToUserMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DeptRoleToUserMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DynamicTables') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DynamicUserCriteria') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('EntityCategoryConfig') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ESMSequenceConfig') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('FeatureParams') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('FKDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('FlexiViews') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Form_Customizer') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('HelpDeskAdditionalInfo') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('HelpdeskAllowedRoles') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('HelpDeskLogo') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('HelpDeskOwners') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('LicenseKey') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ManagerialDashboardDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('OrganizationDefaultPortal') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('OrganizationRoleToUserMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('PendingIndexRecords') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ProjectRoles') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('PurchaseConfigValue') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Queue_Technician') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('QueueDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('QueueRoleToUserMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('RegionRoleToUserMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('RememberMeDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Widgets') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ReportWidget') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('RequestTemplate_List') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ResourceCategory') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Resources') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ResourceState') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ResourceStateHistory') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ResourceType') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('RuleDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SDRoles') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SDSeqGenState') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SDUserProjectRoles') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SeqGenState') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ServerStatus') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ServiceDeskTableView') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SiteConfigSettings') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SiteRoleToUserMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('TableDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('TaskTemplateDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Template_Customization') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('TemplateViewParams') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UserCriteriaDepartmentValues') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UserCriteriaFields') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UserCriteriaSiteValues') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UserCriteriaType') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UserDefaultHelpDesk') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UserDeptHistory') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UserReorderHelpDeskDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UVHValues') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('WidgetDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('WidgetShared') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('WidgetShareMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ZiaAgentDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AaaPamModule') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AccountSiteMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ADSTFAProviderModes') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ADUserProps') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AzureUserIdMap') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DepartmentDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DomainInfo') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DynamicNotifications') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IDSAuthnFwFactor') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IDSAuthnFwFactorConfig') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IDSFwEndpointModule') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IDSFwEndpointAccessRule') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IDSFwEndpointAccessRuleAuthnSettings') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IDSFwEndpointAccessRuleVsAuthnFactorConfig') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IDSFwEndpointAccessRuleVsResources') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IntegrationKeyDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('LDAPAdapter') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('MobileAuthKey') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('PasswordResetLink') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('PortalTechnicians') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('PortalUsers') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('URLPatterns') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ThrottleExceededURLS') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('RateLimitHistory') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('RequesterEMailIDs') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SDPamConf') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SelectQuery') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('TechnicianKeyDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ThrottleURLConfig') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UserDepartment') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UserNotifications') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AdminAuditHistory') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CommonMailProperties') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Module') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ConfFileToModule') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('GraphMailServer') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('GraphMailServerAccountMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IncomingEWSServer') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IncomingMailServer') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IncomingMailAliases') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('MAILCONFIG') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('MailFetchingSchedule') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('MailPortDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('MailProperties') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ModuleDelimiter') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('NotificationContent') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('OauthCredential') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('OauthToken') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('OutgoingEWSServer') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('OutgoingMailServer') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('OutgoingMailAliases') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('PasswordInfo') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Periodic') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Schedule') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Scheduled_Task') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SMTPAuthLoginInfo') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Task_Input') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CustomReport_Folder') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CustomReport_Details') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AdvMatrixReportDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AliasChanges') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('APICustomReport_HyperLink') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('APICustomReport_HyperLinkConfiguration') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('APIMAPPING') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AreaChartProperties') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('BarChartProperties') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CIQueryFilterColumn') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CIQueryReport') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Composite') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CustomReport_ColsToTotal') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CustomReport_DateFilter') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CustomReport_DisplayCols') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CustomReport_Grouping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CustomReport_Sorting') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CustomReportFilterColumns') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CustomReportQuery') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CustomReportSettings') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CustomReportTimeChoice') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DBCredentialsAudit') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('EntityCategories') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('EntityDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('EntityFieldMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('GlobalPersonalize') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('HyperlinkConfiguration') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('LineChartProperties') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('MatrixReportDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('PieChartProperties') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('QueryFilterColumn') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('QueryReport') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('RDTDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Report_CustomDS') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Report_Modules') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ReportChartTypes') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ReportSubModules') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ReportColumnDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ReportCriteria') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ReportCriteriaType') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ReportModuleConfiguration') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ReportModuleMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ReportScheduleTask') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ReportScheduleMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ReportsMiscFile') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ReportSubModule_Mapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ReportToScheduleAPIMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SDOrgDetail') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SRColumnSettings') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SubQueryReport') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SubReportColumns') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SubReportMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SummaryMainReportColumns') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SummaryMainReportDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('TimeChartProperties') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UDF_PickListValues') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('WorkOrder') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('WorkOrderStates') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AuditOperation') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('OperationalHoursDef') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('HoursOfOperation') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('BreakHoursConfiguration') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DaysOfOperation') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('HolidayDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ImportHistory') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ImportIDMappings') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SearchModule') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IndexTable') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IndexColumn') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('IndexSubModuleTable') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('LuceneSettings') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('OHExceptionRules') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('OperationalHourGroupMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('OperationalHourRegionMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('OperationalHourSiteMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('OperationalHourVersions') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('RegionDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SiteDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SpecialOperationalHoursMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ValidColumnConfiguration') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('AdminAuditHistoryDiff') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ConfigurationMeta') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('FeatureDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UpgradeHistory') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UserSiteMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ZRScheduleInfo') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ModuleRelationship') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ScheduleSiteMapping') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SectionConfig') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('TemplateDefinition') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('TemplateFieldValues') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UDFHistoryMapping') ON CONFLICT DO NOTHING;

-- Multi-helpdesk and dashboards: the dashboard modules (names as DashBoardWidgetDetailsEnum and
-- ManagerialDashBoardUtil use them), the user types SDUser.TYPEID refers to, and the tables added for them.
INSERT INTO dashboardviewmodules (moduleid, modulename) VALUES (1, 'Request') ON CONFLICT DO NOTHING;
INSERT INTO dashboardviewmodules (moduleid, modulename) VALUES (2, 'Change') ON CONFLICT DO NOTHING;
INSERT INTO dashboardviewmodules (moduleid, modulename) VALUES (3, 'Problem') ON CONFLICT DO NOTHING;
INSERT INTO dashboardviewmodules (moduleid, modulename) VALUES (4, 'Asset') ON CONFLICT DO NOTHING;
INSERT INTO dashboardviewmodules (moduleid, modulename) VALUES (5, 'Project') ON CONFLICT DO NOTHING;
INSERT INTO dashboardviewmodules (moduleid, modulename) VALUES (6, 'CustomReport') ON CONFLICT DO NOTHING;
INSERT INTO dashboardviewmodules (moduleid, modulename) VALUES (7, 'CustomWidget') ON CONFLICT DO NOTHING;
INSERT INTO sdusertype (id, name) VALUES (1, 'Requester') ON CONFLICT DO NOTHING;
INSERT INTO sdusertype (id, name) VALUES (2, 'Technician') ON CONFLICT DO NOTHING;
INSERT INTO sdusertype (id, name) VALUES (3, 'AIAgent') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('UserPreference') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SDUserType') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DashboardCustomization') ON CONFLICT DO NOTHING;

-- v3 API registry: the statuses of additional fields and modules (EntityStatus; AdditionalFieldUtil.getFieldStatusId
-- counts on this order: published 1, suspended 2, draft 3, retired 4), and the modules the code looks up by name
-- (SDModuleUtil.getEntityID: user, technician, orguser, account, software); each EntityDefinition row becomes a
-- module of the v3 entity registry at start.
INSERT INTO entitystatus (name) SELECT 'published' WHERE NOT EXISTS (SELECT 1 FROM entitystatus WHERE name = 'published');
INSERT INTO entitystatus (name) SELECT 'suspended' WHERE NOT EXISTS (SELECT 1 FROM entitystatus WHERE name = 'suspended');
INSERT INTO entitystatus (name) SELECT 'draft' WHERE NOT EXISTS (SELECT 1 FROM entitystatus WHERE name = 'draft');
INSERT INTO entitystatus (name) SELECT 'retired' WHERE NOT EXISTS (SELECT 1 FROM entitystatus WHERE name = 'retired');
INSERT INTO entitydefinition (api_name, is_customizable, load_from_db) SELECT 'user', false, false WHERE NOT EXISTS (SELECT 1 FROM entitydefinition WHERE api_name = 'user');
INSERT INTO entitydefinition (api_name, is_customizable, load_from_db) SELECT 'technician', false, false WHERE NOT EXISTS (SELECT 1 FROM entitydefinition WHERE api_name = 'technician');
INSERT INTO entitydefinition (api_name, is_customizable, load_from_db) SELECT 'orguser', false, false WHERE NOT EXISTS (SELECT 1 FROM entitydefinition WHERE api_name = 'orguser');
INSERT INTO entitydefinition (api_name, is_customizable, load_from_db) SELECT 'account', false, false WHERE NOT EXISTS (SELECT 1 FROM entitydefinition WHERE api_name = 'account');
INSERT INTO entitydefinition (api_name, is_customizable, load_from_db) SELECT 'software', false, false WHERE NOT EXISTS (SELECT 1 FROM entitydefinition WHERE api_name = 'software');
-- The additional fields of users (UDFHandler, UDFValidator, DefaultUDFAgent): the "user" category over SDUser, the
-- user module in it, and its settings (EntityCategoryConfig): new fields' columns go to SDUser_Fields, 100 fields at
-- most, 200 columns a table.
INSERT INTO entitycategories (name, base_table, max_columns) SELECT 'user', 'SDUser', 200 WHERE NOT EXISTS (SELECT 1 FROM entitycategories WHERE name = 'user');
UPDATE entitydefinition SET category_id = (SELECT category_id FROM entitycategories WHERE name = 'user') WHERE api_name = 'user' AND category_id IS NULL;
INSERT INTO entitycategoryconfig (category_id, current_table, max_fields, total_fields) SELECT category_id, 'SDUser_Fields', 100, 0 FROM entitycategories WHERE name = 'user' ON CONFLICT DO NOTHING;
-- A custom module whose records may be shown without login (NonLoginAPIUtil, NonLoginFilter): cm_visitor with the
-- fields name (its primary field, EntityDefinition.PRIMARY_FIELD), badge and notes; its "nonlogin" feature in the
-- entity metadata lists name and badge (ColumnAliases 90001, 90002) as the non-login fields.
INSERT INTO entitydefinition (api_name, is_customizable, load_from_db, primary_field) SELECT 'cm_visitor', true, true, 'name' WHERE NOT EXISTS (SELECT 1 FROM entitydefinition WHERE api_name = 'cm_visitor');
INSERT INTO columnaliases (columnaliasesid, api_name, aliasname, tablename, columnname) VALUES (90001, 'name', 'Name', 'CM_Visitor', 'NAME') ON CONFLICT DO NOTHING;
INSERT INTO columnaliases (columnaliasesid, api_name, aliasname, tablename, columnname) VALUES (90002, 'badge', 'Badge', 'CM_Visitor', 'BADGE') ON CONFLICT DO NOTHING;
INSERT INTO columnaliases (columnaliasesid, api_name, aliasname, tablename, columnname) VALUES (90003, 'notes', 'Notes', 'CM_Visitor', 'NOTES') ON CONFLICT DO NOTHING;
INSERT INTO entityfieldmapping (entity_id, field_id) SELECT entity_id, 90001 FROM entitydefinition WHERE api_name = 'cm_visitor' ON CONFLICT DO NOTHING;
INSERT INTO entityfieldmapping (entity_id, field_id) SELECT entity_id, 90002 FROM entitydefinition WHERE api_name = 'cm_visitor' ON CONFLICT DO NOTHING;
INSERT INTO entityfieldmapping (entity_id, field_id) SELECT entity_id, 90003 FROM entitydefinition WHERE api_name = 'cm_visitor' ON CONFLICT DO NOTHING;
-- A custom module searched through the global search (SDGlobalSearchUtil, LuceneIndexUtil): cm_device, with the
-- "lucene" feature in the entity metadata, in the custom_module category whose settings (EntityCategoryConfig) name
-- its table CM_Device.
INSERT INTO entitycategories (name, base_table) SELECT 'custom_module', 'CM_Device' WHERE NOT EXISTS (SELECT 1 FROM entitycategories WHERE name = 'custom_module');
INSERT INTO entitydefinition (api_name, category_id, is_customizable, load_from_db, primary_field) SELECT 'cm_device', (SELECT category_id FROM entitycategories WHERE name = 'custom_module'), true, true, 'name' WHERE NOT EXISTS (SELECT 1 FROM entitydefinition WHERE api_name = 'cm_device');
INSERT INTO entitycategoryconfig (category_id, current_table) SELECT category_id, 'CM_Device' FROM entitycategories WHERE name = 'custom_module' ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('EntityStatus') ON CONFLICT DO NOTHING;

-- Global search (LuceneIndexUtil): the search settings it reads (searching on, index migration done, newest first, at
-- most 100 hits, batches of 500), and the record operations of the index queue (AuditOperation: insert 1, update 2,
-- delete 3, the OPERATIONID values indexing reads). Tables added for configuration fields, sub-entity settings,
-- uploaded files and calendar schedules.
INSERT INTO lucenesettings (category, value) VALUES ('EnableSearch', 'true') ON CONFLICT DO NOTHING;
INSERT INTO lucenesettings (category, value) VALUES ('Ismigrationcompleted', 'true') ON CONFLICT DO NOTHING;
INSERT INTO lucenesettings (category, value) VALUES ('IsDescendingOrder', 'true') ON CONFLICT DO NOTHING;
INSERT INTO lucenesettings (category, value) VALUES ('IsExactSearch', 'false') ON CONFLICT DO NOTHING;
INSERT INTO lucenesettings (category, value) VALUES ('Resultrowsize', '100') ON CONFLICT DO NOTHING;
INSERT INTO lucenesettings (category, value) VALUES ('IndexquerySize', '500') ON CONFLICT DO NOTHING;
INSERT INTO lucenesettings (category, value) VALUES ('DeleteQuerySize', '500') ON CONFLICT DO NOTHING;
INSERT INTO lucenesettings (category, value) VALUES ('IsConversationIndex', 'true') ON CONFLICT DO NOTHING;
INSERT INTO lucenesettings (category, value) VALUES ('IsArcConversationIndex', 'true') ON CONFLICT DO NOTHING;
INSERT INTO auditoperation (operation, operationstring) VALUES (1, 'insert') ON CONFLICT DO NOTHING;
INSERT INTO auditoperation (operation, operationstring) VALUES (2, 'update') ON CONFLICT DO NOTHING;
INSERT INTO auditoperation (operation, operationstring) VALUES (3, 'delete') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('SubEntityConfiguration') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('TempAttachments') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('Calendar') ON CONFLICT DO NOTHING;

-- Mail: the bell-notification types of mail problems (TechnicianSpaceUtil.getRedirectUrlForNotification; the URL key is
-- a bundle text formatted with the module id), the technician space switch, and the tables added for the mail area.
INSERT INTO dynamicnotificationtype (notify_type, message_url_key, iscommonnotification) VALUES ('mailfetching-stopped', 'sdp.notification.url.mailsettings', false) ON CONFLICT DO NOTHING;
INSERT INTO dynamicnotificationtype (notify_type, message_url_key, iscommonnotification) VALUES ('mailfetching-connectivity-issue', 'sdp.notification.url.mailsettings', false) ON CONFLICT DO NOTHING;
INSERT INTO dynamicnotificationtype (notify_type, message_url_key, iscommonnotification) VALUES ('mail-ews-o365-error', 'sdp.notification.url.mailsettings', false) ON CONFLICT DO NOTHING;
INSERT INTO dynamicnotificationtype (notify_type, message_url_key, iscommonnotification) VALUES ('mail-processing-error', 'sdp.notification.url.mailsettings', false) ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('TechnicianSpace', 'ENABLED', 'true') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('DynamicNotificationType') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('NetworkProxyDetails') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('GlobalVariables') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('MailTrustStore') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('MailTrustStoreCertificate') ON CONFLICT DO NOTHING;

-- Reports: the column data types looked up by class name (ReportAPI.getDataType), the report edit/delete mail switch
-- (off), the DOC export column limit (ReportUtil.isDOCExportSupported parses it), and the one CustomReportSettings row
-- whose every column ReportUtil.getReportSettingVariables reads (REPORTUTILCLASS 'NA': the plain ReportUtil; column
-- alias length 0: the database's own limit). The seed runs again whenever a table is created, hence NOT EXISTS.
INSERT INTO rdtdefinition (type_name) SELECT 'java.lang.String' WHERE NOT EXISTS (SELECT 1 FROM rdtdefinition WHERE type_name = 'java.lang.String');
INSERT INTO rdtdefinition (type_name) SELECT 'java.lang.Long' WHERE NOT EXISTS (SELECT 1 FROM rdtdefinition WHERE type_name = 'java.lang.Long');
INSERT INTO rdtdefinition (type_name) SELECT 'java.lang.Integer' WHERE NOT EXISTS (SELECT 1 FROM rdtdefinition WHERE type_name = 'java.lang.Integer');
INSERT INTO rdtdefinition (type_name) SELECT 'java.lang.Double' WHERE NOT EXISTS (SELECT 1 FROM rdtdefinition WHERE type_name = 'java.lang.Double');
INSERT INTO rdtdefinition (type_name) SELECT 'java.lang.Boolean' WHERE NOT EXISTS (SELECT 1 FROM rdtdefinition WHERE type_name = 'java.lang.Boolean');
INSERT INTO rdtdefinition (type_name) SELECT 'java.util.Date' WHERE NOT EXISTS (SELECT 1 FROM rdtdefinition WHERE type_name = 'java.util.Date');
INSERT INTO notificationcontent (notificationtype, isenabled) VALUES ('Report_EditDelete_Notification', false) ON CONFLICT DO NOTHING;
INSERT INTO reportmoduleconfiguration (category, parameter, paramvalue) VALUES ('Report_Export', 'Max_Doc_Columns', '20') ON CONFLICT DO NOTHING;
INSERT INTO customreportsettings (cellheight, cellwidth, chartheight, chartwidth, columnaliaslength, customize_excel, dateformat,
    disablelink, fdatesize, fnumbersize, fontpath, fstextsize, ftextsize, ftimesize, groupdateformat, groupperpage, include_share,
    labellengthsbc, maxcolsbc, maxmultiselectablecolumns, maxsingleselectablecolumns, removetitle, replacenullas, reportutilclass)
    SELECT 20, 150, 400, 600, 0, false, 'MMM d, yyyy hh:mm a', false, 20, 10, '', 20, 50, 10, 'MMM yyyy', false, false,
    15, 18, 10, 50, '', '-', 'NA' WHERE NOT EXISTS (SELECT 1 FROM customreportsettings);
-- The database super user the installer records (the user of conf/database_params.conf, password kept as the
-- install keeps its passwords: plain); ReportUtil reads the database's internal tables with it at start.
INSERT INTO dbcredentialsaudit (username, password) VALUES ('postgres', '') ON CONFLICT DO NOTHING;
-- TableDetails rows of tables added without one (one row per schema table, IncorrectUVHValuesChecker).
INSERT INTO tabledetails (table_name) VALUES ('UserPersonalize') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('MiscellaneousFile') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('CustomFunction') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('LoginConfig') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('EntityReaction') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('RecentItems') ON CONFLICT DO NOTHING;
-- Mail: the default subject delimiters (DelimiterUtil; ##RE-42## tags request 42), one row per module; the admin only edits them.
INSERT INTO moduledelimiter (module, delimiter) SELECT m, d FROM (VALUES ('BaseDelimiter', '##'), ('Request', 'RE'), ('Task', 'TA'), ('Solution', 'SO'), ('PurchaseOrder', 'PO'), ('PurchaseRequest', 'PR'), ('Contract', 'CO'), ('Change', 'CH'), ('Release', 'RL'), ('Problem', 'PB'), ('Project', 'PJ')) AS v (m, d) WHERE NOT EXISTS (SELECT 1 FROM moduledelimiter WHERE module = v.m);
-- Performance (PerformanceUtil): the schedules its maintenance tasks run under, as the product ships them: database
-- statistics weekly (Calendar; the admin changes frequency, time and day), disk-space notice and Postgres backup daily.
INSERT INTO schedule (schedule_name) SELECT s FROM (VALUES ('UpdateDBStatisticsSchedule'), ('DiskSpaceLogFileSizeNotificationSchedule'), ('DailyPGBackupSchedule')) AS v (s) WHERE NOT EXISTS (SELECT 1 FROM schedule WHERE schedule_name = v.s);
INSERT INTO calendar (schedule_id, repeat_frequency, time_of_day, day_of_week) SELECT schedule_id, 'Weekly', 7200, 1 FROM schedule WHERE schedule_name = 'UpdateDBStatisticsSchedule' AND NOT EXISTS (SELECT 1 FROM calendar c WHERE c.schedule_id = schedule.schedule_id);
INSERT INTO periodic (schedule_id, time_period) SELECT schedule_id, 86400 FROM schedule WHERE schedule_name IN ('DiskSpaceLogFileSizeNotificationSchedule', 'DailyPGBackupSchedule') AND NOT EXISTS (SELECT 1 FROM periodic p WHERE p.schedule_id = schedule.schedule_id);
-- Two-factor settings (MFAConfigAuditImpl, ADSTwoFactorHandler): the second-factor modes the framework ships, all off
-- until the admin turns one on; the authentication factors the modes map to, each with its one config; and the
-- endpoint module a help desk's access rule (OPERATION_TFA_<id>, created on first use) belongs to.
INSERT INTO adstfaprovidermodes (mode_name, enabled) SELECT m, false FROM (VALUES ('TFA_MAIL_AUTHENTICATOR'), ('TFA_GOOGLE_AUTHENTICATOR'), ('TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR')) AS v (m) WHERE NOT EXISTS (SELECT 1 FROM adstfaprovidermodes p WHERE p.mode_name = v.m);
INSERT INTO idsauthnfwfactor (name) SELECT n FROM (VALUES ('EmailAuthenticator'), ('GoogleAuthenticator'), ('BackupCodeAuthenticator')) AS v (n) WHERE NOT EXISTS (SELECT 1 FROM idsauthnfwfactor f WHERE f.name = v.n);
INSERT INTO idsauthnfwfactorconfig (authn_factor_id) SELECT factor_id FROM idsauthnfwfactor f WHERE NOT EXISTS (SELECT 1 FROM idsauthnfwfactorconfig c WHERE c.authn_factor_id = f.factor_id);
INSERT INTO idsfwendpointmodule (name) SELECT 'SensitiveResources' WHERE NOT EXISTS (SELECT 1 FROM idsfwendpointmodule WHERE name = 'SensitiveResources');

-- The system user (ServiceDeskUtil.getSystemUser): the owner of what the program does by itself, such as mail
-- notifications and the saved reports it runs; a technician, as reads of the user tables keep to SDUser rows that are
-- not AI agents (MDHSettings).
INSERT INTO aaauser (first_name) SELECT 'System' WHERE NOT EXISTS (SELECT 1 FROM aaauser WHERE first_name = 'System');
INSERT INTO sduser (userid, status, typeid) SELECT user_id, 'ACTIVE', 2 FROM aaauser WHERE first_name = 'System' ON CONFLICT DO NOTHING;

-- Mail: the default port of each protocol and login (AUTHTYPEID 1 basic, 2 oauth; the admin edits them) and the
-- SMTP timeouts (MailProperties), for the default help desk and the ESM directory (no help desk), which gets the default
-- help desk's outgoing settings copied onto these rows.
INSERT INTO mailportdetails (emailtype, port, tlsenabled, authtypeid, helpdeskid) SELECT v.t, v.p, v.tls, v.a, h.id
    FROM (VALUES ('smtp', 25, false, 1), ('smtps', 465, false, 1), ('imap', 143, false, 1), ('imaps', 993, false, 1), ('pop3', 110, false, 1), ('pop3s', 995, false, 1),
        ('smtp', 587, true, 2), ('smtps', 465, false, 2), ('imap', 143, false, 2), ('imaps', 993, false, 2), ('pop3', 110, false, 2), ('pop3s', 995, false, 2)) AS v (t, p, tls, a),
    (SELECT id FROM helpdeskdetails WHERE name = 'IT Help Desk' UNION ALL SELECT NULL) AS h
    WHERE NOT EXISTS (SELECT 1 FROM mailportdetails m WHERE m.emailtype = v.t AND m.authtypeid = v.a AND m.helpdeskid IS NOT DISTINCT FROM h.id);
INSERT INTO mailproperties (propname, propvalue, protocol, enabled, helpdeskid) SELECT v.n, v.v, v.p, true, h.id
    FROM (VALUES ('mail.smtp.timeout', '60000', 'smtp'), ('mail.smtps.timeout', '60000', 'smtps'), ('mail.smtp.connectiontimeout', '120000', 'smtp'),
        ('mail.smtps.connectiontimeout', '120000', 'smtps')) AS v (n, v, p),
    (SELECT id FROM helpdeskdetails WHERE name = 'IT Help Desk' UNION ALL SELECT NULL) AS h
    WHERE NOT EXISTS (SELECT 1 FROM mailproperties m WHERE m.propname = v.n AND m.helpdeskid IS NOT DISTINCT FROM h.id);
-- The bell-notification types of approvals asked of a user (the URL key is formatted with the record's id) and the
-- TableDetails row of ApprovalDetails.
INSERT INTO dynamicnotificationtype (notify_type, message_url_key, iscommonnotification) VALUES ('req-approval', 'sdp.notification.url.request', false) ON CONFLICT DO NOTHING;
INSERT INTO dynamicnotificationtype (notify_type, message_url_key, iscommonnotification) VALUES ('PR-approval', 'sdp.notification.url.purchaserequest', false) ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) VALUES ('ApprovalDetails') ON CONFLICT DO NOTHING;
-- Sign-in: the ESM security banner that turning MFA on switches off; requesters' access to
-- solutions (AeSdpBridgeImpl.canRequesterAccessSolution); TableDetails rows of the sign-in tables.
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('SECURITY_BANNER', 'TFA_BANNER_IN_ESM', 'true') ON CONFLICT DO NOTHING;
INSERT INTO globalconfig (category, parameter, paramvalue) VALUES ('RequesterFeatures', 'VIEW_SOLUTIONS', 'true') ON CONFLICT DO NOTHING;
INSERT INTO tabledetails (table_name) SELECT t FROM (VALUES ('AaaPassword'), ('AaaAccPassword'), ('ADSTFAUserEnrollment'), ('OAuthProviders'), ('OAuthFeatures'), ('OAuthProviderImages'), ('TechAvailabilityStatus'), ('TemplateFormRules')) AS v (t) ON CONFLICT DO NOTHING;
-- Reports: the report migration's task template
INSERT INTO taskengine_task (template_name, class_name) VALUES ('APIReportMigratorTemplate', 'com.calvodex.servicedesk.reports.apifw.migrate.APIReportMigrator') ON CONFLICT DO NOTHING;

-- Custom modules: the sample custom module cm_visitor is a custom module (its category, as cm_device's);
-- the custom-module features (SDFeatureEnum: FEATURE_ID and name) and the configuration form of "nonlogin": the
-- module's fields shown without login, chosen from the module's own fields ($(cm_field_names)).
UPDATE entitydefinition SET category_id = (SELECT category_id FROM entitycategories WHERE name = 'custom_module') WHERE api_name = 'cm_visitor' AND category_id IS NULL;
INSERT INTO featuredefinition (feature_id, name) VALUES (1, 'nonlogin'), (2, 'lucene'), (3, 'custom_views'), (4, 'import'), (5, 'notification') ON CONFLICT DO NOTHING;
SELECT setval(pg_get_serial_sequence('featuredefinition', 'feature_id'), (SELECT max(feature_id) FROM featuredefinition));
INSERT INTO configurationmeta (feature_id, name, type, display_name, multiple, placeholder) SELECT 1, 'non_login_fields', 'refered_field', 'Fields shown without login', true, '$(cm_field_names)' WHERE NOT EXISTS (SELECT 1 FROM configurationmeta WHERE feature_id = 1 AND name = 'non_login_fields');
