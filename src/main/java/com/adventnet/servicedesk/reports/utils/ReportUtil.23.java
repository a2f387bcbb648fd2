package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.mickey.ds.Filter;
import com.zoho.mickey.ds.Filters;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Indexes;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.RecordStores;
import com.zoho.mickey.ds.Records;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import net.sf.jasperreports.engine.util.JRStringUtil;

public class ReportUtil {
	private static final Logger LOGGER = Logger.getLogger(ReportUtil.class.getName());

	public boolean isRemoveExcelDatePersonalization() {
		Object temp = null;
		try {
			temp = getInstance().getReportSettingVariables().get("customizeExcel");
		} catch (Exception e) {
			// Checked failures are rethrown unchecked so the method declares no exception.
			throw new RuntimeException(e);
		}
		// This is true only when the setting's text parses as "true", ignoring case. A missing
		// setting gives false.
		return (temp != null && Boolean.parseBoolean(temp.toString()) != false);
	}

	public String getReportDirectory() throws Exception {
		return ServiceDeskUtil.getInstance().getAttachPathForLB() + File.separator + "reports";
	}

	public Set<String> getAssetCMDBModuleEntityNames() throws Exception {
		LOGGER.log(Level.FINE, "==== Fetching Asset, CMDB Entity Names ====");
		Set<String> moduleEntityNames = (Set<String>) CacheUtil.getFromCache("ASSET_CMDB_MODULE_ENTITY_NAMES");
		if (moduleEntityNames == null) {
			ArrayList<Long> moduleIds = new ArrayList<Long>();
			moduleEntityNames = new HashSet<String>();
			moduleIds.add(10L);
			moduleIds.add(20L);
			String module_entity = "asset_asset";
			moduleEntityNames.add(module_entity);
			module_entity = "cmdb";
			moduleEntityNames.add(module_entity);
			moduleIds.add(getModuleIdByEntityName(module_entity));
			module_entity = "user";
			moduleEntityNames.add(module_entity);
			moduleIds.add(getModuleIdByEntityName(module_entity));
			// Size grows as child rows are appended, so the loop ends only when the PARENT_ID
			// links under these ids form no cycle. Ids 10 and 20 add no entity name of their own;
			// only their descendants do.
			int size = moduleIds.size();
			// Walks down the module tree: child modules found are appended and visited too
			for (int i = 0; i < size; i++) {
				Criteria parentIdCriteria = new Criteria(Column.getColumn("Report_Modules", "PARENT_ID"),
						moduleIds.get(i), 0);
				DataObject dObj = DataAccessUtil.getInstance().get("Report_Modules", parentIdCriteria);
				if (dObj.containsTable("Report_Modules")) {
					Iterator it = dObj.getRows("Report_Modules");
					while (it.hasNext()) {
						Row row = (Row) it.next();
						moduleIds.add(row.getLong("MODULE_ID"));
						moduleEntityNames.add(row.getString("ENTITY_NAME"));
						size++;
					}
				}
			}
			// The cached set is tied to Report_Modules, so a change to that table forces it to be
			// rebuilt.
			CacheUtil.addToCache("ASSET_CMDB_MODULE_ENTITY_NAMES", moduleEntityNames, Arrays.asList("Report_Modules"));
		}
		LOGGER.log(Level.FINE, "Asset, CMDB Module Entity Names: " + moduleEntityNames);
		return moduleEntityNames;
	}

	public RecordStore getReportModulesRecords() throws Exception {
		ArrayList tableNames = new ArrayList();
		tableNames.add("Report_Modules");
		RecordStore reportModulesRecord = (RecordStore) CacheUtil
				.getFromCache("Report_Modules_" + MDHThreadLocal.getHelpdesk(), tableNames, true);
		if (reportModulesRecord == null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_ID"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "MODULE_NAME"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "ENTITY_NAME"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "PARENT_ID"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "ORDERID"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "IS_API"));
			sql.addSelectColumn(Column.getColumn("Report_Modules", "HELPDESKID"));
			// Loads the shared rows that have no helpdesk, plus the current helpdesk's rows. The
			// cache key carries the helpdesk so each one keeps its own store.
			Criteria cri = new Criteria(Column.getColumn("Report_Modules", "HELPDESKID"), null, 0);
			cri = cri.or(new Criteria(Column.getColumn("Report_Modules", "HELPDESKID"), MDHThreadLocal.getHelpdesk(),
					0));
			sql.setCriteria(cri);
			reportModulesRecord = RecordStores.indexedStoreBuilder()
					.addIndex(new Index[] { Indexes.createNonUniqueIndex("MODULE_ID") }).asIndexStore();
			reportModulesRecord.addAll(Records.query(sql).type(com.zoho.mickey.ds.Record.Type.IN_MEMORY)::stream);
			CacheUtil.addToCache("Report_Modules_" + MDHThreadLocal.getHelpdesk(), reportModulesRecord, tableNames);
		}
		LOGGER.log(Level.FINER, "REPORT_MODULES Record::" + reportModulesRecord);
		return reportModulesRecord;
	}

