package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A form layout (of a template or a module): its attributes (id, name, ...) and its sections, each
 * {"id", "name", "is_common", "fields": [field, ...]}. The objects are the layout JSON itself, so changes made
 * through them change the JSON.
 */
public class Layout {

    private final JSONObject layoutJson;

    private Layout(JSONObject layoutJson) {
        this.layoutJson = layoutJson;
    }

    public static Layout parse(JSONObject layoutJson) {
        return new Layout(layoutJson);
    }

    /** The layout JSON (its id, name and the other attributes). */
    public JSONObject getAttributes() {
        return layoutJson;
    }

    public List<Section> getSections() {
        List<Section> sections = new ArrayList<>();
        JSONArray array = layoutJson.optJSONArray("sections");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (array.optJSONObject(i) != null) {
                    sections.add(new Section(array.getJSONObject(i)));
                }
            }
        }
        return sections;
    }

    /** The fields of all sections, in order. */
    public List<LayoutField> getFields() {
        List<LayoutField> fields = new ArrayList<>();
        for (Section section : getSections()) {
            fields.addAll(section.getFields());
        }
        return fields;
    }

    /**
     * A section of a layout; a common section is shared by the layouts of the module.
     */
    public static class Section {

        private final JSONObject sectionJson;

        Section(JSONObject sectionJson) {
            this.sectionJson = sectionJson;
        }

        public boolean isCommon() {
            return sectionJson.optBoolean("is_common", false);
        }

        public JSONObject getSectionJson() {
            return sectionJson;
        }

        public List<LayoutField> getFields() {
            List<LayoutField> fields = new ArrayList<>();
            JSONArray array = sectionJson.optJSONArray("fields");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    fields.add(new LayoutField(array.get(i)));
                }
            }
            return fields;
        }
    }
}
