/*
 * Wraps gson's tree model so that lookups and writes tolerate null objects, missing keys and
 * mismatched types. Every typed getter goes through member and then primitive, and the numeric
 * getters also turn a NumberFormatException into null. Parsing, asset loading and formatting catch
 * failures and return null or the input. The put overloads skip a null target, and one shared
 * pretty-printing Gson serves both formatting methods.
 */
package net.vallara.autopilot.core;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Null-safe JSON helpers over gson: a null object or key, a missing member or a member of
 * another type gives null.
 */
public class JsonHelper {

    /**
     * Gson is immutable once built, so this single instance is shared by all callers.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    private static JsonElement member(JsonObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        // A key holding JSON null gives JsonNull rather than null; the type checks that follow
        // then yield null.
        return json.get(key);
    }

    private static JsonPrimitive primitive(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        return element.getAsJsonPrimitive();
    }

    public static String getString(JsonObject json, String key) {
        return asString(member(json, key));
    }

    public static String asString(JsonElement element) {
        JsonPrimitive p = primitive(element);
        // getAsString also turns numbers and booleans into text, so 5 gives "5" and true gives
        // "true".
        return p == null ? null : p.getAsString();
    }

    public static Boolean getBoolean(JsonObject json, String key) {
        return toBoolean(member(json, key));
    }

    public static Boolean toBoolean(JsonElement element) {
        JsonPrimitive p = primitive(element);
        // Only a real boolean counts, so the string "true" gives null.
        return p == null || !p.isBoolean() ? null : p.getAsBoolean();
    }

    public static Double getDouble(JsonObject json, String key) {
        JsonPrimitive p = primitive(member(json, key));
        try {
            // A numeric string such as "2.5" is parsed as well; a boolean or non-numeric string
            // throws NumberFormatException and gives null.
            return p == null ? null : p.getAsDouble();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long getLong(JsonObject json, String key) {
        JsonPrimitive p = primitive(member(json, key));
        try {
            // The string "12" gives 12, while a string with a fraction such as "1.5" fails
            // Long.parseLong and gives null.
            return p == null ? null : p.getAsLong();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer getInt(JsonObject json, String key) {
        JsonPrimitive p = primitive(member(json, key));
        try {
            // A string outside the int range, such as "3000000000", fails to parse and gives null.
            return p == null ? null : p.getAsInt();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static JsonObject getJsonObject(JsonObject json, String key) {
        return toJsonObject(member(json, key));
    }

    public static JsonArray getJsonArray(JsonObject json, String key) {
        JsonElement element = member(json, key);
        return element == null || !element.isJsonArray() ? null : element.getAsJsonArray();
    }

    public static JsonObject toJsonObject(JsonElement element) {
        return element == null || !element.isJsonObject() ? null : element.getAsJsonObject();
    }

    /**
     * Returns null when the text is empty, invalid or not an object.
     */
    public static JsonObject parseJsonObject(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            // The parser accepts a lone value such as 5, which is not an object and so gives null;
            // malformed text throws a RuntimeException subtype, which is caught here.
            return toJsonObject(JsonParser.parseString(text));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Reads assets/&lt;fileName&gt; as UTF-8; null on any failure.
     */
    public static JsonObject loadConfig(Context context, String fileName) {
        // Also null when the asset is missing, unreadable or not an object; the reader and stream
        // are closed in reverse order of opening.
        if (context == null || fileName == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(fileName);
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return toJsonObject(JsonParser.parseReader(reader));
        } catch (Exception e) {
            return null;
        }
    }

    public static void put(JsonObject json, String key, String value) {
        if (json != null) {
            // A null value is stored by gson as JSON null rather than skipped.
            json.addProperty(key, value);
        }
    }

    public static void put(JsonObject json, String key, Number value) {
        if (json != null) {
            json.addProperty(key, value);
        }
    }

    public static void put(JsonObject json, String key, Boolean value) {
        if (json != null) {
            json.addProperty(key, value);
        }
    }

    public static void put(JsonObject json, String key, JsonElement value) {
        if (json != null) {
            json.add(key, value);
        }
    }

    public static JsonArray toJsonArray(List<String> values) {
        JsonArray array = new JsonArray();
        // A null list gives an empty array, and a null entry becomes JSON null.
        if (values != null) {
            for (String value : values) {
                array.add(value);
            }
        }
        return array;
    }

    public static String toJsonString(JsonObject json) {
        return json == null ? null : json.toString();
    }

    /**
     * Pretty text; invalid input comes back as given.
     */
    public static String formatJson(String text) {
        try {
            // A null text makes parseString throw, so null comes back as null.
            return PRETTY.toJson(JsonParser.parseString(text));
        } catch (RuntimeException e) {
            return text;
        }
    }

    public static String toPrettyString(JsonObject json) {
        return json == null ? null : PRETTY.toJson(json);
    }
}
