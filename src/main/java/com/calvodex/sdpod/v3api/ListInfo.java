/*
 * Parses the list_info JSON of a list request once, at construction, into typed fields that list
 * handlers read back through getters. The raw JSON is kept and returned by getListInfo, but only
 * setRowCount writes back into it, so the other setters change just the parsed field. The copy
 * constructor copies the raw JSON, the sort array, the view JSON and the lists, while the rules
 * and the allowed-values info are the same objects in both. getResponseListInfo later builds the
 * list_info of a response from the start index and sort settings held here.
 */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

/**
 * The list_info of a v3 list request: paging, sorting, search criteria and fields, filter/view, fields required,
 * group by, total count. getListInfo() is the raw JSON the values were read from.
 */
public class ListInfo {

    private static final Logger LOGGER = Logger.getLogger(ListInfo.class.getName());

    /**
     * Page size used when the request gives no row_count; it is also the size that page-to-index
     * conversion multiplies by in that case.
     */
    public static final int DEFAULT_ROW_COUNT = 10;

    private JSONObject listInfo;
    private int rowCount = DEFAULT_ROW_COUNT;
    /**
     * One-based: the first record is index 1.
     */
    private int startIndex = 1;
    private String sortField;
    private boolean ascending = true;
    private JSONArray sortFields;
    private Rule searchRule;
    private Rule rangeRule;
    private List<SearchInput> searchInput = new ArrayList<>();
    private List<String> requiredFields;
    private List<String> groupByFields;
    private String filterBy;
    private String filterName;
    private JSONObject viewInfo;
    private String globalSearchString;
    private boolean totalCount;
    private AllowedValuesInfo allowedValuesInfo;

    public ListInfo() {
        this(null, new JSONObject());
    }

    public ListInfo(JSONObject listInfoJSON) {
        this(null, listInfoJSON);
    }

    public ListInfo(Entity entity, JSONObject listInfoJSON) {
        // A null JSON becomes an empty object, which leaves every default in place: 10 rows from
        // index 1, ascending, no criteria, no filter.
        this.listInfo = listInfoJSON != null ? listInfoJSON : new JSONObject();
        parse();
    }

    /** A copy: the raw JSON and the lists are copied, so changing the copy leaves the original as it is. */
    public ListInfo(ListInfo other) {
        // Copied through its string form so that a later put on either object, such as
        // setRowCount, does not reach the other.
        this.listInfo = new JSONObject(other.listInfo.toString());
        this.rowCount = other.rowCount;
        this.startIndex = other.startIndex;
        this.sortField = other.sortField;
        this.ascending = other.ascending;
        this.sortFields = other.sortFields != null ? new JSONArray(other.sortFields.toString()) : null;
        // The two rules are not copied, so the copy and the original hold the same Rule objects.
        this.searchRule = other.searchRule;
        this.rangeRule = other.rangeRule;
        this.searchInput = new ArrayList<>(other.searchInput);
        this.requiredFields = other.requiredFields != null ? new ArrayList<>(other.requiredFields) : null;
        this.groupByFields = other.groupByFields != null ? new ArrayList<>(other.groupByFields) : null;
        this.filterBy = other.filterBy;
        this.filterName = other.filterName;
        this.viewInfo = other.viewInfo != null ? new JSONObject(other.viewInfo.toString()) : null;
        this.globalSearchString = other.globalSearchString;
        this.totalCount = other.totalCount;
        this.allowedValuesInfo = other.allowedValuesInfo;
    }

    private void parse() {
        // row_count is read before page because the page conversion below depends on it.
        if (listInfo.has("row_count")) {
            rowCount = listInfo.getInt("row_count");
        }
        if (listInfo.has("start_index")) {
            startIndex = listInfo.getInt("start_index");
        } else if (listInfo.has("page")) {
            // start_index wins when both are given; otherwise page 3 with row_count 25 gives (3 -
            // 1) * 25 + 1 = 51.
            startIndex = (listInfo.getInt("page") - 1) * rowCount + 1;
        }
        sortField = listInfo.has("sort_field") ? listInfo.getString("sort_field") : null;
        // Any sort_order other than "desc" in any letter case, including a missing one, means
        // ascending.
        ascending = !"desc".equalsIgnoreCase(listInfo.optString("sort_order", "asc"));
        sortFields = listInfo.optJSONArray("sort_fields");
        Object criteria = listInfo.opt("search_criteria");
        // A search_criteria that fails to parse is logged at FINE and rethrown as
        // IllegalArgumentException naming list_info.search_criteria, so construction fails; a
        // criteria of any other type leaves searchRule null.
        try {
            if (criteria instanceof JSONObject) {
                searchRule = RuleParser.getRule((JSONObject) criteria);
            } else if (criteria instanceof JSONArray) {
                searchRule = RuleParser.getRule((JSONArray) criteria);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.FINE, "search_criteria not parsed", ex);
            throw new IllegalArgumentException("list_info.search_criteria", ex);
        }
        JSONObject searchFields = listInfo.optJSONObject("search_fields");
        if (searchFields != null) {
            for (String key : searchFields.keySet()) {
                Object value = searchFields.get(key);
                // A dotted key splits at its first dot only: "requester.name": "x" becomes field
                // "requester" searched with {"name": "x"}, and "a.b.c" gives field "a" with key
                // "b.c".
                int dotIndex = key.indexOf('.');
                if (dotIndex != -1) {
                    searchInput.add(new SearchInput(key.substring(0, dotIndex), new JSONObject().put(key.substring(dotIndex + 1), value)));
                } else if (value instanceof JSONObject) {
                    // An object value is kept whole as the search in the referred entity.
                    searchInput.add(new SearchInput(key, (JSONObject) value));
                } else {
                    // Any other value, such as a number or boolean, is kept as its text.
                    searchInput.add(new SearchInput(key, searchFields.optString(key)));
                }
            }
        }
        // A single string becomes a one-item list; an absent key gives null rather than an empty
        // list, so readers must check for null.
        requiredFields = toList(listInfo.opt("fields_required"));
        groupByFields = toList(listInfo.opt("group_by"));
        Object filter = listInfo.opt("filter_by");
        if (filter != null && filter != JSONObject.NULL) {
            // filterBy holds the whole value as text, for an object its JSON string; filterName is
            // the object's "name" or, for a plain value, the same text as filterBy.
            filterBy = filter.toString();
            if (filter instanceof JSONObject) {
                filterName = ((JSONObject) filter).optString("name", null);
            } else {
                filterName = filter.toString();
            }
        }
        viewInfo = listInfo.optJSONObject("view_info");
        // A present key gives a string even when empty; only an absent key gives null.
        globalSearchString = listInfo.has("global_search") ? listInfo.optString("global_search") : null;
        // False unless get_total_count is given as true.
        totalCount = listInfo.optBoolean("get_total_count", false);
    }

