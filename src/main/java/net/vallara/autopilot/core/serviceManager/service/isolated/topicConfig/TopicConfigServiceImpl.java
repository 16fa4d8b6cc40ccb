/*
 * Implements the topic config service on top of a TopicCaseManager that onInit builds from
 * services and modules, each of which must resolve or init fails. getVariation pairs the manager's
 * case with topic metadata and logs the variation in the background unless the topic type logs on
 * update. onUpdate logs and reports first, hands the config to the manager, and then broadcasts
 * which fetched topics are usable and which still wait for resources. preloadResources downloads a
 * topic's remote-store resources and, when the download is done, moves its case into the local
 * store.
 */
package net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig;

import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.autopilot.core.TaskExecutor;
import net.vallara.autopilot.core.TopicStatusImpl;
import net.vallara.autopilot.core.module.component.remote.config.ConfigModule;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.topic.sensitivity.TopicType2;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.module.component.local.job.BackgroundJob;
import net.vallara.autopilot.core.module.component.local.sync.BackgroundSync;
import net.vallara.autopilot.core.module.component.local.task.BackgroundTask;
import net.vallara.autopilot.core.module.component.local.task.VariationEntry;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.service.modules.isolated.info.AppInfoModule;
import net.vallara.autopilot.core.module.service.local.action.ActionDispatcher;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.resource.Resource;
import net.vallara.autopilot.core.resource.ResourceDownloader;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.AutopilotEvent;
import net.vallara.autopilot.core.serviceManager.service.isolated.eventLog.EventLogComponent;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.CollectionUtils;
import net.vallara.autopilot.utils.TopicResourceUtils;

public class TopicConfigServiceImpl extends AbstractTopicConfigService implements ConfigListener {

    /**
     * Set only by a successful onInit; methods that use it without a null check need onInit to
     * have returned true first.
     */
    private TopicConfigStore caseManager;
    private TopicManager topicMetaProvider;
    private BackgroundJob localStore;
    private BackgroundSync remoteStore;
    private BackgroundTask variationStore;
    private AppInfoModule appInfoModule;
    private EventLogComponent eventLogger;
    private ConfigState configState;

    /**
     * Holds the topic ids registered through addTopicsToPreload and removeTopicsToPreload for
     * autoPreload to walk; duplicates collapse and the iteration order is unspecified.
     */
    private Set<String> topicsToPreload = new HashSet<String>();

    private boolean isRemoteDownloaded(String topicId) {
        // A topic counts as downloaded when the served case is not a default one, which under
        // getTopicConfigById means a filtered local case whose status is not NOT_COMPLETE.
        TopicCase topicCase = caseManager.getTopicConfigById(topicId);
        if (topicCase != null) {
            return !topicCase.isDefault();
        }

        return false;
    }

