// Stand-in for Crashlytics' internal report-JSON transform class
// com.google.firebase.crashlytics.internal.g.x.h_2 (obfuscated, served only as an Android AAR).
// a_2 is its object-parser interface; k/u/i/t/m/q each read one JSON value from the reader.
package com.google.firebase.crashlytics.internal.g.x;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class h_2 {
    interface a_2 {
        Object a(JsonReader reader);
    }

    private h_2() {
    }

    static Object k(JsonReader reader) throws IOException {
        return readValue(reader);
    }

    static Object u(JsonReader reader) throws IOException {
        return readValue(reader);
    }

    static Object i(JsonReader reader) throws IOException {
        return readValue(reader);
    }

    static Object t(JsonReader reader) throws IOException {
        return readValue(reader);
    }

    static Object m(JsonReader reader) throws IOException {
        return readValue(reader);
    }

    static Object q(JsonReader reader) throws IOException {
        return readValue(reader);
    }

    private static Object readValue(JsonReader reader) throws IOException {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                Map<String, Object> map = new LinkedHashMap<>();
                reader.beginObject();
                while (reader.hasNext()) {
                    map.put(reader.nextName(), readValue(reader));
                }
                reader.endObject();
                return map;
            case BEGIN_ARRAY:
                List<Object> list = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    list.add(readValue(reader));
                }
                reader.endArray();
                return list;
            case NUMBER:
                String number = reader.nextString();
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException e) {
                    return Double.parseDouble(number);
                }
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return null;
            default:
                return reader.nextString();
        }
    }
}
