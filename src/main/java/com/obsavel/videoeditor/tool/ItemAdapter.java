package com.obsavel.videoeditor.tool;

/**
 * The list adapter a ViewHolder belongs to.
 */
public class ItemAdapter {
}
