package com.calvodex.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Index data of the asset search modules ("asset_asset" for the asset entity, "cmdb" for configuration items): the
 * records waiting in PendingIndexRecords to be added or updated are read as beans of their entity and handed to
 * LuceneIndexUtil.addDocumentsForAssetData, which writes the documents and clears the pending rows.
 */
public class AssetDataIndexUtil {

    private static final Logger LOGGER = Logger.getLogger(AssetDataIndexUtil.class.getName());

    private static final AssetDataIndexUtil INSTANCE = new AssetDataIndexUtil();

    private AssetDataIndexUtil() {
    }

    public static AssetDataIndexUtil getInstance() {
        return INSTANCE;
    }

    public void indexData(String moduleName) throws Exception {
        LuceneIndexUtil luceneIndexUtil = LuceneIndexUtil.getInstance();
        Long moduleId = luceneIndexUtil.getSearchModuleID(moduleName);
        String entityName = "asset_asset".equals(moduleName) ? "asset" : moduleName;
        Criteria criteria = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), new Long[]{1L, 2L}, QueryConstants.IN));
        DataObject pending = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("PendingIndexRecords", criteria);
        JSONArray documents = new JSONArray();
        Iterator<?> it = pending.getRows("PendingIndexRecords");
        while (it.hasNext()) {
            Long id = Long.valueOf(String.valueOf(((Row) it.next()).get("PKCOLUMNVALUE")));
            EntityBeanObject bean = EntityBeanUtil.getTempObject(entityName, id);
            if (bean == null) {
                LOGGER.log(Level.INFO, "No {0} record {1} to index", new Object[]{entityName, id});
                continue;
            }
            documents.put(toDocument(bean, id));
        }
        if (documents.length() > 0) {
            luceneIndexUtil.addDocumentsForAssetData(documents, moduleName);
        }
    }

    /**
     * The record as the index document's fields: id (text) and sort_id, then each field's value, a reference by
     * its name, in lower case.
     */
    private JSONObject toDocument(EntityBeanObject bean, Long id) {
        JSONObject document = new JSONObject();
        document.put("id", String.valueOf(id));
        document.put("sort_id", id);
        for (String key : bean.keySet()) {
            Object value = bean.opt(key);
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).opt("name");
            }
            if (value != null && value != JSONObject.NULL && !(value instanceof JSONArray) && !"id".equals(key)) {
                document.put(key, String.valueOf(value).toLowerCase());
            }
        }
        return document;
    }
}
