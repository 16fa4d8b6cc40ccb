package net.vallara.autopilot.core.framework.module.component.sync;

import net.vallara.autopilot.core.module.Service;

/**
 *  同步模块，用来控制整个同步过程
 */
public abstract class SyncTask extends Service {
    /**
     * 会话结束时调用
     */
    public abstract void onSessionEnd();

    /**
     * SDK Init 结束后调用
     */
    public abstract void onInitialCompleted(boolean isObjects);
}
