package org.xvideo.videoeditor.database;

import com.obsavel.videoeditor.tool.VideoEditorPrefs;

/**
 * Stand-in for the video editor engine's server addresses
 * (org.xvideo.videoeditor.database.ConfigServer), taken from server_url in
 * videoeditor.properties.
 */
public class ConfigServer {
    public static final String SERVER_URL = VideoEditorPrefs.getProperty("server_url");

    /** Download address of the ffmpeg library: type 1 ARM v6, 2 x86. */
    public static String getSoDownloadUrl(int type) {
        return SERVER_URL + (type == 2 ? "/so/libffmpegx86.so" : "/so/libffmpegv6.so");
    }
}
