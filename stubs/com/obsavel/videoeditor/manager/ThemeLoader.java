package com.obsavel.videoeditor.manager;

import com.obsavel.videoeditor.entity.ThemeEntity;

/**
 * Stand-in for the video editor engine's theme loader (com.obsavel.videoeditor.manager.ThemeLoader).
 * The engine's theme packages are not here: a theme has its id, a black background and no track of
 * its own (the app then picks a bundled one).
 */
public class ThemeLoader {
    public static ThemeEntity loadTheme(int themeId, int type) {
        ThemeEntity theme = new ThemeEntity();
        theme.fxThemeId = themeId;
        return theme;
    }
}
