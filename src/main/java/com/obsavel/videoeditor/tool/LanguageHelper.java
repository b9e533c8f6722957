/*
 * Applies a numeric language choice to a context's Resources and persists it in the private
 * preferences file language_choice under key id. setLanguage maps the id to a Locale, applies it
 * with updateConfiguration and saves the id. applySavedLanguage reads the stored id and replays
 * setLanguage, which rewrites the same value.
 */
package com.obsavel.videoeditor.tool;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LanguageHelper {

    public static void setLanguage(Context context, int id) {
        if (context != null) {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            // An unknown id falls back to the device locale like 0, yet is saved as given and
            // falls back again on every replay.
            switch (id) {
                case 0:
                    configuration.locale = Locale.getDefault();
                    break;
                case 1:
                    configuration.locale = Locale.ENGLISH;
                    break;
                case 2:
                    configuration.locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case 3:
                    configuration.locale = new Locale("ar");
                    break;
                default:
                    configuration.locale = Locale.getDefault();
                    break;
            }
            resources.updateConfiguration(configuration, displayMetrics);
            saveLanguage(context, id);
        }
    }

    public static void applySavedLanguage(Context context) {
        if (context != null) {
            int id = getSavedLanguage(context);
            setLanguage(context, id);
        }
    }

    private static final String LANGUAGE_CHOICE = "language_choice";

    public static int getSavedLanguage(Context context) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(LANGUAGE_CHOICE, Context.MODE_PRIVATE);
            // Returns 0, the device locale, when nothing was saved yet.
            return preferences.getInt("id", 0);
        } else {
            return 0;
        }
    }

    public static void saveLanguage(Context context, int id) {
        if (context != null) {
            SharedPreferences preferences = context.getSharedPreferences(LANGUAGE_CHOICE, Context.MODE_PRIVATE);
            // commit writes synchronously; its boolean result is ignored.
            preferences.edit().putInt("id", id).commit();
        }
    }

}
