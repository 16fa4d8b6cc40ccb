package net.vallara.autopilot.core.userproperty;

import c.e.d.i_2;
import c.e.d.l;
import c.e.d.o;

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

    /**
     * The "select_value" entries become name-to-key pairs, and a later entry with the same name
     * overwrites an earlier one.
     */
    public static UserPropertyMeta fromJson(o json) {
        Map<String, String> valueMap = new HashMap<>();

        String displayName = JsonHelper.getString(json, "displayName");
        String fieldName = JsonHelper.getString(json, "field");
        String contentType = JsonHelper.getString(json, "content_type");
        String attributes = JsonHelper.getString(json, "attributes");
        String type = JsonHelper.getString(json, "type");

        i_2 array = JsonHelper.getArray(json, "select_value");

        if (array != null) {
            for (l ele : array) {
                o value = JsonHelper.asObject(ele);

                // Number names are keyed by Double.toString, so a name of 3 is stored as "3.0".
                // The editor's setNumber looks values up with String.valueOf(double), which
                // produces the same text.
                if ("number".equals(contentType)) {
                    Double name = JsonHelper.getDouble(value, "name");

                    // Number entries whose name is not a number are dropped.
                    if (name != null) {
                        valueMap.put(name.toString(),
                                JsonHelper.getString(value, "key"));
                    }
                } else {
                    String name = JsonHelper.getString(value, "name");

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
        o json = new o();

        json.a("displayName", displayName);
        json.a("field", fieldName);
        json.a("content_type", contentType);
        json.a("attributes", attributes);
        json.a("type", type);

        // Entries are written in HashMap order, not in the input order. Number names come back as
        // strings such as "3.0".
        i_2 array = new i_2();

        for (Map.Entry<String, String> entry : valueMap.entrySet()) {
            o obj = new o();
            obj.a("name", entry.getKey());
            obj.a("key", entry.getValue());
            array.a(obj);
        }

        json.a("select_value", array);
        return json.toString();
    }

    public String getContentType() {
        return contentType;
    }
}
