/*
 * Main gallery screen: it shows one page at a time in a shared content area, where each page is a
 * fragment fetched from FragmentCache by an integer index and chosen from a side drawer menu.
 * onCreate wires the toolbar, drawer rows, scan services and media observers. It then posts a
 * delayed message whose handler checks that storage is writable, the native ffmpeg library is
 * available, the channel metadata is right and there is enough free space, and it finishes the
 * activity when a required check fails. changeFragment, navigateBack and onBackPressed share
 * currentFragment, currentIndex, rootMode and the PageState stack. On API 21+ the image detail
 * page goes through the fragment manager's own back stack with a shared-element transition. Images
 * sent or opened for editing from other apps go straight to a TuSdk multi-edit component.
 */
package com.obsavel.album.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.transition.TransitionInflater;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;
import com.obsavel.album.common.AlbumConstants;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumImageManager;
import com.obsavel.album.db.ExifHelper;
import com.obsavel.album.folder.BaseFragment;
import com.obsavel.album.folder.FolderListFragment;
import com.obsavel.album.folder.FragmentCache;
import com.obsavel.album.folder.ImageDetailFragment;
import com.obsavel.album.service.FileScanService;
import com.obsavel.album.service.FileScanServiceProtect;
import com.obsavel.album.service.ImageContentObserver;
import com.obsavel.album.service.ServiceUtils;
import com.obsavel.album.service.VideoContentObserver;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.ImageInfo;
import com.obsavel.album.vo.MomentsInfo;
import com.obsavel.album.vo.PageState;
import com.obsavel.videoeditor.AppConfig;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.activity.ActivityHelper;
import com.obsavel.videoeditor.activity.FuncGuideActivity;
import com.obsavel.videoeditor.activity.Tools;
import com.obsavel.videoeditor.data.DataInitializer;
import com.obsavel.videoeditor.event.EventBus;
import com.obsavel.videoeditor.network.SoDownloader;
import com.obsavel.videoeditor.storage.EditorPathUtil;
import com.obsavel.videoeditor.service.LoginRewardsService;
import com.obsavel.videoeditor.tool.AppLog;
import com.obsavel.videoeditor.tool.LanguageHelper;
import com.obsavel.videoeditor.tool.NumberProgressBar;
import com.obsavel.videoeditor.tool.ProgressWheelDialog;
import com.obsavel.videoeditor.tool.ToastHelper;
import com.obsavel.videoeditor.tool.VideoEditorPrefs;
import com.obsavel.videoeditor.umengpush.MyPushIntentService;
import com.obsavel.videoeditor.util.AnalyticsUtils;
import com.obsavel.videoeditor.util.AppUtils;
import com.obsavel.videoeditor.util.ChannelUtils;
import com.obsavel.videoeditor.util.DateUtils;
import com.obsavel.videoeditor.util.DialogUtils;
import com.obsavel.videoeditor.util.FileUtil;
import com.obsavel.videoeditor.util.NetworkUtils;
import com.obsavel.videoeditor.util.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;
import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;
import org.xvideo.videoeditor.database.ConfigServer;

import ota.update.OTAUpdateDialog;

@ContentView(R.layout.album_activity_album)
public class AlbumActivity extends ActionBarActivity {

    /**
     * Static handle to the most recently created instance, assigned in onCreate so other classes
     * can reach the activity.
     */
    public static AlbumActivity currentInstance;
    @ViewInject(R.id.topSpaceView)
    private RelativeLayout topSpaceView;
    @ViewInject(R.id.toolbar)
    private Toolbar toolbar;

    /**
     * Page now in the content area; its selectMode, headerHidden, picView and fragmentId drive the
     * toolbar and back handling.
     */
    public BaseFragment currentFragment;
    private FragmentManager fragmentManager;
    /**
     * Arguments the current page was opened with; changeFragment copies them into the PageState it
     * pushes, so going back reopens the earlier page with the same arguments.
     */
    private Bundle fragmentArguments;
    private Context context;
    /**
     * True while the PageState stack is empty: the toolbar button then opens the drawer instead of
     * going back, and the drawer is unlocked.
     */
    private boolean rootMode = true;
    /**
     * Checked by the library download callbacks before they dismiss their dialog, so a dialog is
     * not dismissed after the activity is finishing.
     */
    private static Activity foregroundActivity = null;
    private Handler mainHandler;
    private PushAgent pushAgent;//友盟推送
    private String language;
    @ViewInject(R.id.drawer)
    private DrawerLayout drawer;
    @ViewInject(R.id.action_item_loading)
    private RelativeLayout loadingView;
    private FileObserver fileObserver;
    private ImageContentObserver imageObserver;
    private VideoContentObserver videoObserver;

    /**
     * Drawer rows, kept parallel to menuIndexes; only the first three rows have entries in the two
     * icon arrays, which is why the highlight loops test i < 3.
     */
    private int[] menuIds = {
            R.id.folderView,
            R.id.momentsView,
            R.id.favouriteView,
            R.id.settingsView,
            R.id.rateUSView,
            R.id.aboutView
    };
    private int[] menuIconsIdle = {
            R.drawable.ic_folders,
            R.drawable.ic_moments,
            R.drawable.ic_favourite
    };
    private int[] menuIconsSelected = {
            R.drawable.ic_folders_e,
            R.drawable.ic_moments_e,
            R.drawable.ic_favourite_e
    };
    /**
     * Page index for each drawer row, passed to changeFragment; for example tapping the first row
     * (folders) asks FragmentCache for page 1.
     */
    private int[] menuIndexes = {1, 2, 3, 4, 5, 6};
    /**
     * Starts at -1 so the first changeFragment call is never skipped as a repeat of the page
     * already shown.
     */
    private int currentIndex = -1;
    private LinearLayout[] menuViews;
    /**
     * Earlier pages, pushed by changeFragment when addToBackStack is true and popped by the back
     * handlers; the API 21+ image detail page is not recorded here.
     */
    private Stack<PageState> backStack = new Stack<>();

    private MomentsInfo moments;
    private boolean multiSelect = false;
    private boolean fullscreen = false;
    private boolean refreshing = false;
    private boolean imageSaved = false;
    private boolean videoSaved = false;
    private boolean editedShown = false;
    private ProgressWheelDialog progressDialog;

