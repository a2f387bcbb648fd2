package com.adventnet.servicedesk.reports.utils;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.DBUtilities;
import java.sql.Connection;
import java.sql.Statement;

/**
 * Installs the SQL Server views and functions that report queries call. All the DDL runs through
 * one statement on one connection.
 */
public class ReportUtil {

    /*
     * Creates the SQL Server views and functions used by the reports. Each object is
     * dropped and recreated on its own, so one failure does not stop the others.
     */
    public void createMSSQLFunctions() throws Exception {
        // dd is the server's current local time minus UTC, in seconds. For example, it is 19800 at
        // UTC+5:30 and -18000 at UTC-5. Any function that needs the offset reads it from this
        // single-row view.
        String dateDiff = "CREATE VIEW sdp_DateDiff as select datediff(s,GETUTCDATE() ,getdate()) as dd"; //NO I18N
        // Adds the epoch seconds to 1970-01-01 and then adds the server's UTC offset from
        // sdp_DateDiff, so the result is server local time. With an offset of 19800 seconds, an
        // input of 0 returns 05:30 on the epoch day, and 3600 returns 06:30.
        String fromUnixTime = "CREATE FUNCTION from_unixtime (@dateValue bigint) RETURNS DATETIME AS BEGIN RETURN dateadd(s,(select dd from sdp_DateDiff) + (@dateValue),'1970-01-01 00:00:00') END"; //NO I18N
        // This is the inverse of from_unixtime. It parses the string as server local time, counts
        // the seconds from the epoch and subtracts the same offset. With an offset of 19800, the
        // string for 05:30 on the epoch day gives 0. The argument holds at most 25 characters and
        // must be text that CAST can read as DATETIME.
        String unixTimeStamp = "CREATE FUNCTION unix_timestamp (@dateString varchar(25)) RETURNS bigint AS BEGIN RETURN datediff(s, CAST('1970-01-01' AS DATETIME),CAST(@dateString AS DATETIME)) - (select dd from sdp_DateDiff) END"; //NO I18N
        // Returns the hour of the given datetime, from 0 to 23. MINUTE below returns the minute,
        // from 0 to 59. Both return NULL for a NULL input.
        String hour = "CREATE FUNCTION HOUR (@dateValue datetime) RETURNS INTEGER AS BEGIN RETURN datepart(hh,@dateValue) END"; //NO I18N
        String minute = "CREATE FUNCTION MINUTE (@dateValue datetime) RETURNS INTEGER AS BEGIN RETURN datepart(mi,@dateValue) END"; //NO I18N
        // Always converts with CONVERT style 107, which gives month abbreviation, day and year in
        // "Mon dd, yyyy" form. That is exactly 12 characters, so it fits NVARCHAR(12).
        String dateformat = "CREATE FUNCTION DATE_FORMAT (@date DATETIME, @format varchar(25)) RETURNS NVARCHAR(12) "+ 
                            "AS BEGIN RETURN CONVERT(NVARCHAR(12),@date,107) END"; //NO I18N
        // Builds one text block per disk. FOR XML PATH('') joins the rows, each of which starts
        // with CHAR(10), and STUFF(...,1,1,'') removes the first of those characters. DISTINCT
        // drops identical blocks. A row is skipped when its capacity is NULL or 0 and all three
        // text fields are NULL or empty. Any single missing field shows as '-'. Capacity is
        // divided by 1024^3 and rounded up, so 500107862016 gives 465.76 and shows as 466 GB. The
        // 1024.0 literals keep the division decimal so that CEILING has a fraction to round. When
        // no row qualifies, NULLIF turns the empty result into NULL. This also happens when
        // HELPDESKID is not set in SESSION_CONTEXT, because the comparison with NULL matches no
        // row.
        String driveDetails = "CREATE FUNCTION GCDriveDetails(@workstationId BIGINT) "+
				"RETURNS NVARCHAR(MAX) "+
				"AS BEGIN "+
				"DECLARE @result NVARCHAR(MAX) "+
				"SELECT @result = STUFF(("+
				"SELECT DISTINCT CHAR(10) + "+
				"'Capacity : ' + "+
				"CASE WHEN hd.CAPACITY IS NULL OR hd.CAPACITY = 0 THEN '-' "+
				"ELSE CAST(CEILING(hd.CAPACITY / (1024.0*1024.0*1024.0)) AS VARCHAR(20)) + ' GB' END "+
				"+ CHAR(10) + "+
				"'Model : ' + ISNULL(NULLIF(hd.MODELNUMBER, ''), '-') + "+
				"CHAR(10) + 'Serial No : ' + ISNULL(NULLIF(hd.SERIALNUMBER, ''), '-') + "+
				"CHAR(10) + 'Manufacturer : ' + ISNULL(NULLIF(hd.MANUFACTURER, ''), '-') + "+
				"CHAR(10) "+
				"FROM HardDiskInfo hd "+
				"INNER JOIN Resources r ON hd.WORKSTATIONID = r.RESOURCEID "+
				"WHERE hd.WORKSTATIONID = @workstationId "+
				"AND r.HELPDESKID = CONVERT(INT, SESSION_CONTEXT(N'HELPDESKID')) "+
				"AND ((hd.CAPACITY IS NOT NULL AND hd.CAPACITY <> 0) "+
				"OR NULLIF(hd.MODELNUMBER, '') IS NOT NULL "+
				"OR NULLIF(hd.SERIALNUMBER, '') IS NOT NULL "+
				"OR NULLIF(hd.MANUFACTURER, '') IS NOT NULL) "+
				"FOR XML PATH('')), 1, 1, '') "+
				"RETURN NULLIF(@result, '') "+
				"END";
        // This has the same shape as GCDriveDetails, but for monitors. A row is listed only when
        // at least one of type, resolution, manufacturer or serial number is non-empty, and any
        // empty field shows as '-'. With no qualifying row, the result is NULL.
        String monitorDetails = "CREATE FUNCTION GCMonitorDetails(@workstationId BIGINT) "+
				"RETURNS NVARCHAR(MAX) "+
				"AS BEGIN "+
				"DECLARE @result NVARCHAR(MAX) "+
				"SELECT @result = STUFF(("+
				"SELECT DISTINCT CHAR(10) + "+
				"'Type : ' + ISNULL(NULLIF(moni.MONITORTYPE, ''), '-') + "+
				"CHAR(10) + 'Resolution : ' + ISNULL(NULLIF(moni.MAXRESOLUTION, ''), '-') + "+
				"CHAR(10) + 'Manufacturer : ' + ISNULL(NULLIF(moni.MANUFACTURER, ''), '-') + "+
				"CHAR(10) + 'Serial No : ' + ISNULL(NULLIF(moni.SERIALNUMBER, ''), '-') + "+
				"CHAR(10) "+
				"FROM MonitorInfo moni "+
				"INNER JOIN Resources r ON moni.WORKSTATIONID = r.RESOURCEID "+
				"WHERE moni.WORKSTATIONID = @workstationId "+
				"AND r.HELPDESKID = CONVERT(INT, SESSION_CONTEXT(N'HELPDESKID')) "+
				"AND (NULLIF(moni.MONITORTYPE, '') IS NOT NULL "+
				"OR NULLIF(moni.MAXRESOLUTION, '') IS NOT NULL "+
				"OR NULLIF(moni.MANUFACTURER, '') IS NOT NULL "+
				"OR NULLIF(moni.SERIALNUMBER, '') IS NOT NULL) "+
				"FOR XML PATH('')), 1, 1, '') "+
				"RETURN NULLIF(@result, '') "+
				"END";
        // This has the same shape as GCDriveDetails, but for keyboards, with three fields. A row
        // needs at least one of type, serial number or manufacturer to be non-empty.
        String keyboardDetails = "CREATE FUNCTION GCKeyboardDetails(@workstationId BIGINT) "+
				"RETURNS NVARCHAR(MAX) "+
				"AS BEGIN "+
				"DECLARE @result NVARCHAR(MAX) "+
				"SELECT @result = STUFF(("+
				"SELECT DISTINCT CHAR(10) + "+
				"'Type : ' + ISNULL(NULLIF(kinf.KEYBOARDTYPE, ''), '-') + "+
				"CHAR(10) + 'Serial No : ' + ISNULL(NULLIF(kinf.KEYBOARDSERIALNUMBER, ''), '-') + "+
				"CHAR(10) + 'Manufacturer : ' + ISNULL(NULLIF(kinf.MANUFACTURER, ''), '-') + "+
				"CHAR(10) "+
				"FROM KeyboardInfo kinf "+
				"INNER JOIN Resources r ON kinf.WORKSTATIONID = r.RESOURCEID "+
				"WHERE kinf.WORKSTATIONID = @workstationId "+
				"AND r.HELPDESKID = CONVERT(INT, SESSION_CONTEXT(N'HELPDESKID')) "+
				"AND (NULLIF(kinf.KEYBOARDTYPE, '') IS NOT NULL "+
				"OR NULLIF(kinf.KEYBOARDSERIALNUMBER, '') IS NOT NULL "+
				"OR NULLIF(kinf.MANUFACTURER, '') IS NOT NULL) "+
				"FOR XML PATH('')), 1, 1, '') "+
				"RETURN NULLIF(@result, '') "+
				"END";
        // Speed shows '-' when it is NULL or blank after trimming; otherwise ' (GHz)' is appended.
        // A NULL core count shows '-'. A row is listed when any of name, speed, vendor, model or
        // core count is present.
        String processorDetails = "CREATE FUNCTION GCProcessorDetails(@workstationId BIGINT) "+
				"RETURNS NVARCHAR(MAX) "+
				"AS BEGIN "+
				"DECLARE @result NVARCHAR(MAX) "+
				"SELECT @result = STUFF(("+
				"SELECT DISTINCT CHAR(10) + "+
				"'Name : ' + ISNULL(NULLIF(pinf.CPUNAME, ''), '-') + "+
				"CHAR(10) + 'Speed : ' + "+
				"CASE WHEN pinf.SPEED IS NULL OR LTRIM(RTRIM(CAST(pinf.SPEED AS VARCHAR(20)))) = '' THEN '-' "+
				"ELSE CAST(pinf.SPEED AS VARCHAR(20)) + ' (GHz)' END + CHAR(10) + "+
				"'Vendor : ' + ISNULL(NULLIF(pinf.VENDOR, ''), '-') + "+
				"CHAR(10) + 'Model : ' + ISNULL(NULLIF(pinf.CPUMODEL, ''), '-') + "+
				"CHAR(10) + 'No Of Cores : ' + ISNULL(CAST(pinf.NUMBEROFCORES AS VARCHAR(20)), '-') + "+
				"CHAR(10) "+
				"FROM ProcessorInfo pinf "+
				"INNER JOIN Resources r ON pinf.WORKSTATIONID = r.RESOURCEID "+
				"WHERE pinf.WORKSTATIONID = @workstationId "+
				"AND r.HELPDESKID = CONVERT(INT, SESSION_CONTEXT(N'HELPDESKID')) "+
				"AND (NULLIF(pinf.CPUNAME, '') IS NOT NULL "+
				"OR pinf.SPEED IS NOT NULL "+
				"OR NULLIF(pinf.VENDOR, '') IS NOT NULL "+
				"OR NULLIF(pinf.CPUMODEL, '') IS NOT NULL "+
				"OR pinf.NUMBEROFCORES IS NOT NULL) "+
				"FOR XML PATH('')), 1, 1, '') "+
				"RETURN NULLIF(@result, '') "+
				"END";
        // Accumulates one name per row into @result. COALESCE leaves the first name without a
        // prefix and puts CR LF before each later one, so three rows give "a CR LF b CR LF c".
        // With no matching rows, @result stays NULL. The result is capped at NVARCHAR(2000).
        String softwareDetails = "CREATE FUNCTION GCSoftwareDetails(@ID AS BIGINT) "+
                            "RETURNS NVARCHAR(2000) AS BEGIN "+
                            "DECLARE @result NVARCHAR(2000) "+
                            "      SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + slist.SOFTWARENAME  "+
                            "FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID "+
                            "WHERE sinf.WORKSTATIONID = @ID and slist.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                            "RETURN @result END"; //NO I18N	
        // Produces one line per adapter, with lines separated by LF. Each line holds the fields
        // MAC;IP;NIC name;DHCP flag;DHCP server;network. Here the help desk condition is part of
        // the join to RESOURCES rather than the WHERE clause.
        String newtowkinfo = "CREATE FUNCTION GCNETWORKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                           "DECLARE @result VARCHAR(2000) "+ 
                           "SELECT @result = COALESCE(@result + CHAR(10), '') + ninfo.MACADDRESS +';'+ninfo.IPADDRESS+';'+ "+
                           "ninfo.NICNAME+';'+ninfo.IS_DHCP+';'+ninfo.DHCPSERVER+';'+ninfo.NETWORK "+
                           "FROM NETWORKINFO ninfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = ninfo.WORKSTATIONID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                           "WHERE ninfo.WORKSTATIONID = @ID "+
                           "RETURN @result END"; //NO I18N
        // Produces one line per processor with the fields name;stepping;vendor;serial;speed;cores.
        // Speed and cores are cast to text first because + between a number and a string is not
        // string concatenation.
        String processorinfo = "CREATE FUNCTION GCPROCESSORINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + proceinfo.CPUNAME +';'+proceinfo.CPUSTEPPING+';'+ "+
                               "proceinfo.VENDOR+';'+proceinfo.CPUSERIALNUMBER+';'+CAST(proceinfo.SPEED AS VARCHAR(100))+';'+CAST(proceinfo.NUMBEROFCORES AS VARCHAR(50)) "+
                               "FROM PROCESSORINFO proceinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = proceinfo.WORKSTATIONID  "+
                               "WHERE proceinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per module with the fields socket;capacity;name;bank;type. Capacity is
        // cast to text before it is joined.
        String memorymoduleinfo = "CREATE FUNCTION GCMEMORYMODULEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + mminfo.SOCKETLABEL +';'+CAST(mminfo.CAPACITY AS VARCHAR(100))+';'+ "+
                               "mminfo.NAME +';'+mminfo.BANKLABEL+';'+mminfo.MEMORYTYPE "+
                               "FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.WORKSTATIONID  "+
                               "WHERE mminfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per disk with the fields model;serial;capacity. Capacity is the raw
        // stored value here, not converted to GB.
        String harddiskinfo = "CREATE FUNCTION GCHARDDISKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + hdiskinfo.MODELNUMBER +';'+hdiskinfo.SERIALNUMBER+';'+CAST(hdiskinfo.CAPACITY AS VARCHAR(100)) "+
                               "FROM HARDDISKINFO hdiskinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hdiskinfo.WORKSTATIONID  "+
                               "WHERE hdiskinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per logical drive with the fields name;type;file
        // system;serial;capacity;free space. Capacity and free space are raw stored values.
        String driveinfo = "CREATE FUNCTION GCDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + driveInfo.DRIVENAME +';'+driveInfo.DRIVETYPE+';'+driveInfo.FILESYSTEM++';'+driveInfo.SERIALNUMBER+';'+CAST(driveInfo.CAPACITY AS VARCHAR(100))+';'+CAST(driveInfo.FREESPACE AS VARCHAR(100)) "+
                               "FROM DRIVEINFO driveInfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = driveInfo.WORKSTATIONID "+
                               "WHERE driveInfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per physical drive with the fields
        // name;description;manufacturer;driver version;driver provider.
        String physicaldriveinfo = "CREATE FUNCTION GCPHYSICALDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + pdriveinfo.DRIVENAME +';'+pdriveinfo.DESCRIPTION+';'+pdriveinfo.MANUFACTURER+';'+pdriveinfo.DRIVERVERSION+';'+pdriveinfo.DRIVERPROVIDER "+
                               "FROM PHYSICALDRIVEINFO pdriveinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pdriveinfo.WORKSTATIONID  "+
                               "WHERE pdriveinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per printer with the fields name;server;model;type;default
        // flag;location.
        String printerinfo = "CREATE FUNCTION GCPRINTERINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + printinfo.PRINTERNAME +';'+printinfo.SERVERNAME+';'+printinfo.PRINTERMODEL+';'+printinfo.PRINTERTYPE+';'+printinfo.ISDEFAULTPRINTER+';'+printinfo.PRINTERLOCATION "+
                               "FROM PRINTERINFO printinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printinfo.WORKSTATIONID  "+
                               "WHERE printinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per port with the fields name;status.
        String portinfo = "CREATE FUNCTION GCPORTINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + portinfo.PORTNAME +';'+portinfo.PORTSTATUS "+
                               "FROM PORTINFO portinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.WORKSTATIONID  "+
                               "WHERE portinfo.WORKSTATIONID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one USB device name per line. The WHERE clause ends in a closing parenthesis
        // and RETURN follows directly with no space, which T-SQL accepts.
        String usbinfo = "CREATE FUNCTION GCUSBINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + usbinfo.USBNAME "+
                               "FROM USBINFO usbinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = usbinfo.WORKSTATIONID  "+
                               "WHERE usbinfo.WORKSTATIONID = @ID  and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID'))"
                               + "RETURN @result END"; //NO I18N
        // This one is keyed by RESOURCEID rather than WORKSTATIONID. The help desk filter is on
        // MAINTENANCECONTRACT. Each contract gives the fields name;vendor name;from date;to date.
        String contractdetails = "CREATE FUNCTION GCCONTRACTDETAILS(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + MAINTENANCECONTRACT.CONTRACTNAME+';'+VENDORDEFINITION.NAME+';'+CAST(MAINTENANCECONTRACT.FROMDATE AS VARCHAR(100))+';'+CAST(MAINTENANCECONTRACT.TODATE AS VARCHAR(100)) "+
                               "FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID "+
                               "LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID  "+
                               "WHERE CONTRACTDETAILS.RESOURCEID = @ID and  MAINTENANCECONTRACT.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per cost entry with the fields cost;date;description;cost factor. The
        // help desk filter comes from the joined RESOURCES row.
        String resourcecost = "CREATE FUNCTION GCRESOURCECOST(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') +CAST(RESOURCECOST.COST AS VARCHAR(200))+';'+CAST(RESOURCECOST.DATE AS VARCHAR(200))+';'+RESOURCECOST.DESCRIPTION+';'+RESOURCECOSTFACTOR.COSTFACTORDESC "+   
                               "FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID "+
                               "LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = RESOURCECOST.RESOURCEID  "+ 
                               "WHERE RESOURCECOST.RESOURCEID = @ID and resources.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
        // Produces one line per installed software entry with the fields name;file
        // version;type;category. The help desk filter is on SOFTWARELIST.
        String softwareinfo = "CREATE FUNCTION GCSOFTWAREINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') +SOFTWARELIST.SOFTWARENAME+';'+SOFTWAREINFO.FILEVERSION+';'+SOFTWARETYPE.SOFTWARETYPE+';'+SOFTWARECATEGORY.SOFTWARECATEGORY "+       
                               "FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID "+
                               "LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID "+
                               "LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID "+
                               "WHERE SOFTWAREINFO.WORKSTATIONID = @ID and SOFTWARELIST.helpdeskid = CONVERT(int, SESSION_CONTEXT(N'HELPDESKID')) "+
                               "RETURN @result END"; //NO I18N
            
        String dbVersion = DBUtilities.getInstance().getDbVersion();
        // This default applies when no version is reported. Because 10 is below 13, a null version
        // selects the context_info forms below.
        Long sqlVersion = 10L;
        if(dbVersion != null){
            // The first two characters of the version string are taken as the major version, so a
            // string starting with 15 gives 15. If those two characters are not digits, parseLong
            // throws NumberFormatException here, before any connection is opened, and no object is
            // created.
            sqlVersion = Long.parseLong(dbVersion.substring(0, 2));
        }
                
            // Below major version 13 SESSION_CONTEXT is not available, so the help desk id is read from context_info
            if(sqlVersion < 13){
                // These forms keep the same function names as the SESSION_CONTEXT forms. The IF
                // EXISTS drop further down therefore replaces whichever form an earlier run
                // installed, whichever side of 13 it was. Here the help desk id comes from the
                // context_info of the current session (@@SPID), converted to int. Lines in these
                // forms are separated by CR LF rather than LF.
                driveDetails = "CREATE FUNCTION GCDriveDetails(@ID AS BIGINT) "+
                                "RETURNS NVARCHAR(2000) AS BEGIN "+
                                "DECLARE @result NVARCHAR(2000) "+
                                "SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + "+
                                "'Capacity : ' + CAST(CEILING(hd.CAPACITY/(1024*1024*1024)) AS CHAR(6)) + 'GB' + "+
                                "CHAR(13) + CHAR(10) + 'Model : ' + hd.MODELNUMBER + "+
                                "CHAR(13) + CHAR(10) + 'Serial No : ' + hd.SERIALNUMBER + "+
                                "CHAR(13) + CHAR(10) + 'Manufacturer : ' + hd.MANUFACTURER "+                    
                                "FROM HardDiskInfo hd "+
                                "LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.WORKSTATIONID "
                                + "WHERE WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                                "RETURN @result END";

                monitorDetails = "CREATE FUNCTION GCMonitorDetails(@ID AS BIGINT) "+
                                "RETURNS NVARCHAR(2000) AS BEGIN "+
                                "DECLARE @result NVARCHAR(2000) " +
                                "SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + moni.MONITORTYPE + CHAR(13) + CHAR(10) + "+
                                "'Resolution : ' + moni.MAXRESOLUTION + CHAR(13) + CHAR(10) + 'Manufacturer : ' + moni.MANUFACTURER + "+
                                "CHAR(13) + CHAR(10) + 'Serial No : ' + moni.SERIALNUMBER "+    
                                "FROM MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.WORKSTATIONID  "+ 
                                "WHERE moni.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                                "RETURN @result END";
                                              
                keyboardDetails = "CREATE FUNCTION GCKeyboardDetails(@ID AS BIGINT) "+
                                    "RETURNS NVARCHAR(2000) AS BEGIN "+
                                    "DECLARE @result NVARCHAR(2000) "+
                                    "SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Type : ' + kinf.KEYBOARDTYPE + CHAR(13) + CHAR(10) + "+
                                    " 'Manufacturer : ' + kinf.MANUFACTURER + CHAR(13) + CHAR(10) + 'Serial No : ' + kinf.KEYBOARDSERIALNUMBER "+
                                    "FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.WORKSTATIONID "+
                                    "WHERE kinf.WORKSTATIONID = @ID  and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                                    "RETURN @result END";
                                                
                processorDetails = "CREATE FUNCTION GCProcessorDetails(@ID AS BIGINT) "+
                                    "RETURNS NVARCHAR(2000) AS BEGIN "+
                                    "DECLARE @result NVARCHAR(2000) "+
                                    "SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + 'Name : ' + pinf.CPUNAME + CHAR(13) + CHAR(10) +  "+
                                    "'Speed : ' + CAST(pinf.SPEED AS CHAR(50)) + CHAR(13) + CHAR(10) + 'Vendor : ' + pinf.VENDOR +  CHAR(13) + CHAR(10) + "+
                                    "'Model : ' + pinf.CPUMODEL + CHAR(13) + CHAR(10) + 'No Of Cores : ' + CAST(pinf.NUMBEROFCORES AS CHAR) "+
                                    "FROM ProcessorInfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.WORKSTATIONID  "+
                                    "WHERE pinf.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                                    "RETURN @result END";  
                
                softwareDetails = "CREATE FUNCTION GCSoftwareDetails(@ID AS BIGINT) "+
                                    "RETURNS NVARCHAR(2000) AS BEGIN "+
                                    "DECLARE @result NVARCHAR(2000) "+
                                    "      SELECT @result = COALESCE(@result + CHAR(13) + CHAR(10), '') + slist.SOFTWARENAME  "+
                                    "FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID "+
                                    "WHERE sinf.WORKSTATIONID = @ID and slist.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                                    "RETURN @result END"; //NO I18N	
                newtowkinfo = "CREATE FUNCTION GCNETWORKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                           "DECLARE @result VARCHAR(2000) "+ 
                           "SELECT @result = COALESCE(@result + CHAR(10), '') + ninfo.MACADDRESS +';'+ninfo.IPADDRESS+';'+ "+
                           "ninfo.NICNAME+';'+ninfo.IS_DHCP+';'+ninfo.DHCPSERVER+';'+ninfo.NETWORK "+
                           "FROM NETWORKINFO ninfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = ninfo.WORKSTATIONID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                           "WHERE ninfo.WORKSTATIONID = @ID "+
                           "RETURN @result END"; //NO I18N
                processorinfo = "CREATE FUNCTION GCPROCESSORINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + proceinfo.CPUNAME +';'+proceinfo.CPUSTEPPING+';'+ "+
                               "proceinfo.VENDOR+';'+proceinfo.CPUSERIALNUMBER+';'+CAST(proceinfo.SPEED AS VARCHAR(100))+';'+CAST(proceinfo.NUMBEROFCORES AS VARCHAR(50)) "+
                               "FROM PROCESSORINFO proceinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = proceinfo.WORKSTATIONID  "+
                               "WHERE proceinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                memorymoduleinfo = "CREATE FUNCTION GCMEMORYMODULEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + mminfo.SOCKETLABEL +';'+CAST(mminfo.CAPACITY AS VARCHAR(100))+';'+ "+
                               "mminfo.NAME +';'+mminfo.BANKLABEL+';'+mminfo.MEMORYTYPE "+
                               "FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.WORKSTATIONID  "+
                               "WHERE mminfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                harddiskinfo = "CREATE FUNCTION GCHARDDISKINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + hdiskinfo.MODELNUMBER +';'+hdiskinfo.SERIALNUMBER+';'+CAST(hdiskinfo.CAPACITY AS VARCHAR(100)) "+
                               "FROM HARDDISKINFO hdiskinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hdiskinfo.WORKSTATIONID  "+
                               "WHERE hdiskinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                driveinfo = "CREATE FUNCTION GCDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + driveInfo.DRIVENAME +';'+driveInfo.DRIVETYPE+';'+driveInfo.FILESYSTEM++';'+driveInfo.SERIALNUMBER+';'+CAST(driveInfo.CAPACITY AS VARCHAR(100))+';'+CAST(driveInfo.FREESPACE AS VARCHAR(100)) "+
                               "FROM DRIVEINFO driveInfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = driveInfo.WORKSTATIONID "+
                               "WHERE driveInfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                physicaldriveinfo = "CREATE FUNCTION GCPHYSICALDRIVEINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + pdriveinfo.DRIVENAME +';'+pdriveinfo.DESCRIPTION+';'+pdriveinfo.MANUFACTURER+';'+pdriveinfo.DRIVERVERSION+';'+pdriveinfo.DRIVERPROVIDER "+
                               "FROM PHYSICALDRIVEINFO pdriveinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pdriveinfo.WORKSTATIONID  "+
                               "WHERE pdriveinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                printerinfo = "CREATE FUNCTION GCPRINTERINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + printinfo.PRINTERNAME +';'+printinfo.SERVERNAME+';'+printinfo.PRINTERMODEL+';'+printinfo.PRINTERTYPE+';'+printinfo.ISDEFAULTPRINTER+';'+printinfo.PRINTERLOCATION "+
                               "FROM PRINTERINFO printinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printinfo.WORKSTATIONID  "+
                               "WHERE printinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END";
                portinfo = "CREATE FUNCTION GCPORTINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + portinfo.PORTNAME +';'+portinfo.PORTSTATUS "+
                               "FROM PORTINFO portinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.WORKSTATIONID  "+
                               "WHERE portinfo.WORKSTATIONID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                usbinfo = "CREATE FUNCTION GCUSBINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + usbinfo.USBNAME "+
                               "FROM USBINFO usbinfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = usbinfo.WORKSTATIONID  "+
                               "WHERE usbinfo.WORKSTATIONID = @ID  and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID)"
                               + "RETURN @result END"; //NO I18N
                contractdetails = "CREATE FUNCTION GCCONTRACTDETAILS(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') + MAINTENANCECONTRACT.CONTRACTNAME+';'+VENDORDEFINITION.NAME+';'+CAST(MAINTENANCECONTRACT.FROMDATE AS VARCHAR(100))+';'+CAST(MAINTENANCECONTRACT.TODATE AS VARCHAR(100)) "+
                               "FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID "+
                               "LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID  "+
                               "WHERE CONTRACTDETAILS.RESOURCEID = @ID and  MAINTENANCECONTRACT.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                resourcecost = "CREATE FUNCTION GCRESOURCECOST(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') +CAST(RESOURCECOST.COST AS VARCHAR(200))+';'+CAST(RESOURCECOST.DATE AS VARCHAR(200))+';'+RESOURCECOST.DESCRIPTION+';'+RESOURCECOSTFACTOR.COSTFACTORDESC "+   
                               "FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID "+
                               "LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = RESOURCECOST.RESOURCEID  "+ 
                               "WHERE RESOURCECOST.RESOURCEID = @ID and resources.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                softwareinfo = "CREATE FUNCTION GCSOFTWAREINFO(@ID AS BIGINT) RETURNS VARCHAR(2000) AS BEGIN "+
                               "DECLARE @result VARCHAR(2000) "+ 
                               "SELECT @result = COALESCE(@result + CHAR(10), '') +SOFTWARELIST.SOFTWARENAME+';'+SOFTWAREINFO.FILEVERSION+';'+SOFTWARETYPE.SOFTWARETYPE+';'+SOFTWARECATEGORY.SOFTWARECATEGORY "+       
                               "FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID "+
                               "LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID "+
                               "LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID "+
                               "WHERE SOFTWAREINFO.WORKSTATIONID = @ID and SOFTWARELIST.helpdeskid in (select convert(int, context_info) from sys.dm_exec_sessions where session_id = @@SPID) "+
                               "RETURN @result END"; //NO I18N
                
            }
              
        
        Connection conn = null;
        Statement stmt = null;
        try {
            RelationalAPI.getInstance();
            conn = DBUtilities.getInstance().getConnection("Get SQL columns");
            stmt = conn.createStatement();
            
            // The drop and the create share one try block, so a failure on one object is printed
            // and the remaining objects are still attempted. If the CREATE fails, the old object
            // has already been dropped and stays absent until the next run.
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCSoftwareDetails') DROP FUNCTION GCSoftwareDetails"); //NO I18N 
                stmt.executeUpdate(softwareDetails);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCProcessorDetails') DROP FUNCTION GCProcessorDetails"); //NO I18N
                stmt.executeUpdate(processorDetails);
            }
            catch(Exception e){
                e.printStackTrace();
            } 
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCKeyboardDetails') DROP FUNCTION GCKeyboardDetails"); //NO I18N
                stmt.executeUpdate(keyboardDetails);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCMonitorDetails') DROP FUNCTION GCMonitorDetails"); //NO I18N
                stmt.executeUpdate(monitorDetails);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCDriveDetails') DROP FUNCTION GCDriveDetails"); //NO I18N
                stmt.executeUpdate(driveDetails);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                // This must run before from_unixtime and unix_timestamp are created below, because
                // both functions read dd from this view.
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'sdp_DateDiff') DROP VIEW sdp_DateDiff"); //NO I18N
                stmt.executeUpdate(dateDiff);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'from_unixtime') DROP FUNCTION from_unixtime"); //NO I18N
                stmt.executeUpdate(fromUnixTime);
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
            stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'unix_timestamp') DROP FUNCTION unix_timestamp"); //NO I18N
            stmt.executeUpdate(unixTimeStamp);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The name checks in sysobjects are not filtered by type. The DROP FUNCTION runs
                // whenever any object already has this name.
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'HOUR') DROP FUNCTION HOUR"); //NO I18N
                stmt.executeUpdate(hour);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'MINUTE') DROP FUNCTION MINUTE"); //NO I18N
                stmt.executeUpdate(minute);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'DATE_FORMAT') DROP FUNCTION DATE_FORMAT"); //NO I18N
                stmt.executeUpdate(dateformat);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCNETWORKINFO') DROP FUNCTION GCNETWORKINFO"); //NO I18N
                 stmt.executeUpdate(newtowkinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPROCESSORINFO') DROP FUNCTION GCPROCESSORINFO"); //NO I18N
                stmt.executeUpdate(processorinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCMEMORYMODULEINFO') DROP FUNCTION GCMEMORYMODULEINFO"); //NO I18N
                stmt.executeUpdate(memorymoduleinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCHARDDISKINFO') DROP FUNCTION GCHARDDISKINFO"); //NO I18N
                stmt.executeUpdate(harddiskinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCDRIVEINFO') DROP FUNCTION GCDRIVEINFO"); //NO I18N
                stmt.executeUpdate(driveinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPHYSICALDRIVEINFO') DROP FUNCTION GCPHYSICALDRIVEINFO");  //NO I18N
                stmt.executeUpdate(physicaldriveinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPRINTERINFO') DROP FUNCTION GCPRINTERINFO"); //NO I18N
                stmt.executeUpdate(printerinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCPORTINFO') DROP FUNCTION GCPORTINFO"); //NO I18N
                stmt.executeUpdate(portinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCUSBINFO') DROP FUNCTION GCUSBINFO"); //NO I18N
                stmt.executeUpdate(usbinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCCONTRACTDETAILS') DROP FUNCTION GCCONTRACTDETAILS"); //NO I18N
                stmt.executeUpdate(contractdetails);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCRESOURCECOST') DROP FUNCTION GCRESOURCECOST"); //NO I18N
                stmt.executeUpdate(resourcecost);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                stmt.executeUpdate("IF EXISTS(SELECT name FROM sysobjects WHERE name = 'GCSOFTWAREINFO') DROP FUNCTION GCSOFTWAREINFO"); //NO I18N
                stmt.executeUpdate(softwareinfo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on every path, including the rethrow. The statement is closed before the
            // connection it came from.
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }

    }
}
