/*
 * Reconciles stored topic update infos with the current topic list when the config state reports a
 * version before the minimum, then notifies a listener and, if language support is on, clears the
 * cases of language topics. sync() runs its steps in a fixed order: add infos for new topics from
 * default cases, delete infos for topics that are gone, report the deleted ids and deleted-topic
 * cases through onUpdate, then reset language topics. When the version check is false, sync() does
 * nothing.
 */
package net.vallara.autopilot.core.sync.upload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.autopilot.core.config.settings.ConfigSettings;
import net.vallara.autopilot.core.service.modules.isolated.config.ConfigState;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.topicinfo.model.TopicUpdateInfo;
import net.vallara.autopilot.core.topicinfo.model.TopicUpdateInfoModel;
import net.vallara.autopilot.core.module.component.remote.config.ConfigModule;
import net.vallara.autopilot.core.topic.sensitivity.Topic;
import net.vallara.autopilot.core.topic.sensitivity.TopicManager;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.module.component.local.job.BackgroundJob;
import net.vallara.autopilot.core.module.component.local.sync.BackgroundSync;

public class EventSyncTask {
    private final TopicManager topicManager;
    private final TopicUpdateInfoModel database;
    private final ConfigModule defaultCaseStore;
    private final ConfigState config;
    private final ConfigListener callback;
    private final ConfigSettings configSettings;
    private final BackgroundJob localWriter;
    private final BackgroundSync remoteWriter;

    public EventSyncTask(ConfigState config, ConfigSettings configSettings,
                         BackgroundJob localWriter, BackgroundSync remoteWriter,
                         TopicUpdateInfoModel database, TopicManager topicManager, ConfigModule defaultCaseStore, ConfigListener callback) {
        this.config = config;
        this.configSettings = configSettings;
        this.localWriter = localWriter;
        this.remoteWriter = remoteWriter;
        this.database = database;
        this.topicManager = topicManager;
        this.defaultCaseStore = defaultCaseStore;
        this.callback = callback;
    }

    public void sync() {
        if (config.isBeforeMinVersion()) {
            // Both id sets are built once and compared by set difference. For example, current
            // topics {a,b,c} and stored infos for {b,d} give new ids {a} and removed ids {d}.
            List<Topic> topics = topicManager.getAllTopics();
            Set<String> topicIds = new HashSet<>();
            for (Topic topic : topics) {
                topicIds.add(topic.getTopicId());
            }
            List<TopicUpdateInfo> oldTopicUpdateInfos = database.getAllTopicUpdateInfos();
            Set<String> oldTopicIds = new HashSet<>();
            for (TopicUpdateInfo info : oldTopicUpdateInfos) {
                oldTopicIds.add(info.getTopicId());
            }

            // Topics that have no stored update info yet
            Set<String> validTopicIds = new HashSet<>(topicIds);
            validTopicIds.removeAll(oldTopicIds);
            List<TopicUpdateInfo> validUpdateInfo = new ArrayList<>();
            // Only new topics that the default-case store returns a case for get an info. Each new
            // info starts at time 0 and keeps the case's own default flag.
            for (TopicCase topicCase : defaultCaseStore.loadTopicCases(new ArrayList<>(validTopicIds))) {
                TopicUpdateInfo info = new TopicUpdateInfo(topicCase.getTopicId(), topicCase.getCaseId(), 0L, topicCase.isDefault());
                validUpdateInfo.add(info);
            }
            database.updateTopicUpdateInfos(validUpdateInfo);

            // Stored update infos whose topic no longer exists
            Set<String> deletedTopicIds = new HashSet<>(oldTopicIds);
            deletedTopicIds.removeAll(topicIds);
            List<String> invalidIds = new ArrayList<>(deletedTopicIds);
            // invalidIds is reused below as the removed topic ids of the update, so the listener
            // learns exactly the ids deleted here.
            database.deleteTopicUpdateInfos(invalidIds);

            // Only the removed topic ids and the fetched cases are set. Every other getter of
            // this config returns null.
            RemoteConfig.Builder builder = new RemoteConfig.Builder();
            builder.setRemovedTopicIds(invalidIds);
            builder.setFetchedCases(defaultCaseStore.getDeletedTopicCases());
            // This local variable shadows the config field for the rest of the block. The version
            // check above has already read the field.
            RemoteConfig config = builder.build();
            callback.onUpdate(config);

            // Receives the topics read at the start of sync, so a topic added after that read is
            // not reset.
            resetLanguageTopics(topics);
        }
    }
    /**
     * Skipped unless language support is enabled. The cases of the language topics leave the local
     * and remote stores, so that their next fetch brings a case in the current language. Then
     * those topics' update infos are deleted, including any added moments earlier in sync() for
     * new topics.
     */
    private void resetLanguageTopics(List<Topic> topics) {
        if (!configSettings.isSupportLanguages()) {
            return;
        }
        List<String> enabledTopicIds = new ArrayList<>();
        for (Topic topic : topics) {
            // Topics without isSpLan set keep their cases. An empty id list is still passed to all
            // three removal calls.
            if (topic.isSpLan()) {
                enabledTopicIds.add(topic.getTopicId());
            }
        }
        localWriter.removeCases(enabledTopicIds);
        remoteWriter.removeCases(enabledTopicIds);
        database.deleteTopicUpdateInfos(enabledTopicIds);
    }
}
