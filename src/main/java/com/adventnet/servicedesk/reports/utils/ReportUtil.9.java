package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Report helper with no fields, so each call works only from the cache, the
 * ReportModuleConfiguration table and the database.
 */
public class ReportUtil {

	/**
	 * Makes sure the PostgreSQL helper functions exist, creating them at most once per stored
	 * flag. Any value it computes itself is true; it returns early only when the cache already
	 * holds a value.
	 */
	public boolean isPOSTGRESQLFunctionsAlreadyCreated() throws Exception {
		Boolean isCreated = (Boolean) CacheManager.getCacheRepository().getFromCache("POSTGRESFUNCTIONCREATED",
				new ArrayList(), true);
		if (isCreated == null) {
			Criteria cri = new Criteria(Column.getColumn("ReportModuleConfiguration", "CATEGORY"), "POSTGRESQLDB",
					0);
			cri = cri.and(Column.getColumn("ReportModuleConfiguration", "PARAMETER"), "FUNCTIONS",
					0);
			DataObject dObj = DataAccessUtil.getInstance().get("ReportModuleConfiguration", cri);
			Row globalConfigRow = dObj.getRow("ReportModuleConfiguration");
			Boolean paramValue = globalConfigRow != null
					? Boolean.valueOf(globalConfigRow.get("PARAMVALUE").toString()).booleanValue()
					: false;

			if (paramValue) {
				isCreated = true;
				// Only this branch fills the cache. After a fresh creation the flag is stored in
				// the table only, and the next call finds it there and caches it.
				CacheManager.getCacheRepository().addToCache("POSTGRESFUNCTIONCREATED", isCreated, new ArrayList<>());
			} else {
				// The functions are created before the flag is written, so an exception thrown
				// from here leaves no flag and the next call tries again. A failure on a single
				// function is caught inside and does not stop the flag being set.
				createPOSTGRESQLFunctions();
				Boolean isAdd = false;
				if (globalConfigRow == null) {
					globalConfigRow = new Row("ReportModuleConfiguration");
					isAdd = true;
				}
				globalConfigRow.set("CATEGORY", "POSTGRESQLDB");
				globalConfigRow.set("PARAMETER", "FUNCTIONS");
				globalConfigRow.set("PARAMVALUE", "TRUE");
				// A new row goes through addRow with the matching MDHSettings add call. An
				// existing row with a false value goes through updateRow and the update call.
				if (isAdd) {
					dObj.addRow(globalConfigRow);
					MDHSettings.getInstance().addAllHelpdeskData(dObj);
				} else {
					dObj.updateRow(globalConfigRow);
					MDHSettings.getInstance().updateAllHelpdeskData(dObj);
				}
				isCreated = true;
			}
		}
		return isCreated;

	}

