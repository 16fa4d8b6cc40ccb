package net.vallara.autopilot.core.resource;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import net.vallara.autopilot.core.JsonHelper;
import net.vallara.autopilot.utils.Md5Utils;

/**
 * A file a variation refers to: {"url": "...", "md5": "..."} for a file to download, or
 * {"file_name": "...", "md5": "..."} for a file in the app's assets. The descriptor may also stand
 * under "value"; a string "value" is the url.
 */
public final class Resource {
    /**
     * Status of a file to download.
     */
    public static final int STATUS_REMOTE = 1;
    /**
     * Status of a file in the app's assets.
     */
    public static final int STATUS_ASSET = 2;

    private final int status;
    private final String url;
    private final String fileName;
    private final String checksum;
    private final File targetFile;

    private Resource(int status, String url, String fileName, String checksum, File targetFile) {
        this.status = status;
        this.url = url;
        this.fileName = fileName;
        this.checksum = checksum == null ? "" : checksum;
        this.targetFile = targetFile;
    }

    /**
     * Null for a null descriptor or one with neither url nor file name.
     */
    public static Resource create(Context context, String topicId, JsonObject json) {
        if (json == null) {
            return null;
        }
        JsonElement value = json.get("value");
        String url = null;
        if (value != null && value.isJsonObject()) {
            json = value.getAsJsonObject();
        } else if (value != null && value.isJsonPrimitive()) {
            url = value.getAsString();
        }
        String checksum = JsonHelper.getString(json, "md5");
        if (url == null) {
            url = JsonHelper.getString(json, "url");
        }
        if (!TextUtils.isEmpty(url)) {
            String name = Md5Utils.streamMd5(new ByteArrayInputStream(url.getBytes(StandardCharsets.UTF_8)));
            File target = new File(new File(new File(context.getFilesDir(), "autopilot/resources"), topicId), name);
            return new Resource(STATUS_REMOTE, url, Uri.parse(url).getLastPathSegment(), checksum, target);
        }
        String fileName = JsonHelper.getString(json, "file_name");
        if (!TextUtils.isEmpty(fileName)) {
            return new Resource(STATUS_ASSET, null, fileName, checksum, null);
        }
        return null;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return status;
    }

    /**
     * The downloaded file's path, "" while it is not downloaded; for an asset its asset url.
     */
    public String getLocalPath() {
        if (status == STATUS_ASSET) {
            return "file:///android_asset/" + fileName;
        }
        return targetFile.exists() ? targetFile.getAbsolutePath() : "";
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * The expected MD5 (hex) of the file; "" if none is given.
     */
    public String getChecksum() {
        return checksum;
    }

    String getUrl() {
        return url;
    }

    File getTargetFile() {
        return targetFile;
    }
}