    // 延迟执行的启动检查：存储、so库、渠道、剩余空间，通过后初始化推送和统计
    private Handler startupHandler = new Handler() {
        // Runs 500 ms after onCreate, so the first page and drawer are already set up when a
        // failed check finishes the activity.
        @Override
        public void handleMessage(Message msg) {

            //判断SD卡权限，不支持，直接结束应用
            if (!checkStoragePermission()) {
                finish();
                return;
            }

            // initNativeLibs also returns true while it shows the library download dialog, so
            // startup goes on and only the ffmpeg flag stays unset until the download completes.
            if (!initNativeLibs()) {
                finish();
                return;
            }

            //检查友盟渠道名称是否有效
            if (!checkUmengChannel()) {
                // A wrong channel leaves the activity open but skips everything below: paths,
                // language, update check, push setup and launch tracking.
                return;
            }

            EditorPathUtil.initPaths();
            LanguageHelper.applySavedLanguage(context);
            AlbumState.hasCameraImages = AlbumImageManager.getInstance().hasCameraImages(context);
            checkUpdate();


            // Directories are created before the mount and space checks, so a failing check below
            // finishes the activity after they were attempted.
            EditorPathUtil.createDirectories();

            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                ToastHelper.showToast(getResources().getString(R.string.error_sd), -1, 1);
                finish();
                return;
            }

            if (!checkStorageSpace()) {
                ToastHelper.showToast(getResources().getString(R.string.noenough_space_20m), -1, 6000);
                finish();
                return;
            }

            DataInitializer.init(context);

            //创建目录
            prepareDirectories();

            // 只在第一次启动时执行
            if (!AlbumState.appStarted) {
                AlbumState.appStarted = true;
                if (VideoEditorApplication.isLibLoadOptional()) {
                }
                VideoEditorApplication.registerActivity(AlbumActivity.this, "AlbumActivity_V4_FlickMomentlite");
                try {
                    pushAgent = PushAgent.getInstance(context);
                    //开启推送
                    pushAgent.onAppStart();
                    pushAgent.enable();
                    pushAgent.setPushIntentServiceClass(MyPushIntentService.class);
                    AppLog.error("initUmPush", "isEnabled: " + pushAgent.isEnabled() + " | getRegistrationId: " + UmengRegistrar.getRegistrationId(context));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The rewards service is started only when not already running, so repeated launches
            // do not start it twice.
            if (!ServiceUtils.isServiceRunning(context, LoginRewardsService.class.getName())) {
                Intent rewardsIntent = new Intent(context, LoginRewardsService.class);
                startService(rewardsIntent);
                AppLog.info("AlbumActivity", "MainActivity LoginRewardsService starting！");
            } else {
                AppLog.info("AlbumActivity", "MainActivity LoginRewardsService has started！");
            }
            JSONObject json = new JSONObject();
            try {
                json.put("语言", VideoEditorApplication.languageCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The launch event carries the channel name and the app language code.
            AnalyticsUtils.trackLaunch(ChannelUtils.getChannel(context), json);
        }
    };

    /**
     * Reads the current intent: with no action it opens page index; with SEND or EDIT it opens the
     * shared image in the editor and leaves the page unchanged; any other action does nothing.
     */
    private void handleIntent(int index) {
        PushAgent.getInstance(this).onAppStart();
        Intent i = getIntent();
        if (i != null) {
            String action = i.getAction();
            // When called from onNewIntent with currentIndex this request matches the shown page,
            // so changeFragment ignores it.
            if (action == null) {
                changeFragment(index, null, false, 2);
            } else
            if (action.equals(Intent.ACTION_SEND) || action.equals(Intent.ACTION_EDIT)) {
                if (action.equals(Intent.ACTION_SEND)) {
                    MobclickAgent.onEvent(this, "EDITOR_PHOTO_ACTIVITY_ACTION_SEND");
                    MobclickAgent.onEvent(this, "EDITOR_PHOTO_ACTIVITY_ACTION_SHARE");
                } else if (action.equals(Intent.ACTION_EDIT)) {
                    MobclickAgent.onEvent(this, "EDITOR_PHOTO_ACTIVITY_ACTION_EDIT");
                }

                String fromPath = null;
                Bundle myIntentExtras = i.getExtras();
                // A stream extra takes precedence; the data URI is only used when the extras have
                // no EXTRA_STREAM key.
                if (myIntentExtras != null &&
                        myIntentExtras.containsKey(Intent.EXTRA_STREAM)) {
                    Uri imagePath = myIntentExtras.getParcelable(Intent.EXTRA_STREAM);
                    if (imagePath != null) {
                        fromPath = FileUtil.getPathFromUri(this, imagePath);
                        //初步确定传递过来的是图片
                        sharedImageLoaded = true;
                    }
                } else
                if (i.getData() != null && i.getData().getPath() != null) {
                    Uri imagePath = i.getData();
                    String path = FileUtil.getPathFromUri(this, imagePath);
                    if (path != null) {
                        fromPath = path;
                        //初步确定传递过来的是图片
                        sharedImageLoaded = true;
                    }
                }

                // When neither source resolves to a file path, no editor opens.
                if (fromPath != null) {
                    // 分享进来的图片使用tusdk编辑
                    ImageDetailInfo imageInfo = new ImageDetailInfo();
                    imageInfo.path = fromPath;

                    TuSdkComponent.TuSdkComponentDelegate delegate =
                            new TuSdkComponent.TuSdkComponentDelegate() {
                                @Override
                                public void onComponentFinished(TuSdkResult dataResult, Error error,
                                                                TuFragment lastFragment) {
                                }
                            };
                    // The editor receives the path and the EXIF orientation read from the file, so
                    // the image is shown the right way up.
                    ImageSqlInfo imageSqlInfo = new ImageSqlInfo();
                    imageSqlInfo.path = imageInfo.path;
                    imageSqlInfo.orientation = ExifHelper.getOrientation(imageInfo.path);
                    TuEditMultipleComponent component = TuSdkGeeV1.editMultipleCommponent(
                            this, delegate);
                    component.setImageSqlInfo(imageSqlInfo);

                    component.setTempFilePath(null);
                    component.setImage(null);
                    //处理完成后自动关闭组件
                    component.setAutoDismissWhenCompleted(true);

                    component.showComponent();
                    //关闭某功能模块
                    component.componentOption().editMultipleOption().
                            disableModule(TuEditActionType.TypeSticker);
                    component.componentOption().editMultipleOption().
                            disableModule(TuEditActionType.TypeSkin);
                }
            }
        }
    }

    /**
     * Setup runs in this order: view injection, shared state, delayed startup checks, drawer rows,
     * toolbar, the first page, scan services, media observers and finally the first-launch guide.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The xUtils injection below must run before any injected field (toolbar, drawer,
        // loadingView, topSpaceView) is used.
        OTAUpdateDialog.show(this);
        x.Ext.init(getApplication());
        x.view().inject(this);

        currentInstance = this;
        context = this;
        //标记相册正在运行
        VideoEditorPrefs.setAppRunningFlag(context, "true");
        mainHandler = new Handler();
        //进度框
        progressDialog = ProgressWheelDialog.show(context);
        //获取语言
        language = AppUtils.getLanguage();
        VideoEditorApplication.getInstance().initConfig();
        AnalyticsUtils.init();

        // "0" is the default used when no date was ever stored, so the first run records the
        // current date as yyyy-MM-dd once, and later runs keep it.
        if (VideoEditorPrefs.getFirstRunAppLoginDate(context, "0").equals("0")) {
            String dateString = DateUtils.getCurrentDate("yyyy-MM-dd");
            VideoEditorPrefs.setFirstRunAppLoginDate(context, dateString);
        }
        foregroundActivity = this;

        // The checks run on the main thread after 500 ms through startupHandler.
        startupHandler.sendEmptyMessageDelayed(0, 500);

        AlbumState.appContext = getApplication();
        AlbumState.packageName = this.getPackageName();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen size is kept in static AlbumState for pages to size their grids;
        // onConfigurationChanged refreshes it.
        AlbumState.screenWidth = dm.widthPixels;
        AlbumState.screenHeight = dm.heightPixels;

        menuViews = new LinearLayout[menuIds.length];
        for (int i = 0; i < menuIds.length; i++) {
            menuViews[i] = (LinearLayout) findViewById(menuIds[i]);
            menuViews[i].setOnClickListener(menuClickListener);
        }

        toolbar.setTitle("");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar button first leaves selection mode (with a 50 ms vibration), otherwise opens
        // the drawer on a root page, otherwise goes back one level.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment.selectMode) {
                    currentFragment.exitSelectMode();
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(50);
                    return;
                }
                if (rootMode) {
                    drawer.openDrawer(Gravity.START);
                } else {
                    navigateBack(1);
                }
            }
        });
        loadingView.setVisibility(View.GONE);

        drawer = (DrawerLayout) findViewById(R.id.drawer);
        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                AppLog.error("AlbumActivity", "onDrawerOpened");
                MobclickAgent.onEvent(context, "Homepage_click_sidebar");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                AppLog.error("AlbumActivity", "onDrawerClosed");
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        fragmentManager = getSupportFragmentManager();
        // Default page is 1, the first drawer row.
        int startIndex = getIntent().getIntExtra("index", 1);
        // With a plain launch intent this already opens the start page, so the later
        // changeFragment with the same index is ignored as a repeat.
        handleIntent(startIndex);
        // Marks the row for startIndex as selected (tag "1", focus color, selected icon) and all
        // others idle; the tag is what menuClickListener tests.
        for (int i = 0; i < menuViews.length; i++) {
            if (menuIndexes[i] != startIndex) {
                ((TextView) menuViews[i].getChildAt(1)).setTextColor(Color.BLACK);
                menuViews[i].setTag("0");
                if (i < 3) {
                    ((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuIconsIdle[i]);
                }
            } else {
                menuViews[i].setTag("1");
                ((TextView) menuViews[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.menu_focus));
                if (i < 3) {
                    ((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuIconsSelected[i]);
                }
                backStack.clear();
            }
        }
        // A moment passed in the intent opens page 10 pushed over the start page; going back from
        // it leads to the moments page (2) rather than the pushed one.
        moments = getIntent().getParcelableExtra("moment");
        if (moments != null) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("moment", moments);
            changeFragment(10, arguments, true, 2);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            changeFragment(startIndex, null, false, 2);
        }

        //启动文件扫描服务
        startFileScanServices();
        // the services watch in their own process: the gallery's lists learn of captures here
        imageObserver = new ImageContentObserver(getApplication(), mainHandler);
        videoObserver = new VideoContentObserver(getApplication(), mainHandler);
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageObserver);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, videoObserver);

        AlbumState.hasCameraImages = AlbumImageManager.getInstance().hasCameraImages(this);

        // The guide is skipped when the activity was opened for a moment, and the first-launch
        // flag is cleared before starting it so it appears only once.
        if (moments == null && AppConfig.isFirstLaunch(this)) {
            AppConfig.setFirstLaunch(this, false);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isFirst", true);
            ActivityHelper.startActivity(this, FuncGuideActivity.class, bundle);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Set by handleIntent once a shared or edited intent resolved to a file path.
     */
    private boolean sharedImageLoaded = false;

    //这里用于设置头布局是否显示
    public void setTopSpaceVisible(boolean isShow) {
        if (isShow) {
            topSpaceView.setVisibility(View.VISIBLE);
        } else {
            topSpaceView.setVisibility(View.GONE);
        }
    }

    // the bar setTopSpaceVisible shows and hides
    public View getBottomBar() {
        return topSpaceView;
    }

    // an edited image / video was saved from the detail page: the next grid tells so once
    public boolean isImageSaved() {
        return imageSaved;
    }

    /**
     * Pages set this after saving and read it through isImageSaved.
     */
    public void setImageSaved(boolean imageSaved) {
        this.imageSaved = imageSaved;
    }

    public boolean isVideoSaved() {
        return videoSaved;
    }

    public void setVideoSaved(boolean videoSaved) {
        this.videoSaved = videoSaved;
    }

    // the detail page shows an edited result in place of its pager
    public boolean isEditedShown() {
        return editedShown;
    }

    public void setEditedShown(boolean editedShown) {
        this.editedShown = editedShown;
    }

    /**
     * Read by checkUpdate: while true, the newer-version prompt is not scheduled.
     */
    private boolean updateDismissed = false;

    @Override
    protected void onStop() {
        super.onStop();

    }

    /**
     * Routes the hardware back key through onBackPressed and consumes it, so detail, selection and
     * stack handling apply to the key too.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Drops the shared image list held by AlbumImageManager so the next instance loads it again,
     * unregisters the media observers and clears the running flag.
     */
    @Override
    protected void onDestroy() {
        AnalyticsUtils.release();
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }

        VideoEditorPrefs.setAppRunningFlag(context, "false");
        if (AlbumImageManager.getInstance().getImageInfos() != null) {
            AlbumImageManager.getInstance().setImageInfos(null);
        }
        unregisterObservers();

        AlbumState.activityDestroyed = true;
        super.onDestroy();
    }

    /**
     * Rotation swaps width and height, so the stored screen size is read again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        AlbumState.screenWidth = dm.widthPixels;
        AlbumState.screenHeight = dm.heightPixels;
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * setIntent makes the new intent the one handleIntent and onResume read; onResume then opens
     * any "index" extra it carries.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(currentIndex);
    }

    /**
     * Opens the page asked for by an "index" extra; -1 means none was given. For example an intent
     * with index 3 highlights the favourites row, clears the PageState stack and shows page 3.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        int selectIndex;
        selectIndex = getIntent().getIntExtra("index", -1);
        // the page asked for is opened once, not again on every later resume
        getIntent().removeExtra("index");
        if (selectIndex != -1) {
            for (int i = 0; i < menuViews.length; i++) {
                if (menuIndexes[i] != selectIndex) {
                    ((TextView) menuViews[i].getChildAt(1)).setTextColor(Color.BLACK);
                    menuViews[i].setTag("0");
                    if (i < 3) {
                        ((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuIconsIdle[i]);
                    }
                } else {
                    menuViews[i].setTag("1");
                    ((TextView) menuViews[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.menu_focus));
                    if (i < 3) {
                        ((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuIconsSelected[i]);
                    }
                    backStack.clear();
                }
            }
            changeFragment(selectIndex, null, false, 2);
        }
    }

    /**
     * Drawer row taps: the rate row opens a dialog, an idle row (tag "0") becomes the selected
     * page, and a row already selected only closes the drawer.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Event 13 is posted on every row tap while the folder list is shown, before any page
            // change.
            if (currentFragment instanceof FolderListFragment) {
                EventBus.getInstance().post(13, null);
            }

            if (v.getId() == R.id.rateUSView) {
                MobclickAgent.onEvent(context, "Sidebar_click_rate");
                // The dialog's two buttons are relabeled below, after it is shown, so the texts
                // come from the evaluate strings rather than the dialog defaults.
                Dialog dialog = DialogUtils.showConfirmDialog(context, getString(R.string.evaluate_title), getString(R.string.rate_please),
                        true,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MobclickAgent.onEvent(context, "Sidebar_rate_feed");
                                sendFeedbackEmail(getString(R.string.email_report_subject), AppUtils.getFeedbackText(AlbumActivity.this));
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MobclickAgent.onEvent(context, "Sidebar_rate_good");
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                // For the zh-CN language a generic market URI is used; otherwise
                                // the store activity is targeted by class when the store is
                                // available.
                                if (language.equals("zh-CN")) {  //中文，跳转到国内市场
                                    intent.setData(Uri.parse("market://details?id=" + VideoEditorApplication.getInstance().getApplicationContext().getPackageName()));
                                } else {
                                    if (VideoEditorApplication.isGooglePlayAvailable()) {
                                        //指向Google play
                                        intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
                                        intent.setData(Uri.parse(VideoEditorApplication.marketUrl));
                                    } else {
                                        intent.setData(Uri.parse("market://details?id=" + VideoEditorApplication.getInstance().getApplicationContext().getPackageName()));
                                    }
                                }
                                // the package manager checks a named activity too (Intent.resolveActivity does not)
                                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                                    intent.setComponent(null);
                                    intent.setData(Uri.parse(VideoEditorApplication.marketUrl));
                                }
                                startActivity(intent);
                            }
                        });
                ((Button) dialog.findViewById(R.id.bt_dialog_ok)).setText(R.string.dialog_evaluate_feedback);
                ((Button) dialog.findViewById(R.id.bt_dialog_cancel)).setText(R.string.dialog_evaluate_ok);
            } else if ("0".equals(v.getTag())) {
                JSONObject json = new JSONObject();
                if (v.getId() == R.id.favouriteView) {
                    AnalyticsUtils.trackEvent("进入收藏界面", json);
                }
                if (v.getId() == R.id.momentsView) {
                    AnalyticsUtils.trackEvent("进入moment界面", json);
                }

                for (int i = 0; i < menuViews.length; i++) {
                    if (v.equals(menuViews[i])) {
                        v.setTag("1");
                        ((TextView) menuViews[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.menu_focus));
                        if (i < 3) {
                            ((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuIconsSelected[i]);
                        }
                        // The new page is shown without a push and the stack is then emptied, so
                        // the drawer page becomes a root page.
                        changeFragment(menuIndexes[i], null, false, 2);
                        backStack.clear();
                    } else {
                        ((TextView) menuViews[i].getChildAt(1)).setTextColor(Color.BLACK);
                        menuViews[i].setTag("0");
                        if (i < 3) {
                            ((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuIconsIdle[i]);
                        }
                    }
                }
            }
            drawer.closeDrawer(Gravity.START);
        }
    };

    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj != null) {
            }
        }
    };

    // 打开文件夹页面
    private Handler folderOpenHandler = new Handler() {
        // Message 1 carries the tapped folder as an ImageInfo and opens page 7 with it under
        // "folder", pushing the current page so back returns to it.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    ImageInfo folder = (ImageInfo) msg.obj;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("folder", folder);
                    changeFragment(7, bundle, true, 2);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Shows page index in the content area. A request for the page already shown, before
     * fragmentManager exists, or for an index FragmentCache has no fragment for is ignored.
     * Synchronized because it is called from handlers, listeners and lifecycle methods.
     */
    public synchronized void changeFragment(int index, Bundle arguments, boolean addToBackStack, int animationType) {
        if (fragmentManager == null) {
            return;
        }
        if (index == currentIndex) {
            return;
        }
        BaseFragment fragment = FragmentCache.getInstance().getFragment(index);
        if (fragment == null) {
            return;
        }
        // Any page other than image detail, and image detail before API 21, keeps the arguments it
        // was given and goes through the plain replace below.
        if (!(fragment instanceof ImageDetailFragment)) {
            if (arguments != null) {
                fragment.setArguments(arguments);
            }
        } else if (Build.VERSION.SDK_INT < 21) {
            if (arguments != null) {
                fragment.setArguments(arguments);
            }
        } else {
            // Lollipop及以上的图片详情页使用共享元素转场
            try {
                // Uses the image view the current page last set as picView as the shared element;
                // any exception, such as a missing view or a drawable that is not a bitmap, leaves
                // the current page and state unchanged.
                openImageDetail(fragment, arguments, currentFragment.picView);
            } catch (Exception e) {
                AppLog.error("============changeFragment==", "e:" + e);
                return;
            }
            // The detail page is not pushed on the PageState stack; leaving it pops the fragment
            // manager's stack instead, so rootMode is forced false here.
            currentFragment = fragment;
            currentIndex = index;
            fragmentArguments = arguments;
            rootMode = false;
            toolbar.setNavigationIcon(R.drawable.ic_back);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            return;
        }

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // 0 slides in from the left, 1 from the right, anything else switches without animation;
        // every call in this class passes 2.
        if (animationType == 0) {
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
        } else if (animationType == 1) {
            ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
        } else {
            ft.setCustomAnimations(0, 0);
        }

        ft.replace(R.id.contentView, fragment);
        // commitAllowingStateLoss lets a switch requested after the state was saved, such as from
        // onResume or a handler, still go through.
        ft.commitAllowingStateLoss();
        //addToBackStack为true时记录当前页面，用于返回
        if (addToBackStack) {
            // The pushed state records the page being left, since currentIndex and
            // fragmentArguments are updated only after this.
            PageState pageState = new PageState();
            pageState.setIndex(currentIndex);
            pageState.setArguments(fragmentArguments);
            backStack.push(pageState);
        }

        currentFragment = fragment;
        currentIndex = index;
        fragmentArguments = arguments;
        // 根据返回栈更新导航状态
        if (backStack.size() > 0) {
            rootMode = false;
            toolbar.setNavigationIcon(R.drawable.ic_back);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            rootMode = true;
            toolbar.setNavigationIcon(R.drawable.ic_menu);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Requires a non-null bundle and an image view with a BitmapDrawable; the bitmap and the
     * transition name go into the arguments so the detail page can show the same picture while the
     * transition runs.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void openImageDetail(BaseFragment f, Bundle bundle, ImageView clickImage) {
        getWindow().setSharedElementReturnTransition(TransitionInflater.from(this).inflateTransition(R.transition.shared_image));
        getWindow().setExitTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.fade));

        f.setSharedElementEnterTransition(TransitionInflater.from(this).inflateTransition(R.transition.shared_image));
        f.setEnterTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.fade));

        bundle.putString("transitionName", clickImage.getTransitionName());
        bundle.putParcelable("image", ((BitmapDrawable) clickImage.getDrawable()).getBitmap());
        f.setArguments(bundle);
        // The "imageDetail" entry on the fragment manager's stack is what popBackStack in the back
        // handlers removes.
        fragmentManager.beginTransaction().replace(R.id.contentView, f).addToBackStack("imageDetail")
                .addSharedElement(clickImage, clickImage.getTransitionName())
                .commit();
    }

