package net.vallara.autopilot.core.topic.sensitivity;

/**
 * Topic types. getValue is the text sent with events and written in configs; getDisplayMode tells
 * TopicConfig when a served variation is stored and its "test" event logged.
 */
public enum TopicType2 {
    ONE_TIME("one_time", TopicType.ONE_TIME, false, true),
    RTOT_POPUP("rtot_popup", TopicType.RTOT_POPUP, false, true),
    LIFE_TIME("life_time", TopicType.LIFE_TIME, false, true),
    ONE_DAY("one_day", TopicType.ONE_DAY, false, true),
    OBJECTS("objects", TopicType.LIFE_TIME, false, false),
    LOCAL_LIFE_TIME("local_life_time", TopicType.LIFE_TIME, true, false),
    OCCASION_CONSTRAINT_MGT("occasion_constraint_mgt", TopicType.LIFE_TIME, false, false),
    OCCASION_VALUE_MGT("occasion_value_mgt", TopicType.LIFE_TIME, false, false);

    private final String value;
    private final TopicType displayMode;
    private final boolean loggedOnUpdate;
    private final boolean wifiFetchable;

    TopicType2(String value, TopicType displayMode, boolean loggedOnUpdate, boolean wifiFetchable) {
        this.value = value;
        this.displayMode = displayMode;
        this.loggedOnUpdate = loggedOnUpdate;
        this.wifiFetchable = wifiFetchable;
    }

    public String getValue() {
        return value;
    }

    public TopicType getDisplayMode() {
        return displayMode;
    }

    /**
     * True when the served variation is logged as the config arrives rather than when it is read.
     */
    public boolean isLoggedOnUpdate() {
        return loggedOnUpdate;
    }

    /**
     * True when the type is fetched on a Wi-Fi-only request.
     */
    public boolean isWifiFetchable() {
        return wifiFetchable;
    }

    /**
     * The type whose value is given; null if none.
     */
    public static TopicType2 fromValue(String value) {
        for (TopicType2 type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The type named in a config, by its value in any case; null if none.
     */
    public static TopicType2 fromName(String name) {
        for (TopicType2 type : values()) {
            if (type.value.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
