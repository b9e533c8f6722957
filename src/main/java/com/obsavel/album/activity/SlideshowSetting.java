/*
 * Lets the user pick background music and a per-image duration for a slideshow project, then hands
 * the edited project back to the caller. The project (MediaDatabase) arrives as an intent extra
 * and is changed in place by the duration dialog and by music results. It is returned through
 * onBackPressed under result code 14, together with the chosen sound and a flag. Per-image
 * duration is found by taking the head and tail append clips, the video clips and the transitions
 * out of the total and dividing what is left among the image clips; this runs in calcBatchDuration
 * and again each time the dialog opens. Labels change only through messageHandler messages.
 */
package com.obsavel.album.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.activity.BaseActivity;
import com.obsavel.videoeditor.activity.MusicActivityNew;
import com.obsavel.videoeditor.entity.MusicItem;
import com.obsavel.videoeditor.storage.EditorPathUtil;
import com.obsavel.videoeditor.tool.AppLog;
import com.obsavel.videoeditor.tool.ScreenWidthDialog;
import com.obsavel.videoeditor.tool.VideoEditorPrefs;
import com.obsavel.videoeditor.util.AppUtils;
import com.obsavel.videoeditor.util.TimeFormat;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;
import org.xvideo.videoeditor.database.VideoEditData;

/**
 * 图集视频设置界面
 */