    /**
     * Used when leaving the activity through back, so a later instance does not start from the old
     * stack or cached pages.
     */
    public void resetFragments() {
        backStack.clear();
        FragmentCache.getInstance().clearCache(); //需要清除缓存
    }

    public void setNavigationIcon(int drawableId) {
        toolbar.setNavigationIcon(drawableId);
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public RelativeLayout getLoadingView() {
        return loadingView;
    }

    /**
     * Goes back backLevels pages; the stack must hold at least that many, otherwise nothing
     * happens. The last state popped is shown: for example with [1, 7] on the stack,
     * navigateBack(2) pops 7 then 1 and shows page 1.
     */
    public void navigateBack(int backLevels) {
        toolbar.setVisibility(View.VISIBLE);
        if (currentFragment instanceof ImageDetailFragment && multiSelect) {
            multiSelect = false;
        }
        // On API 21+ the detail page shares the fragment manager with the page under it; the other
        // of the first two fragments becomes current again (index 1 when detail sits at 0,
        // otherwise 0) before its entry is popped.
        if (currentFragment instanceof ImageDetailFragment && Build.VERSION.SDK_INT >= 21) {
            currentFragment = (BaseFragment) fragmentManager.getFragments().get(fragmentManager.getFragments().indexOf(currentFragment) == 0 ? 1 : 0);
            currentIndex = currentFragment.fragmentId;
            fragmentManager.popBackStack();
            if (backStack.size() > 0) {
                rootMode = false;
                toolbar.setNavigationIcon(R.drawable.ic_back);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                rootMode = true;
                toolbar.setNavigationIcon(R.drawable.ic_menu);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            return;
        }
        if (backStack != null && backStack.size() > 0 && backStack.size() >= backLevels) {
            PageState pageState = null;
            for (int i = 0; i < backLevels; i++) {
                pageState = backStack.pop();
            }
            // Leaving a moment opened from the intent always lands on the moments page (2),
            // highlights its row and empties the stack.
            if (moments != null) {
                moments = null;
                changeFragment(2, pageState.getArguments(), false, 2);
                for (int i = 0; i < menuViews.length; i++) {
                    if (menuIndexes[i] != 2) {
                        ((TextView) menuViews[i].getChildAt(1)).setTextColor(Color.BLACK);
                        menuViews[i].setTag("0");
                        if (i < 3) {
                            ((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuIconsIdle[i]);
                        }
                    } else {
                        menuViews[i].setTag("1");
                        ((TextView) menuViews[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.menu_focus));
                        if (i < 3) {
                            ((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuIconsSelected[i]);
                        }
                        backStack.clear();
                    }
                }
            } else {
                changeFragment(pageState.getIndex(), pageState.getArguments(), false, 2);
            }
        }
    }

    /**
     * Back is handled in priority order: API 21+ detail, selection mode, the folder list's visible
     * header, the PageState stack, and only then closing the activity.
     */
    @Override
    public void onBackPressed() {
        toolbar.setVisibility(View.VISIBLE);
        if (currentFragment instanceof ImageDetailFragment && multiSelect) {
            multiSelect = false;
        }
        if (currentFragment instanceof ImageDetailFragment && Build.VERSION.SDK_INT >= 21) {
            ((ImageDetailFragment) currentFragment).hideViewPager();
            currentFragment = (BaseFragment) fragmentManager.getFragments().get(fragmentManager.getFragments().indexOf(currentFragment) == 0 ? 1 : 0);
            currentIndex = currentFragment.fragmentId;
            fragmentManager.popBackStack();
            if (backStack.size() > 0) {
                rootMode = false;
                toolbar.setNavigationIcon(R.drawable.ic_back);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                rootMode = true;
                toolbar.setNavigationIcon(R.drawable.ic_menu);
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            return;
        }
        if (currentFragment.selectMode) {
            currentFragment.exitSelectMode();
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
            return;
        }
        // While the folder list still shows its header, back goes to the fragment's own handler
        // with a short vibration instead of leaving the page.
        if (currentFragment instanceof FolderListFragment && !currentFragment.headerHidden) {
            currentFragment.onBackPressed();
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        } else if (backStack != null && backStack.size() > 0) {
            PageState pageState = backStack.pop();
            if (moments != null) {
                moments = null;
                changeFragment(2, pageState.getArguments(), false, 2);
                for (int i = 0; i < menuViews.length; i++) {
                    if (menuIndexes[i] != 2) {
                        ((TextView) menuViews[i].getChildAt(1)).setTextColor(Color.BLACK);
                        menuViews[i].setTag("0");
                        if (i < 3) {
                            ((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuIconsIdle[i]);
                        }
                    } else {
                        menuViews[i].setTag("1");
                        ((TextView) menuViews[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.menu_focus));
                        if (i < 3) {
                            ((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuIconsSelected[i]);
                        }
                        backStack.clear();
                    }
                }
            } else {
                changeFragment(pageState.getIndex(), pageState.getArguments(), false, 2);
            }
        } else {
            // With nothing left to go back to, the stack and fragment cache are cleared and the
            // running flag reset before the activity closes.
            resetFragments();
            VideoEditorPrefs.setAppRunningFlag(context, "false");
            super.onBackPressed();
        }
    }

    /**
     * Each scan service is started only when the running check for its named process reports it
     * absent, so repeated launches do not start duplicates.
     */
    private void startFileScanServices() {
        // 开启service
        if (!ServiceUtils.isServiceRunning(this, getPackageName()+":service1")) {
            Intent intent1 = new Intent(this, FileScanService.class);
            startService(intent1);
            AppLog.info("AlbumApp", "FileScanService服务开启成功了！");
        } else {
            AppLog.info("AlbumApp", "FileScanService服务已经在运行！");
        }
        if (!ServiceUtils.isServiceRunning(this, getPackageName()+":service2")) {
            Intent intent2 = new Intent(this, FileScanServiceProtect.class);
            startService(intent2);
            AppLog.info("AlbumApp", "FileScanServiceProtect服务开启成功了！");
        } else {
            AppLog.info("AlbumApp", "FileScanServiceProtect服务已经在运行！");
        }
    }

    //检测更新
    private void checkUpdate() {
        // The server reply is JSON with version_name, app_down_url, version_info and version_code;
        // a missing key throws JSONException and nothing is stored.
        SoDownloader.requestUpdateInfo(context, new SoDownloader.DownloadCallback() {
            @Override
            public void onSuccess(Object object) {
                String response = (String) object;
                AppLog.info("AlbumActivity", "initUpdateInfo:" + response);
                try {
                    JSONObject object_update = new JSONObject(response);
                    String version_name = object_update.getString("version_name");
                    final String app_down_url = object_update.getString("app_down_url");
                    object_update.getString("version_info");
                    int version_code = object_update.getInt("version_code");
                    PackageInfo pi = null;
                    pi = getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
                    // The offered version is kept in "update_info" for other screens to read.
                    SharedPreferences sp_update = context.getSharedPreferences("update_info", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp_update.edit();
                    editor.putString("version_name", version_name);
                    editor.putString("app_down_url", app_down_url);
                    editor.putInt("version_code", version_code);
                    // An update is needed when the installed versionCode is lower: for example
                    // installed 40 and offered 42 stores need_update true, while 42 or higher
                    // stores false.
                    if (pi.versionCode < version_code) {
                        editor.putBoolean("need_update", true);
                        if (VideoEditorPrefs.isSettingUpdateVer(context, version_code)) {
                        }
                        if (!updateDismissed && VideoEditorPrefs.shouldShowAppVersionPrompt(context, version_code)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    } else {
                        editor.putBoolean("need_update", false);
                    }
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String msg) {
                // A failed request stores need_update false, so an earlier true result does not
                // linger.
                SharedPreferences sp_update = context.getSharedPreferences("update_info", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp_update.edit();
                editor.putBoolean("need_update", false);
                editor.commit();
            }
        });
    }

    /**
     * Tests whether the current storage location is writable; on failure it switches between
     * external and internal storage and tests again, and the switched setting stays even when the
     * second test fails too.
     */
    private boolean checkStoragePermission() {
        ArrayList<String> log = new ArrayList<String>();
        boolean isValid = StorageUtils.isStorageWritable(log);
        if (!isValid) {
            // switch the storage location and try again
            VideoEditorApplication.setUseExternalStorage(!VideoEditorApplication.isUseExternalStorage());
            log.clear();

            isValid = StorageUtils.isStorageWritable(log);
        }
        if (!isValid) {
            // A first log line containing EACCES means a permission problem and gets its own
            // message; any other failure shows the generic storage error.
            if (log.size() > 0 && log.get(0).contains("EACCES")) {
                ToastHelper.showResource(R.string.sd_permission_invalid, -1, 6000);
            } else {
                ToastHelper.showResource(R.string.error_sd, -1, 6000);
            }
        }
        return isValid;
    }

    /**
     * Returns false only for an unsupported CPU or a load failure when the library is not
     * optional; it returns true at once if the libraries were already loaded earlier.
     */
    private boolean initNativeLibs() {
        boolean result = true;
        if (VideoEditorApplication.nativeLibsLoaded) {
            return result;
        }
        try {
            String cpuName = AppUtils.getCpuName();
            AppLog.info("MainActivity", "MainActivity.initEnvironment cpuName:" + cpuName);
            // The CPU name must contain ARM or X86, compared in upper case; a null name counts as
            // unsupported.
            if (cpuName == null || (!cpuName.toUpperCase().contains("ARM") && !cpuName.toUpperCase().contains("X86"))) {     //不是所需cpu指令集
                ToastHelper.showResource(R.string.cpunotcompatible, -1, 6000);
                Map<String, String> map_so = new HashMap<>();
                map_so.put("device", AppUtils.getDeviceName());
                MobclickAgent.onEvent(context, "SO_NOT_MATCH_EXIT_APP", map_so.toString());
                result = false;
            } else {
                SharedPreferences sp = context.getSharedPreferences("so_info", Context.MODE_PRIVATE);
                Boolean is_download = sp.getBoolean("is_download", false);
                if (cpuName.toUpperCase().contains("ARM")) {
                    int armVersion = Tools.getArmVersion();
                    // ARMv6 needs the separately downloaded library; any other ARM version loads
                    // the bundled ffmpeg library directly.
                    if (6 == armVersion) {
                        AppLog.info("MainActivity", "loadLibrary ffmpegv6");
                        File libffmpegv6Lib = new File(EditorPathUtil.getSoLibPath(1));
                        // The downloaded copy is used only when the download flag is set, the file
                        // exists and the stored MD5 still matches the bundled libffmpeg.so; a
                        // changed bundled library stores its new MD5 and asks for a fresh
                        // download.
                        if (is_download && libffmpegv6Lib.exists()) {
                            String firstMd5 = FileUtil.getFileMd5(getApplicationInfo().dataDir + "/lib/libffmpeg.so");
                            if (AppConfig.getFfmpegMd5(context).equalsIgnoreCase(firstMd5)) {
                                try {
                                    System.load(EditorPathUtil.getSoLibPath(1));
                                    AlbumState.ffmpegLoaded = true;
                                } catch (Exception | UnsatisfiedLinkError e) {
                                    e.printStackTrace();
                                    MobclickAgent.onEvent(VideoEditorApplication.appContext,
                                            "LOAD_LIB_FFMPEGV6_ERROR", "MainActivity");
                                    // When the downloaded ARMv6 library fails to load, the bundled
                                    // library is loaded in its place.
                                    System.loadLibrary("ffmpeg");
                                    AlbumState.ffmpegLoaded = true;
                                }
                                AppLog.info("MainActivity", "is_download为" + is_download);
                            } else {
                                AppConfig.setFfmpegMd5(context, firstMd5);
                                showSoDownloadDialog(1);
                            }
                        } else {
                            String firstMd5 = FileUtil.getFileMd5(getApplicationInfo().dataDir + "/lib/libffmpeg.so");
                            AppConfig.setFfmpegMd5(context, firstMd5);
                            showSoDownloadDialog(1);
                        }
                    } else {
                        AppLog.info("MainActivity", "loadLibrary ffmpeg");
                        System.loadLibrary("ffmpeg");
                        AlbumState.ffmpegLoaded = true;
                    }
                } else {
                    // x86 follows the same download and MD5 rule as ARMv6 but has no bundled
                    // fallback at this point.
                    File libffmpegx86Lib = new File(EditorPathUtil.getSoLibPath(2));
                    if (is_download && libffmpegx86Lib.exists()) {
                        String firstMd5 = FileUtil.getFileMd5(getApplicationInfo().dataDir + "/lib/libffmpeg.so");
                        if (AppConfig.getFfmpegMd5(context).equalsIgnoreCase(firstMd5)) {
                            System.load(EditorPathUtil.getSoLibPath(2));
                            AlbumState.ffmpegLoaded = true;
                            AppLog.info("MainActivity", "is_download为" + is_download);
                        } else {
                            AppConfig.setFfmpegMd5(context, firstMd5);
                            showSoDownloadDialog(2);
                        }
                    } else {
                        String firstMd5 = FileUtil.getFileMd5(getApplicationInfo().dataDir + "/lib/libffmpeg.so");
                        AppConfig.setFfmpegMd5(context, firstMd5);
                        showSoDownloadDialog(2);
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            AppLog.info("initEnviroment", "The load problem");
            MobclickAgent.onEvent(context, "DEVICE_NOT_COMPATIBLE");
            // A load error ends startup only when the library is not optional; otherwise the
            // method still returns true without ffmpeg loaded.
            if (!VideoEditorApplication.isLibLoadOptional()) {
                ToastHelper.showResource(R.string.cpunotcompatible2, -1, 6000);
                result = false;
            }
        }
        return result;
    }

    /**
     * Written by the download thread and read by the progress updates it posts to the main thread.
     */
    private int downloadProgress;
    private NumberProgressBar downloadProgressBar;
    Dialog loadingDialog = null;
    int savedPosition = -1;
    int savedTop = -1;

    /**
     * type 1 is the ARMv6 library and 2 the x86 one. Confirming starts the download when a network
     * is available; the other button finishes the activity.
     */
    private void showSoDownloadDialog(final int type) {
        Map<String, String> map_so_ready = new HashMap<>();
        map_so_ready.put("device", AppUtils.getDeviceName());
        map_so_ready.put("type", type == 1 ? "v6" : "x86");
        if (type == 1) {
            MobclickAgent.onEvent(context, "SO_NOT_FOUND_CAN_NOT_INTO_APP_V6", map_so_ready.toString());
        } else {
            MobclickAgent.onEvent(context, "SO_NOT_FOUND_CAN_NOT_INTO_APP", map_so_ready.toString());
        }

        DialogUtils.showCancelableConfirmDialog(context, getString(R.string.editor_text_dialog_title), getString(R.string.download_so_tips), true, true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (NetworkUtils.isNetworkAvailable(context)) {
                    downloadSoLibrary(type);
                } else {
                    ToastHelper.showToast(getResources().getString(R.string.network_bad), -1, 0);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Shows a progress dialog, then downloads on a background thread and posts every UI change
     * back through mainHandler.
     */
    private void downloadSoLibrary(final int type) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_download_so, null);
        final Dialog dialog = new Dialog(context, R.style.Transparent);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        dialog.setContentView(view);
        setDialogDimAmount(dialog, (float) 0.7);
        downloadProgressBar = (NumberProgressBar) dialog.findViewById(R.id.npb_download_so);
        dialog.show();
        //下载so文件
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                        URL url = new URL(ConfigServer.getSoDownloadUrl(type));
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.connect();
                        int fileLength = connection.getContentLength();
                        InputStream is = connection.getInputStream();
                        long total = 0;
                        String fileName = "libffmpegv6.so";
                        if (type != 1) {
                            fileName = "libffmpegx86.so";
                        }
                        // the downloaded library is loaded as code, so no other app may write it
                        FileOutputStream fos = VideoEditorApplication.getInstance().openFileOutput(fileName, Context.MODE_PRIVATE);
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = is.read(buf)) != -1) {
                            total += len;
                            // Percent of the reported content length: for example 512 KB read of
                            // 2048 KB gives 25.
                            downloadProgress = (int) (((float) total / fileLength) * 100);
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    downloadProgressBar.setProgressTextVisibility(1);
                                    downloadProgressBar.setProgress(downloadProgress);
                                }
                            });
                            fos.write(buf, 0, len);
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is dismissed only while it is still showing and the
                                // foreground activity is not finishing.
                                if (dialog != null && dialog.isShowing() && foregroundActivity != null && !foregroundActivity.isFinishing()) {
                                    try {
                                        dialog.dismiss();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                ToastHelper.showToast(getResources().getString(R.string.download_so_success), -1, 0);
                                if (type == 1) {
                                    try {
                                        System.load(EditorPathUtil.getSoLibPath(type));
                                    } catch (Exception | UnsatisfiedLinkError e) {
                                        e.printStackTrace();
                                        MobclickAgent.onEvent(VideoEditorApplication.appContext, "LOAD_LIB_FFMPEGV6_ERROR", "MainActivity");
                                        System.loadLibrary("ffmpeg");
                                    }
                                } else {
                                    try {
                                        System.load(EditorPathUtil.getSoLibPath(type));
                                    } catch (UnsatisfiedLinkError e) {
                                        // no bundled fallback for x86: the library stays not downloaded
                                        e.printStackTrace();
                                        return;
                                    }
                                }
                                // is_download is set only after the library loaded, so a failed
                                // x86 load leaves the download to be offered again on the next
                                // start.
                                SharedPreferences sp = context.getSharedPreferences("so_info", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean("is_download", true);
                                editor.commit();
                                Map<String, String> map_so_ready = new HashMap<>();
                                map_so_ready.put("device", AppUtils.getDeviceName());
                                map_so_ready.put("type", type == 1 ? "v6" : "x86");
                                if (type == 1) {
                                    MobclickAgent.onEvent(context, "SO_DOWNLOAD_SUCCESS_INTO_APP_V6", map_so_ready.toString());
                                } else {
                                    MobclickAgent.onEvent(context, "SO_DOWNLOAD_SUCCESS_INTO_APP", map_so_ready.toString());
                                }
                                AlbumState.ffmpegLoaded = true;
                            }
                        });
                        fos.flush();
                        fos.close();
                        is.close();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    // Any failure dismisses the dialog, tells the user and offers the download
                    // again for the same type.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null && dialog.isShowing() && foregroundActivity != null && !foregroundActivity.isFinishing()) {
                                dialog.dismiss();
                            }
                            ToastHelper.showToast(getResources().getString(R.string.download_fail_try_again), -1, 0);
                            showSoDownloadDialog(type);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The manifest's UMENG_CHANNEL meta-data must equal the expected channel name, ignoring case;
     * a null or different value shows a toast and returns false.
     */
    private boolean checkUmengChannel() {
        //检测友盟渠道名称是否有效
        String umengChannel = FileUtil.getMetaDataValue(context, "UMENG_CHANNEL", AlbumConstants.CHANNEL_NAME);
        boolean umengChannelFlag = true;
        if (umengChannel == null ||
                !umengChannel.equalsIgnoreCase(AlbumConstants.CHANNEL_NAME)) {
            umengChannelFlag = false;
            ToastHelper.show("Umeng_channel is wrong,please check it!");
        }
        return umengChannelFlag;
    }

    /**
     * Sets the dim to the background of dialog.
     *
     * @param dialog
     * @param dimAmount must be between 0.0f and 1.0f
     */
    public static void setDialogDimAmount(Dialog dialog, float dimAmount) {
        // Window attributes are read, changed and set back, since only setAttributes applies the
        // new dim amount.
        WindowManager.LayoutParams windowParams = dialog.getWindow().getAttributes();
        windowParams.dimAmount = dimAmount;
        dialog.getWindow().setAttributes(windowParams);
    }


    /**
     * 检查存储空间
     *
     * @return true：空间充足 false：空间不足20480KB
     */
    private boolean checkStorageSpace() {
        // Storage type 2 is external and 1 internal, matching the current storage setting; free
        // space is in KB.
        int type = VideoEditorApplication.isUseExternalStorage() ? 2 : 1;
        long nFreeSpace = Tools.getFreeSpace(type);
        // Below 20480 KB with one card, startup fails. With two cards the other card is checked:
        // for example 15000 KB internal and 50000 KB external shows a tip to switch storage and
        // returns true, while 20480 KB or less there returns false.
        if (nFreeSpace < 20480) {
            if (!VideoEditorApplication.hasTwoSdCards) {
                String log = "Only one sd card~" + getResources().getString(R.string.noenough_space_ex) +
                        "," + getResources().getString(R.string.noenough_space_ex_need) + " 20480 KB, " +
                        getResources().getString(R.string.noenough_space_ex_cur) +
                        " " + nFreeSpace + " KB ";
                MobclickAgent.onEvent(context, "NOT_ENOUGHSPACE_BELOW_20M", " model:" + Build.MODEL + ":" + log);
                return false;
            } else {
                long nOtherSpace;
                int resString, startType;
                if (type == 1) {
                    nOtherSpace = Tools.getFreeSpace(2);
                    resString = R.string.export_not_enough_space_change_config_tip_sd_udisk;
                    startType = 1;
                } else {
                    nOtherSpace = Tools.getFreeSpace(1);
                    resString = R.string.export_not_enough_space_change_config_tip_udisk_sd;
                    startType = 0;
                }
                if (20480 >= nOtherSpace) {
                    String log = "Have two sd card~" + getResources().getString(R.string.noenough_space_ex) +
                            "," + getResources().getString(R.string.noenough_space_ex_need) + " 20480 KB, " +
                            getResources().getString(R.string.noenough_space_ex_cur) +
                            " " + nOtherSpace + " KB ";
                    MobclickAgent.onEvent(context, "NOT_ENOUGHSPACE_BELOW_20M", " model:" + Build.MODEL + ":" + log);
                    return false;
                } else {
                    AlbumConstants.showStorageSwitchTip(context, resString, startType);
                }
            }
        }
        return true;
    }

    /**
     * Makes sure the video output folder exists and that the watermark file has been copied out of
     * the raw resources; a copy error is only logged.
     */
    private void prepareDirectories() {
        //设置video编辑后的输出路径
        String outPutPath = VideoEditorApplication.getOutputPath();
        File outPutfile = new File(outPutPath);
        if (!outPutfile.exists()) {
            outPutfile.mkdirs();
        }

        String watermarkPath = EditorPathUtil.getWatermarkPath();
        File watermarkFile = new File(watermarkPath);
        if (!watermarkFile.exists()) {
            try {
                copyResourceTo(watermarkPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the raw watermark resource to targetPath in 32 KB chunks; try-with-resources closes
     * both streams even when a read or write fails.
     */
    private void copyResourceTo(String targetPath) throws IOException {
        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(getResources().openRawResource(R.raw.watermark));
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(targetPath))) {
            byte[] buffer = new byte[32 * 1024];
            int count;
            while ((count = bufferedInputStream.read(buffer)) > 0) {
                bufferedOutputStream.write(buffer, 0, count);
            }
            bufferedOutputStream.flush();
        }
    }

    /**
     * Opens an e-mail chooser to send feedback.
     *
     * @param subject
     * @param body
     */
    private void sendFeedbackEmail(String subject, String body) {
        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; subject and body go in
        // as extras.
        final Intent emailIntent = new
                Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(emailIntent, getString(R.string.action_feedback_title)));

    }

    /**
     * Each observer is unregistered only if it was created, so this is harmless when onCreate did
     * not get that far.
     */
    private void unregisterObservers() {
        if (imageObserver != null) {
            getContentResolver().unregisterContentObserver(imageObserver);
        }
        if (videoObserver != null) {
            getContentResolver().unregisterContentObserver(videoObserver);
        }
    }

    /**
     * Checks isFinishing and isShowing first, so a dialog of a closing activity or one already
     * gone is left alone.
     */
    public void dismissProgressDialog() {
        if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Does nothing once the activity is finishing or if the dialog was never created.
     */
    public void showProgressDialog() {
        if (isFinishing() || progressDialog == null) {
            return;
        }
        progressDialog.show();
    }

    /**
     * The back handlers reset this to false when leaving the image detail page.
     */
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * Only stored and returned here, for pages to share.
     */
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Only stored and returned here, for pages to share.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    private String pendingTitle = null;
}