    private void sendFetchFinishedBroadcast(final List<String> updatedTopics) {
        // An empty list sends nothing; otherwise the broadcast is built and sent on TaskExecutor,
        // limited to this app's package, carrying the topic ids and a true result.
        if (updatedTopics.size() == 0) {
            return;
        }

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent("net.vallara.autopilot.CONFIG_FETCH_FINISHED");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("EXTRA_UPDATE_TOPICS", updatedTopics.toArray(new String[0]));
                    intent.putExtra("EXTRA_RESULT", true);
                    AppUtils.sendBroadcastSafely(context, intent);
                } catch (Exception e) {
                    // Any failure while sending is only logged.
                    AutopilotLog.logError("TopicConfigServiceImpl", "RemoteConfig.exception:" + e.getMessage());
                }
            }
        });
    }

    @Override
    public TopicConfig getTopicConfig(String topicId) {
        return getVariation(topicId, null);
    }

    @Override
    public TopicStatusImpl getTopicStatus(String topicId) {
        // When no variation store is set, for example before onInit succeeds, both flags are
        // false.
        if (variationStore == null) {
            return new TopicStatusImpl(false, false);
        }

        // The first flag is whether a variation entry exists for the topic, and the second is
        // whether the manager serves a non-default case.
        boolean variationFetched = (variationStore.getVariationEntry(topicId) != null);
        return new TopicStatusImpl(variationFetched, isRemoteDownloaded(topicId));
    }

    @Override
    public void preloadResources(String topicId) {
        if (TextUtils.isEmpty(topicId)) {
            return;
        }

        // Only the remoteStore case is preloaded, so topics already moved to localStore, or known
        // only by their default, return without downloading.
        final TopicCase topicCase = caseManager.getTopicConfig(topicId);
        if (topicCase == null) {
            return;
        }

        final List<Resource> resources = new ArrayList<Resource>();
        TopicResourceUtils.checkResources(context, topicCase, new TopicResourceUtils.ResourceVisitor() {
            @Override
            public boolean onResource(Resource resource) {
                resources.add(resource);
                return false;
            }
        });
        // With no resources to fetch there is no download and no store change.
        if (resources.isEmpty()) {
            return;
        }

        // This callback runs once ResourceDownloader finishes. It moves the captured case into
        // localStore as COMPLETE and announces only this topic as fetched, while a topic without
        // metadata stays in remoteStore.
        ResourceDownloader.getInstance().download(resources, topicId, new Runnable() {
            @Override
            public void run() {
                Topic topicMeta = topicMetaProvider.getTopic(topicId);
                if (topicMeta == null) {
                    return;
                }

                if (topicMeta.getType() != TopicType2.OBJECTS) {
                    localStore.getCase(topicId);
                }

                caseManager.saveTopicConfig(topicCase, true);

                sendFetchFinishedBroadcast(Collections.singletonList(topicId));
            }
        });
    }

    @Override
    protected boolean onInit() {
        // Dependencies are resolved in this order, and the first missing one makes init return
        // false and leaves caseManager unset.
        localStore = getService(BackgroundJob.class);
        if (localStore == null) {
            return false;
        }

        remoteStore = getService(BackgroundSync.class);
        if (remoteStore == null) {
            return false;
        }

        ConfigModule defaultStore = getService(ConfigModule.class);
        if (defaultStore == null) {
            return false;
        }

        topicMetaProvider = getService(TopicManager.class);
        if (topicMetaProvider == null) {
            return false;
        }

        variationStore = getService(BackgroundTask.class);
        if (variationStore == null) {
            return false;
        }

        appInfoModule = getModule(AppInfoModule.class);
        if (appInfoModule == null) {
            return false;
        }

        eventLogger = getModule(EventLogComponent.class);
        if (eventLogger == null) {
            return false;
        }

        configState = getModule(ConfigState.class);
        if (configState == null) {
            return false;
        }

        // The manager is built last, with a LocaleConfigFilter deciding which local cases may be
        // served, and building it starts the background move of complete remote cases.
        caseManager = new TopicCaseManager(context, localStore, remoteStore, defaultStore, new LocaleConfigFilter());

        return true;
    }

    @Override
    public void autoPreload() {
        if (topicsToPreload.size() > 0) {
            AutopilotLog.logDebug("Autopilot-Preload", "autoPreloadResource autoPreloadTopics = " + topicsToPreload.toString());
        }

        // Each registered topic is preloaded in turn, and each call returns early when the topic
        // has no remote case or nothing to download.
        for (String topicId : topicsToPreload) {
            preloadResources(topicId);
        }
    }

    @Override
    public TopicConfig getVariation(String topicId, String extraData) {
        // Both stay null until onInit sets them, and in that case null is returned without any
        // report.
        if (topicMetaProvider == null || variationStore == null) {
            return null;
        }

        Topic meta = topicMetaProvider.getTopic(topicId);
        if (meta == null) {
            AssertionReporter.reportAssertion(context, "getVariation error: topic '" + topicId + "' is not found.");
            return null;
        }

        // This is either the filtered local case or the default fallback, never the raw remote
        // case.
        TopicCase topicCase = caseManager.getTopicConfigById(topicId);
        if (topicCase == null) {
            AssertionReporter.reportAssertionWithHint(context, "getVariation error: default case of topic '" + topicId + "' not found.");
            return null;
        }

        // OBJECTS topics pass true to isNewInitialUser. The check only warns, and the variation
        // is still returned.
        final boolean isObjectsTopic = meta.getType() == TopicType2.OBJECTS;
        if (appInfoModule.getAppInfo().isNewInitialUser(isObjectsTopic)) {
            AutopilotLog.logWarning("Autopilot-Warning", "Topic: " + topicId + " gets variation before the SDK successfully fetched the remote config.");
        }

        final TopicConfig topicConfig = new TopicConfig(getName(), topicCase, meta);
        topicConfig.setExtraData(extraData);

        // Topic types that log on update are logged by attachTopicConfigs during onUpdate, so they
        // are skipped here.
        if (!meta.getType().isLoggedOnUpdate()) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    topicConfig.logVariation(eventLogger, variationStore);
                }
            });
        }

        return topicConfig;
    }

    @Override
    public void updateTopics(List<String> topicIds) {
        if (CollectionUtils.isNullOrEmpty(topicIds)) {
            return;
        }

        // Each stored variation for these topics is rewritten with an empty string in the middle
        // field, keeping its topic id and availability.
        List<VariationEntry> variations = variationStore.getVariations(topicIds);
        List<VariationEntry> resetVariations = new ArrayList<VariationEntry>();
        for (VariationEntry variationEntry : variations) {
            variationEntry = new VariationEntry(variationEntry.getTopicId(), "", variationEntry.isAvailable());
            resetVariations.add(variationEntry);
        }

        variationStore.saveVariations(resetVariations);

        // Next, local cases get their case id cleared and the topics leave remoteStore; the
        // ActionDispatcher, if one is registered, is told last.
        caseManager.preloadTopics(topicIds);

        ActionDispatcher moduleActionDispatcher = getModule(ActionDispatcher.class);
        if (moduleActionDispatcher != null) {
            moduleActionDispatcher.onTopicsUpdated(topicIds);
        }
    }

    private void sendReadyToPreloadBroadcast(final List<String> discardedTopics) {
        // Unlike the fetch-finished broadcast, this one is sent on the calling thread.
        if (discardedTopics.size() == 0) {
            return;
        }

        try {
            Intent intent = new Intent("net.vallara.autopilot.TOPICS_READY_TO_PRELOAD_RESOURCE");
            intent.setPackage(context.getPackageName());
            intent.putExtra("EXTRA_UPDATE_TOPICS", discardedTopics.toArray(new String[0]));
            AppUtils.sendBroadcastSafely(context, intent);
        } catch (Exception e) {
            AutopilotLog.logError("TopicConfigServiceImpl", "notifyReadyToPreloadResource.exception:" + e.getMessage());
        }
    }

    /**
     * Logs a variation in the background for each fetched case whose topic type logs on update;
     * cases whose topic has no metadata are reported and skipped.
     */
    private void attachTopicConfigs(final List<TopicCase> discardedTopicCases) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (TopicCase topicCase : discardedTopicCases) {
                    Topic topicMeta = topicMetaProvider.getTopic(topicCase.getTopicId());
                    if (topicMeta == null) {
                        AssertionReporter.reportAssertion(context, "TopicMeta of topic '" + topicCase.getTopicId() + "' is nil");
                        continue;
                    }

                    if (topicMeta.getType().isLoggedOnUpdate()) {
                        TopicConfig topicConfig = new TopicConfig(getName(), topicCase, topicMeta);
                        topicConfig.logVariation(eventLogger, variationStore);
                    }
                }
            }
        });
    }

    /**
     * Keeps the non-default, non-OBJECTS fetched topics that have metadata and that neither store
     * holds before applyUpdate runs.
     */
    private void reportRemoteConfigFetch(List<TopicCase> deletedTopics) {
        List<String> unreservedTopics = new ArrayList<String>();
        for (TopicCase topicCase : deletedTopics) {
            if (topicCase.isDefault()) {
                continue;
            }

            Topic topicMeta = topicMetaProvider.getTopic(topicCase.getTopicId());
            if (topicMeta == null) {
                continue;
            }
            if (topicMeta.getType() == TopicType2.OBJECTS) {
                continue;
            }
            if (remoteStore.getCase(topicCase.getTopicId()) != null) {
                continue;
            }
            if (localStore.getCase(topicCase.getTopicId()) != null) {
                continue;
            }

            unreservedTopics.add(topicCase.getTopicId());
        }

        if (unreservedTopics.isEmpty()) {
            return;
        }

        // A single get_remote_config event is logged no matter how many topics qualify, valued
        // with the seconds since first login; for example, three qualifying topics still give one
        // event.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AutopilotEvent.Builder builder = AutopilotEvent.newBuilder("get_remote_config");
                builder.setValue(Double.valueOf(configState.getSecondsSinceFirstLogin()));
                eventLogger.logEvent(builder.build());
            }
        });
    }

    @Override
    public void removeTopicsToPreload(Collection<? extends String> topicNames) {
        // HashSet.removeAll and addAll throw on a null collection, so callers must pass non-null
        // collections.
        topicsToPreload.removeAll(topicNames);
    }

    @Override
    public void addTopicsToPreload(Collection<? extends String> topicNames) {
        topicsToPreload.addAll(topicNames);
    }

    @Override
    public List<Resource> getResources(List<String> topicNames) {
        return caseManager.getResources(topicNames);
    }

    @Override
    public String getTopicId(String variationName) {
        // Needs a successful onInit, since topicMetaProvider is null before that.
        return topicMetaProvider.getTopicIdForVariation(variationName);
    }

    /**
     * Logging and the fetch report read the stores before applyUpdate applies the update. The
     * split below reads them after it. Topics without a remote case are announced as fetched, and
     * those still in the remote store get the ready-to-preload notice.
     */
    @Override
    public void onUpdate(RemoteConfig remoteConfig) {
        List<TopicCase> discardedTopicCases = remoteConfig.getFetchedCases();
        // With no fetched cases, the update is applied without any logging or broadcasts.
        if (CollectionUtils.isNullOrEmpty(discardedTopicCases)) {
            // The manager still applies default cases and removals here.
            caseManager.applyUpdate(remoteConfig);
            return;
        }

        attachTopicConfigs(discardedTopicCases);

        reportRemoteConfigFetch(discardedTopicCases);

        caseManager.applyUpdate(remoteConfig);

        List<String> updatedTopics = new ArrayList<String>();
        List<String> discardedTopics = new ArrayList<String>();
        for (TopicCase topicCase : discardedTopicCases) {
            if (topicCase.isDefault()) {
                continue;
            }

            // For example, with fetched case A ready and case B not ready, updateCases puts A in
            // localStore and B in remoteStore, so A goes to updatedTopics and B to
            // discardedTopics; a case the factory dropped is not in remoteStore either, so it also
            // counts as updated.
            if (remoteStore.getCase(topicCase.getTopicId()) == null) {
                updatedTopics.add(topicCase.getTopicId());
            } else {
                discardedTopics.add(topicCase.getTopicId());
            }
        }

        sendFetchFinishedBroadcast(updatedTopics);
        sendReadyToPreloadBroadcast(discardedTopics);
    }
}
