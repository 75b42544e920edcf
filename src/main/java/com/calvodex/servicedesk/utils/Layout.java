package com.calvodex.servicedesk.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A form layout of a module: {"sections": [{"name", "fields": [...]}]}. Changes made through its
 * sections and fields are made in the JSON it was parsed from.
 */
public class Layout {

    private final List<LayoutSection> sections = new ArrayList<>();

    private Layout() {
    }

    public static Layout parse(JSONObject json) {
        Layout layout = new Layout();
        JSONArray sections = json.optJSONArray("sections");
        for (int i = 0; sections != null && i < sections.length(); i++) {
            layout.sections.add(new LayoutSection(sections.getJSONObject(i)));
        }
        return layout;
    }

    public List<LayoutSection> getSections() {
        return sections;
    }

    public List<LayoutField> getFields() {
        List<LayoutField> fields = new ArrayList<>();
        sections.forEach(section -> fields.addAll(section.getFields()));
        return fields;
    }

    public List<String> getFieldNames() {
        return getFields().stream().map(LayoutField::getName).collect(Collectors.toList());
    }
}
