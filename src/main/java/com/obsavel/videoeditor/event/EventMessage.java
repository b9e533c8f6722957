/*
 * Holds an event's id and data for delivery. Both are final, but the data object itself is passed
 * through as given.
 */
package com.obsavel.videoeditor.event;

/**
 * One event of the bus: its id and the data posted with it.
 */
public class EventMessage {
    private final int id;
    private final Object data;

    public EventMessage(int id, Object data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public Object getData() {
        return data;
    }
}
