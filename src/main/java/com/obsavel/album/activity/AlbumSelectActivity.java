/*
 * The activity runs the album's main screen: a drawer menu of six entries, a content area showing
 * one page at a time, and a toolbar whose back button walks a stack of earlier pages. onCreate
 * builds the views, stores screen metrics in AlbumState, opens the page named by the "index" extra
 * (default 1), and posts a message that half a second later checks storage, the native library,
 * the channel and free space before preparing folders, push and a background service. Page changes
 * go through showFragment, which shares currentIndex, currentArguments, backStack and atRoot with
 * popBackStack, onBackPressed, onResume and the menu listener. Two FileObservers set
 * AlbumState.dbUpdatePending when files are created in the camera folders, until onDestroy stops
 * them.
 */
package com.obsavel.album.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.albumpro.videoslide.galleryphoto.R;
import com.umeng.message.PushAgent;
import com.obsavel.album.common.AlbumConstants;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumImageManager;
import com.obsavel.album.folder.ImageSelectionState;
import com.obsavel.album.folder.PageCache;
import com.obsavel.album.service.ServiceUtils;
import com.obsavel.album.vo.PageState;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.activity.Tools;
import com.obsavel.videoeditor.network.DeviceReporter;
import com.obsavel.videoeditor.network.SoDownloader;
import com.obsavel.videoeditor.data.DataInitializer;
import com.obsavel.videoeditor.storage.EditorPathUtil;
import com.obsavel.videoeditor.service.LoginRewardsService;
import com.obsavel.videoeditor.tool.AppLog;
import com.obsavel.videoeditor.tool.LanguageHelper;
import com.obsavel.videoeditor.tool.ToastHelper;
import com.obsavel.videoeditor.tool.VideoEditorPrefs;
import com.obsavel.videoeditor.umengpush.MyPushIntentService;
import com.obsavel.videoeditor.util.AppUtils;
import com.obsavel.videoeditor.util.DateUtils;
import com.obsavel.videoeditor.util.DeviceIdUtils;
import com.obsavel.videoeditor.util.FileUtil;
import com.obsavel.videoeditor.util.StorageUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 图库
 *
 */
@ContentView(R.layout.album_activity_album)
public class AlbumSelectActivity  extends ActionBarActivity{
	/**
	 * Set in onCreate to the most recently created instance of this activity.
	 */
	public static AlbumSelectActivity instance;
	private static Activity activity = null;

	private Context context;

	@ViewInject(R.id.topSpaceView)
	private RelativeLayout topSpaceView;

	private PushAgent mPushAgent;

	@ViewInject(R.id.toolbar)
	private Toolbar toolbar;
	@ViewInject(R.id.drawer)
	private DrawerLayout mDrawerLayout;

	@ViewInject(R.id.action_item_loading)
	private RelativeLayout loadingView;

	/**
	 * Null until onCreate assigns it; showFragment does nothing while it is null.
	 */
	private FragmentManager fragmentManager;

	/**
	 * Filled in onCreate from menuIds, so position i in menuViews, menuIds, menuIndexes and the
	 * icon arrays all refer to the same drawer entry.
	 */
	private LinearLayout[] menuViews;

	private int[] menuIds = new int[]{
			R.id.folderView,
			R.id.momentsView,
			R.id.favouriteView,
			R.id.settingsView,
			R.id.rateUSView,
			R.id.aboutView,
	};


	/**
	 * Icons exist only for the first three entries, which is why every loop that sets an icon
	 * checks i < 3.
	 */
	private int[] menuIconIds = new int[]{
			R.drawable.ic_folders,
			R.drawable.ic_moments,
			R.drawable.ic_favourite
	};

	/**
	 * Selected-state icons, in the same order as menuIconIds.
	 */
	private int[] menuSelectedIconIds = new int[]{
			R.drawable.ic_folders_e,
			R.drawable.ic_moments_e,
			R.drawable.ic_favourite_e
	};