	public long getModuleIdByEntityName(String entity_name) throws Exception {
		RecordStore reportModulesRecords = getReportModulesRecords();
		Filter filter = Filters.equal("ENTITY_NAME", entity_name);
		// get() throws NoSuchElementException when no row has this entity name.
		return reportModulesRecords.findFirst(filter).get().getLong("MODULE_ID");
	}

	public long getModuleIdByEntityName(String entity_name, Long helpDeskId) throws Exception {
		RecordStore reportModulesRecords = getReportModulesRecords();
		Filter filter = Filter.and(Filters.equal("ENTITY_NAME", entity_name),
				Filters.equal("HELPDESKID", helpDeskId));
		Optional<com.zoho.mickey.ds.Record> record = reportModulesRecords.findFirst(filter);
		if (record.isEmpty()) {
			// If no row has this exact helpdesk, any loaded row with the entity name is used, and
			// it may be a shared row.
			return getModuleIdByEntityName(entity_name);
		}
		return record.get().getLong("MODULE_ID");
	}
	
	public long getModuleIdByreportId(Long reportId) throws Exception {
		RecordStore customReportDetailsRecords = getCustomReportDetailsRecords();
		Filter filter = Filters.equal("REPORTID", reportId);
		// get() throws when the report id has no row.
		return customReportDetailsRecords.findFirst(filter).get().getLong("MODULE_ID");
	}

	public boolean isAPISupportedModuleById(Long moduleId) throws Exception {
		RecordStore reportModulesRecords = getReportModulesRecords();
		Filter filter = Filters.equal("MODULE_ID", moduleId);
		// get() throws when the module id has no row.
		return reportModulesRecords.findFirst(filter).get().getBoolean("IS_API");
	}

	protected Criteria modifySubModuleCriteria(Criteria cri) {
		return cri;
	}

	// Matches the opening of a Jasper expression such as $F{, $P{ or $V{
	private static final java.util.regex.Pattern JASPER_METACHAR_PATTERN = java.util.regex.Pattern
			.compile("\\$[A-Za-z]\\{");

	// Repeats the removal until no Jasper expression opening is left
	private static String removeJasperExpressionOpenings(String value) {
		String previous;
		String current = value;
		do {
			previous = current;
			current = JASPER_METACHAR_PATTERN.matcher(previous).replaceAll("");
		} while (!current.equals(previous));
		return current;
	}

	// Removes Jasper expression openings from the alias
	public String getSafeColumnAlias(String alias) {
		if (alias == null) {
			return "";
		}
		return removeJasperExpressionOpenings(alias);
	}

	public String getSafeAlias(String alias) {
		// Only null is mapped to empty here. No Jasper openings are stripped, unlike
		// getSafeColumnAlias.
		return (alias == null) ? "" : alias;
	}

	public String getSafeFieldName(String fieldName) {
		// Null and blank names both return an empty string.
		if (fieldName == null || fieldName.trim().isEmpty()) {
			return "";
		}
		String safe = fieldName;
		safe = safe.replaceAll("\\\\u[0-9a-fA-F]{4}", "");
		safe = safe.replaceAll("\\\\[0-7]{1,3}", "");
		safe = safe.replaceAll("(?i)new\\s+char\\s*\\[", "");
		safe = safe.replaceAll("(?i)char\\s*\\[", "");
		safe = safe.replaceAll("String\\.valueOf\\s*\\(", "");
		safe = safe.replaceAll("(?i)\\.concat\\s*\\(", "");
		safe = safe.replaceAll("\\\\[btnfr\"'\\\\]", "");
		// Strip Jasper expression openings such as $F{, $P{ or $V{
		safe = removeJasperExpressionOpenings(safe);
		// Escaping comes last so the backslashes it adds are not removed by the earlier patterns.
		safe = JRStringUtil.escapeJavaStringLiteral(safe);
		return safe;
	}

}
