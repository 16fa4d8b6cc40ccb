/*
 * Keeps each topic's case in one of two stores: cases whose resources are complete go in
 * localStore, the rest in remoteStore, and defaultStore supplies fallback default cases. Remote
 * config updates enter through applyUpdate, which routes each non-default case by whether its
 * resources are ready, while saveTopicConfig moves a single case between the stores once its
 * download state is known. getTopicConfigById serves a local case only when it passes the filter
 * and its status is not NOT_COMPLETE, and otherwise serves the default case. Some moves run on
 * TaskExecutor, so store contents can change after a call returns.
 */
package net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.vallara.autopilot.core.TaskExecutor;
import net.vallara.autopilot.core.module.component.remote.config.ConfigModule;
import net.vallara.autopilot.core.framework.data.model.topiccase.CompletionState;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCaseBuilder;
import net.vallara.autopilot.core.module.component.local.job.BackgroundJob;
import net.vallara.autopilot.core.module.component.local.sync.BackgroundSync;
import net.vallara.autopilot.core.framework.module.config.topic.TopicCaseFactory;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.resource.Resource;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.CollectionUtils;
import net.vallara.autopilot.utils.TopicResourceUtils;

public final class TopicCaseManager implements TopicConfigStore {
    private final ConfigModule defaultStore;
    /**
     * Decides whether getTopicConfigById may serve a local case; it is never null after
     * construction.
     */
    private final ConfigFilter caseFilter;
    private final BackgroundJob localStore;
    private final BackgroundSync remoteStore;
    private final Context context;