	/**
	 * Page index that each drawer entry opens, so entry i opens page i + 1; the "index" intent
	 * extra is matched against these values.
	 */
	private int[] menuIndexes = new int[]{
			1,
			2,
			3,
			4,
			5,
			6,
	};


	/**
	 * Starts at -1 so the first showFragment call always passes its index != currentIndex check.
	 */
	private int currentIndex = -1;
	private Bundle currentArguments;
	/**
	 * True when the back stack was empty after the last page change; the toolbar's navigation
	 * button then closes the activity instead of popping a page.
	 */
	private boolean atRoot = true;

	/**
	 * Each entry is the page (index and arguments) that was on screen before a forward navigation;
	 * only showFragment pushes, and selecting a top-level page clears it.
	 */
	private Stack<PageState> backStack = new Stack<PageState>();

	/**
	 * Read by onBackPressed to check whether the page is in image selection mode.
	 */
	private Fragment currentFragment;

	/**
	 * Handles the single message posted from onCreate. The checks run in order, and each one that
	 * fails stops the setup after it: storage access and library loading finish the activity,
	 * while a channel mismatch only skips the rest and leaves the activity open.
	 */
	private Handler startupHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (!checkSdPermission()) {
				finish();
				return;
			}
			if (!loadFfmpegLibrary()) {
				finish();
				return;
			}
			if (!checkUmengChannel()) {
				return;
			}
			LanguageHelper.applySavedLanguage(context);

			// Recomputes the flag that onCreate already set, now that the delay has passed.
			AlbumState.hasCameraImages = AlbumImageManager.getInstance().hasCameraImages(context);

			checkUpdateInfo();

