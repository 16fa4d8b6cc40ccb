package net.vallara.autopilot.core.topic.sensitivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a topic's objects come from: the object id and the names of its parameters, in order.
 */
public final class TopicSource {
    private final String objectId;
    private final List<String> params;

    public TopicSource(String objectId, List<String> params) {
        this.objectId = objectId;
        this.params = params == null ? new ArrayList<String>() : params;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * The position of the named parameter, or -1 if the source has no such parameter.
     */
    public int getParamIndex(String name) {
        return params.indexOf(name);
    }

    List<String> getParams() {
        return params;
    }
}