    private static List<String> toList(Object value) {
        if (value instanceof JSONArray) {
            List<String> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                // Each item, whatever its JSON type, is turned into text with String.valueOf.
                list.add(String.valueOf(item));
            }
            return list;
        }
        if (value instanceof String) {
            List<String> list = new ArrayList<>();
            list.add((String) value);
            return list;
        }
        return null;
    }

    public JSONObject getListInfo() {
        return listInfo;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
        // Written into the raw JSON too, so getListInfo and later copies see the new size;
        // startIndex is not recomputed from it.
        listInfo.put("row_count", rowCount);
    }

    public int getStartIndex() {
        return startIndex;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public JSONArray getSortFields() {
        return sortFields;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public Rule getSearchRule() {
        return searchRule;
    }

    public void setSearchRule(Rule searchRule) {
        this.searchRule = searchRule;
    }

    public Rule getRangeRule() {
        return rangeRule;
    }

    public void setRangeRule(Rule rangeRule) {
        this.rangeRule = rangeRule;
    }

    public List<SearchInput> getSearchInput() {
        return searchInput;
    }

    public List<String> getRequiredFields() {
        return requiredFields;
    }

    public void setFieldsRequired(List<String> requiredFields) {
        this.requiredFields = requiredFields;
    }

    public List<String> getGroupByFields() {
        return groupByFields;
    }

    public String getFilterBy() {
        return filterBy;
    }

    public void setFilterBy(String filterBy) {
        this.filterBy = filterBy;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public JSONObject getViewInfo() {
        return viewInfo;
    }

    public String getGlobalSearchString() {
        return globalSearchString;
    }

    /** Whether the caller asked for the total count (get_total_count). */
    public boolean getTotalCount() {
        return totalCount;
    }

    public AllowedValuesInfo getAllowedValuesInfo() {
        return allowedValuesInfo;
    }

    /** The list_info written back in a list response. */
    public JSONObject getResponseListInfo(int returnedRows, boolean hasMoreRows) {
        // row_count here is the number of rows actually returned, not the requested page size.
        JSONObject json = new JSONObject();
        json.put("has_more_rows", hasMoreRows);
        json.put("start_index", startIndex);
        json.put("row_count", returnedRows);
        // Sort field and order are written only when a sort field is set; the order comes from the
        // ascending flag, not from the request text.
        if (sortField != null) {
            json.put("sort_field", sortField);
            json.put("sort_order", ascending ? "asc" : "desc");
        }
        return json;
    }

    /** One entry of search_fields: a plain value, or for a reference field the JSON searched in the referred entity. */
    public static class SearchInput {

        private final String fieldName;
        private final String value;
        /**
         * Exactly one of value and refEntitySearch is non-null, depending on which constructor
         * built the entry.
         */
        private final JSONObject refEntitySearch;

        public SearchInput(String fieldName, String value) {
            this.fieldName = fieldName;
            this.value = value;
            this.refEntitySearch = null;
        }

        public SearchInput(String fieldName, JSONObject refEntitySearch) {
            this.fieldName = fieldName;
            this.value = null;
            this.refEntitySearch = refEntitySearch;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getValue() {
            return value;
        }

        public JSONObject getRefEntitySearch() {
            return refEntitySearch;
        }
    }

    /** For an allowed-values list: the entity, field and record the values are asked for. */
    public static class AllowedValuesInfo {

        private final Entity referringEntity;
        private final Field referringField;
        private final Long referringEntityId;

        public AllowedValuesInfo(Entity referringEntity, Field referringField, Long referringEntityId) {
            this.referringEntity = referringEntity;
            this.referringField = referringField;
            this.referringEntityId = referringEntityId;
        }

        public Entity getReferringEntity() {
            return referringEntity;
        }
    }
}
