/*
 * A single shared downloader fetches, in order and on TaskExecutor, each resource whose
 * getLocalPath is still empty. A set of topic ids keeps a second run for the same topic from
 * starting while one is under way. downloadFile streams each body to a ".tmp" sibling, checks its
 * MD5, and renames it over the target file.
 */
package net.vallara.autopilot.core.resource;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.autopilot.core.TaskExecutor;
import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.Md5Utils;

/**
 * Downloads the files of a topic's resources in the background. A file is written under a temporary
 * name, checked against its MD5 when one is given, then moved in place.
 */
public final class ResourceDownloader {
    private static final ResourceDownloader INSTANCE = new ResourceDownloader();

    /**
     * Topic ids with a running task, guarded by the set's own monitor. A false result from add
     * means the topic is already downloading.
     */
    private final Set<String> downloadingTopics = new HashSet<>();

    private ResourceDownloader() {
    }

    public static ResourceDownloader getInstance() {
        return INSTANCE;
    }

    /**
     * Downloads the resources that have no local file yet and runs onDone when all of them are
     * there. On a failure it only logs; the next preload tries again. A topic already downloading
     * is not started twice.
     */
    public void download(final List<Resource> resources, final String topicId, final Runnable onDone) {
        synchronized (downloadingTopics) {
            if (!downloadingTopics.add(topicId)) {
                return;
            }
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean succeeded = true;
                try {
                    for (Resource resource : resources) {
                        // Asset resources and downloaded files have a non-empty local path and are
                        // skipped. The first failure stops the loop, leaving later files for the
                        // next call.
                        if (TextUtils.isEmpty(resource.getLocalPath()) && !downloadFile(resource)) {
                            succeeded = false;
                            break;
                        }
                    }
                } finally {
                    // Removing the id in finally frees the topic even if downloadFile throws a
                    // runtime exception.
                    synchronized (downloadingTopics) {
                        downloadingTopics.remove(topicId);
                    }
                }
                if (succeeded) {
                    // Runs on the executor thread, after the topic id is released, so onDone may
                    // start a new download for the same topic.
                    onDone.run();
                }
            }
        });
    }

    private boolean downloadFile(Resource resource) {
        File target = resource.getTargetFile();
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection connection = null;
        try {
            // Creates the resources/<topicId> directory under the app's files dir before writing.
            target.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(resource.getUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Integer division accepts any 2xx: 206 / 100 = 2 passes, while 304 / 100 = 3 fails.
            if (connection.getResponseCode() / 100 != 2) {
                AutopilotLog.logError("ResourceDownloader", "download failed: " + resource.getUrl() + " status " + connection.getResponseCode());
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            // An empty checksum skips the check. The comparison ignores case, so an upper-case hex
            // MD5 still matches.
            if (!TextUtils.isEmpty(resource.getChecksum()) && !resource.getChecksum().equalsIgnoreCase(Md5Utils.fileMd5(temp.getPath()))) {
                AutopilotLog.logError("ResourceDownloader", "md5 mismatch: " + resource.getUrl());
                temp.delete();
                return false;
            }
            // The rename result is the method's result.
            return temp.renameTo(target);
        } catch (IOException e) {
            AutopilotLog.logError("ResourceDownloader", "download failed: " + resource.getUrl() + " " + e);
            temp.delete();
            return false;
        } finally {
            // Releases the connection on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
