/*
 * Walks a topic's variation definitions and passes each Resource they reference to a
 * ResourceVisitor until the visitor asks to stop. checkVariations dispatches on each variation's
 * type: url variations describe resources directly, while struct variations contribute only
 * members declared as url. Only resources whose status fits the search mode reach the visitor:
 * remote ones for checkResources and getResourceStatus, asset ones for scanVariations.
 * getResourceStatus builds on this walk to report whether the remote resources it finds have local
 * paths.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.vallara.autopilot.core.AutopilotCore;
import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.framework.data.model.topiccase.CompletionState;
import net.vallara.autopilot.core.framework.data.model.topiccase.TopicCase;
import net.vallara.autopilot.core.resource.Resource;

public class TopicResourceUtils {

    /**
     * Only topic cases in the COMPLETE or NOT_COMPLETE state are scanned. The case's config serves
     * as the variations object, and remote resources are searched.
     */
    public static void checkResources(Context context, TopicCase topicCase, ResourceVisitor _visitor) {
        if (topicCase == null) {
            return;
        }
        if (topicCase.getState() != CompletionState.COMPLETE
                && topicCase.getState() != CompletionState.NOT_COMPLETE) {
            return;
        }
        String topicId = topicCase.getTopicId();
        checkVariations(context, topicId, true, topicCase.getConfig(), _visitor);
    }

    /**
     * Each entry of _variations should be an object with a type; entries without one are reported
     * and skipped, and types other than url and struct are ignored. A true return from a helper
     * means the visitor stopped the walk, so the loop breaks before any later variation.
     */
    private static void checkVariations(Context context, String topicId, boolean _bSearchAlwaysResource, JsonObject _variations, ResourceVisitor _visitor) {
        if (_variations == null) {
            return;
        }
        try {
            for (Map.Entry<String, JsonElement> entry : _variations.entrySet()) {
                JsonObject variationObj = entry.getValue().getAsJsonObject();
                JsonElement type = variationObj.get("type");
                if (type == null) {
                    AssertionReporter.reportAssertion(
                            AutopilotCore.getContext(),
                            "No \"type\" defined in topicId(" + topicId + "), variationName(" + entry.getKey() + ")");
                    continue;
                }
                String sType = type.getAsString();
                if (TextUtils.equals(sType, "url")) {
                    if (checkUrlValues(context, topicId, _bSearchAlwaysResource, variationObj, _visitor)) {
                        break;
                    }

                } else if (TextUtils.equals(sType, "struct")) {
                    if (checkStructResources(context, topicId, _bSearchAlwaysResource, variationObj, _visitor)) {
                        break;
                    }
                }
            }
        } catch (ClassCastException | IllegalStateException e) {
            AssertionReporter.reportAssertion(AutopilotCore.getContext(), e.toString());
        }
    }

    /**
     * The && chain calls the visitor only for a non-null resource with the required status, and
     * its return decides whether scanning stops. With _bSearchAlwaysResource false, a
     * STATUS_REMOTE resource is skipped without a visit.
     */
    private static boolean matchesResource(ResourceVisitor _visitor, Resource _resource, boolean _bSearchAlwaysResource) {
        int statusToMatch = _bSearchAlwaysResource ? Resource.STATUS_REMOTE : Resource.STATUS_ASSET;

        return _resource != null
                && _resource.getStatus() == statusToMatch
                && _visitor.onResource(_resource);
    }

    /**
     * With a values array, each element becomes a Resource and the first one the visitor accepts
     * ends the scan. Without it, the definition itself describes a single resource.
     */
    private static boolean checkUrlValues(Context _context, String _topicId, boolean _bSearchAlwaysResource, JsonObject _define, ResourceVisitor _visitor) {
        JsonArray values = _define.getAsJsonArray("values");
        if (values != null) {
            for (int k = 0; k < values.size(); k++) {
                JsonObject valueObj = values.get(k).getAsJsonObject();
                Resource resource = Resource.create(_context, _topicId, valueObj);
                if (matchesResource(_visitor, resource, _bSearchAlwaysResource)) {
                    return true;
                }
            }
        } else {
            Resource resource = Resource.create(_context, _topicId, _define);
            return matchesResource(_visitor, resource, _bSearchAlwaysResource);
        }
        return false;
    }

    private static boolean checkStructResources(Context _context, String _topicId, boolean _bSearchAlwaysResource, JsonObject _define, ResourceVisitor _visitor) {
        // Member types are read from members_type, falling back to member_type; a struct with
        // neither contributes no resources.
        JsonObject memberTypes = _define.getAsJsonObject("members_type");
        if (memberTypes == null) {
            memberTypes = JsonHelper.toJsonObject(JsonHelper.getJsonObject(_define, "member_type"));
        }
        if (memberTypes == null) {
            return false;
        }
        // Only members declared as "url" can refer to resources
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : memberTypes.entrySet()) {
            String key = entry.getKey();
            String memberType = entry.getValue().getAsString();
            if (TextUtils.equals(memberType, "url")) {
                keys.add(key);
            }
        }
        // With a values array, each element is a struct instance whose url members are checked in
        // key order. Otherwise a single value object is used.
        JsonArray values = _define.getAsJsonArray("values");
        if (values != null) {
            for (int k = 0; k < values.size(); k++) {
                JsonObject valueObj = values.get(k).getAsJsonObject();
                for (String key : keys) {
                    JsonObject value = valueObj.getAsJsonObject(key);
                    Resource resource = Resource.create(_context, _topicId, value);
                    if (matchesResource(_visitor, resource, _bSearchAlwaysResource)) {
                        return true;
                    }
                }
            }
        } else {
            JsonObject valueObj = JsonHelper.toJsonObject(JsonHelper.getJsonObject(_define, "value"));
            if (valueObj != null) {
                for (String key : keys) {
                    Resource resource = Resource.create(_context, _topicId, JsonHelper.getJsonObject(valueObj, key));
                    if (matchesResource(_visitor, resource, _bSearchAlwaysResource)) {
                        return true;
                    }
                }
            }
        }
        return false;

    }

    /**
     * NOT_INCLUDE remains when no remote resource is visited. Each visit overwrites the status
     * with COMPLETE if the resource has a local path. The first one without a path sets
     * NOT_COMPLETE and stops the walk: resources with, without and with paths end at NOT_COMPLETE
     * after the second.
     */
    public static CompletionState getResourceStatus(Context context, String _topicId, JsonObject _variations) {
        // The AtomicReference is a mutable holder the anonymous visitor can update, since captured
        // locals must be effectively final.
        final AtomicReference<CompletionState> status = new AtomicReference<>();
        status.set(CompletionState.NOT_INCLUDE);
        checkVariations(context, _topicId, true, _variations, new ResourceVisitor() {
            @Override
            public boolean onResource(Resource resource) {
                if (TextUtils.isEmpty(resource.getLocalPath())) {
                    status.set(CompletionState.NOT_COMPLETE);
                } else {
                    status.set(CompletionState.COMPLETE);
                }
                return status.get() == CompletionState.NOT_COMPLETE;
            }
        });
        return status.get();
    }

    /**
     * Reads the variations object from the group config and searches asset-status resources,
     * unlike checkResources, which searches remote ones.
     */
    public static void scanVariations(Context context, String _topicId, JsonObject _groupConfig, ResourceVisitor _visitor) {
        if (_groupConfig == null) {
            return;
        }
        JsonObject variations = JsonHelper.getJsonObject(_groupConfig, "variations");
        checkVariations(context, _topicId, false, variations, _visitor);
    }

    /**
     * A true return stops the walk after this resource; false continues to the next.
     */
    public interface ResourceVisitor {
        boolean onResource(Resource _definition);
    }
}
