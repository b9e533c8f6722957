package com.obsavel.videoeditor.event;

/**
 * A callback from EventBus, always run on the main thread.
 */
public interface EventListener {
    void onEvent(EventMessage message);
}
