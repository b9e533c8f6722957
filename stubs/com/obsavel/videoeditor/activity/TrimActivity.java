package com.obsavel.videoeditor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.common.AlbumFileUtil;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.util.DateUtils;

import java.io.File;

/**
 * Stand-in for the video editor's trim and compress screen
 * (com.obsavel.videoeditor.activity.TrimActivity). Nothing re-encodes here: it shows the video it
 * got ("name", "path"), and its OK writes a copy of it as a new file in the app's output folder and
 * hands that on to ShareResultActivity as the result ("path"), with the input as "oldPath".
 */
public class TrimActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent input = getIntent();
        final String path = input.getStringExtra("path");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getString(R.string.trim_title_text) + ": " + input.getStringExtra("name"));
        root.addView(title);
        TextView pathView = new TextView(this);
        pathView.setId(R.id.engine_trim_path);
        pathView.setText(getString(R.string.file_path) + path);
        root.addView(pathView);
        Button ok = new Button(this);
        ok.setId(R.id.engine_trim_ok);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String folder = VideoEditorApplication.getOutputPath();
                new File(folder).mkdirs();
                String output = folder + DateUtils.getCurrentDate("yyyyMMddHHmmssSSS") + "_" + new File(path).getName();
                AlbumFileUtil.copyFile(path, output);
                Intent intent = new Intent(TrimActivity.this, ShareResultActivity.class);
                intent.putExtra("path", output);
                intent.putExtra("oldPath", path);
                intent.putExtra("fromCompress", true);
                intent.putExtra("trimOrCompress", true);
                intent.putExtra("editor_type", input.getStringExtra("editor_type"));
                intent.putExtra("isFromDetaiActivity", input.getBooleanExtra("isFromDetaiActivity", false));
                intent.putExtra("shareChannel", 0);
                startActivity(intent);
                finish();
            }
        });
        root.addView(ok);
        setContentView(root);
    }
}
