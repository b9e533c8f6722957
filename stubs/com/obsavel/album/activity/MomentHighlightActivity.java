package com.obsavel.album.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.videoeditor.activity.BaseActivity;

import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

import java.io.File;

/**
 * Stand-in for the video editor's slideshow editor and player
 * (com.obsavel.album.activity.MomentHighlightActivity). Nothing renders here: it lists the clips
 * and the music of the MediaDatabase it got ("serializableImgData"); its settings button opens
 * SlideshowSetting and takes back the MediaDatabase and sound it returns (result code 14).
 */
public class MomentHighlightActivity extends BaseActivity {
    private MediaDatabase mediaDatabase;
    private SoundEntity sound;
    private LinearLayout clipList;
    private TextView soundLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("serializableImgData");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.engine_slideshow_title);
        root.addView(title);
        soundLabel = new TextView(this);
        soundLabel.setId(R.id.engine_sound_label);
        root.addView(soundLabel);
        Button settings = new Button(this);
        settings.setId(R.id.engine_settings);
        settings.setText(R.string.video_slide_setting);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MomentHighlightActivity.this, SlideshowSetting.class);
                intent.putExtra("serializableImgData", mediaDatabase);
                startActivityForResult(intent, 14);
            }
        });
        root.addView(settings);
        clipList = new LinearLayout(this);
        clipList.setId(R.id.engine_clip_list);
        clipList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(clipList);
        root.addView(scroll);
        setContentView(root);
        showProject();
    }

    /** One line per clip ("name  3.0 s") and the music's name. */
    private void showProject() {
        clipList.removeAllViews();
        for (MediaClip clip : mediaDatabase.getClipArray()) {
            TextView line = new TextView(this);
            line.setText(new File(clip.path).getName() + "  " + clip.duration / 1000f + " s");
            clipList.addView(line);
        }
        if (sound == null && mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() > 0) {
            sound = mediaDatabase.getSoundList().get(0);
        }
        soundLabel.setText(sound != null ? sound.name : getString(R.string.fm_sound_none));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 14 && data != null) {
            mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");
            sound = (SoundEntity) data.getSerializableExtra("sound");
            // The "none" choice comes back as a sound without a file: play without music.
            if (sound != null && sound.path == null && mediaDatabase.getSoundList() != null) {
                mediaDatabase.getSoundList().clear();
                mediaDatabase.upCameraClipAudio();
            }
            showProject();
        }
    }
}
