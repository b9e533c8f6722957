/*
 * Lets a caller choose which answer to handle.
 */
package com.obsavel.album.db;

/**
 * Answer of the album managers: onResult with the data, or onEmpty when there is none.
 */
public abstract class ResultCallback {

    /**
     * Both hooks do nothing by default, so a subclass overrides only the ones it needs.
     */
    public void onResult(Object data, Object extra) {
    }

    public void onEmpty() {
    }
}