	// Drops and recreates each PostgreSQL helper function; a failure on one function is logged and skipped.
	private void createPOSTGRESQLFunctions() throws Exception {
		// These statements define from_unixtime, unix_timestamp, hour, minute and date_format on
		// PostgreSQL, with the same names as the MySQL functions. from_unixtime takes seconds
		// since the epoch and casts to timestamp in the session time zone, so 3600 gives one hour
		// past the epoch.
		String fromUnixTime = "CREATE FUNCTION from_unixtime(bigint) RETURNS TIMESTAMP AS 'SELECT to_timestamp($1)::timestamp' LANGUAGE SQL";
		String unixTimeStamp = "CREATE FUNCTION unix_timestamp(TIMESTAMP) RETURNS BIGINT AS 'SELECT EXTRACT(EPOCH FROM $1)::bigint' LANGUAGE SQL";
		String hour = "CREATE FUNCTION HOUR (TIMESTAMP) RETURNS DOUBLE PRECISION AS 'SELECT EXTRACT(HOUR FROM $1)' LANGUAGE SQL";
		String minute = "CREATE FUNCTION MINUTE(TIMESTAMP) RETURNS DOUBLE PRECISION AS 'SELECT EXTRACT(MINUTE FROM $1)' LANGUAGE SQL";
		// The text argument is ignored. The output always uses the 'Mon DD, YYYY' pattern.
		String dateformat = "CREATE FUNCTION DATE_FORMAT (TIMESTAMP, text) RETURNS text AS 'SELECT to_char($1,text ''Mon DD, YYYY'')' LANGUAGE SQL";
		// The GC functions read current_setting('sdp.helpdeskid'), so the session must set it
		// before calling them; PostgreSQL raises an error if it is undefined. Rows with no
		// RESOURCES match fail the helpdeskid test and are dropped. In PostgreSQL, || with any
		// NULL column gives NULL, and array_to_string skips NULLs, so an entry with a null field
		// vanishes. With no rows the function returns NULL. Example: CAPACITY 536870912000 /
		// 1073741824 gives "500 GB;" followed by model, serial and maker.
		String driveDetails = "CREATE FUNCTION GCDriveDetails(bigint) returns varchar as $$ select array_to_string(array_agg(DISTINCT( CEIL(hd.CAPACITY/(1024*1024*1024)) || ' GB' || ';' || hd.MODELNUMBER || ';' || hd.SERIALNUMBER || ';' || hd.MANUFACTURER)),E'\n')  from HardDiskInfo hd LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = hd.workstationid where hd.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		// Each entry already spans several lines. Since entries are also joined with newlines,
		// entry boundaries cannot be told apart from the text alone.
		String monitorDetails = "CREATE FUNCTION GCMonitorDetails (bigint) returns varchar as $$ select array_to_string( array_agg(\tDISTINCT('Type : ' || moni.MONITORTYPE || E'\nResolution : ' || moni.MAXRESOLUTION || E'\nManufacturer : ' || moni.MANUFACTURER || E'\nSerial No : ' || moni.SERIALNUMBER )),E'\n') from MonitorInfo moni LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = moni.workstationid where moni.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String keyboardDetails = "CREATE FUNCTION GCKeyboardDetails (bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT( kinf.KEYBOARDTYPE || ';' || kinf.MANUFACTURER || ';' || kinf.KEYBOARDSERIALNUMBER )),E'\n') FROM KeyboardInfo kinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = kinf.workstationid where kinf.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String processorDetails = "CREATE FUNCTION GCProcessorDetails(bigint) returns varchar as $$ select array_to_string(array_agg(DISTINCT(pinf.CPUNAME ||';'||  pinf.SPEED || ';' || pinf.VENDOR || ';' || pinf.CPUMODEL || ';' || pinf.NUMBEROFCORES)),E'\n')  from processorinfo pinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = pinf.workstationid where pinf.workstationid = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String softwareDetails = "CREATE FUNCTION  GCSoftwareDetails(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(slist.SOFTWARENAME)),E'\n') FROM SoftwareInfo sinf LEFT JOIN SoftwareList slist ON sinf.SOFTWAREID = slist.SOFTWAREID WHERE sinf.WORKSTATIONID = $1 and slist.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String newtowkinfo = "CREATE FUNCTION  GCNETWORKINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(  netinf.MACADDRESS || ';' ||  netinf.IPADDRESS || ';' || netinf.NICNAME  ||  ';' || netinf.IS_DHCP  ||  ';' || netinf.DHCPSERVER || ';' || netinf.NETWORK  )),E'\n') FROM NETWORKINFO netinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = netinf.workstationid WHERE netinf.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String processorinfo = "CREATE FUNCTION  GCPROCESSORINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(prinf.CPUNAME || ';'|| prinf.CPUSTEPPING||';'|| prinf.VENDOR||';'||prinf.CPUSERIALNUMBER||';'||prinf.SPEED||';'||prinf.NUMBEROFCORES)),E'\n') FROM PROCESSORINFO prinf LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = prinf.workstationid WHERE prinf.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String memorymoduleinfo = "CREATE FUNCTION  GCMEMORYMODULEINFO(bigint) returns varchar as $$ SELECT array_to_string( array_agg(DISTINCT(mminfo.SOCKETLABEL ||';'||mminfo.CAPACITY||';'|| mminfo.NAME ||';'||mminfo.BANKLABEL||';'||mminfo.MEMORYTYPE)),E'\n') FROM MEMORYMODULEINFO mminfo LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = mminfo.workstationid  WHERE mminfo.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String harddiskinfo = "CREATE FUNCTION  GCHARDDISKINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(HARDDISKINFO.MODELNUMBER ||';'||HARDDISKINFO.SERIALNUMBER||';'||HARDDISKINFO.CAPACITY )),E'\n') FROM HARDDISKINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID =  HARDDISKINFO.WORKSTATIONID WHERE HARDDISKINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String driveinfo = "CREATE FUNCTION  GCDRIVEINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(DRIVEINFO.DRIVENAME ||';'||DRIVEINFO.DRIVETYPE||';'||DRIVEINFO.FILESYSTEM||';'||DRIVEINFO.SERIALNUMBER||';'||DRIVEINFO.CAPACITY||';'||DRIVEINFO.FREESPACE)),E'\n') FROM DRIVEINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = DRIVEINFO.WORKSTATIONID WHERE DRIVEINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String physicaldriveinfo = "CREATE FUNCTION  GCPHYSICALDRIVEINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(PHYSICALDRIVEINFO.DRIVENAME ||';'||PHYSICALDRIVEINFO.DESCRIPTION||';'||PHYSICALDRIVEINFO.MANUFACTURER||';'||PHYSICALDRIVEINFO.DRIVERVERSION||';'||PHYSICALDRIVEINFO.DRIVERPROVIDER)),E'\n') FROM PHYSICALDRIVEINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = PHYSICALDRIVEINFO.workstationid  WHERE PHYSICALDRIVEINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int);$$ LANGUAGE SQL;";
		String printerinfo = "CREATE FUNCTION  GCPRINTERINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(PRINTERINFO.PRINTERNAME ||';'||PRINTERINFO.SERVERNAME||';'||PRINTERINFO.PRINTERMODEL||';'||PRINTERINFO.PRINTERTYPE||';'||PRINTERINFO.ISDEFAULTPRINTER||';'||PRINTERINFO.PRINTERLOCATION)),E'\n') FROM PRINTERINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = printerinfo.workstationid WHERE PRINTERINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int);$$ LANGUAGE SQL;";
		String portinfo = "CREATE FUNCTION  GCPORTINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(portinfo.PORTNAME ||';'||portinfo.PORTSTATUS)),E'\n') FROM PORTINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = portinfo.workstationid WHERE portinfo.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String usbinfo = "CREATE FUNCTION  GCUSBINFO(bigint) returns varchar as $$  SELECT array_to_string( array_agg(DISTINCT(USBNAME)),E'\n') FROM USBINFO LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = USBINFO.WORKSTATIONID WHERE USBINFO.WORKSTATIONID = $1 and resources.helpdeskid = cast (current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String contractdetails = "CREATE FUNCTION  GCCONTRACTDETAILS(bigint) returns varchar as $$ "
				+ "SELECT array_to_string( array_agg("
				+ "DISTINCT(MAINTENANCECONTRACT.CONTRACTNAME||';'||VENDORDEFINITION.NAME||';'||"
				+ " MAINTENANCECONTRACT.FROMDATE ||';'||MAINTENANCECONTRACT.TODATE)),E'\n')"
				+ "  FROM CONTRACTDETAILS LEFT JOIN MAINTENANCECONTRACT ON "
				+ "CONTRACTDETAILS.CONTRACTID=MAINTENANCECONTRACT.CONTRACTID "
				+ "LEFT JOIN VENDORDEFINITION ON MAINTENANCECONTRACT.MAINTENANCEVENDOR=VENDORDEFINITION.VENDORID "
				+ " WHERE CONTRACTDETAILS.RESOURCEID = $1 and MAINTENANCECONTRACT.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String resourcecost = "CREATE FUNCTION  GCRESOURCECOST(bigint) returns varchar as $$ "
				+ " SELECT array_to_string( array_agg(DISTINCT(RESOURCECOST.COST ||';'||"
				+ "RESOURCECOST.DATE ||';'||RESOURCECOST.DESCRIPTION||';'||RESOURCECOSTFACTOR.COSTFACTORDESC)),E'\n')"
				+ " FROM RESOURCECOST LEFT JOIN RESOURCECOSTFACTOR "
				+ "ON RESOURCECOSTFACTOR.RESOURCECOSTFACTORID=RESOURCECOST.RESOURCECOSTFACTORID "
				+ "LEFT JOIN RESOURCES ON RESOURCES.RESOURCEID = resourcecost.resourceid "
				+ "WHERE RESOURCECOST.RESOURCEID = $1 and resources.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";
		String softwareinfo = "CREATE FUNCTION  GCSOFTWAREINFO(bigint) returns varchar as $$ "
				+ " SELECT array_to_string( array_agg(DISTINCT(SOFTWARELIST.SOFTWARENAME||';'||SOFTWAREINFO.FILEVERSION||';'||"
				+ "SOFTWARETYPE.SOFTWARETYPE||';'||SOFTWARECATEGORY.SOFTWARECATEGORY )),E'\n')"
				+ " FROM SOFTWAREINFO LEFT JOIN SOFTWARELIST ON SOFTWARELIST.SOFTWAREID=SOFTWAREINFO.SOFTWAREID "
				+ "LEFT JOIN SOFTWARETYPE ON SOFTWARETYPE.SOFTWARETYPEID=SOFTWARELIST.SOFTWARETYPEID "
				+ "LEFT JOIN SOFTWARECATEGORY ON SOFTWARECATEGORY.SOFTWARECATEGORYID=SOFTWARELIST.SOFTWARECATEGORYID "
				+ "WHERE SOFTWAREINFO.WORKSTATIONID = $1 and softwarelist.helpdeskid = cast(current_setting('sdp.helpdeskid') as int); $$ LANGUAGE SQL;";

		Connection conn = null;
		Statement stmt = null;
		try {
			RelationalAPI.getInstance();
			conn = DBUtilities.getInstance().getConnection("Get SQL columns");
			stmt = conn.createStatement();
			// CREATE FUNCTION has no OR REPLACE, so it fails if the function already exists. That
			// is why each drop runs first. The drop's argument types must match the create's
			// signature, or the old overload stays and the create errors. Each pair has its own
			// try, so one failure does not stop the rest. A failed create after a successful drop
			// leaves that function absent.
			try {
				stmt.executeUpdate("drop function if exists from_unixtime(bigint)");
				stmt.executeUpdate(fromUnixTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists unix_timestamp(timestamp)");
				stmt.executeUpdate(unixTimeStamp);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists hour(timestamp)");
				stmt.executeUpdate(hour);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists minute(timestamp)");
				stmt.executeUpdate(minute);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists date_format(timestamp,text)");
				stmt.executeUpdate(dateformat);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists GCDriveDetails(bigint)");
				stmt.executeUpdate(driveDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists GCMonitorDetails(bigint)");
				stmt.executeUpdate(monitorDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists GCKeyboardDetails(bigint)");
				stmt.executeUpdate(keyboardDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists GCProcessorDetails(bigint)");
				stmt.executeUpdate(processorDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists GCSoftwareDetails(bigint)");
				stmt.executeUpdate(softwareDetails);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCNETWORKINFO(bigint)");
				stmt.executeUpdate(newtowkinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCPROCESSORINFO(bigint)");
				stmt.executeUpdate(processorinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCMEMORYMODULEINFO(bigint)");
				stmt.executeUpdate(memorymoduleinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCHARDDISKINFO(bigint)");
				stmt.executeUpdate(harddiskinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCDRIVEINFO(bigint)");
				stmt.executeUpdate(driveinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCPHYSICALDRIVEINFO(bigint)");
				stmt.executeUpdate(physicaldriveinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCPRINTERINFO(bigint)");
				stmt.executeUpdate(printerinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCPORTINFO(bigint)");
				stmt.executeUpdate(portinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				stmt.executeUpdate("drop function if exists GCUSBINFO(bigint)");
				stmt.executeUpdate(usbinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				stmt.executeUpdate("drop function if exists GCCONTRACTDETAILS(bigint)");
				stmt.executeUpdate(contractdetails);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				stmt.executeUpdate("drop function if exists GCRESOURCECOST(bigint)");
				stmt.executeUpdate(resourcecost);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				stmt.executeUpdate("drop function if exists GCSOFTWAREINFO(bigint)");
				stmt.executeUpdate(softwareinfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The statement is closed before its connection, and both are closed on every path.
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}

	}
}
