package com.obsavel.videoeditor.activity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;

/**
 * Shares the result video ("path") with the app picked from the share list (ShareTargetAdapter).
 */
public class ShareActivity extends BaseActivity {

    public void shareWith(ResolveInfo target) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        // The stream is the file named by this activity's own "path" extra, so that extra must be
        // set when the activity is started.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getIntent().getStringExtra("path"))));
        // Naming the exact package and activity skips the system chooser, so the share opens
        // directly in the app that was picked.
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        startActivity(intent);
    }
}
