package com.obsavel.videoeditor.entity;

import java.io.Serializable;

/**
 * Stand-in for the video editor engine's theme (com.obsavel.videoeditor.entity.ThemeEntity),
 * loaded by ThemeLoader and kept in the MediaDatabase.
 */
public class ThemeEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public int fxThemeId;
    /** The theme's track: JSON {"path": file in u3dThemePath, "<lang>": title}, a music-map key, or empty. */
    public String musicConfig = "";
    /** Folder of the theme's files, ending with '/'. */
    public String u3dThemePath = "";
    /** 1 white, 2 black, 3 black with blur. */
    public int backgroundColor = 2;
}
