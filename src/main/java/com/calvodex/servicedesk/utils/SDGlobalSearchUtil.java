/*
 * Builds a search-index definition for an entity when an entity event arrives and hands it to
 * LuceneIndexUtil. It starts from the entity's primary table and optional multi-select table, then
 * walks the entity's fields. Searchable fields are grouped by table; for a reference field, the
 * referenced entity's primary field and the join tables are used. Each table's fields are
 * flattened into comma-separated column, display-name, valid-column and alias strings.
 * populateTableToFieldMapping and addReferenceIndexTable both write into the shared tableFieldsMap
 * and indexTables that handleLuceneSearch builds, so they only make sense inside that call.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDGlobalSearchUtil {

	private static final Logger LOGGER = Logger.getLogger(SDGlobalSearchUtil.class.getName());

	public static void handleLuceneSearch(EntityEvent event) throws Exception{

		// Nothing is indexed when global search is off, or, below, when the entity lacks the
		// "lucene" feature.
		if(!FeatureConfigurator.IS_CM_GLOBAL_SEARCH_ENABLED){
			return;
		}
		Map<String, List<Field>> tableFieldsMap = new HashMap<String, List<Field>>();

		JSONArray indexTables = new JSONArray();
		JSONArray indexColumns = new JSONArray();

		SDModule entity = (SDModule)Entity.getByName((String)event.new_beanobj.get("name"));
		if(!entity.isFeatureEnabled("lucene")){
			return;
		}

		// The config is keyed by the event bean's category id and its own id; its current_table
		// becomes the root that every other index table chains to.
		EntityBeanObject configBean = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(event.new_beanobj.getJSONObject("category").getLong("id"),event.new_beanobj.getLong("id"));
		String primaryTable = configBean.getString("current_table");
		JSONObject primaryTableObj = new JSONObject();
		primaryTableObj.put("name", primaryTable);
		primaryTableObj.put("alias", primaryTable);
		// An empty parenttablealias marks the root of the join tree; the multi-select table below
		// names the primary table as its parent.
		primaryTableObj.put("parenttablealias", "");
		indexTables.put(primaryTableObj);
		List<Field> fieldMap = new ArrayList<Field>();
		// Seeding an empty list means the primary table always gets an IndexColumn entry, even if
		// no field lands in it.
		tableFieldsMap.put(primaryTable, fieldMap);

		if(configBean.has("current_multiselect_table")){

			String multiSelectTable = configBean.getString("current_multiselect_table");
			JSONObject multiSelectTableObj = new JSONObject();
			multiSelectTableObj.put("name", multiSelectTable);
			multiSelectTableObj.put("alias", multiSelectTable);
			multiSelectTableObj.put("parenttablealias", primaryTable);
			indexTables.put(multiSelectTableObj);
			List<Field> multiSelectfieldMap = new ArrayList<Field>();
			tableFieldsMap.put(multiSelectTable, multiSelectfieldMap);
		}

		for(Field field:EntityFields.getFields(entity)){

			// For a reference field, the referenced entity's primary field is what gets indexed:
			// it is passed as field, the referencing field as referField, and the referencing
			// field's table as parent. Plain fields use the primary table as parent.
			if(field.getRefEntity() != null){

				DefaultEntityHandler hdlr = (DefaultEntityHandler) field.getRefEntity().getHandlerInstance();
				populateTableToFieldMapping(entity,field,hdlr.getPrimaryField(field.getRefEntity()),tableFieldsMap,indexTables, field.getTableName());
				continue;
			}
			populateTableToFieldMapping(entity,null,field,tableFieldsMap,indexTables, primaryTable);

		}

		// HashMap iteration, so the order of IndexColumn entries is not fixed.
		for(String table:tableFieldsMap.keySet()){

			List<Field> fields = tableFieldsMap.get(table);
			JSONObject columnObj = new JSONObject();
			columnObj.put("tablename", table);
			StringBuilder columnNames = new StringBuilder();
			StringBuilder displayNames = new StringBuilder();
			StringBuilder validColumns = new StringBuilder();
			StringBuilder tableAlias = new StringBuilder();
			for(Field field:fields){

				if(field.getRefEntity() != null){
					Field primaryField = ((DefaultEntityHandler)field.getRefEntity().getHandlerInstance()).getPrimaryField(field.getRefEntity());
					// The referenced primary field's table contributes a displayed column, named
					// by the referencing field, e.g. a field "site" shows the primary column under
					// display name "site". The referencing field's own table only contributes a
					// join column to validcolumn and tablealias, with nothing displayed.
					if(primaryField.getTable().getTableName().equals(table)){

						columnNames.append(primaryField.getColumnName()).append(",");
						displayNames.append(field.getName()).append(",");
						validColumns.append(primaryField.getColumnName()).append(",");
						tableAlias.append(field.getName()).append(",");
					}
					else{

						validColumns.append(field.getColumnName()).append(",");
						tableAlias.append(field.getTable().getTableName()).append(",");
					}
				}
				else{

					columnNames.append(field.getColumnName()).append(",");
					displayNames.append(field.getName()).append(",");
					validColumns.append(field.getColumnName()).append(",");
					tableAlias.append(field.getTable().getTableName()).append(",");
				}
			}

			// Every string keeps a trailing comma, e.g. two plain fields A and B give "A,B,".
			columnObj.put("columnname", columnNames.toString());
			columnObj.put("displayname", displayNames.toString());
			columnObj.put("validcolumn", validColumns.toString());
			columnObj.put("tablealias", tableAlias.toString());

			indexColumns.put(columnObj);
		}

		JSONObject luceneData = new JSONObject();
		luceneData.put("IndexTable", indexTables);
		luceneData.put("IndexColumn", indexColumns);
		luceneData.put("SearchModule", new JSONArray().put(new JSONObject().put("name", primaryTable.toLowerCase()).put("basetable", primaryTable)));

		// ADD always (re)creates the module, as does any event when no module exists yet for the
		// primary table; an existing module is only updated on UPDATE, and other event types do
		// nothing.
		if(LuceneIndexUtil.getInstance().getSearchModuleID(primaryTable)==null || event.getType().equals(EventType.ADD)){

			LuceneIndexUtil.getInstance().createSearchModule(luceneData);
			// The new module is looked up by the same lower-cased name and base table used in
			// SearchModule before its id is registered.
			Long moduleId = LuceneIndexUtil.getInstance().getModuleId(primaryTable.toLowerCase(), primaryTable);
			LuceneIndexUtil.getInstance().insertModuleIDs(new Long[]{moduleId});
		}else if(event.getType().equals(EventType.UPDATE)){
			LuceneIndexUtil.getInstance().updateSearchModule(luceneData,primaryTable.toLowerCase());
		}
	}

	private static void populateTableToFieldMapping(Entity entity,Field referField,Field field,Map<String,List<Field>> tableFieldsMap,JSONArray indexTable,String parentEntity){

		// Null or non-searchable fields are dropped; a reference whose primary field is not
		// searchable contributes nothing.
		if(field == null || !field.isSearchableColumn()){
			return;
		}

		if(tableFieldsMap.containsKey(field.getTableName())){

			// A searchable referField is recorded under the primary field's table and again under
			// its own table. If both tables are the same, it appears twice in that list.
			if(referField !=null && referField.isSearchableColumn()){

				addReferenceIndexTable(field, referField, indexTable,parentEntity);
				tableFieldsMap.get(field.getTableName()).add(referField);

				if(tableFieldsMap.containsKey(referField.getTableName())){

					tableFieldsMap.get(referField.getTableName()).add(referField);
				}
				else{

					List<Field> fieldMap = new ArrayList<Field>();
					fieldMap.add(referField);
					tableFieldsMap.put(referField.getTableName(), fieldMap);
				}
			}
			else{

				tableFieldsMap.get(field.getTableName()).add(field);
			}
		}
		else{

			if(referField !=null && referField.isSearchableColumn()){

				addReferenceIndexTable(field, referField, indexTable,parentEntity);
				List<Field> fieldMap = new ArrayList<Field>();
				fieldMap.add(referField);
				tableFieldsMap.put(field.getTableName(), fieldMap);

				if(tableFieldsMap.containsKey(referField.getTableName())){

					tableFieldsMap.get(referField.getTableName()).add(referField);
				}
				else{

					List<Field> referFieldMap = new ArrayList<Field>();
					referFieldMap.add(referField);
					tableFieldsMap.put(referField.getTableName(), referFieldMap);
				}

			}
			else{
				List<Field> fieldMap = new ArrayList<Field>();
				fieldMap.add(field);
				tableFieldsMap.put(field.getTableName(), fieldMap);
			}
		}
	}

	public static void addReferenceIndexTable(Field field,Field referField,JSONArray indexTable,String parentEntity){

		// The identifier field decides whether the referenced table can be joined directly or
		// needs an extra hop through the identifier's table.
		Field idField = field.getEntity().getIdentifierField();
		JSONObject tableObj = new JSONObject();
		if(!idField.getTableName().equalsIgnoreCase(field.getTableName())){

			// Two entries: the identifier table joins to the parent on referField's column, then
			// the field's table, aliased by referField's name, joins to the identifier table on
			// the identifier column.
			tableObj.put("name",idField.getTableName());
			tableObj.put("alias",idField.getTableName());
			tableObj.put("parenttablealias",field.isIdentifier() ? "" : parentEntity);
			tableObj.put("joinwith", referField.getColumnName());
			indexTable.put(tableObj);

			tableObj = new JSONObject();
			tableObj.put("name",field.getTableName());
			tableObj.put("alias",referField.getName());
			tableObj.put("parenttablealias",idField.getTableName());
			tableObj.put("joinwith", idField.getColumnName());
		}
		else{
			tableObj.put("name",field.getTableName());
			tableObj.put("alias",referField.getName());
			// With the same table, one entry joins the field's table to the parent directly; it
			// becomes a root when the field is the identifier.
			tableObj.put("parenttablealias",field.isIdentifier() ? "" : parentEntity);
			tableObj.put("joinwith", referField.getColumnName());
		}
		// This adds the second entry in the two-table case, or the only entry otherwise.
		indexTable.put(tableObj);
	}
}
