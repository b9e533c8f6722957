/*
 * Reports an int value while it changes and again once confirmed.
 */
package com.obsavel.videoeditor.tool;

public interface IntCallback {
    void onChanged(int value);
    void onConfirmed(int value);
}
