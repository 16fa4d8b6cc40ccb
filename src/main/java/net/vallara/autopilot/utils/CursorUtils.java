/*
 * Reads a column by name from the cursor's current row; a string read as null comes back as "", so
 * callers need not check for null.
 */
package net.vallara.autopilot.utils;

import android.database.Cursor;

public class CursorUtils {
    public static int getIntColumn(Cursor cursor, String key) {
        return cursor.getInt(cursor.getColumnIndex(key));
    }

    public static long getLongColumn(Cursor cursor, String key) {
        return cursor.getLong(cursor.getColumnIndex(key));
    }

    public static String getStringColumn(Cursor cursor, String key) {
        String value = cursor.getString(cursor.getColumnIndex(key));
        if (value == null) {
            value = "";
        }
        return value;
    }
}
