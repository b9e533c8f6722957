/*
 * Builds the music picker in code rather than from a layout: a radio group inside a scroll view,
 * with an OK button below it. Row 0 is "none", and each later row is a bundled track from the
 * application's music map. The row whose track path matches the project's current music starts out
 * checked. Checking a row records the track in selectedSound. OK writes the chosen track into the
 * project's sound list and returns it to the caller.
 */
package com.obsavel.videoeditor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.storage.EditorPathUtil;

import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Music of a slideshow: "none" and the music the app holds. A row picks the track; OK returns
 * RESULT_CODE (12) with "cancelMusic" for "none", else "item" (the SoundEntity) and the
 * MediaDatabase playing it ("serializableImgData"). Leaving by back hands the picked track on
 * through selectedSound.
 */
public class MusicActivityNew extends BaseActivity {
    /** The track picked when the screen was left without OK; the caller takes and clears it. */
    public static SoundEntity selectedSound = null;

    /**
     * The project handed in by the caller. Its first sound decides which row starts checked, and
     * OK replaces its whole sound list.
     */
    private MediaDatabase mediaDatabase;
    /**
     * Tracks in row order, so row r (r > 0) maps to sounds.get(r - 1).
     */
    private final ArrayList<SoundEntity> sounds = new ArrayList<SoundEntity>();
    private RadioGroup group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears a pick left over from an earlier visit, since the field is static and outlives
        // the activity.
        selectedSound = null;
        mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("serializableImgData");
        String currentPath = null;
        // When the project has no sound, currentPath stays null, so only the "none" row starts
        // checked.
        if (mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() > 0) {
            currentPath = mediaDatabase.getSoundList().get(0).local_path;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(R.string.engine_choose_music);
        root.addView(title);
        group = new RadioGroup(this);
        group.setId(R.id.engine_music_group);
        // Row 0 is "none"; row i > 0 is sounds[i - 1].
        addRow(getString(R.string.fm_sound_none), currentPath == null);
        Map<String, Map<String, String>> musicMap = VideoEditorApplication.getMusicMap();
        for (Map<String, String> map : musicMap.values()) {
            // Skips entries whose isShow is not "1". It also skips Chinese-only tracks unless the
            // UI language starts with "zh": with languageCode "en", an entry with lang "zh" is
            // left out.
            if (!"1".equals(map.get("isShow"))
                    || (!VideoEditorApplication.languageCode.startsWith("zh") && "zh".equals(map.get("lang")))) {
                continue;
            }
            // The full duration becomes end_time as well, so the track plays from its start to its
            // end.
            int duration = Integer.valueOf(map.get("duration"));
            SoundEntity sound = new SoundEntity();
            sound.name = map.get("musicName");
            sound.path = EditorPathUtil.getMusicPath() + map.get("fileName");
            sound.local_path = sound.path;
            sound.start_time = 0;
            sound.end_time = duration;
            sound.duration = duration;
            sounds.add(sound);
            // Row order and list order stay in step because each track is added to sounds and
            // given a row in the same pass.
            addRow(sound.name, sound.path.equals(currentPath));
        }
        // The listener is attached after the rows exist, so the initial group.check calls in
        // addRow do not set selectedSound. Only a user's choice does.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                int row = checkedRow();
                // Picking "none" sets selectedSound to null.
                selectedSound = row > 0 ? sounds.get(row - 1) : null;
            }
        });
        ScrollView scroll = new ScrollView(this);
        scroll.addView(group);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button ok = new Button(this);
        ok.setId(R.id.engine_music_ok);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnChoice();
            }
        });
        root.addView(ok);
        setContentView(root);
    }

    private void addRow(String name, boolean checked) {
        RadioButton row = new RadioButton(this);
        // Rows get ids 1, 2, 3… in the order they are added, so each id is the row position plus
        // one. The group checks rows by id, and checkedRow maps the id back to a position.
        row.setId(group.getChildCount() + 1);
        row.setText(name);
        group.addView(row);
        if (checked) {
            group.check(row.getId());
        }
    }

    private int checkedRow() {
        // Returns -1 when no row is checked, because getCheckedRadioButtonId gives -1 and no view
        // is found for that id.
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }

    private void returnChoice() {
        int row = checkedRow();
        // With nothing checked, OK does nothing and the screen stays open.
        if (row < 0) {
            return;
        }
        // The caller may choose the result code through the "RESULT_CODE" extra. Without it, the
        // code is 12.
        int resultCode = getIntent().getIntExtra("RESULT_CODE", 12);
        Intent data = new Intent();
        if (row == 0) {
            data.putExtra("cancelMusic", true);
        } else {
            SoundEntity sound = sounds.get(row - 1);
            // The track covers the whole video.
            sound.gVideoStartTime = 0;
            sound.gVideoEndTime = mediaDatabase.getTotalDuration();
            // Clearing the list first means the chosen track replaces every earlier sound, instead
            // of being added next to them.
            mediaDatabase.getSoundList().clear();
            mediaDatabase.upCameraClipAudio();
            mediaDatabase.addSoundEntity(sound);
            data.putExtra("item", sound);
            data.putExtra("serializableImgData", mediaDatabase);
        }
        // Cleared so that a caller reading selectedSound does not apply the same choice a second
        // time.
        selectedSound = null;
        setResult(resultCode, data);
        finish();
    }
}
