package com.obsavel.videoeditor.export;

/**
 * Stand-in for the video editor engine's exporter resources
 * (com.obsavel.videoeditor.export.ExportResources). Nothing exports here, so nothing is held.
 */
public class ExportResources {
    /** Frees the exporter's buffers after an export. */
    public static void release() {
    }
}
