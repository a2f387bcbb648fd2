package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;

/**
 * The form layouts of a template (its "layouts" array), looked at by the fields they place.
 */
public class Layouts implements Iterable<Layout> {

    private final List<Layout> layouts = new ArrayList<>();

    private Layouts() {
    }

    /** The layouts of the array (none for null). */
    public static Layouts parse(JSONArray layoutsArray) {
        Layouts result = new Layouts();
        if (layoutsArray != null) {
            for (int i = 0; i < layoutsArray.length(); i++) {
                if (layoutsArray.optJSONObject(i) != null) {
                    result.layouts.add(Layout.parse(layoutsArray.getJSONObject(i)));
                }
            }
        }
        return result;
    }

    /** The names of the fields placed in any layout. */
    public Set<String> getFieldNames() {
        Set<String> names = new LinkedHashSet<>();
        for (Layout layout : layouts) {
            for (LayoutField field : layout.getFields()) {
                if (field.getName() != null) {
                    names.add(field.getName());
                }
            }
        }
        return names;
    }

    public boolean hasField(String fieldName) {
        return getField(fieldName) != null;
    }

    /** The first placement of the field in the layouts; null when no layout places it. */
    public LayoutField getField(String fieldName) {
        for (Layout layout : layouts) {
            for (LayoutField field : layout.getFields()) {
                if (fieldName != null && fieldName.equals(field.getName())) {
                    return field;
                }
            }
        }
        return null;
    }

    @Override
    public Iterator<Layout> iterator() {
        return layouts.iterator();
    }
}
