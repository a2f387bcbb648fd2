/*
 * Serves saved list-view filters. Partial data of a filter is widened with its module and
 * criteria, read from the full record. The show_all operation reads every filter row of the
 * module, loads each record in row order and skips those the user may not view unless the request
 * policy skips authorisation. It leaves out criteria unless includeAllFields is true and answers
 * the rest under "show_all". Other operations go to the default handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;

/**
 * The handler of list_view_filter and custom_view: the saved filters of a module's list view {module, name,
 * display_name, criteria, scope, created_by}. A filter's partial data carries its module and criteria, as
 * CustomFilterUtil.getFilterCriteria(filterId, query) reads them; the "show_all" operation
 * ({"show_all": {"module", "includeAllFields"}}) lists the module's filters the user may view.
 */
public class ListViewFilterHandler extends DefaultEntityHandler {

    public ListViewFilterHandler(Entity entity) {
        super(entity);
    }

    @Override
    public EntityBeanObject getPartialData(Long id) throws Exception {
        EntityBeanObject bean = super.getPartialData(id);
        // The full record is read only when the filter exists, so a missing filter still answers
        // null.
        EntityBeanObject record = bean == null ? null : get(id);
        if (record != null) {
            bean.put("module", record.opt("module"));
            bean.put("criteria", record.opt("criteria"));
        }
        return bean;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        // Any name but show_all keeps the default operations.
        if (!"show_all".equals(apiRequest.convenienceOperationName)) {
            return super.handleOperation(apiRequest);
        }
        // A request without a "show_all" object or its "module" string fails here with a
        // JSONException.
        JSONObject input = apiRequest.inputData.getInputJSON().getJSONObject("show_all");
        String module = input.getString("module");
        String table = entity.getTable();
        String moduleColumn = entity.getFieldByName("module").getColumnName();
        // Matches the module column's value exactly, so a module name in other case selects no
        // rows.
        DataObject dobj = DataAccess.get(table, new Criteria(Column.getColumn(table, moduleColumn), module, QueryConstants.EQUAL));
        List<JSONObject> filters = new ArrayList<JSONObject>();
        Iterator<Row> it = dobj.getRows(table);
        while (it.hasNext()) {
            // Each filter row costs one more read of the whole record through get.
            EntityBeanObject bean = get(it.next().getLong(entity.getIdentifierField().getColumnName()));
            if (!apiRequest.requestPolicy.skipAuthorization
                    && !CustomFilterUtil.getInstance().isAllowedToViewFilter(apiRequest.userId, module, bean)) {
                continue;
            }
            // optBoolean is false when includeAllFields is absent, so by default the criteria are
            // dropped.
            if (!input.optBoolean("includeAllFields")) {
                bean.remove("criteria");
            }
            filters.add(bean);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("show_all");
        er.setData(filters.toArray(new JSONObject[0]));
        return new APIResult(er);
    }
}