public class SlideshowSetting extends BaseActivity implements
        View.OnClickListener {
    /**
     * The activity itself, kept so the anonymous listeners can use it as a Context.
     */
    private Context context = null;
    private int selectedIndex = 0;

    private RelativeLayout backLayout;
    private TextView titleView;

    /**
     * Music catalogue from the application; each value is a string map read by buildMusicList,
     * which fills this field on first use.
     */
    private Map<String, Map<String, String>> soundMap;

    /**
     * Built once in onCreate from soundMap; handler message 3 clears the isChecked flag of each
     * item.
     */
    private ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
    /**
     * Project received in the intent; its clips and sound list are changed in place and the object
     * is returned in onBackPressed. onActivityResult may replace it with the copy sent back by the
     * music screen.
     */
    private MediaDatabase mediaDatabase = null;
    /**
     * Current music choice: the first entry of the project's sound list at start, null if that
     * list is empty, later replaced by music screen results.
     */
    private SoundEntity sound = null;
    private MusicItem selectedMusic = null;
    /**
     * Local path of the starting sound, or the none label when there is none; buildMusicList
     * checks the item whose path matches it.
     */
    private String currentSoundPath = null;

    private RelativeLayout musicLayout;
    private RelativeLayout durationLayout;

    private TextView musicLabel;
    private TextView durationLabel;
    private RelativeLayout downloadLayout;
    private Button downloadButton;
    private Button useButton;

    /**
     * Copied from mediaDatabase.durationBatchType: 0 means the total follows the slider; any other
     * value means a fixed 15-second total.
     */
    private int batchType;
    /**
     * Sum of transition durations in ms, subtracted before the remaining time is split among image
     * clips.
     */
    private int transitionDuration;
    /**
     * Per-image duration in ms. calcBatchDuration sets it, the dialog slider and OK button rewrite
     * it, and handler message 1 shows it.
     */
    private int clipDuration;

    /**
     * Set when the use button is pressed and returned to the caller as isClickUserVideoShow.
     */
    private boolean userVideoClicked = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_slideshow_setting);
        context = this;

        // The caller must supply the project under this key; without it the next line throws a
        // NullPointerException.
        mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("serializableImgData");
        // Only the first sound in the list is treated as the current music.
        if (mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() > 0) {
            sound = mediaDatabase.getSoundList().get(0);
            currentSoundPath = sound.local_path;
        } else {
            // With no sound, the none label doubles as a path so buildMusicList can match it
            // against its first item.
            currentSoundPath = getString(R.string.fm_sound_none);
        }

        // Runs before initViews so that handler message 1, posted there, shows the computed
        // duration; buildMusicList relies on currentSoundPath having been set above.
        calcBatchDuration();
        musicList = buildMusicList();
        initViews();
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        backLayout.setOnClickListener(this);

        findViewById(R.id.iv_back_arrow).setVisibility(View.VISIBLE);

        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(getResources().getText(R.string.video_slide_setting));

        musicLayout = (RelativeLayout) findViewById(R.id.setting_music);
        durationLayout = (RelativeLayout) findViewById(R.id.setting_duration);

        musicLabel = (TextView) findViewById(R.id.label_music);
        durationLabel = (TextView) findViewById(R.id.label_duration);

        musicLayout.setOnClickListener(this);
        durationLayout.setOnClickListener(this);

        downloadLayout = (RelativeLayout) findViewById(R.id.vd_download_layout);
        downloadButton = (Button) findViewById(R.id.bt_vs_download);
        downloadButton.setOnClickListener(this);
        useButton = (Button) findViewById(R.id.bt_vs_use);
        useButton.setOnClickListener(this);

        downloadLayout.setVisibility(View.GONE);
        useButton.setVisibility(View.GONE);

        // Labels are filled through messageHandler rather than directly, so the text is set when
        // the main looper delivers these messages after onCreate returns.
        Message durationMessage = new Message();
        durationMessage.what = 1;
        messageHandler.sendMessage(durationMessage);

        // The label shows the first sound's name, or the none label when the project had no sound.
        if (sound != null) {
            Message musicMessage = new Message();
            musicMessage.what = 2;
            musicMessage.obj = sound.name;
            messageHandler.sendMessage(musicMessage);
        } else {
            Message musicMessage = new Message();
            musicMessage.what = 2;
            musicMessage.obj = getString(R.string.fm_sound_none);
            messageHandler.sendMessage(musicMessage);
        }

    }

    @Override
    public void onClick(View v) {
        // Back goes through onBackPressed so the result intent is set before the activity
        // finishes.
        switch (v.getId()) {
            case R.id.rl_back:
                this.onBackPressed();
                break;
            case R.id.setting_music:
                // Request code 12 matches the result code case handled in onActivityResult; the
                // project is sent along and may come back as a new copy.
                Intent intent = new Intent(context, MusicActivityNew.class);
                intent.putExtra("REQUEST_CODE", 12);
                intent.putExtra("RESULT_CODE", 12);
                intent.putExtra("serializableImgData", mediaDatabase);
                startActivityForResult(intent, 12);
                break;
            case R.id.setting_duration:
                showDurationDialog();
                break;
            case R.id.bt_vs_use:
                // Records the press for the caller, then writes the current sound into the
                // project.
                userVideoClicked = true;
                applySelectedSound();
                break;
        }
    }

    /**
     * Replaces the project's music with sound. The sound list, when present, is cleared and
     * upCameraClipAudio is called; unless sound's path is the none label, sound is then added back
     * spanning the whole video. Does nothing when either the project or sound is null.
     */
    private void applySelectedSound() {
        if (mediaDatabase == null || sound == null) {
            return;
        }
        if (sound.path.equals(getString(R.string.fm_sound_none))) {
            if (mediaDatabase.getSoundList() != null) {
                mediaDatabase.getSoundList().clear();
                mediaDatabase.upCameraClipAudio();
            }
        } else {
            if (mediaDatabase.getSoundList() != null) {
                mediaDatabase.getSoundList().clear();
                mediaDatabase.upCameraClipAudio();
            }

            // For example, a 20000 ms project gives gVideoStartTime 0 and gVideoEndTime 20000.
            sound.gVideoStartTime = 0;
            sound.gVideoEndTime = mediaDatabase.getTotalDuration();
            mediaDatabase.addSoundEntity(sound);
        }
    }

    /**
     * Puts the per-image duration into clipDuration: the total duration minus transitions, minus
     * head and tail append clips, minus each video clip's length, divided by the number of
     * non-video clips between head and tail. Needs at least one clip in the array.
     */
    private void calcBatchDuration() {
        batchType = mediaDatabase.durationBatchType;
        transitionDuration = mediaDatabase.getTotalTransDuration();

        int clipSize = mediaDatabase.getClipArray().size();

        int appendStartTime = 0;
        int appendEndTime = 0;

        int startPosi = 0;

        // 片头片尾
        boolean isHaveAppendClip = false;

        // A head append clip shrinks the counted range and moves its start to index 1.
        MediaClip clipStart = mediaDatabase.getClipArray().get(0);
        if (clipStart.isAppendClip) {

            appendStartTime = clipStart.duration;
            clipSize--;
            isHaveAppendClip = true;
        }

        // A tail append clip drops out through the smaller clipSize alone; the loop never reaches
        // it.
        MediaClip clipEnd = mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size() - 1);
        if (clipEnd.isAppendClip) {
            appendEndTime = clipEnd.duration;
            clipSize--;
        }

        if (isHaveAppendClip) {
            startPosi = 1;
        }

        int videoClipNum = 0;

        // 视频总时长
        int videos_duration = 0;
        // 循环遍历非开头、非结尾片段
        for (int i = startPosi; i < clipSize + startPosi; i++) {
            // Indices startPosi to startPosi + clipSize - 1 are exactly the clips between head and
            // tail.
            MediaClip tempMediaClip = mediaDatabase.getClipArray().get(i);

            // Video clips keep their own length and are left out of the divisor. They count
            // the trimmed length when it is positive and shorter than duration, otherwise the full
            // duration.
            if (tempMediaClip.mediaType == VideoEditData.VIDEO_TYPE) {
                videoClipNum++;
                int videoTrimTime = tempMediaClip.getTrimEndTime() - tempMediaClip.getTrimStartTime();
                if (videoTrimTime > 0 && videoTrimTime < tempMediaClip.duration) {
                    videos_duration += videoTrimTime;
                } else {
                    videos_duration += tempMediaClip.duration;
                }
            }
        }

        // Example: total 20000, transitions 2000, no append clips, and five clips of which one
        // video is trimmed to 4000 gives round((20000-2000-4000)/4) = 3500. When every counted
        // clip is a video the divisor is 0 and the quotient is infinite or NaN; Math.round then
        // returns Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
        clipDuration = Math.round((mediaDatabase.getTotalDuration() - transitionDuration - (appendStartTime + appendEndTime + videos_duration)) / (float) (clipSize - videoClipNum));
    }

    /**
     * Builds and shows the batch-duration dialog. It repeats the split done by calcBatchDuration
     * and keeps the fixed part in finals for the listeners. A slider then sets the per-image
     * duration in steps of 0.1 s while the title shows the resulting total.
     */
    private void showDurationDialog() {
        if (mediaDatabase == null) {
            return;
        }
        View v = LayoutInflater.from(this.context).inflate(
                R.layout.dialog_album_duration_setting, null);
        final Dialog dialog = new ScreenWidthDialog(this.context,
                R.style.fade_dialog_style);
        dialog.setContentView(v);
        batchType = mediaDatabase.durationBatchType;
        transitionDuration = mediaDatabase.getTotalTransDuration();

        int clipSize = mediaDatabase.getClipArray().size();

        int appendStartTime = 0;
        int appendEndTime = 0;

        int startPosi = 0;

        // 片头片尾
        boolean isHaveAppendClip = false;

        MediaClip clipStart = mediaDatabase.getClipArray().get(0);
        if (clipStart.isAppendClip) {
            appendStartTime = clipStart.duration;
            clipSize--;
            isHaveAppendClip = true;
        }

        MediaClip clipEnd = mediaDatabase.getClipArray().get(mediaDatabase.getClipArray().size() - 1);
        if (clipEnd.isAppendClip) {
            appendEndTime = clipEnd.duration;
            clipSize--;
        }

        if (isHaveAppendClip) {
            startPosi = 1;
        }

        int videoClipNum = 0;

        // 视频总时长
        int videos_duration = 0;
        // 循环遍历非开头、非结尾片段
        for (int i = startPosi; i < clipSize + startPosi; i++) {
            MediaClip tempMediaClip = mediaDatabase.getClipArray().get(i);

            if (tempMediaClip.mediaType == VideoEditData.VIDEO_TYPE) {
                videoClipNum++;
                int videoTrimTime = tempMediaClip.getTrimEndTime() - tempMediaClip.getTrimStartTime();

                if (videoTrimTime > 0 && videoTrimTime < tempMediaClip.duration) {
                    videos_duration += videoTrimTime;
                } else {
                    videos_duration += tempMediaClip.duration;
                }
            }
        }

        // Number of image clips that share the adjustable time; the listeners capture it.
        final int clips_size = clipSize - videoClipNum;

        // Time the slider does not change: head, tail and video clips.
        final int videosDuration = appendStartTime + appendEndTime + videos_duration;


        final String titlePrefix = context.getString(R.string.duration_batch_video_char) + ": ";
        final String titleSuffix = "s " + context.getString(R.string.duration_batch_clip_char);


        int totalDuration = mediaDatabase.getTotalDuration();

        // Refreshes clipDuration from the current project, so each opening of the dialog starts
        // from the project's own numbers.
        clipDuration = Math.round((totalDuration - transitionDuration - videosDuration) / (float) clips_size);

        AppLog.info(null, "BatchTimeTest appendStartTime:" + appendStartTime + " appendEndTime:" + appendEndTime + " videosDuration:" + videos_duration);
        AppLog.info(null, "BatchTimeTest clipSize:" + clips_size + " durBathClip:" + clipDuration);

        final TextView durationTitle = (TextView) dialog.findViewById(R.id.tv_dialog_duration_title);
        // The title reads: prefix, total as min:sec, a slash, per-image seconds, then the suffix.
        durationTitle.setText(titlePrefix + SystemUtility.getTimeMinSecFormt(totalDuration) + " / " + TimeFormat.formatSeconds((float) clipDuration / 1000) + titleSuffix);
        SeekBar duration_batch_seekbar = (SeekBar) dialog
                .findViewById(R.id.seekbar_duration_batch);
        // Progress counts tenths of a second, so 100 means 10 s per image.
        duration_batch_seekbar.setMax(100);
        // For example, 3500 ms becomes 3.5 * 10 = 35; any value above 10 s is clamped by the
        // SeekBar to 100.
        duration_batch_seekbar.setProgress((int) (((float) clipDuration / 1000) * 10));
        duration_batch_seekbar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress,
                                                  boolean arg2) {
                        // Progress 0 is raised to 1 so an image never gets 0 ms; the minimum is
                        // 100 ms.
                        progressLevel = progress == 0 ? 1 : progress;

                        // Writes the shared clipDuration field that the OK button reads; for
                        // example, progress 35 gives 3500 ms.
                        clipDuration = progressLevel * 1000 / 10;
                        // Example: 4 images at 3500, plus 2000 of transitions, plus 4000 of fixed
                        // time shows a total of 20000 ms.
                        int totalTimeC = clips_size * clipDuration + transitionDuration + videosDuration;
                        durationTitle.setText(titlePrefix + SystemUtility.getTimeMinSecFormt(totalTimeC) + " / " + TimeFormat.formatSeconds((float) clipDuration / 1000) + titleSuffix);
                    }
                });

        Button bt_duration_batch_ok = (Button) dialog
                .findViewById(R.id.bt_dialog_ok);
        bt_duration_batch_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int totalTime = 0;
                boolean videoDurationOutOfMax = false;
                // In user-defined mode the slider's clipDuration is kept and the matching total is
                // reported.
                if (batchType == 0) {
                    totalTime = clips_size * clipDuration + transitionDuration + videosDuration;
                    MobclickAgent.onEvent(context, "EDITOR_ACTIVITY_CLICK_TIME_BATCH_DEFINED");

                } else {
                    // Instagram
                    totalTime = 15 * 1000;

                    if (clips_size > 0) {
                        // Fits the images into 15000 ms. For example, transitions 2000, fixed time
                        // 5000 and 4 images give (15000-7000)/4 = 2000 ms. With no image clips,
                        // clipDuration keeps the slider value.
                        clipDuration = (totalTime - transitionDuration - videosDuration) / clips_size;
                    }
                    // If transitions push each image below 1 s, the whole 15000 ms is split evenly
                    // instead and the flag is set. For example, transitions 3000, fixed time 10000
                    // and 4 images give 500, which becomes 3750.
                    if (clips_size > 0 && transitionDuration > 0 && clipDuration < 1000) {
                        clipDuration = totalTime / clips_size;
                        videoDurationOutOfMax = true;
                    }
                    MobclickAgent.onEvent(context, "EDITOR_ACTIVITY_CLICK_TIME_BATCH_INSTAGRAM");
                }
                // Writes the durations into the clips, saves the mode back on the project, then
                // refreshes the label and closes the dialog.
                applyClipDuration(clipDuration, totalTime, batchType, videoDurationOutOfMax);
                mediaDatabase.durationBatchType = batchType;
                // 更新时长显示
                Message durationMessage = new Message();
                durationMessage.what = 1;
                messageHandler.sendMessage(durationMessage);
                dialog.dismiss();
            }
        });
        Button bt_duration_batch_cancel = (Button) dialog
                .findViewById(R.id.bt_dialog_cancel);
        bt_duration_batch_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without touching the clips.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * 应用每段图片的时长
     *
     * @param clipDuration        各个图片时长
     * @param totalDuration       视频总时长
     * @param batchType           自定义还是Ig
     * @param noTransitionByLimit 未使用
     */
    private void applyClipDuration(final int clipDuration, int totalDuration, int batchType, boolean noTransitionByLimit) {
        // Each non-append image clip gets clipDuration and has its durationTmp reset, and the
        // project is flagged with isUpDurtion; video and append clips keep their lengths. When the
        // theme id is above 0 and there is exactly one sound that is not from the camera, that
        // sound's end time moves to totalDuration.
        final ArrayList<MediaClip> videoClipList = mediaDatabase.getClipArray();

        if (videoClipList != null) {
            for (MediaClip mediaClip : videoClipList) {
                if (!mediaClip.isAppendClip) {
                    if (mediaClip.mediaType == VideoEditData.IMAGE_TYPE) {
                        mediaClip.duration = clipDuration;
                        mediaClip.durationTmp = 0;
                        mediaDatabase.isUpDurtion = true;
                    }
                }
            }
        }

        // 之前如果有音乐，修改音乐结尾时间的final时长（使用主题without camera）
        if (mediaDatabase.getFxThemeU3DEntity() != null && mediaDatabase.getFxThemeU3DEntity().fxThemeId > 0 && mediaDatabase.getSoundList() != null && mediaDatabase.getSoundList().size() == 1) {
            if (!mediaDatabase.getSoundList().get(0).isCamera) {
                mediaDatabase.getSoundList().get(0).gVideoEndTime = totalDuration;
            }
        }

    }


    /**
     * Builds the list offered for music choice: a none item first, then one item for each
     * catalogue entry that is marked shown and fits the app language. The item whose path equals
     * currentSoundPath is checked; currentSoundPath must be non-null for the first comparison.
     */
    private ArrayList<MusicItem> buildMusicList() {
        ArrayList<MusicItem> musicList = new ArrayList<MusicItem>();
        if (soundMap == null) {
            soundMap = VideoEditorApplication.getMusicMap();
        }
        musicList.clear();

        MusicItem item = new MusicItem();
        item.name = getString(R.string.fm_sound_none);
        item.path = getString(R.string.fm_sound_none);
        if (currentSoundPath.equals(item.path)) {
            item.isChecked = true;
        }
        musicList.add(item);
        boolean downloadStarted = false;

        for (String key : soundMap.keySet()) {
            Map<String, String> map = soundMap.get(key);

            // An entry needs isShow equal to "1". Entries with lang zh are kept only when the app
            // language code starts with zh.
            if ((map != null) && (map.size() != 0)
                    && (map.get("isShow").equals("1"))
                    && (VideoEditorApplication.languageCode.startsWith("zh") || !map
                    .get("lang").equals("zh"))) {
                String fileName = map.get("fileName");
                String artist = map.get("artist");
                String songId = map.get("songId");
                // duration and songId must be numeric strings, or NumberFormatException ends the
                // build.
                int duration = Integer.valueOf(map.get("duration"));
                String musicName = map.get("musicName");

                String musicPath = EditorPathUtil.getMusicPath() + fileName;
                // 首个缺失的音乐文件触发一次复制
                if (!downloadStarted && !(new File(musicPath).exists())) {
                    // Clears the saved-music flag for the current version code before asking the
                    // application to copy music files. downloadStarted limits this to one request
                    // per build, and later missing files are still listed.
                    VideoEditorPrefs.setSaveMusicThemeRaw(context, false, AppUtils.getVersionCode(context));
                    ((VideoEditorApplication) context.getApplicationContext())
                            .copyMusicFiles(true, false);
                    downloadStarted = true;
                }

                item = new MusicItem();
                item.name = musicName;
                item.artist = artist;
                item.time = SystemUtility.getTimeMinSecFormt(duration);
                item.albumArtist = "";
                item.express = musicName;
                item.musicName = fileName;
                item.musicUser = artist;
                item.songId = Long.parseLong(songId);
                item.albumId = 0L;
                item.path = musicPath;
                item.type = false;
                item.isplay = false;
                item.duration = duration;
                if (currentSoundPath != null && currentSoundPath.equals(item.path)) {
                    item.isChecked = true;
                }
                musicList.add(item);
            }
        }
        return musicList;
    }

    /**
     * Created on the activity's thread, so every label update runs there.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // For example, 3500 ms shows as 3.5.
                    durationLabel.setText(clipDuration / 1000f + "");
                    break;
                case 2:
                    musicLabel.setText(msg.obj.toString() + "");
                    break;
                case 3:
                    for (int i = 0; i < musicList.size(); i++) {
                        musicList.get(i).isChecked = false;
                    }
                    musicLabel.setText(msg.obj.toString() + "");
                    break;
            }
        }
    };

    /**
     * Last slider level in tenths of a second, never below 1.
     */
    private int progressLevel;

    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {

            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_dialog_ok:
                    if (selectedMusic != null) {
                        sound = new SoundEntity();
                        sound.gVideoStartTime = 0;
                        sound.name = selectedMusic.name;
                        sound.path = selectedMusic.path;
                        sound.local_path = selectedMusic.path;
                        sound.start_time = 0;
                        sound.end_time = selectedMusic.duration;
                        sound.duration = selectedMusic.duration;
                    }
                    if (sound != null) {
                        Message messagetemp = new Message();
                        messagetemp.what = 2;
                        messagetemp.obj = sound.name;
                        messageHandler.sendMessage(messagetemp);
                    }
                    break;

                case R.id.rb_item:
                    int position = (Integer) v.getTag();
                    selectedMusic = musicList.get(position);
                    for (int i = 0; i < musicList.size(); i++) {
                        MusicItem item = musicList.get(i);
                        if (i == position) {
                            item.isChecked = true;
                        } else {
                            item.isChecked = false;
                        }
                    }
                    break;
                case R.id.bt_dialog_more_music:
                    Intent intent = new Intent(context, MusicActivityNew.class);
                    intent.putExtra("REQUEST_CODE", 12);
                    intent.putExtra("RESULT_CODE", 12);
                    intent.putExtra("serializableImgData", mediaDatabase);
                    startActivityForResult(intent, 12);
                    break;
            }
        }
    };

    /**
     * Handles the music screen on result code 12 or RESULT_CANCELED. With data, sound becomes
     * either a new none-named entity when cancelMusic is set, or the returned item together with
     * the returned project. Without data on cancel, any sound left in
     * MusicActivityNew.selectedSound is taken. Each path that sets sound updates the label through
     * message 3.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_CANCELED:
            case 12:
                if (data != null) {
                    if (data.getBooleanExtra("cancelMusic", false)) {
                        sound = new SoundEntity();
                        sound.name = getString(R.string.fm_sound_none);
                    } else {
                        sound = (SoundEntity) data.getSerializableExtra("item");
                        mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");
                    }
                    Message message = new Message();
                    message.what = 3;
                    message.obj = sound.name;
                    messageHandler.sendMessage(message);
                } else {
                    if (resultCode == RESULT_CANCELED && data == null) {
                        if (MusicActivityNew.selectedSound != null) {
                            sound = MusicActivityNew.selectedSound;
                            // Cleared after reading so the same static choice is not applied
                            // twice.
                            MusicActivityNew.selectedSound = null;
                            Message message = new Message();
                            message.what = 3;
                            message.obj = sound.name;
                            messageHandler.sendMessage(message);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The guard stops a repeated back press from setting the result and finishing a second
        // time.
        if (!isFinishing()) {
            Intent intent = new Intent();
            intent.putExtra("sound", sound);
            intent.putExtra("serializableImgData", mediaDatabase);
            intent.putExtra("isClickUserVideoShow", userVideoClicked);
            // Result code 14 carries sound (which may be null), the project, and whether the use
            // button was pressed.
            SlideshowSetting.this.setResult(14, intent);
            finish();
        }
    }
}
