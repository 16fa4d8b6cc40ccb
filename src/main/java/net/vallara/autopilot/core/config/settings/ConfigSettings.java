package net.vallara.autopilot.core.config.settings;

import net.vallara.autopilot.core.module.Service;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;

/**
 * 当前 SDK 的 Config 配置
 */
public abstract class ConfigSettings extends Service implements ConfigListener {

    /**
     * 控制是否支持多语言
     */
    public abstract boolean isSupportLanguages();

    /**
     * 控制连通性变化触发率
     */
    public abstract int getConnectivityStatusChangedInterval();


    /**
     * 控制 custom audience 更新时候触发率
     */
    public abstract int getCustomAudienceChangedInterval();

    /**
     * 当前 config 下载 URL，依赖于是否是 Release 版本
     */
    public abstract String getRemoteConfigDownloadUrl();

    /**
     * 当前 config 上传 URL，依赖于是否是 Release 版本
     */
    public abstract String getRemoteConfigUploadUrl();

    /**
     * 用户对象下载 URL
     */
    public abstract String getObjectsDownloadUrl();

    /**
     * 用户对象上传 URL
     */
    public abstract String getObjectsUploadUrl();

    /**
     * 用户对象获取频率
     * 默认：3600
     */
    public abstract int getObjectsGetInterval();

    /**
     * RTOT popup 获取间隔
     * 默认：3600
     */
    public abstract int getRtotPopupGetInterval();

    /**
     * 获取 One-time Case 的拉取间隔
     * 默认：3600
     */
    public abstract int getOneTimeGetInterval();

    /**
     * Timer 触发的间隔
     *  默认：3600
     */
    public abstract int getTimerGetInterval();


    /**
     * SessionEnd 的延迟
     * 默认：10
     */
    public abstract int getSessionEndDelay();

}
