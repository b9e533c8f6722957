/*
 * Shows the device's image folders in a two-column grid. Folder data comes from a media scan that
 * is merged into a local database and then read back. startLoading and loadFolders scan and save,
 * and setFolderData sorts the result, pins the camera and 1Gallery folders, rebuilds the static
 * folderMap and hands the list to the adapter on the main thread. Long-pressing a folder or
 * choosing edit enters a selection mode, shared by item clicks, the options menu and
 * exitSelectMode, in which whole folders can be deleted. mediaHandler receives notices from
 * AlbumImageManager and shows a dismissible header for a newly captured image.
 */
package com.obsavel.album.folder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.activity.ImageDetailActivity;
import com.obsavel.album.adapter.AlbumAdapter;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.AlbumImageManager;
import com.obsavel.album.db.ResultCallback;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.ImageInfo;
import com.obsavel.videoeditor.AppConfig;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.event.EventBus;
import com.obsavel.videoeditor.event.EventListener;
import com.obsavel.videoeditor.event.EventMessage;
import com.obsavel.videoeditor.tool.AppLog;
import com.obsavel.videoeditor.tool.VideoEditorPrefs;
import com.obsavel.videoeditor.util.AppUtils;
import com.obsavel.videoeditor.util.DialogUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import localimage.LocalImageBinder;

import org.xutils.common.util.DensityUtil;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;


/**
 * 相册界面
 */
public class FolderListFragment extends BaseFragment {

    /**
     * Fields annotated with ViewInject are filled by x.view().inject in onCreateView and stay null
     * until it runs.
     */
    @ViewInject(R.id.recycler)
    private RecyclerView recyclerView;

    /**
     * The header for newly captured media: showFolderHeader makes it visible, hideFolderHeader
     * hides it, and onResume reads its visibility to decide whether to recheck the image file.
     */
    @ViewInject(R.id.new_media_layout)
    private RelativeLayout newMediaLayout;

    /**
     * Tapping this translucent area hides the header, through the listener set in onCreateView.
     */
    @ViewInject(R.id.new_media_translucent_layout)
    private RelativeLayout newMediaTranslucentLayout;

    @ViewInject(R.id.img_close_dialog)
    private ImageView closeDialogView;

    @ViewInject(R.id.new_media_icon)
    private ImageView newMediaIcon;

    @ViewInject(R.id.btn_from_folder)
    private Button fromFolderButton;