    public TopicCaseManager(final Context context, BackgroundJob localStore, BackgroundSync remoteStore, ConfigModule defaultStore, ConfigFilter caseFilter) {
        this.context = context;
        this.localStore = localStore;
        this.remoteStore = remoteStore;
        this.defaultStore = defaultStore;

        if (caseFilter != null) {
            this.caseFilter = caseFilter;
        } else {
            // The fallback filter accepts any non-null case, so without a caller filter only the
            // resource status decides.
            this.caseFilter = new ConfigFilter() {
                @Override
                public boolean matches(TopicCase topicCase) {
                    return topicCase != null;
                }
            };
        }

        // Moves remote cases whose resources are already complete into the local store.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // This runs on a background thread started by the constructor, so early readers
                // may still find cases in remoteStore that are about to move.
                List<TopicCase> topicCases = remoteStore.getAllCases();
                for (TopicCase topicCase : topicCases) {
                    if (TopicResourceUtils.getResourceStatus(context, topicCase.getTopicId(), topicCase.getConfig()) == CompletionState.COMPLETE) {
                        // Passing true stores the case locally as COMPLETE and deletes its remote
                        // copy; saveTopicConfig reports and skips default or NOT_INCLUDE cases.
                        saveTopicConfig(topicCase, true);
                    }
                }
            }
        });
    }

    /**
     * Deletes the topics from both localStore and remoteStore but not from defaultStore, so
     * getTopicConfigById then falls back to the default case.
     */
    private void clearTopics(List<String> topics) {
        if (CollectionUtils.isNullOrEmpty(topics)) {
            return;
        }

        localStore.removeCases(topics);
        remoteStore.removeCases(topics);
    }

    /**
     * Cases flagged default are never stored here, and cases for which the factory returns null
     * are dropped without touching either store.
     */
    private void updateCases(List<TopicCase> topicCases) {
        if (CollectionUtils.isNullOrEmpty(topicCases)) {
            return;
        }

        List<TopicCase> localCases = new ArrayList<TopicCase>();
        List<TopicCase> remoteCases = new ArrayList<TopicCase>();
        List<String> cleanedTopics = new ArrayList<String>();

        for (TopicCase topicCase : topicCases) {
            if (topicCase.isDefault()) {
                continue;
            }

            TopicCase localCase = localStore.getCase(topicCase.getTopicId());
            // The factory gets the topic's existing local config, or a new JsonObject when the topic has
            // no local case.
            JsonObject config = localCase != null ? localCase.getConfig() : new JsonObject();
            topicCase = TopicCaseFactory.create(context, topicCase, config);
            if (topicCase == null) {
                continue;
            }

            // Cases with ready resources go to the local store, the rest to the remote store.
            if (topicCase.isResourceReady()) {
                localCases.add(topicCase);
                cleanedTopics.add(topicCase.getTopicId());
            } else {
                remoteCases.add(topicCase);
            }
        }

        localStore.saveCases(localCases);
        remoteStore.saveCases(remoteCases);

        // Topics saved locally are then deleted from remoteStore, so a ready topic is not left in
        // both stores; for example, ready case A and unready case B put A in localStore and B in
        // remoteStore, then A is removed from remoteStore.
        remoteStore.removeCases(cleanedTopics);
    }

    @Override
    public TopicCase getTopicConfig(String topicId) {
        // Reads remoteStore only, so it returns null for a topic whose case has moved to
        // localStore or that exists only as a default.
        return remoteStore.getCase(topicId);
    }

    @Override
    public TopicCase getTopicConfigById(final String topicId) {
        final TopicCase topicCase = localStore.getCase(topicId);

        if (topicCase != null && caseFilter.matches(topicCase)) {
            // Any status other than NOT_COMPLETE, such as COMPLETE or NOT_INCLUDE, serves the
            // local case rebuilt over the default config.
            if (topicCase.getResourceStatus() != CompletionState.NOT_COMPLETE) {
                TopicCase defaultTopicCase = defaultStore.getDefaultCase(topicId);
                // The local case is rebuilt with the default case's config, or with a new JsonObject when
                // the topic has no default.
                JsonObject config = defaultTopicCase == null ? new JsonObject() : defaultTopicCase.getConfig();
                return TopicCaseFactory.create(context, topicCase, config);
            } else {
                // Incomplete local case: hand it back to the remote store.
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The handback adds the case only when remoteStore has none for the topic,
                        // so an existing remote case is kept; the local copy is removed either
                        // way.
                        TopicCase storedTopicCase = remoteStore.getCase(topicId);
                        if (storedTopicCase == null) {
                            remoteStore.addCase(topicCase);
                        }
                        localStore.removeCase(topicId);
                    }
                });
            }
        }

        // Reached for a missing, filtered-out or incomplete local case; the result can be null
        // when the topic has no default either.
        return defaultStore.getDefaultCase(topicId);
    }

    @Override
    public void saveTopicConfig(TopicCase topicCase, boolean updateLocalStorage) {
        // Default cases and NOT_INCLUDE cases are rejected with an assertion report, and neither
        // store changes.
        if (topicCase.getResourceStatus() == CompletionState.NOT_INCLUDE || topicCase.isDefault()) {
            AssertionReporter.reportAssertion(context, "Could not update remoteResourceDownloaded for topicCase who is default or remoteResStatusNotInclude.");
            return;
        }

        if (updateLocalStorage) {
            TopicCaseBuilder builder = new TopicCaseBuilder(topicCase);
            builder.setResourceStatus(CompletionState.COMPLETE);
            // With true the case is stored locally as COMPLETE, replacing any local copy, and its
            // remote copy is deleted.
            localStore.putCase(builder.build());
            remoteStore.removeCase(topicCase.getTopicId());
        } else {
            // With false an existing remote case is kept as it is; only a missing one is added as
            // NOT_COMPLETE, and the local copy is removed in every case.
            if (remoteStore.getCase(topicCase.getTopicId()) == null) {
                TopicCaseBuilder builder = new TopicCaseBuilder(topicCase);
                builder.setResourceStatus(CompletionState.NOT_COMPLETE);
                remoteStore.addCase(builder.build());
            }

            localStore.removeCase(topicCase.getTopicId());
        }
    }

    @Override
    public List<Resource> getResources(List<String> topicIds) {
        final List<Resource> resources = new ArrayList<Resource>();

        List<TopicCase> topicCases = new ArrayList<TopicCase>();
        // Local cases come first and remote cases after them, and every resource the visitor sees
        // from either is collected.
        topicCases.addAll(localStore.getCases(topicIds));
        topicCases.addAll(remoteStore.getCases(topicIds));

        for (TopicCase topicCase : topicCases) {
            TopicResourceUtils.checkResources(context, topicCase, new TopicResourceUtils.ResourceVisitor() {
                @Override
                public boolean onResource(Resource resource) {
                    resources.add(resource);
                    return false;
                }
            });
        }

        return resources;
    }

    @Override
    public void preloadTopics(List<String> topicIds) {
        if (CollectionUtils.isNullOrEmpty(topicIds)) {
            return;
        }

        List<TopicCase> topicCases = localStore.getCases(topicIds);

        List<TopicCase> resetTopicCases = new ArrayList<TopicCase>();
        for (TopicCase topicCase : topicCases) {
            TopicCaseBuilder builder = new TopicCaseBuilder(topicCase);
            // Each local case keeps everything except its case id, which is set to an empty
            // string.
            builder.setCaseId("");
            topicCase = builder.build();

            resetTopicCases.add(topicCase);
        }

        localStore.saveCases(resetTopicCases);
        // All given topics leave remoteStore, so a topic that had only a remote case ends up in
        // neither store.
        remoteStore.removeCases(topicIds);
    }

    @Override
    public void applyUpdate(RemoteConfig remoteConfig) {
        // Default cases are applied first, then removals, then fetched cases. A topic that is both
        // removed and listed in fetched cases ends up saved again, because clearTopics runs
        // between the two updateCases calls.
        if (CollectionUtils.isNullOrEmpty(remoteConfig.getDefaultCases())
                && CollectionUtils.isNullOrEmpty(remoteConfig.getRemovedTopicIds())
                && CollectionUtils.isNullOrEmpty(remoteConfig.getFetchedCases())) {
            return;
        }

        updateCases(remoteConfig.getDefaultCases());
        clearTopics(remoteConfig.getRemovedTopicIds());
        updateCases(remoteConfig.getFetchedCases());
    }
}
