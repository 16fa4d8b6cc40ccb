package net.vallara.autopilot.core.sync.config;

/**
 * Type taken by RemoteConfig.Builder.setCallback. RemoteConfig does not keep it.
 */
public interface ConfigCallback {
}