			EditorPathUtil.initPaths();
			// Data setup runs only when external storage is mounted and checkFreeSpace passes;
			// either failure shows a toast and finishes.
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				ToastHelper.showToast(getResources().getString(R.string.error_sd), -1, 1);
				finish();
			} else if (!checkFreeSpace()) {
				ToastHelper.showToast(getResources().getString(R.string.noenough_space_20m), -1, 6000);
				finish();
			} else {

				DataInitializer.init(context);
				prepareDirectories();

				// AlbumState.appStarted is static, so device reporting, the compatibility check
				// and push setup run once per process even if the activity is created again.
				if (!AlbumState.appStarted) {
					AlbumState.appStarted = true;
					if (VideoEditorApplication.shouldReportDevice()) {
						reportDevice();
						checkArmCompatibility();
					}
					// Push setup errors are caught and printed so the rest of startup still runs.
					try {
						mPushAgent = PushAgent.getInstance(context);
						mPushAgent.onAppStart();
						mPushAgent.enable();
						mPushAgent.setMessageChannel(AlbumConstants.CHANNEL_NAME);
						mPushAgent.setPushIntentServiceClass(MyPushIntentService.class);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The service is started only when ServiceUtils does not find it running under its
				// class name.
				if (!ServiceUtils.isServiceRunning(context, LoginRewardsService.class.getName())) {
					Intent loginrewardsIntent = new Intent(context, LoginRewardsService.class);
					startService(loginrewardsIntent);
					AppLog.info("AlbumSelectActivity", "MainActivity LoginRewardsService starting！");
				} else {
					AppLog.info("AlbumSelectActivity", "MainActivity LoginRewardsService has started！");
				}
			}
		}
	};

	private boolean updateDialogShown = false;
	/**
	 * Created on the main thread in onCreate; the update callback posts work to it.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		x.Ext.init(getApplication());
		x.view().inject(this);

		context = this;
		// Marked "true" here; onDestroy and a final back press set it back to "false".
		VideoEditorPrefs.setAppRunningFlag(context, "true");
		instance = this;

		handler = new Handler();

		MobclickAgent.onEvent(context, "Flickmoment_activity_click");

		// The first-run date is written only while the stored value is still the default "0", so
		// later launches keep the first date in yyyy-MM-dd form.
		String firstRunAppLoginDate = VideoEditorPrefs.getFirstRunAppLoginDate(context, "0");
		if (firstRunAppLoginDate.equals("0")) {
			String activeDate = DateUtils.getCurrentDate("yyyy-MM-dd");
			VideoEditorPrefs.setFirstRunAppLoginDate(context, activeDate);
		}

		activity = this;

		// Startup checks run 500 ms after onCreate returns, so the page and menu are built first
		// and a failing check finishes the activity afterwards.
		startupHandler.sendEmptyMessageDelayed(0, 500);

		AlbumState.appContext = getApplication();
		AlbumState.packageName = getPackageName();

		// Screen size is kept in AlbumState for other code; onConfigurationChanged refreshes it.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		AlbumState.screenWidth = dm.widthPixels;
		AlbumState.screenHeight = dm.heightPixels;

		// Each menu view is cast as child 0 an ImageView and child 1 a TextView; its tag "1" marks
		// the selected entry and "0" the others.
		menuViews = new LinearLayout[menuIds.length];
		for (int i = 0; i < menuIds.length; i++) {
			menuViews[i] = (LinearLayout) findViewById(menuIds[i]);
			menuViews[i].setOnClickListener(menuClickListener);
		}

		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At the root page the button closes the activity; otherwise it goes back exactly
				// one page.
				if (atRoot) {
					AlbumSelectActivity.this.finish();
				} else {
					AlbumSelectActivity.this.popBackStack(1);
				}
			}
		});

		// Hidden at start; other code gets it through getLoadingView.
		loadingView.setVisibility(View.GONE);

		//如果不在往左滑body也不会被推动主界面
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);

		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				AppLog.error("AlbumSelectActivity", "onDrawerOpened");
				MobclickAgent.onEvent(context, "Homepage_click_sidebar");
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				AppLog.error("AlbumSelectActivity", "onDrawerClosed");
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});

		fragmentManager = getSupportFragmentManager();
		// With no extra, idx is 1, so entry 0 gets tag "1", the focus colour and its selected
		// icon, the others turn black, and page 1 opens. A value matching no entry, such as 7,
		// leaves every entry unselected and the back stack untouched.
		int idx = this.getIntent().getIntExtra("index", 1);
		// to initialize the UI
		for (int i = 0; i < menuViews.length; i++) {
			if (menuIndexes[i] != idx) {
				((TextView) menuViews[i].getChildAt(1)).setTextColor(Color.BLACK);
				menuViews[i].setTag("0");
				if (i < 3) {
					((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuIconIds[i]);
				}
			} else {
				menuViews[i].setTag("1");
				((TextView) menuViews[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.menu_focus));
				if (i < 3) {
					((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuSelectedIconIds[i]);
				}
				// Choosing a top-level page drops any earlier history.
				backStack.clear();
			}
		}
		// appendToCallStack is false and transition 2 means no animation.
		showFragment(idx, null, false, 2);

		watchCameraFolder();
		watchDcimFolder();

		// Computed synchronously so the flag is set before the delayed startup message runs.
		AlbumState.hasCameraImages = AlbumImageManager.getInstance().hasCameraImages(this);
	}

	//load FileObserver for caera
	public void watchCameraFolder() {


		// Watches DCIM/Camera on the shared external storage.
		String sdCardPathCamera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";

		// The FileObserver for changes in this directory is created here.
		cameraObserver = new FileObserver(sdCardPathCamera) {


			public void onEvent(int event, String path) {
				// Only an exact CREATE event (value 256, as the log text shows) sets the flag;
				// writes, moves and deletes are ignored.
				if (event == FileObserver.CREATE) {
					AppLog.error("AlbumSelectActivity", "[FileObserver] new picture : 256");
					AlbumState.dbUpdatePending = true;
				}
			}
		};


		cameraObserver.startWatching();
	}

	public void watchDcimFolder() {

		// Builds the lowercase sibling path: "/storage/emulated/0/DCIM" loses its last segment to
		// become "/storage/emulated/0", then "/dcim/Camera" is added.
		String sdCardPathDcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		sdCardPathDcim = sdCardPathDcim.substring(0, sdCardPathDcim.lastIndexOf("/"));
		sdCardPathDcim = sdCardPathDcim + "/dcim/Camera";

		dcimObserver = new FileObserver(sdCardPathDcim) {

			public void onEvent(int event, String path) {

				if (event == FileObserver.CREATE) {

					AppLog.error("AlbumSelectActivity", "[FileObserver] new picture : 256");
					AlbumState.dbUpdatePending = true;

				}
			}
		};

		dcimObserver.startWatching();
	}

	/**
	 * Kept in fields so they stay reachable (a FileObserver that is garbage collected stops
	 * delivering events) and so onDestroy can stop them.
	 */
	private FileObserver cameraObserver;
	private FileObserver dcimObserver;

	public void setTopSpaceVisible(boolean visible) {
		// GONE, not INVISIBLE, so the hidden space takes no room in the layout.
		topSpaceView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:

				break;
			case KeyEvent.KEYCODE_BACK:
				this.onBackPressed();
				break;
			// Keys other than MENU and BACK go to the default handling.
			default:
				return super.onKeyDown(keyCode, event);
		}
		// MENU does nothing and BACK goes through onBackPressed; both are consumed.
		return true;
	}

	@Override
	protected void onDestroy() {

		// Each observer is checked first because each one is created only in its own watch method.
		if (cameraObserver != null) {

			cameraObserver.stopWatching();
		}
		if (dcimObserver != null) {
			dcimObserver.stopWatching();
		}

		VideoEditorPrefs.setAppRunningFlag(context, "false");

		// Drops the image list held by the AlbumImageManager singleton, since the singleton
		// outlives this activity.
		if (AlbumImageManager.getInstance().getImageInfos() != null) {
			AlbumImageManager.getInstance().setImageInfos(null);
		}
		super.onDestroy();
	}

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

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume read the new "index" extra; without it
		// getIntent would keep returning the first intent.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Missing extra gives -1 and leaves the page alone. The stored intent keeps its extra, so
		// every resume applies it again; showFragment ignores it while that page is already
		// current.
		int intindex = this.getIntent().getIntExtra("index", -1);
		if (intindex != -1) {
			// to initialize the UI
			for (int i = 0; i < menuViews.length; i++) {
				if (menuIndexes[i] != intindex) {
					((TextView) menuViews[i].getChildAt(1)).setTextColor(Color.BLACK);
					menuViews[i].setTag("0");
					if (i < 3) {
						((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuIconIds[i]);
					}
				} else {
					menuViews[i].setTag("1");
					((TextView) menuViews[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.menu_focus));
					if (i < 3) {
						((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuSelectedIconIds[i]);
					}
					backStack.clear();
				}
			}
			showFragment(intindex, null, false, 2);
		}

		MobclickAgent.onResume(this);
	}


	/**
	 * Display the fragment object for the given index.
	 *
	 * @param index             主页下标
	 * @param arguments         页面参数bundle
	 * @param appendToCallStack //前一个页面子页面都放入栈，当前页面为子页面，需要存栈, 当前页面为主界面，不需要放入栈
	 * @param viewTransition    动画
	 */
	public synchronized void showFragment(final int index, final Bundle arguments, final boolean appendToCallStack, final int viewTransition) {

		// Asking for the current page again does nothing, and so does a null page from PageCache,
		// in which case the stack and the state fields stay as they were.
		if (fragmentManager != null && index != currentIndex) {
			final Fragment fragment = PageCache.getInstance().loadPage(index);
			if (fragment == null)
				return;
			if (arguments != null)
				fragment.setArguments(arguments);

			final FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Transition 0 and 1 pick custom animations; any other value, such as the 2 used
			// throughout this class, turns animation off.
			if (viewTransition == 0) {
				transaction.setCustomAnimations(com.facebook.ads.R.layout.support_simple_spinner_dropdown_item, R.anim.push_left_out);
			} else if (viewTransition == 1) {
				transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
			} else {
				transaction.setCustomAnimations(0, 0);
			}


			transaction.replace(R.id.contentView, fragment);
			// commitAllowingStateLoss lets the swap run even after the activity state has been
			// saved, at the cost of the change being lost if that state is restored.
			transaction.commitAllowingStateLoss();

			// Saves the page being left, so this must run before currentIndex and currentArguments
			// are overwritten. Example: on page 1, showFragment(4, args, true, 0) pushes {1, null}
			// and makes 4 current; a back press pops {1, null} and shows page 1 without pushing
			// again.
			if (appendToCallStack) {
				PageState state = new PageState();
				state.setIndex(currentIndex);
				state.setArguments(currentArguments);
				backStack.push(state);
			}

			currentFragment = fragment;
			currentIndex = index;
			currentArguments = arguments;
			if (backStack.size() > 0) {
				atRoot = false;
				toolbar.setNavigationIcon(R.drawable.ic_back);
			} else {
				atRoot = true;
			}
		}
	}

	/**
	 * Also empties the PageCache, so pages are loaded anew afterwards.
	 */
	public void clearBackStack() {
		backStack.clear();
		PageCache.getInstance().clear();
	}

	public void setNavigationIcon(int resId) {
		toolbar.setNavigationIcon(resId);
	}

	public RelativeLayout getLoadingView() {
		return loadingView;
	}


	public void popBackStack(int count /*pop history page count*/) {
		// The toolbar is made visible even when nothing is popped.
		toolbar.setVisibility(View.VISIBLE);
		// Does nothing unless at least count pages are stored. It pops count entries and shows the
		// last one popped: with A, B, C stored (C on top) and count 2, it pops C and then B and
		// shows B.
		if (backStack != null && backStack.size() > 0 && backStack.size() >= count) {
			PageState state = null;
			for (int i = 0; i < count; i++) {

				state = backStack.pop();
			}
			showFragment(state.getIndex(), state.getArguments(), false, 2);
		}

	}

	/**
	 * Back is handled in a fixed order: first leave image selection mode with a 50 ms vibration,
	 * else return to the previous page, else clear history and leave.
	 */
	@Override
	public void onBackPressed() {

		toolbar.setVisibility(View.VISIBLE);
		// if is selected ,the ,cancel all to no selected
		if (currentFragment instanceof ImageSelectionState && ((ImageSelectionState) currentFragment).selectMode) {
			((ImageSelectionState) currentFragment).exitSelectMode();
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);
		} else if (backStack != null && backStack.size() > 0) {
			PageState state = backStack.pop();
			showFragment(state.getIndex(), state.getArguments(), false, 2);
		} else {
			// Leaving clears history and the page cache and marks the app as no longer running
			// before the default back handling closes the activity.
			clearBackStack();
			VideoEditorPrefs.setAppRunningFlag(context, "false");
			super.onBackPressed();
		}

	}

	/**
	 * Acts only when the tapped entry is tagged "0", that is not yet selected; tapping the
	 * selected entry just closes the drawer. The stack is cleared after showFragment, which pushes
	 * nothing here because appendToCallStack is false.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if ("0".equals(v.getTag())) {
				for (int i = 0; i < menuViews.length; i++) {
					if (!v.equals(menuViews[i])) {
						((TextView) menuViews[i].getChildAt(1)).setTextColor(Color.BLACK);
						menuViews[i].setTag("0");
						if (i < 3) {
							((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuIconIds[i]);
						}
					} else {
						v.setTag("1");
						((TextView) menuViews[i].getChildAt(1)).setTextColor(getResources().getColor(R.color.menu_focus));
						if (i < 3) {
							((ImageView) menuViews[i].getChildAt(0)).setImageResource(menuSelectedIconIds[i]);
						}
						showFragment(menuIndexes[i], null, false, 2);
						AlbumSelectActivity.this.backStack.clear();
					}
				}
			}
			mDrawerLayout.closeDrawer(Gravity.START);

		}
	};

	private boolean checkUmengChannel() {
		// The channel from the manifest metadata must equal AlbumConstants.CHANNEL_NAME, ignoring case.
		String channelName = FileUtil.getMetaDataValue(context, "UMENG_CHANNEL", AlbumConstants.CHANNEL_NAME);
		// A null value from the metadata lookup also counts as a mismatch.
		if (channelName != null && channelName.equalsIgnoreCase(AlbumConstants.CHANNEL_NAME)) {
			//存在渠道信息
		} else {
			ToastHelper.show("Umeng_channel is wrong,please check it!");
			return false;
		}
		return true;
	}

	/**
	 * Returns true whether or not loading works; on failure the Throwable (UnsatisfiedLinkError is
	 * an Error, not an Exception) is caught and ffmpegLoaded is left as it was, so the caller's
	 * finish branch is never taken.
	 */
	private boolean loadFfmpegLibrary() {
		try {
			System.loadLibrary("ffmpeg");
			AlbumState.ffmpegLoaded = true;
		} catch (Throwable e) {
		}
		return true;
	}

	/**
	 * The callback stores the remote version details in the "update_info" preferences and sets
	 * need_update when the installed versionCode is lower; for example, installed 40 and remote 42
	 * gives true. A failed request stores false.
	 */
	private void checkUpdateInfo() {
		SoDownloader.requestUpdateInfo(context, new SoDownloader.DownloadCallback() {
			@Override
			public void onSuccess(Object message) {
				String resultString = (String) message;
				AppLog.info("AlbumSelectActivity", "initUpdateInfo:" + resultString);
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(resultString);
					String version_name = jsonObject.getString("version_name");
					String app_down_url = jsonObject.getString("app_down_url");
					// The value is unused, but getString throws if the key is missing, so a reply
					// without it commits nothing.
					jsonObject.getString("version_info");
					int version_code = jsonObject.getInt("version_code");
					PackageManager manager = getApplicationContext().getPackageManager();
					PackageInfo packageInfo = null;
					packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
					SharedPreferences settings = context.getSharedPreferences("update_info", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("version_name", version_name);
					editor.putString("app_down_url", app_down_url);
					editor.putInt("version_code", version_code);
					if (packageInfo.versionCode < version_code) {//表示需要升级
						editor.putBoolean("need_update", true);
						if (VideoEditorPrefs.isSettingUpdateVer(context, version_code)) {
						}
						if (!updateDialogShown && VideoEditorPrefs.shouldShowAppVersionPrompt(context,
								version_code)) {
							handler.post(new Runnable() {

								@Override
								public void run() {
								}
							});
						}
					} else {
						editor.putBoolean("need_update", false);
					}
					// commit writes synchronously; when a JSONException is thrown, nothing from
					// this reply is stored.
					editor.commit();
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailed(String error) {

				SharedPreferences settings = context.getSharedPreferences("update_info", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("need_update", false);
				editor.commit();
			}
		});
	}

	/**
	 * Tries the current storage choice; if it is not writable, flips the external-storage setting
	 * and tries once more with a cleared list. The flipped setting stays even if the second try
	 * also fails.
	 */
	private boolean checkSdPermission() {
		ArrayList<String> list = new ArrayList<String>();

		boolean checkSdCards = StorageUtils.isStorageWritable(list);
		if (!checkSdCards) {
			VideoEditorApplication.setUseExternalStorage(!VideoEditorApplication.isUseExternalStorage());
			list.clear();
			checkSdCards = StorageUtils.isStorageWritable(list);
		}

		if (!checkSdCards) {
			// isStorageWritable fills the list; if its first entry contains EACCES, the permission
			// message is shown instead of the general storage error.
			if (list.size() > 0 && list.get(0).contains("EACCES")) {
				ToastHelper.showResource(R.string.sd_permission_invalid, -1, 6000);
			} else {
				ToastHelper.showResource(R.string.error_sd, -1, 6000);
			}
		}

		return checkSdCards;
	}

	//检测是否可用空间小于20m
	private boolean checkFreeSpace() {
		boolean result = true;
		// Storage type 2 means external storage and 1 means the other; the same codes are passed
		// to Tools.getFreeSpace.
		int storageType = 2;
		if (!VideoEditorApplication.isUseExternalStorage()) {
			storageType = 1;
		}
		long freeSpace = Tools.getFreeSpace(storageType);
		// The limit is 20480, reported as KB in the messages, which is 20 MB. Example with two
		// cards: 15000 free here and 50000 on the other shows the switch tip and passes; 20480 or
		// less on the other fails, since that comparison uses >=.
		if (freeSpace < 20480) {
			if (VideoEditorApplication.hasTwoSdCards) {
				String msg;
				long otherSpace;
				int tipMsg;
				int showType;
				if (storageType == 1) {
					otherSpace = Tools.getFreeSpace(2);
					tipMsg = R.string.export_not_enough_space_change_config_tip_sd_udisk;
					// The toast length differs with the direction of the suggested switch: long
					// for the first message, short for the second.
					showType = Toast.LENGTH_LONG;
				} else {
					otherSpace = Tools.getFreeSpace(1);
					tipMsg = R.string.export_not_enough_space_change_config_tip_udisk_sd;
					showType = Toast.LENGTH_SHORT;
				}

				if (20480 >= otherSpace) {
					String usageStorage = getResources().getString(R.string.noenough_space_ex);
					String hopeItem = getResources().getString(R.string.noenough_space_ex_need);
					String available = getResources().getString(R.string.noenough_space_ex_cur);
					msg = "Have two sd card~" + usageStorage + "," + hopeItem + " " + 20480 + " KB, " + available + " " + otherSpace + " KB ";
					MobclickAgent.onEvent(context, "NOT_ENOUGHSPACE_BELOW_20M", " model:" + Build.MODEL + ":" + msg);
					result = false;
				} else {
					AlbumConstants.showStorageSwitchTip(context, tipMsg, showType);
				}
			} else {
				// With one card there is nothing to switch to, so low space fails startup after an
				// analytics event.
				String usageStorage = getResources().getString(R.string.noenough_space_ex);
				String hopeItem = getResources().getString(R.string.noenough_space_ex_need);
				String available = getResources().getString(R.string.noenough_space_ex_cur);
				String msg = "Only one sd card~" + usageStorage + "," + hopeItem + " " + 20480 + " KB, " + available + " " + freeSpace + " KB ";

				MobclickAgent.onEvent(context, "NOT_ENOUGHSPACE_BELOW_20M", " model:" + Build.MODEL + ":" + msg);
				result = false;
			}
		}

		return result;

	}

	//prepare dir, copy ....
	private void prepareDirectories() {
		// Creates the output folder if needed, then copies the raw watermark resource only when
		// the file is missing; a copy failure is printed and startup goes on.
		String workDir = VideoEditorApplication.getOutputPath();
		File dir = new File(workDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		String destPath = EditorPathUtil.getWatermarkPath();
		File destFile = new File(destPath);
		if (!destFile.exists()) {
			try {
				copyRawResourceTo(destPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies in 32 KB chunks until read returns -1; try-with-resources closes both streams even
	 * when a read or write throws.
	 */
	private void copyRawResourceTo(String path) throws IOException {
		try (BufferedInputStream is = new BufferedInputStream(getResources().openRawResource(R.raw.watermark));
			 BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(path))) {
			byte[] buffer = new byte[32 * 1024];
			int ri;
			while ((ri = is.read(buffer)) > 0) {
				os.write(buffer, 0, ri);
			}

			os.flush();
		}
	}

	private void reportDevice() {
		// Builds the JSON and sends the report on a new thread so the main thread is not blocked;
		// any exception is caught and printed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					DeviceReporter.report(buildDeviceInfoJson(context), new SoDownloader.DownloadCallback() {
						@Override
						public void onSuccess(Object message) {
							AppLog.info("devreport", "initReportDevice=" + message);
						}

						@Override
						public void onFailed(String error) {
							AppLog.info("devreport", "resReportDevice=" + error);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns null if any field throws while the object is built. osType is always 1, and
	 * clientTime is a 17-digit local timestamp from yyyyMMddHHmmssSSS.
	 */
	public static String buildDeviceInfoJson(Context context) {
		String ret = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("osVersion", AppUtils.getOsVersion());
			jsonObject.put("phoneModel", AppUtils.getPhoneModel());
			jsonObject.put("appVersion", AppUtils.getAppVersion(context));
			jsonObject.put("appVerCode", AppUtils.getVersionCode(context));
			jsonObject.put("osId", AppUtils.getOsId(context));
			jsonObject.put("imei", AppUtils.getImei(context));
			jsonObject.put("uuId", DeviceIdUtils.getUuid(context));
			jsonObject.put("osLang", AppUtils.getLanguage());
			jsonObject.put("osType", 1);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			Date date = new Date();
			String timestamp = formatter.format(date);
			jsonObject.put("clientTime", timestamp);
			ret = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	Dialog dialog = null;
	int spareIndex = -1;
	int spareIndex2 = -1;

	private void checkArmCompatibility() {
		final String TAG_ARM_COMPAT_CHECK = "armcheck";
		SharedPreferences mPrefs = getSharedPreferences(TAG_ARM_COMPAT_CHECK, Context.MODE_WORLD_WRITEABLE);
		String armCheckFlag = mPrefs.getString("checkflag", "false");
		// Runs only while "checkflag" is still "false"; the flag is written before the check, so
		// it runs at most once per install. Below SDK 14 only arch 6 counts as compatible; from 14
		// up arch 6 does not. Example: SDK 19 with arch 7 logs DEVICE_COMPATIBLE_14_7 and sends no
		// detail event.
		if (armCheckFlag.equalsIgnoreCase("false")) {
			SharedPreferences.Editor Ed = mPrefs.edit();
			Ed.putString("checkflag", "true");
			Ed.commit();
			boolean isCompat = true;
			int osVersion = AppUtils.getSdkVersion();
			int armArch = Tools.getArmVersion();
			if (osVersion < 14) {
				if (armArch == 6) {
					isCompat = true;
					MobclickAgent.onEvent(context, "DEVICE_COMPATIBLE_13_6");
				} else {
					isCompat = false;
					MobclickAgent.onEvent(context, "DEVICE_COMPATIBLE_13_7");
				}
			} else if (armArch == 6) {
				isCompat = false;
				MobclickAgent.onEvent(context, "DEVICE_COMPATIBLE_14_6");
			} else {
				isCompat = true;
				MobclickAgent.onEvent(context, "DEVICE_COMPATIBLE_14_7");
			}
			// The extra event with CPU and model details is sent only for incompatible devices.
			if (isCompat == false) {
				String cpuName = AppUtils.getCpuName();
				String cpuCommand = AppUtils.getCpuCommand();
				String phoneModel = AppUtils.getPhoneModel();
				String phoneProductor = AppUtils.getPhoneProductor();
				String note = "osVersion:" + osVersion + " armArch:" + armArch
						+ " model:" + phoneModel
						+ " cpuName:" + cpuName
						+ " cpuCommand:" + cpuCommand
						+ " phoneProductor:" + phoneProductor;
				MobclickAgent.onEvent(context, "DEVICE_NOT_COMPATIBLE_INFO", note);
			}
		}
	}


}
