package net.vallara.autopilot.core.sync.config;

import java.util.Collections;
import java.util.List;

import net.vallara.autopilot.core.userproperty.UserPropertyMeta;

public final class ServerConfig {
    private final List<UserPropertyMeta> metas;
    private final String label;
    private final int version;

    /**
     * metas is kept as a read-only view, or null if null was passed. label and version are stored
     * unchanged.
     */
    public ServerConfig(List<UserPropertyMeta> metas, List<String> names, String label, int version) {
        this.metas = wrapList(metas);
        wrapList(names);
        this.label = label;
        this.version = version;
    }

    private static <T> List<T> wrapList(List<? extends T> list) {
        return list == null ? null : Collections.unmodifiableList(list);
    }

    public List<UserPropertyMeta> getMetas() {
        return metas;
    }

    public String getLabel() {
        return label;
    }

    public int getVersion() {
        return version;
    }
}
