/*
 * Describes one custom user property definition read from JSON: its field name, content type, and
 * a map of allowed values from the select_value entries, name to key. The editor finds a meta by
 * field name, compares its content type, and checks values against the map's names. toString
 * writes the definition back in the same JSON shape.
 */
package net.vallara.autopilot.core.userproperty;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.vallara.autopilot.core.JsonHelper;

public final class UserPropertyMeta {

    private final Map<String, String> valueMap;
    private final String displayName;
    private final String fieldName;
    private final String contentType;
    private final String attributes;
    private final String type;

    public UserPropertyMeta(Map<String, String> valueMap, String displayName, String fieldName, String contentType, String attributes, String type) {
        this.valueMap = valueMap;
        this.displayName = displayName;
        this.fieldName = fieldName;
        this.contentType = contentType;
        this.attributes = attributes;
        this.type = type;
    }

    public static UserPropertyMeta fromJson(JsonObject json) {
        // Stays empty when select_value is absent, and an empty map lets the editor accept any
        // value for this field.
        Map<String, String> valueMap = new HashMap<>();

        String displayName = JsonHelper.getString(json, "displayName");
        String fieldName = JsonHelper.getString(json, "field");
        String contentType = JsonHelper.getString(json, "content_type");
        String attributes = JsonHelper.getString(json, "attributes");
        String type = JsonHelper.getString(json, "type");

        JsonArray array = JsonHelper.getJsonArray(json, "select_value");

        if (array != null) {
            for (JsonElement ele : array) {
                JsonObject value = JsonHelper.toJsonObject(ele);

                // The type test here is case-sensitive, while the editor compares content types
                // ignoring case. A type written as "Number" would therefore get string keys here.
                if ("number".equals(contentType)) {
                    // Number names are read as doubles and keyed by Double.toString. For example,
                    // a name of 5 becomes "5.0", which matches the editor's String.valueOf(double)
                    // lookup. An entry whose name yields null is skipped.
                    Double name = JsonHelper.getDouble(value, "name");

                    if (name != null) {
                        valueMap.put(name.toString(),
                                JsonHelper.getString(value, "key"));
                    }
                } else {
                    String name = JsonHelper.getString(value, "name");

                    // Entries with the same name overwrite each other, so the last one wins.
                    valueMap.put(name,
                            JsonHelper.getString(value, "key"));
                }
            }
        }

        return new UserPropertyMeta(valueMap, displayName, fieldName, contentType, attributes, type);
    }

    public String getFieldName() {
        return fieldName;
    }

    public Map<String, String> getValueMap() {
        return valueMap;
    }

    @Override
    public String toString() {
        JsonObject json = new JsonObject();

        json.addProperty("displayName", displayName);
        json.addProperty("field", fieldName);
        json.addProperty("content_type", contentType);
        json.addProperty("attributes", attributes);
        json.addProperty("type", type);

        JsonArray array = new JsonArray();

        // HashMap iteration order is unspecified, so select_value entries may come out in a
        // different order than they were read.
        for (Map.Entry<String, String> entry : valueMap.entrySet()) {
            JsonObject obj = new JsonObject();
            // Names are written as JSON strings, so a number name appears as "5.0", not 5.
            obj.addProperty("name", entry.getKey());
            obj.addProperty("key", entry.getValue());
            array.add(obj);
        }

        json.add("select_value", array);
        return json.toString();
    }

    public String getContentType() {
        return contentType;
    }
}