    /**
     * Becomes true only after a scan has been saved and read back in loadFolders; onResume rescans
     * only when this is true.
     */
    private boolean dataLoaded = false;
    private AlbumAdapter folderAdapter;
    private Handler handler;
    /**
     * Static, so every instance shares it; each setFolderData call replaces it, and exitSelectMode
     * removes deleted folders from it.
     */
    public static ArrayList<ImageInfo> folderList = null;
    /**
     * Keyed by folderPath and rebuilt from folderList in display order; saveFolders compares new
     * scan results against it to choose between skip, update and insert.
     */
    public static LinkedHashMap<String, ImageInfo> folderMap;
    /**
     * Matched as a case-insensitive suffix of a folder path, for example
     * "/storage/emulated/0/dcim/camera".
     */
    public static String cameraFolderPath = "DCIM/Camera";
    /**
     * Holds exactly the folders whose selectState has been set to 1; exitSelectMode resets their
     * state and empties it.
     */
    private List<ImageInfo> selectedFolders;
    private ImageOptions imageOptions;
    /**
     * Built fresh each time the header thumbnail is tapped and handed to ImageDetailActivity
     * through its static pendingImageList.
     */
    private List<ImageDetailInfo> folderDetails = null;
    private AlbumImageManager mediaManager;
    private MessageListener eventListener = new MessageListener();
    /**
     * Position of the item that was long-pressed, or -1; handleItemClick consumes the next tap on
     * that position without toggling it.
     */
    private int selectedPosition = -1;
    /**
     * Set by a successful delete so that exitSelectMode also drops the selected folders from
     * folderList and folderMap.
     */
    private boolean folderDeleted = false;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.album_fragment_folders, container, false);
        x.view().inject(this, rootView);
        // Created only if absent, so a re-created view keeps the same handler; posts through it
        // run on the thread that created it.
        if (handler == null) {
            handler = new Handler();
        }
        // A 120dp square, center-cropped thumbnail with default_back shown while loading and on
        // failure; only showFolderHeader uses it.
        imageOptions = new ImageOptions.Builder().setSize(DensityUtil.dip2px(120.0F), DensityUtil.dip2px(120.0F))
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setCrop(true)
                .setLoadingDrawableId(R.drawable.default_back).setFailureDrawableId(R.drawable.default_back)
                .build();

        selectedFolders = new ArrayList<>();

        recyclerView.setVisibility(View.VISIBLE);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        folderAdapter = new AlbumAdapter(getActivity(), this);
        recyclerView.setHasFixedSize(true);
        // A tap goes to handleItemClick and a long press to enterSelectMode.
        folderAdapter.setOnItemClickListener(new AlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                handleItemClick(v, position);
            }

            @Override
            public void onItemLongClick(View v, int position) {
                enterSelectMode(v, position);
            }
        });

        newMediaTranslucentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFolderHeader();
            }
        });

        // The shared manager reports new captures through mediaHandler; onDestroy detaches the
        // handler again when the activity finishes.
        mediaManager = AlbumImageManager.getInstance();
        mediaManager.setHandler(mediaHandler);

        // Called last, because its callbacks use the adapter, the handler and the manager set up
        // above.
        startLoading();
        return rootView;
    }

    /**
     * 进入选择模式
     *
     * @param v    视图
     * @param position 点击项位置
     */
    private void enterSelectMode(View v, int position) {
        // Works only outside selection mode. It vibrates for 50 ms, marks the pressed folder,
        // records its position, and switches the action bar to a cancel icon, the selection
        // background and a count title such as "1".
        if (!selectMode) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
            selectMode = true;
            selectedPosition = position;
            // The folder object is read from the tag on the item's titleView rather than looked up
            // by position.
            ImageInfo folderInfo = (ImageInfo) v.findViewById(R.id.titleView).getTag();
            folderInfo.selectState = 1;
            selectedFolders.add(folderInfo);
            // Redrawing every item lets all of them show their selection state; invalidating the
            // menu makes onCreateOptionsMenu inflate the selection menu.
            folderAdapter.notifyDataSetChanged();
            activity.invalidateOptionsMenu();
            activity.setNavigationIcon(R.drawable.ic_cancel);
            activity.getSupportActionBar().setBackgroundDrawable(
                    activity.getResources().getDrawable(R.drawable.select_back));
            activity.getSupportActionBar().setTitle(selectedFolders.size() + "");
        }
    }

    /**
     * In selection mode a tap toggles the tapped folder; outside it, the tap opens that folder's
     * images.
     */
    private void handleItemClick(final View v, final int position) {
        if (selectMode) {
            // The first tap on the long-pressed position only clears selectedPosition, so it never
            // unselects the folder that was just selected; later taps on it toggle normally.
            if (selectedPosition == position) {
                selectedPosition = -1;
            } else {
                ImageInfo folderInfo = (ImageInfo) v.findViewById(R.id.titleView).getTag();
                // Toggling changes the tapped item's check icon and background directly instead of
                // notifying the adapter, and keeps selectedFolders in step with selectState.
                if (folderInfo.selectState == 1) {
                    ((ImageView) v.findViewById(R.id.selectedView)).setImageResource(R.drawable.ic_unselected);
                    v.findViewById(R.id.selectBackView).setVisibility(View.GONE);
                    folderInfo.selectState = 0;
                    selectedFolders.remove(folderInfo);
                } else {
                    ((ImageView) v.findViewById(R.id.selectedView)).setImageResource(R.drawable.ic_check);
                    v.findViewById(R.id.selectBackView).setVisibility(View.VISIBLE);
                    folderInfo.selectState = 1;
                    selectedFolders.add(folderInfo);
                }
                // The title shows the count, or a prompt once nothing is selected; refreshing the
                // menu then removes the delete item, since onCreateOptionsMenu inflates nothing
                // for an empty selection.
                if (selectedFolders.size() > 0) {
                    activity.getSupportActionBar().setTitle(selectedFolders.size() + "");
                } else {
                    activity.getSupportActionBar().setTitle(R.string.info_select_folders);
                }
                activity.invalidateOptionsMenu();
            }
        } else {//显示文件夹里的所有图片
            // The folder travels as a parcelable under "folder" to the fragment opened by
            // changeFragment, and the action bar gets an up arrow.
            ImageInfo folderInfo = (ImageInfo) v.findViewById(R.id.titleView).getTag();
            Bundle bundle = new Bundle();
            bundle.putParcelable("folder", folderInfo);
            activity.changeFragment(7, bundle, true, 2);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Shows the loading view. On the first run it scans at once; after that it first shows the
     * folders stored in the database, then rescans to pick up changes.
     */
    private void startLoading() {
        activity.getLoadingView().setVisibility(View.VISIBLE);
        if (!AppConfig.isScanDone(activity)) {
            loadFolders();
        } else {
            AlbumDbManager.getInstance().loadExistingImages(new ResultCallback() {
                @Override
                public void onResult(Object result1, Object result2) {
                    if (result1 != null) {
                        setFolderData(result1);
                        loadFolders();
                    }
                }

                @Override
                public void onEmpty() {
                }
            });
        }
    }

    /**
     * 异步加载文件夹
     */
    public void loadFolders() {
        // Asks the manager to scan, saves the result, and then reads the folders back from the
        // database, so the grid shows stored rows that carry dbIds rather than the raw scan.
        mediaManager.loadImageInfos(activity, true, new ResultCallback() {
            @Override
            public void onResult(final Object result1, Object result2) {
                if (result1 == null) {
                    return;
                }
                final List<ImageInfo> folders = (List<ImageInfo>) result1;
                // Drafts are saved 200 ms later on the handler, using whatever getActivity returns
                // at that time.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlbumDbManager.getInstance().saveImageDrafts(getActivity(), folders);
                    }
                }, 200);
                // Must run before the database read below so that the reloaded list already
                // contains this scan's inserts and updates.
                saveFolders(folders);
                AlbumDbManager.getInstance().loadExistingImages(new ResultCallback() {
                    @Override
                    public void onResult(Object result1, Object result2) {
                        if (result1 != null) {
                            setFolderData(result1);
                            // Only a full scan-and-reload marks the data as loaded; event 14 is
                            // then posted on the EventBus for its listeners.
                            dataLoaded = true;
                            activity.getLoadingView().setVisibility(View.GONE);
                            EventBus.getInstance().post(14, null);
                        }
                    }

                    @Override
                    public void onEmpty() {
                        activity.getLoadingView().setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onEmpty() {
                // Posted through the handler so that the view change runs on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.getLoadingView().setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * 保存文件夹信息
     *
     * @param folders 文件夹信息
     */
    private void saveFolders(List<ImageInfo> folders) {
        // On the first scan it inserts each folder whose count is above 0, then marks the scan as
        // done so later calls take the merge branch. The merge branch depends on folderMap from an
        // earlier setFolderData. A folder whose coverPath and count both match its stored entry is
        // skipped. For example, a stored Camera entry with count 10 and a scan count of 11 is
        // updated under the stored dbId, and a path not in the map is inserted.
        if (!AppConfig.isScanDone(activity)) {
            ImageInfo folderInfo;
            for (int i = 0; i < folders.size(); i++) {
                folderInfo = folders.get(i);
                if (folderInfo.count > 0) {
                    AlbumDbManager.getInstance().saveImageInfo(folderInfo);
                }
            }
            AppConfig.setScanDone(activity, true);
        } else {
            for (ImageInfo folderInfo : folders) {
                if (folderMap.containsKey(folderInfo.folderPath)) {//文件夹已存在
                    ImageInfo folder = folderMap.get(folderInfo.folderPath);
                    if (folderInfo.coverPath.equals(folder.coverPath) && folderInfo.count == folder.count) {
                        continue;
                    }
                    folderInfo.dbId = folder.dbId;
                    AlbumDbManager.getInstance().updateImageInfo(folderInfo);
                } else {
                    AlbumDbManager.getInstance().saveImageInfo(folderInfo);
                }
            }
        }
    }

    /**
     * Sorts by count in descending order, breaking ties by name in ascending order; for example
     * A(5), B(9), C(5) becomes B, A, C. The camera folder is then pinned first, and the map and
     * adapter are rebuilt.
     */
    private void setFolderData(Object result1) {
        folderMap = new LinkedHashMap<>();
        // The result list itself is kept as folderList and sorted in place.
        folderList = (ArrayList<ImageInfo>) result1;//排序
        Collections.sort(folderList, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareFolders((ImageInfo) lhs, (ImageInfo) rhs);
            }

            public int compareFolders(ImageInfo lhs, ImageInfo rhs) {
                return (lhs.count == rhs.count ? lhs.name.compareTo(rhs.name) : rhs.count - lhs.count);
            }
        });
        for (ImageInfo folder : folderList) {
            if (folder.folderPath.toUpperCase().endsWith(cameraFolderPath.toUpperCase())) {
                // The break is needed: changing the list and then continuing the for-each would
                // throw ConcurrentModificationException.
                folderList.remove(folder);
                folderList.add(0, folder);
                break;
            }
        }
        //把1Gallery文件夹置到第二位
        for (ImageInfo folder : folderList) {
            // Matched case-sensitively, unlike the camera folder. It is moved after the camera
            // step, so it lands at index 1 behind the camera folder, or behind whatever folder
            // sorted first when there is none; alone, it stays at index 0.
            if (folder.folderPath.endsWith("DCIM/1Gallery")) {
                folderList.remove(folder);
                folderList.add(Math.min(1, folderList.size()), folder);
                break;
            }
        }
        // Because the map is a LinkedHashMap, its iteration order matches the order shown in the
        // grid.
        for (ImageInfo folder : folderList) {
            folderMap.put(folder.folderPath, folder);
        }
        // A one-shot check: the flag is cleared before checkLatestCapture, so only the first load
        // after it is set, and only while the album is not marked as updated, triggers the check.
        if (!AppConfig.isAlbumUpdated(activity) && AlbumState.dbUpdatePending) {
            AlbumState.dbUpdatePending = false;
            mediaManager.checkLatestCapture(activity);
        }
        // The adapter is given the list through the handler, so the update happens on the
        // handler's thread even when the database callback arrives on another thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                folderAdapter.setItems(folderList);
                recyclerView.setAdapter(folderAdapter);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        registerEvents();
        if (newMediaLayout.getVisibility() == View.VISIBLE) {
            ImageInfo mediaInfo = mediaManager.getCurrentImageInfo();
            if (mediaInfo != null && !new File(mediaInfo.coverPath).exists()) {
                hideFolderHeader();
            }
        }
        activity.getSupportActionBar().setTitle(R.string.app_name);
        // A one-shot flag: a finished export prompts the rating dialog once, and the flag is
        // cleared first.
        if (AlbumState.exportFinished) {
            AlbumState.exportFinished = false;
            showRateDialog();
        }
        // A pending refresh reloads from the database only, with no new scan.
        if (AlbumState.refreshPending) {
            AlbumState.refreshPending = false;
            AlbumDbManager.getInstance().loadExistingImages(new ResultCallback() {
                @Override
                public void onResult(Object result1, Object result2) {
                    if (result1 != null) {
                        setFolderData(result1);
                        activity.getLoadingView().setVisibility(View.GONE);
                    }
                }

                @Override
                public void onEmpty() {
                    activity.getLoadingView().setVisibility(View.GONE);
                }
            });
        } else {
            // Rescans only after an earlier full load, and only when the manager has no albums
            // with covers or folderFlag is 1, which is reset to 0. Otherwise the adapter is just
            // given the shared static folderList again.
            if ((dataLoaded == true)
                    && (mediaManager.getAlbumsWithCover() == null ||
                    AlbumState.folderFlag == 1)) {
                AlbumState.folderFlag = 0;
                activity.getLoadingView().setVisibility(View.VISIBLE);
                AppLog.error("test", "=======OonResu==initData=");
                loadFolders();
            } else {
                folderAdapter.setItems(folderList);
            }
        }
        // Every resume leaves selection mode, so selections never survive a trip to another
        // screen.
        exitSelectMode();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterEvents();
    }

    @Override
    public void onDestroy() {
        // the manager outlives the gallery: it no longer calls into this page once the gallery
        // finishes (a page left for another comes back from FragmentCache and still hears it)
        if (mediaManager != null && activity != null && activity.isFinishing()
                && mediaManager.getHandler() == mediaHandler) {
            // The identity check leaves alone a handler that another instance has installed since.
            mediaManager.setHandler(null);
        }
        super.onDestroy();
    }


    /**
     * 评分对话框
     */
    private void showRateDialog() {
        // The event is logged on every call, but the dialog appears only when VideoEditorPrefs
        // allows export rating tips.
        MobclickAgent.onEvent(activity, "EXPORT_VIDEO_SUCCESS_SHOW5STAR_DIALOG");
        if (VideoEditorPrefs.shouldShowExportEvaluateTips(activity)) {
            Dialog dialog = DialogUtils.showConfirmDialog(activity,
                    getString(R.string.evaluate_title), getString(R.string.rate_please), true,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MobclickAgent.onEvent(activity, "Rate_export_feed");
                            String deviceInfo = AppUtils.getFeedbackText(activity);
                            sendFeedbackEmail(getString(R.string.email_report_subject), deviceInfo);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // -1 is stored only on this rating path; the feedback path leaves the
                            // preference as it is.
                            VideoEditorPrefs.setExportEvaluateTips(activity, -1);
                            MobclickAgent.onEvent(activity, "Rate_export_good");
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            if (AppUtils.getLanguage().equals("zh-CN")) {
                                intent.setData(Uri.parse("market://details?id=" +
                                        VideoEditorApplication.getInstance().getApplicationContext().getPackageName()));
                            } else {
                                if (VideoEditorApplication.isGooglePlayAvailable()) {
                                    intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
                                    intent.setData(Uri.parse(VideoEditorApplication.marketUrl));
                                } else {
                                    intent.setData(Uri.parse("market://details?id=" +
                                            VideoEditorApplication.getInstance().getApplicationContext().getPackageName()));
                                }
                            }
                            // If no activity resolves the intent (the package manager checks a
                            // named activity too), its data is switched to marketUrl.
                            if (activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                                intent.setComponent(null);
                                intent.setData(Uri.parse(VideoEditorApplication.marketUrl));
                            }
                            startActivity(intent);
                        }
                    });
            // Both button labels are replaced after the dialog is built.
            Button bt_dialog_ok = (Button) dialog.findViewById(R.id.bt_dialog_ok);
            bt_dialog_ok.setText(R.string.dialog_evaluate_feedback);
            Button bt_dialog_cancel = (Button) dialog.findViewById(R.id.bt_dialog_cancel);
            bt_dialog_cancel.setText(R.string.dialog_evaluate_ok);
            dialog.show();
            MobclickAgent.onEvent(activity, "Rate_export");
        }
    }

    /**
     * 发送反馈
     */
    private void sendFeedbackEmail(String subject, String body) {
        // ACTION_SENDTO with a mailto URI offers only apps that handle mailto, shown in a chooser
        // titled with action_feedback_title.
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(emailIntent,
                getString(R.string.action_feedback_title)));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In selection mode with nothing selected, no items are inflated, so the bar shows only
        // the cancel icon.
        if (selectMode) {
            if (selectedFolders.size() > 0) {
                inflater.inflate(R.menu.album_menu_folder_select, menu);
            }
        } else {
            inflater.inflate(R.menu.album_menu_folder, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu choice first hides the new-media header.
        hideFolderHeader();
        boolean result;
        switch (item.getItemId()) {
            case R.id.delete:
                if (selectedFolders.size() == 0) {
                    Toast.makeText(AlbumState.appContext, R.string.info_select1, Toast.LENGTH_SHORT).show();
                    result = true;
                    break;
                }
                // From KitKat on, every selected folder must lie under the primary external
                // storage path; the first one outside it shows a toast and returns before any
                // dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                    for (ImageInfo folder : selectedFolders) {
                        if (!folder.folderPath.startsWith(path)) {
                            Toast.makeText(AlbumState.appContext, R.string.info_alert1, Toast.LENGTH_SHORT).show();
                            result = true;
                            return result;
                        }
                    }
                }
                int count = 0;
                float totalSize = 0;
                List<ImageDetailInfo> detailList;
                // Counts images and sums their sizes in MB, skipping folders with no detail list.
                // For example, two images of 1,572,864 bytes each give count 2 and "3.0".
                for (ImageInfo folder : selectedFolders) {
                    detailList = mediaManager.getFolderDetails(folder.folderPath);
                    if (detailList == null) {
                        continue;
                    }
                    count += detailList.size();
                    for (ImageDetailInfo detailInfo : detailList) {
                        totalSize += (detailInfo.size / 1024f / 1024f);
                    }
                }
                DecimalFormat df = new DecimalFormat("##0.0");
                String size = df.format(totalSize);
                String message;
                // The message depends on whether several folders are selected and whether more
                // than one image is counted; it is formatted with the image count, the folder
                // count and the size.
                if (selectedFolders.size() > 1) {
                    message = getResources().getString(count > 1 ? R.string.new_info_delete1 : R.string.new_info_delete2);
                } else {
                    message = getResources().getString(count > 1 ? R.string.new_info_delete3 : R.string.new_info_delete4);
                }
                message = String.format(message, count, selectedFolders.size(), size);
                DialogUtils.showConfirmDialog(activity, "", message,
                        getString(R.string.btn_delete),
                        null, false, false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Success sets folderDeleted before exitSelectMode so the deleted
                                // folders leave the lists. An empty result still records the
                                // delete time and dismisses the progress dialog, but stays in
                                // selection mode.
                                activity.showProgressDialog();
                                AlbumImageManager.getInstance().deleteAlbums(activity, selectedFolders, new ResultCallback() {
                                    @Override
                                    public void onResult(Object result1, Object result2) {
                                        folderDeleted = true;
                                        exitSelectMode();
                                        AlbumState.lastDeleteTime = System.currentTimeMillis();
                                        activity.dismissProgressDialog();
                                    }

                                    @Override
                                    public void onEmpty() {
                                        AlbumState.lastDeleteTime = System.currentTimeMillis();
                                        activity.dismissProgressDialog();
                                    }
                                });
                            }
                        }, null, null, false);
                result = true;
                break;
            case R.id.action_sort:
                showSortMenu(activity.findViewById(R.id.menuView));
                result = true;
                break;
            case R.id.action_edit:
                // Enters selection mode with nothing selected; selectedPosition is -1, so no tap
                // is consumed.
                selectMode = true;
                selectedPosition = -1;
                folderAdapter.notifyDataSetChanged();
                activity.invalidateOptionsMenu();
                activity.setNavigationIcon(R.drawable.ic_cancel);
                activity.getSupportActionBar().setBackgroundDrawable(
                        activity.getResources().getDrawable(R.drawable.select_back));
                activity.getSupportActionBar().setTitle(R.string.info_select_folders);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void exitSelectMode() {
        // Does nothing outside selection mode. After a delete, it removes the selected folders
        // from folderList and rebuilds folderMap, so saveFolders no longer finds them. Otherwise
        // it only resets their state.
        if (selectMode) {
            if (folderDeleted) {
                folderDeleted = false;
                for (ImageInfo folderInfo : selectedFolders) {
                    folderInfo.selectState = 0;
                    folderList.remove(folderInfo);
                }
                folderMap = new LinkedHashMap<>();
                for (ImageInfo folder : folderList) {
                    folderMap.put(folder.folderPath, folder);
                }
            } else {
                for (ImageInfo folderInfo : selectedFolders) {
                    folderInfo.selectState = 0;
                }
            }
            selectedFolders.clear();
            selectMode = false;
            folderAdapter.notifyDataSetChanged();
            // Setting the adapter again makes every item rebind without selection marks.
            recyclerView.setAdapter(folderAdapter);
            activity.setNavigationIcon(R.drawable.ic_menu);
            activity.invalidateOptionsMenu();
            activity.getSupportActionBar().setBackgroundDrawable(
                    activity.getResources().getDrawable(R.drawable.menu_focus));
            activity.getSupportActionBar().setTitle(R.string.app_name);
        }
    }

    /**
     * Ignores the message content and reads the manager's current image instead. For a non-empty
     * cover path it saves the capture path. If the current fragment is a FolderListFragment, it
     * shows the header and reloads from the database, clearing refreshPending because the reload
     * happens here; otherwise it posts event 14.
     */
    private Handler mediaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ImageInfo mediaInfo = mediaManager.getCurrentImageInfo();
            if (mediaInfo != null && mediaInfo.coverPath != null &&
                    !mediaInfo.coverPath.equals("") && activity != null) {
                AppConfig.saveCapturePath(activity, mediaInfo.coverPath);
                if (activity.currentFragment instanceof FolderListFragment) {
                    showFolderHeader(mediaInfo);
                    AlbumState.refreshPending = false;
                    AlbumDbManager.getInstance().loadExistingImages(new ResultCallback() {
                        @Override
                        public void onResult(Object result1, Object result2) {
                            if (result1 != null) {
                                setFolderData(result1);
                                activity.getLoadingView().setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onEmpty() {
                            activity.getLoadingView().setVisibility(View.GONE);
                        }
                    });
                } else {
                    EventBus.getInstance().post(14, null);
                }
            }
        }
    };

    /**
     * Anchors the sort popup on the given view; the name item sorts by "name" and any other item
     * by "date".
     */
    public void showSortMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(activity, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.album_menu_folder_sort, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final String key = item.getItemId() == R.id.action_by_name ? "name" : "date";
                        sortFolders(key);
                        return false;
                    }
                });
        popupMenu.show();
    }

    /**
     * Reset to true when the key changes and flipped after every sort, so repeated choices of the
     * same key alternate the order.
     */
    private boolean sortAscending = true;
    private String sortKey = "";

    /**
     * Sorts the adapter's own list in place. "name" with the flag true goes A to Z, then Z to A.
     * "date" with the flag true puts the newest first, for example lastModified 300, 100, 200
     * becomes 300, 200, 100, and the next call puts the oldest first. The pinning steps then match
     * setFolderData.
     */
    public void sortFolders(final String key) {
        List<ImageInfo> folders = folderAdapter.items;
        if (!sortKey.equals(key)) {
            sortAscending = true;
        }
        Collections.sort(folders, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return compareBySort((ImageInfo) lhs, (ImageInfo) rhs);
            }

            public int compareBySort(ImageInfo lhs, ImageInfo rhs) {
                if ("name".equals(key) && sortAscending) {
                    return lhs.name.compareTo(rhs.name);
                } else if ("name".equals(key) && !sortAscending) {
                    return rhs.name.compareTo(lhs.name);
                } else if ("date".equals(key) && !sortAscending) {
                    return Long.compare(lhs.lastModified, rhs.lastModified);
                } else {
                    return Long.compare(rhs.lastModified, lhs.lastModified);
                }
            }
        });
        sortKey = key;
        sortAscending = !sortAscending;
        for (ImageInfo folder : folders) {
            if (folder.folderPath.toUpperCase().endsWith(cameraFolderPath.toUpperCase())) {
                // As in setFolderData, the break prevents ConcurrentModificationException after
                // the list is changed.
                folders.remove(folder);
                folders.add(0, folder);
                break;
            }
        }
        //把1Gallery文件夹置到第二位
        for (ImageInfo folder : folders) {
            if (folder.folderPath.endsWith("DCIM/1Gallery")) {
                folders.remove(folder);
                folders.add(Math.min(1, folders.size()), folder);
                break;
            }

        }
        folderAdapter.notifyDataSetChanged();
    }

    /**
     * Binds the cover thumbnail and folder name, and routes the close icon, thumbnail and button
     * through one listener that dispatches by view id.
     */
    public void showFolderHeader(final ImageInfo mediaInfo) {
        LocalImageBinder.bind(newMediaIcon, mediaInfo.coverPath, imageOptions);
        fromFolderButton.setText(mediaInfo.name);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.img_close_dialog:
                        hideFolderHeader();
                        break;
                    case R.id.new_media_icon:
                        // Opens ImageDetailActivity at position 0 with a one-item list holding the
                        // manager's current detail.
                        Bundle bundle = new Bundle();
                        bundle.putString("type", "folder");
                        bundle.putParcelable("folder", mediaInfo);
                        bundle.putInt("position", 0);
                        folderDetails = new ArrayList<>();
                        folderDetails.add(mediaManager.getCurrentDetailInfo());
                        // The static list is set before startActivity so that the detail screen
                        // finds it when it starts.
                        ImageDetailActivity.pendingImageList = folderDetails;
                        Intent intent = new Intent(activity, ImageDetailActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    // Opens the folder the same way a grid tap does, then hides the header.
                    case R.id.btn_from_folder:
                        Bundle bundle1 = new Bundle();
                        bundle1.putParcelable("folder", mediaInfo);
                        activity.changeFragment(7, bundle1, true, 2);
                        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        hideFolderHeader();
                        break;
                }
            }
        };
        closeDialogView.setOnClickListener(onClickListener);
        newMediaIcon.setOnClickListener(onClickListener);
        fromFolderButton.setOnClickListener(onClickListener);
        newMediaLayout.setVisibility(View.VISIBLE);
        // headerHidden is inherited, and hideFolderHeader sets it back to true.
        headerHidden = false;
    }

    @Override
    public void onBackPressed() {
        hideFolderHeader();
    }

    private void hideFolderHeader() {
        headerHidden = true;
        newMediaLayout.setVisibility(View.GONE);
    }

    private void registerEvents() {
        EventBus.getInstance().register(13, eventListener);
    }

    private void unregisterEvents() {
        EventBus.getInstance().unregister(13, eventListener);
    }

    /**
     * Event 13 hides the header; every other id is ignored.
     */
    private class MessageListener implements EventListener {
        @Override
        public void onEvent(EventMessage message) {
            switch (message.getId()) {
                case 13:
                    hideFolderHeader();
                    break;
                default:
                    break;
            }
        }
    }
}
