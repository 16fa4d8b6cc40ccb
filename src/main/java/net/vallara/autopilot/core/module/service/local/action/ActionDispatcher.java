package net.vallara.autopilot.core.module.service.local.action;

import java.util.List;

import net.vallara.autopilot.core.module.Service;

/**
 * Per-account entry for config fetch triggers. Codes: 1006 framework request, 1008 GDPR granted,
 * 1010 first customer user id (see RemoteConfigUpdater.shouldDispatch for the gate).
 */
public abstract class ActionDispatcher extends Service {

    public abstract void dispatch(int eventId);

    /**
     * The listed topics had their served cases reset, so the next fetch requests them again.
     */
    public abstract void onTopicsUpdated(List<String> topicIds);
}
