package net.vallara.autopilot.core.module.service.remote.session;

/**
 * Listener of the session timer. Each implementor overrides only the events it needs.
 */
public interface PopupTopicListener {

    /**
     * A session started.
     */
    default void onStart() {
    }

    /**
     * The periodic timer fired while the session runs.
     */
    default void onTrigger() {
    }

    /**
     * The app went to the background; the argument is the wall-clock time in ms.
     */
    default void onEnterBackground(long timestamp) {
    }
}
