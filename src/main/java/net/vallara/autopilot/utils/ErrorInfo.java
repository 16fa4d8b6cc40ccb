/*
 * Holds an error code, a message and optional extra values, and formats them for logs.
 */
package net.vallara.autopilot.utils;

import java.util.HashMap;
import java.util.Map;

public class ErrorInfo {
    private int errorCode;
    private String errorMessage;
    private Map<String, Object> extras;

    public ErrorInfo(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ErrorInfo(int errorCode, String errorMessage, Map<String, Object> extras) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.extras = extras;
    }

    /**
     * Created on first access so callers can add entries even when the object was built without
     * extras; toString reads the field directly and never creates it.
     */
    public Map<String, Object> getExtras() {
        if (extras == null) {
            extras = new HashMap<>();
        }
        return extras;
    }

    @Override
    public String toString() {
        // For example, code 3 and "timeout" with extra retry=2 give "ErrorCode:[3]
        // ErrorMessage:[timeout]" followed by a line "Key:[retry]--->[2]".
        StringBuilder stringBuilder = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", errorCode, errorMessage));
        if (extras != null && !extras.isEmpty()) {
            for (Map.Entry<String, Object> e : extras.entrySet()) {
                stringBuilder.append("\n");

                stringBuilder.append("Key:[");
                stringBuilder.append(e.getKey());
                stringBuilder.append("]--->[");

                stringBuilder.append(e.getValue());
                stringBuilder.append("]");
            }
        }
        return stringBuilder.toString();
    }
}
