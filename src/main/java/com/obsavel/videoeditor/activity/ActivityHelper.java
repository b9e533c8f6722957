/*
 * Shortcut for starting an activity by class from another activity; with null extras the intent
 * carries no extras.
 */
package com.obsavel.videoeditor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityHelper {

    /**
     * Starts target from the given activity, with extras when not null.
     */
    public static void startActivity(Activity from, Class<?> target, Bundle extras) {
        Intent intent = new Intent(from, target);
        if (extras != null) {
            intent.putExtras(extras);
        }
        from.startActivity(intent);
    }
}
