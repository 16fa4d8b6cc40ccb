package net.vallara.autopilot.core.serviceManager.service.isolated.topicConfig;

import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.utils.AppUtils;

/**
 * "text_rtot" configurations pass only when their language matches the current language tag;
 * all other configurations pass.
 */
public final class LocaleConfigFilter implements ConfigFilter {

    @Override
    public boolean matches(TopicCase config) {
        // The comparison is exact and case-sensitive; a null tag throws, and a null config
        // language fails the match.
        if ("text_rtot".equals(config.getName())) {
            String currentLanguage = AppUtils.getLanguageTag();
            String expectedLanguage = config.getLanguage();

            return currentLanguage.equals(expectedLanguage);
        }
        return true;
    }
}
