/*
 * Holds ten optional settings taken from a remote config: seven integer intervals or delays, one
 * language flag and two URLs. All are fixed at construction and returned by plain getters that
 * apply no defaults or checks.
 */
package net.vallara.autopilot.core.sync.config;

/**
 * Immutable SDK settings carried by a RemoteConfig. A null field means "not set": ConfigSettings
 * then removes the stored value and its getter falls back to the default.
 */
public final class SyncSettings {
    /**
     * Boxed Integer and Boolean fields let each value be null, so an unset value stays distinct
     * from zero or false; unboxing a null getter result into int or boolean throws
     * NullPointerException.
     */
    private final Integer customAudienceChangedInterval;
    private final Integer connectivityStatusChangedInterval;
    /**
     * The timer, RTOT popup, one-time and objects intervals share names with the ConfigSettings
     * getters that TopicConfigFactory picks from. Objects, RTOT popup and one-time topics use
     * their own interval, every other type uses the timer interval, and TopicConfig reads the
     * chosen value as seconds.
     */
    private final Integer timerGetInterval;
    private final Integer sessionEndDelay;
    private final Boolean supportLanguages;
    private final Integer rtotPopupGetInterval;
    private final Integer oneTimeGetInterval;
    private final Integer objectsGetInterval;
    private final String downloadUrl;
    private final String uploadUrl;

    /**
     * Stores each argument as given, so a negative interval or an empty URL passes through
     * unchanged.
     */
    public SyncSettings(Integer customAudienceChangedInterval, Integer connectivityStatusChangedInterval,
                        Integer timerGetInterval, Integer sessionEndDelay, Boolean supportLanguages,
                        Integer rtotPopupGetInterval, Integer oneTimeGetInterval, Integer objectsGetInterval,
                        String downloadUrl, String uploadUrl) {
        this.customAudienceChangedInterval = customAudienceChangedInterval;
        this.connectivityStatusChangedInterval = connectivityStatusChangedInterval;
        this.timerGetInterval = timerGetInterval;
        this.sessionEndDelay = sessionEndDelay;
        this.supportLanguages = supportLanguages;
        this.rtotPopupGetInterval = rtotPopupGetInterval;
        this.oneTimeGetInterval = oneTimeGetInterval;
        this.objectsGetInterval = objectsGetInterval;
        this.downloadUrl = downloadUrl;
        this.uploadUrl = uploadUrl;
    }

    public Integer getCustomAudienceChangedInterval() {
        return customAudienceChangedInterval;
    }

    public Integer getConnectivityStatusChangedInterval() {
        return connectivityStatusChangedInterval;
    }

    public Integer getTimerGetInterval() {
        return timerGetInterval;
    }

    public Integer getSessionEndDelay() {
        return sessionEndDelay;
    }

    public Boolean getSupportLanguages() {
        return supportLanguages;
    }

    public Integer getRtotPopupGetInterval() {
        return rtotPopupGetInterval;
    }

    public Integer getOneTimeGetInterval() {
        return oneTimeGetInterval;
    }

    public Integer getObjectsGetInterval() {
        return objectsGetInterval;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
