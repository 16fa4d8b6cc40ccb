/*
 * Walks every topic in the config's "topics" object and hands each asset-type resource found by
 * TopicResourceUtils.scanVariations to a check. The check opens the bundled asset and compares its
 * MD5 with the checksum in the config. A mismatch or an asset that cannot be opened is reported
 * through AssertionReporter. Resources of other types pass, and so do assets whose configured
 * checksum is empty.
 */
package net.vallara.autopilot.core.service.config.local.loader.updater;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.core.resource.Resource;
import net.vallara.autopilot.utils.AssertionReporter;
import net.vallara.autopilot.utils.Md5Utils;
import net.vallara.autopilot.utils.TopicResourceUtils;

final class AssetChecksumVerifier {
    private final Context context;
    private final JsonObject config;

    AssetChecksumVerifier(Context context, JsonObject config) {
        // Keeps the application context rather than the one passed in.
        this.context = context.getApplicationContext();
        this.config = config;
    }

    /**
     * A config without "topics" makes this a no-op.
     */
    void verifyAssets() {
        JsonObject topics = JsonHelper.getJsonObject(this.config, "topics");
        if (topics != null) {
            for (Map.Entry<String, JsonElement> topicEntry : topics.entrySet()) {
                final String topicId = topicEntry.getKey();
                // Each topic value must be a JSON object; Gson's getAsJsonObject throws
                // IllegalStateException otherwise.
                TopicResourceUtils.scanVariations(this.context, topicId, topicEntry.getValue().getAsJsonObject(), new TopicResourceUtils.ResourceVisitor() {
                    // Returns true when the asset is missing or its checksum does not match
                    @Override
                    public boolean onResource(Resource resource) {
                        // Only asset resources are looked up in assets. All other resources
                        // count as passing.
                        if (resource.getType() != Resource.STATUS_ASSET) {
                            return false;
                        }
                        // Declared outside the try so the finally block can close the stream
                        // however the check exits.
                        InputStream in = null;
                        try {
                            in = AssetChecksumVerifier.this.context.getAssets().open(resource.getFileName());
                            String checksum = resource.getChecksum();
                            // An empty expected checksum skips hashing, so the asset only has to
                            // open.
                            if (TextUtils.isEmpty(checksum)) {
                                return false;
                            }

                            // The comparison is an exact string match, so the config value must
                            // use the same case and format as streamMd5's output.
                            String assetChecksum = Md5Utils.streamMd5(in);
                            if (TextUtils.equals(assetChecksum, checksum)) {
                                return false;
                            }

                            AssertionReporter.reportAssertion(AssetChecksumVerifier.this.context, "err : the checksum of file in assets folder does not match the checksum in config, topicID:'" + topicId + "' fileName:'" + resource.getFileName() + "'");
                            return true;
                        } catch (IOException e) {
                            // An IOException from opening the asset lands here and is reported as
                            // a missing file.
                            AssertionReporter.reportAssertion(AssetChecksumVerifier.this.context, "err :  file is not found in assets folder, topicID:'" + topicId + "' fileName:'" + resource.getFileName() + "'");
                            return true;
                        } finally {
                            if (in != null) {
                                try {
                                    // A close failure is ignored because the result is already
                                    // decided.
                                    in.close();
                                } catch (IOException e) {
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
