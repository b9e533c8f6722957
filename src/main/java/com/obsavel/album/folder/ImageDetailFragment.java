/*
 * Full-screen viewer that pages through album pictures and videos and lets the user favourite,
 * share, edit, delete, rename or set as the current item. A caller fills the static pendingImages
 * list and passes arguments; onResume takes the list, builds the pager adapter at the requested
 * position and reveals the pager, toolbar and bottom bar after a 500 ms delay. An edit result
 * arrives in one of two ways: the photo component's completion callback, or event 16 with a new
 * video path. Either way it is stored in editedInfo, and showEditedImage replaces the pager with a
 * single result view. While usingEditedImage is true, the favourite, share, edit, delete, details,
 * set-as and rename handlers act on editedInfo instead of the pager's current page. Deletes, and
 * unfavourites in a favourites list, remove the entry from the adapter's list, attach the adapter
 * again and choose a neighbouring page, or go back when nothing would remain.
 */
package com.obsavel.album.folder;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.adapter.ImageDetailAdapter;
import com.obsavel.album.common.AlbumFileUtil;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.AlbumImageManager;
import com.obsavel.album.db.ExifHelper;
import com.obsavel.album.db.ResultCallback;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.ImageInfo;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.activity.Tools;
import com.obsavel.videoeditor.activity.TrimActivity;
import com.obsavel.videoeditor.event.EventBus;
import com.obsavel.videoeditor.event.EventMessage;
import com.obsavel.videoeditor.storage.EditorPathUtil;
import com.obsavel.videoeditor.tool.PopupTipHelper;
import com.obsavel.videoeditor.tool.ScreenWidthDialog;
import com.obsavel.videoeditor.tool.ToastHelper;
import com.obsavel.videoeditor.tool.VideoEditorPrefs;
import com.obsavel.videoeditor.util.AnalyticsUtils;
import com.obsavel.videoeditor.util.DialogUtils;
import com.obsavel.videoeditor.util.FileUtil;
import com.obsavel.videoeditor.util.ThumbnailUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.core.utils.image.BitmapHelper;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;
import org.stagex.danmaku.helper.SystemUtility;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;
import org.xvideo.videoeditor.database.MediaDatabase;

/**
 * rootView and activity are inherited from BaseFragment and used throughout; the protected
 * two-argument onCreateView fills them and the annotated view fields.
 */
public class ImageDetailFragment extends BaseFragment
{

    public static boolean sRefreshRequired = false;

    /**
     * Hand-off list read once by onResume, which moves it into imageList and then sets this field
     * to null, so each opener has to assign it again before the fragment resumes with a position
     * argument.
     */
    public static List<ImageDetailInfo> pendingImages = new ArrayList<ImageDetailInfo>();

    /**
     * The annotated view fields below are filled by x.view().inject in onCreateView from the
     * layout ids in their annotations, and stay null until that call.
     */
    @ViewInject(R.id.viewPager)
    private ViewPager viewPager;

    @ViewInject(R.id.favouriteView)
    private LinearLayout favouriteView;

    @ViewInject(R.id.favouriteIconView)
    private ImageView favouriteIconView;

    @ViewInject(R.id.shareView)
    private LinearLayout shareView;

    @ViewInject(R.id.editcenter)
    private LinearLayout editView;

    @ViewInject(R.id.deleteView)
    private LinearLayout deleteView;

    @ViewInject(R.id.bottomBtn)
    private LinearLayout bottomBar;
    
    /**
     * Shows the transition bitmap from the arguments while the pager is still invisible;
     * showEditedImage and the pre-Lollipop path hide it, and onResume shows it again when no
     * edited result is shown.
     */
    @ViewInject(R.id.showDetailView)
    private ImageView detailImageView;

    /**
     * Single view for the edited result, shown in place of the pager by showEditedImage; tapping
     * it toggles the toolbar and bottom bar.
     */
    @ViewInject(R.id.showEditFinishView)
    private ImageView editFinishView;

    /**
     * Made visible only over an edited video; its click adds the edited file to a new clip list
     * and starts a preview from it.
     */
    @ViewInject(R.id.iv_preview_play)
    private ImageView playView;

    /**
     * Built in onResume; its public images list is the live page list, which the delete and
     * unfavourite handlers change directly and then hand back to the pager.
     */
    private ImageDetailAdapter pagerAdapter;

    /**
     * Filled from the folder argument only when the type argument is folder.
     */
    private ImageInfo folderInfo;

    private List<ImageDetailInfo> imageList;

    /**
     * Favourites store queried by file path; a non-null lookup result means the path is favourited
     * and selects the filled icon.
     */
    private AlbumDbManager favouriteManager;

    /**
     * The type argument, read again on each resume; it decides whether unfavouriting drops the
     * page and sets the minimum count used when deleting.
     */
    private String listType;

    // 当前ViewPager显示的项
    private int position;
    
    /**
     * True until the delayed runnable in onResume clears it, so page changes made during setup
     * neither pop edit tips nor send the detail-click analytics from onPageSelected.
     */
    private boolean suppressTips = true;
    
    /**
     * Set by showEditedImage; cleared in onResume whenever the activity no longer reports an
     * edited view as shown.
     */
    private boolean usingEditedImage = false;
    
    /**
     * Kept in a field because the confirm dialog and the delete callback run later and must remove
     * this exact object from the pager list.
     */
    private ImageDetailInfo deleteInfo = null;
    /**
     * Item being renamed; the rename callback reads it again after the file has been moved.
     */
    private ImageDetailInfo renameInfo = null;
    /**
     * Path before the rename, recorded only for an edited result so the callback can check whether
     * the folder cover pointed at it.
     */
    private String oldPath = null;
    
    // 当前进入编辑的类型
    private String editorType = "trim";
    
    /**
     * Result of the latest edit, rebuilt as a picture by the photo component callback or as a
     * video by event 16.
     */
    private ImageDetailInfo editedInfo;
    
    /**
     * Delay in milliseconds before an edit tip is shown, read from a resource integer.
     */
    private int animDuration = 0;
    /**
     * Vertical pixel offset passed to the tip popup so it sits below the edit button.
     */
    private int tipsOffset = 0;
    
    /**
     * Bitmap taken from the image argument, given to the adapter and shown in detailImageView
     * during the entry transition.
     */
    public Bitmap transitionBitmap;
    
    /**
     * Shared-element name from the arguments, applied to detailImageView on Lollipop and later.
     */
    private String transitionName;
    

    // 事件处理器
    private EventHandler eventListener = new EventHandler();
    // 画面刷新处理器
    private Handler handler = new Handler();
    
    // 视频编辑提示对话框
    private PopupWindow videoTips = null;
    
    // 图片编辑提示对话框
    private PopupWindow imageTips = null;
    
    // 视频素材列表
    private MediaDatabase mediaDatabase = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Inflates the layout, binds the annotated fields, reads the timing and offset resources and
     * wires every click and page listener. pagerAdapter is not built here, so these listeners rely
     * on onResume having created it before any page event or click arrives.
     */
    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        // 初始化画面
        rootView = inflater.inflate(R.layout.album_fragment_image_detail, container, false);
        // Has to run before any view field is touched, because it is what fills the annotated
        // fields from rootView.
        x.view().inject(this, rootView);

        // 取得分页切换效果动画时间
        animDuration = getResources().getInteger(R.integer.slider_anim_duration);
        tipsOffset = getResources().getDimensionPixelSize(R.dimen.tips_offset);

        favouriteManager = AlbumDbManager.getInstance();

        // Edit tips stay off until the delayed runnable in onResume clears this flag.
        suppressTips = true;

        // viewPager滑动时切换图标
        viewPager.setOnPageChangeListener(new OnPageChangeListener()
        {
            // Runs on each page change, including those caused by setCurrentItem after a delete;
            // it refreshes the favourite icon, the title and the menu for the newly selected item.
            @Override
            public void onPageSelected(int position)
            {
                // Stops any video left playing on the page that was just left before the new page
                // is handled.
                pagerAdapter.stopPlayback();
                System.out.println("onPageSelected_" + position);
                ImageDetailInfo imageInfo = pagerAdapter.images.get(position);
                
                // Type 0 is handled as a video everywhere in this class, and any other type as a
                // picture.
                if (!suppressTips)
                {
                    if (imageInfo.type == 0)
                    {
                        MobclickAgent.onEvent(getActivity(), "Video_click_detail");
                        showVideoEditTips();
                    }
                    else
                    {
                        MobclickAgent.onEvent(getActivity(), "Photo_click_detail");
                        showImageEditTips();
                    }
                }
                
                // 收藏icon更新
                if (favouriteManager.findImageDetailByPath(imageInfo.path) == null)
                {
                    favouriteIconView.setImageResource(R.drawable.ic_favourite_photo);
                }
                else
                {
                    favouriteIconView.setImageResource(R.drawable.ic_favourite_photo_e);
                }

                // Toolbar 标题更新,Menu更新
                File file = new File(imageInfo.path);
                // The title is the file name without its last extension, so holiday.jpg gives
                // holiday; the name is expected to contain a dot.
                String title = file.getName().substring(0, file.getName().lastIndexOf("."));
                // Titles longer than 12 characters are cut and marked with an ellipsis:
                // birthday_party_clip (19 characters) shows as birthday_par... while a
                // 12-character name is shown whole.
                activity.getSupportActionBar().setTitle(title.length() > 12 ? title.substring(0, 12)+"..." : title);
                // The menu is rebuilt because onCreateOptionsMenu chooses the video or the image
                // menu from the current item's type.
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Playback stops on every scroll callback, so a swipe that starts and then settles
                // back on the same page also ends playback.
                pagerAdapter.stopPlayback();
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                System.out.println("onPageScrollStateChanged_" + state);
            }
        });

        favouriteView.setOnClickListener(new OnClickListener()
        {

            // Toggles the favourite state of the current item or the edited result and, inside a
            // favourites list, removes an unfavourited page from the pager.
            @Override
            public void onClick(View v)
            {
            	AnalyticsUtils.trackEvent("点击使用收藏功能", new JSONObject());
            	
                int currentPosition = viewPager.getCurrentItem();
                System.out.println("onClick_" + currentPosition);
                ImageDetailInfo imageInfo;
                // While an edited result is shown, the action applies to it rather than to the
                // pager page behind it.
                if(usingEditedImage)
                {
                    imageInfo = editedInfo;
                }
                else
                {
                    imageInfo = pagerAdapter.images.get(currentPosition);
                }
                if (imageInfo.type == 0)
                {
                    MobclickAgent.onEvent(getActivity(), "Detail_video_click_favorite");
                }
                else
                {
                    MobclickAgent.onEvent(getActivity(), "Detail_photo_click_favorite");
                }

                // The path lookup decides the toggle: no stored row means add this item, an
                // existing row means remove that row.
                ImageDetailInfo imageEntity = favouriteManager.findImageDetailByPath(imageInfo.path);
                if (imageEntity == null)
                {
                    // The item object itself is changed before saving, so when it comes from the
                    // pager list that list entry carries the new imageType and favourite time too.
                    imageInfo.imageType = 2;
                    imageInfo.favouriteTime = System.currentTimeMillis();
                    favouriteManager.saveImageDetail(imageInfo);
                    favouriteIconView.setImageResource(R.drawable.ic_favourite_photo_e);
                }
                else
                {
                    favouriteManager.deleteImageDetail(imageEntity);
                    // 收藏icon更新
                    favouriteIconView.setImageResource(R.drawable.ic_favourite_photo);
                    // Only a favourites list loses the page on unfavourite; the other list types
                    // keep showing it with the hollow icon.
                    if ("favourite".equals(listType))
                    {
                        // 当前展示item更新
                        viewPager.removeAllViews();
                        // p is the index shown after removal; it stays 0 when the last remaining
                        // item goes and the screen navigates back.
                        int p = 0;
                        // 列表只有一项时,需要回主界面
                        if (pagerAdapter.images.size() == 1)
                        {
                            // Removing the only item would leave nothing to page through, so the
                            // screen goes back to the previous level.
                            activity.navigateBack(1);
                            
                        }
                        else
                        {
                            // The first item keeps index 0 and the last moves to its predecessor;
                            // any other index stays, so the next item slides in.
                            if (currentPosition == 0)
                            {
                                p = currentPosition;
                            }
                            else if (currentPosition == pagerAdapter.images.size() - 1)
                            {
                                // For 5 items with the last one (index 4) removed, p becomes 3,
                                // the new last index; removing index 2 keeps p at 2, which then
                                // shows the item that was at index 3.
                                p = currentPosition - 1;
                            }
                            else if (currentPosition < pagerAdapter.images.size() - 1)
                            {
                                p = currentPosition;
                            }
                        }
                        // Removal is by object, so the entry removed is exactly the one acted on;
                        // attaching the adapter again makes the pager rebuild its pages from the
                        // shorter list.
                        pagerAdapter.images.remove(imageInfo);
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.setCurrentItem(p);

                        if (imageEntity == null)
                        {
                            favouriteIconView.setImageResource(R.drawable.ic_favourite_photo);
                        }
                        else
                        {
                            favouriteIconView.setImageResource(R.drawable.ic_favourite_photo_e);
                        }
                    }

                }

            }
        });

        shareView.setOnClickListener(new OnClickListener()
        {
            // Sends the current item or the edited result to a share chooser.
            @Override
            public void onClick(View v)
            {
                AnalyticsUtils.trackEvent("点击使用分享功能", new JSONObject());
                MobclickAgent.onEvent(getActivity(), "Detail_click_share");
                int currentPosition = viewPager.getCurrentItem();
                ImageDetailInfo detailInfo;
                if(usingEditedImage)
                {
                    detailInfo = editedInfo;
                }
                else
                {
                    detailInfo = pagerAdapter.images.get(currentPosition);
                }
                Intent intent = new Intent();

                intent.setAction(Intent.ACTION_SEND);
                // The file goes out as a file URI; the MIME type chosen from the item type below
                // decides which apps the chooser lists.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(detailInfo.path)));
                if (detailInfo.type == 0)
                {
                    intent.setType("video/*");
                    MobclickAgent.onEvent(getActivity(), "Detail_video_click_share");
                }
                else
                {
                    intent.setType("image/*");
                    MobclickAgent.onEvent(getActivity(), "Detail_photo_click_share");
                }
                startActivity(Intent.createChooser(intent, getText(R.string.share_to)));

            }
        });
        
        // 编辑按钮事件绑定
        editView.setOnClickListener(new OnClickListener() {
            // Video items go to the trim screen after a format check; pictures open the multi-edit
            // photo component, whose completion callback builds editedInfo from the saved output
            // and shows it.
            @Override
            public void onClick(View v) {
                JSONObject jsonObject = new JSONObject();
                int imageIndex = viewPager.getCurrentItem();
                final ImageDetailInfo detailInfo;
                if(usingEditedImage)
                {
                    detailInfo = editedInfo;
                }
                else
                {
                    detailInfo = pagerAdapter.images.get(imageIndex);
                }
                
                // 视频编辑
                if (detailInfo.type == 0)
                {
                    AnalyticsUtils.trackEvent("点击使用视频编辑", jsonObject);
                    MobclickAgent.onEvent(getActivity(), "Detail_moment_click_edit");
                    
                    Tools.init();
                    // Indexes 0, 1 and 4 of the returned array must all be non-zero for the video
                    // to go on to the format check; otherwise the unrecognised-format toast is
                    // shown.
                    int[] videoWidthHeight = Tools.getVideoRealWidthHeight(detailInfo.path);
                    if (videoWidthHeight[0] != 0 && videoWidthHeight[1] != 0 && videoWidthHeight[4] != 0)
                    {
                        // 是否支持该格式的视频
                        if (!SystemUtility.isSupportVideoEnFormat(detailInfo.path, videoWidthHeight))
                        {
                            ToastHelper.showToast(getResources().getString(
                                    R.string.unregnizeformat), -1, 1);
                        }
                        else
                        {
                            File file = new File(detailInfo.path);
                            Intent videoEditIntent = new Intent(getActivity(), TrimActivity.class);
                            ArrayList<String> pathArray = new ArrayList<String>();
                            pathArray.add(detailInfo.path);
                            // The trim screen receives the probed array, the editor type (trim
                            // unless changed), a one-item playlist with index 0 selected, and the
                            // file's name and path.
                            videoEditIntent.putExtra("video_size", videoWidthHeight);
                            videoEditIntent.putExtra("editor_type", editorType);
                            videoEditIntent.putExtra("selected", 0);
                            videoEditIntent.putExtra("playlist", pathArray);
                            videoEditIntent.putExtra("name", file.getName());
                            videoEditIntent.putExtra("path", detailInfo.path);
                            startActivity(videoEditIntent);
                        }
                    }
                    else
                    {
                        ToastHelper.showResource(R.string.unregnizeformat, -1, 1);
                    }
                }
                else
                {
                    AnalyticsUtils.trackEvent("点击使用照片编辑", jsonObject);
                    MobclickAgent.onEvent(getActivity(), "Detail_photo_click_edit");
                    
                    File file = new File(detailInfo.path);
                    TuSdkComponent.TuSdkComponentDelegate delegate = new TuSdkComponent.TuSdkComponentDelegate()
                    {
                        // Called by the photo component when editing ends; the path in
                        // result.imageSqlInfo is the saved output, which becomes a picture-type
                        // editedInfo with time and added time both set to now and its size read
                        // from the file.
                        @Override
                        public void onComponentFinished(TuSdkResult result, Error error,
                                TuFragment lastFragment)
                        {
                            //实时获取生成的图片路径
                            String imagePath = result.imageSqlInfo.path;
                            editedInfo = new ImageDetailInfo();
                            editedInfo.path = imagePath;
                            editedInfo.time = System.currentTimeMillis();
                            editedInfo.addedTime = editedInfo.time;
                            editedInfo.type = 1;
                            editedInfo.size = FileUtil.getFileSize(imagePath);
                            showEditedImage();
                        }
                    };
                    ImageSqlInfo imageSqlInfo = new ImageSqlInfo();
                    imageSqlInfo.path = detailInfo.path;
                    // The orientation read from the file's EXIF data goes to the component along
                    // with the path.
                    imageSqlInfo.orientation =  ExifHelper.getOrientation(detailInfo.path);
                    
                    TuEditMultipleComponent editMultipleComponent =
                    TuSdkGeeV1.editMultipleCommponent(getActivity(), delegate);
                    editMultipleComponent.setImageSqlInfo(imageSqlInfo);
                    // The input is described only by the path and orientation in imageSqlInfo; the
                    // temp file path and in-memory image are left null.
                    editMultipleComponent.setTempFilePath(null);
                    editMultipleComponent.setImage(null);
                    editMultipleComponent.setAutoDismissWhenCompleted(true);
                    editMultipleComponent.showComponent();
                    // The sticker and skin modules are turned off through the options of the
                    // component just shown; these two calls come after showComponent.
                    editMultipleComponent.componentOption().editMultipleOption().disableModule(TuEditActionType.TypeSticker);
                    editMultipleComponent.componentOption().editMultipleOption().disableModule(TuEditActionType.TypeSkin);
                }
                
            }
        });

        deleteView.setOnClickListener(new OnClickListener()
        {
            // Asks for confirmation with the file size, then deletes the current item or the
            // edited result and updates the database, the pager and the shared album state.
            @Override
            public void onClick(View v)
            {

                // The delete moment is stored in shared album state before any check, so it is set
                // even when the storage check below refuses.
                AlbumState.lastDeleteTime = System.currentTimeMillis();

                MobclickAgent.onEvent(getActivity(), "Detail_click_delete");
                int currentPosition = viewPager.getCurrentItem();
                System.out.println("onClick_" + currentPosition);
                
                if(usingEditedImage)
                {
                    deleteInfo = editedInfo;
                }
                else
                {
                    deleteInfo = pagerAdapter.images.get(currentPosition);
                }
                
                // From KitKat on, only files under the primary external storage directory are
                // deleted here; any other path shows a toast and stops before the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    if( ! deleteInfo.path.startsWith(rootPath)){
                        Toast.makeText(AlbumState.appContext, R.string.info_alert1, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                float fileSize = 0f;
                // The byte size is cast to float and turned into megabytes, then formatted with
                // one decimal: 1,572,864 bytes gives 1.5 and 100,000 bytes (about 0.095) gives
                // 0.1.
                fileSize = fileSize + (float) deleteInfo.size / 1024 / 1024;
                DecimalFormat df = new DecimalFormat("##0.0");
                String imageSize = df.format(fileSize);

                // The confirmation text is filled with a count of 1 and that size string.
                String deleteText = String.format(getResources().getString(R.string.info_delete4),
                        1, imageSize);
                DialogUtils.showConfirmDialog(activity, "", deleteText,
                        getString(R.string.btn_delete), null,
                        false, false, new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // A one-item list, because both the file manager and the database
                                // methods take lists.
                                final ArrayList list = new ArrayList<ImageDetailInfo>();
                                list.add(deleteInfo);
                                AlbumImageManager.getInstance().deleteImageFiles(activity,
                                        list, new ResultCallback()
                                        {

                                            // Runs after the file deletion; neither argument is
                                            // read, so the same cleanup runs whatever the manager
                                            // passes.
                                            @Override
                                            public void onResult(Object o, Object obj)
                                            {
                                                // Favourites and folderFlag are reset first, on both
                                                // paths below.
                                                AlbumDbManager.getInstance().deleteImageDetailsByPath(list);
                                                AlbumState.folderFlag = 1;

                                                // An edited result is not in the pager list, so
                                                // deleting it clears both saved flags on the
                                                // activity and leaves the screen instead of moving
                                                // between pages.
                                                if(usingEditedImage)
                                                {
                                                	activity.setImageSaved(false);
                                                	activity.setVideoSaved(false);
                                                    AlbumState.refreshState = 3;
                                                    activity.navigateBack(1);
                                                }
                                                else
                                                {
	                                                // 数据库删除
	                                                AlbumDbManager.getInstance().deleteImages(list, true, activity);
	                                                // 画面更新
	                                                viewPager.removeAllViews();
	                                                int p = 0;
	                                                // minCount is 1 for the folder, favourite and moment
	                                                // types and stays 0 for any other type, in which
	                                                // case the screen goes back only if the list is
	                                                // already empty.
	                                                int minCount = 0;
	                                                // Every list returns to the main screen when its
	                                                // last item goes.
	                                                if ("folder".equals(listType))
	                                                {
	                                                    minCount = 1;
	                                                }
	                                                else if ("favourite".equals(listType))
	                                                {
	                                                    minCount = 1;
	                                                }
	                                                else if ("moment".equals(listType))
	                                                {
	                                                    minCount = 1;
	                                                }
	                                                if (pagerAdapter.images.size() == minCount)
	                                                {
	                                                    // 最后一个删除 回列表界面
	                                                    activity.navigateBack(1);
	                                                }
	                                                else
	                                                {
	                                                    // Same neighbour rule as unfavouriting: with 3
	                                                    // items, deleting index 2 gives p = 1, while
	                                                    // deleting index 1 keeps p at 1 and shows the item
	                                                    // that came after it.
	                                                    if (currentPosition == 0)
	                                                    {
	                                                        p = currentPosition;
	                                                    }
	                                                    else if (currentPosition == pagerAdapter.images
	                                                            .size() - 1)
	                                                    {
	                                                        p = currentPosition - 1;
	                                                    }
	                                                    else if (currentPosition < pagerAdapter.images
	                                                            .size() - 1)
	                                                    {
	                                                        p = currentPosition;
	                                                    }
	                                                }
	                                                // The deleted entry is removed by object and the
	                                                // adapter attached again so the pager drops its
	                                                // page; refreshState is then set to 3 as on the
	                                                // other change paths in this class.
	                                                pagerAdapter.images.remove(deleteInfo);
	                                                viewPager.setAdapter(pagerAdapter);
	                                                viewPager.setCurrentItem(p);
	                                                AlbumState.refreshState = 3;
                                                }

                                            }

                                            @Override
                                            public void onEmpty()
                                            {

                                            }

                                        });
                            }
                        }, null, null, false);

            }
        });
        
        // 点击编辑后的完成图片时切换Toolbar
        editFinishView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleToolbar(null);
            }
        });
        
        // 播放按钮事件绑定
        playView.setOnClickListener(new OnClickListener() {
            // Only an edited result can be played here; each tap builds a new clip database, adds
            // the edited file and starts the preview from it.
            @Override
            public void onClick(View v) {
                
                if(usingEditedImage)
                {
                    initMediaDatabase();
                    mediaDatabase.addClip(editedInfo.path, "image/video", true, false, false, true);
                    AlbumDbManager.getInstance().startHighlightJustShow(getActivity(), mediaDatabase,
                            AlbumState.source, false);
                }
            }
        });

        return rootView;
    }
    
    // 显示编辑完成后的图片
    private void showEditedImage()
    {
    	// Used by the photo component callback (picture) and by event 16 (video): it picks a
    	// preview bitmap by type, sets the matching saved flag on the activity, hides the pager
    	// and shows the result with its own favourite icon and title.
    	File file = new File(editedInfo.path);
    	Bitmap bitmap = null;
    	if (editedInfo.type == 1)
    	{
    		playView.setVisibility(View.GONE);
    		bitmap = BitmapHelper.getBitmap(file);
    		activity.setImageSaved(true);
    	}
    	else
    	{
    		playView.setVisibility(View.VISIBLE);
    		bitmap = ThumbnailUtil.getVideoThumbnail(editedInfo.path, 30);
    		activity.setVideoSaved(true);
    	}
    	// 更新画面
        detailImageView.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        editFinishView.setVisibility(View.VISIBLE);
        editFinishView.setImageBitmap(bitmap);
        
        // From here on the action handlers read editedInfo; the activity's edited-shown flag keeps
        // this state over a later resume until onDestroyView clears it.
        usingEditedImage = true;
        
        activity.setEditedShown(true);
        
        // 收藏icon更新
        if (favouriteManager.findImageDetailByPath(editedInfo.path) == null) {
            favouriteIconView.setImageResource(R.drawable.ic_favourite_photo);
        } else {
            favouriteIconView.setImageResource(R.drawable.ic_favourite_photo_e);
        }
        
        // title更新
        String title = file.getName().substring(0, file.getName().lastIndexOf("."));
        activity.getSupportActionBar().setTitle(title.length() > 12 ? title.substring(0, 12)+"..." : title);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onResume()
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Listeners are registered on every resume, and removed in onDestroy.
        registerEvents();
        
        // When the activity reports no edited view, the pager layout is restored and actions go
        // back to the pager's current item.
        if (!activity.isEditedShown())
        {
        	detailImageView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            editFinishView.setVisibility(View.GONE);
            playView.setVisibility(View.GONE);
            
            usingEditedImage = false;
        }

        // 初始化
        Bundle args = getArguments();
        
        // The arguments bundle is required here; its type selects the list kind used by the delete
        // and favourite handlers.
        listType = args.getString("type");
        
        activity.setMultiSelect(false);

        // 设置Toolbar背景
        activity.getSupportActionBar().setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.toolbar_gray_back));

        if ("folder".equals(listType))
        {
            folderInfo = args.getParcelable("folder");
            
        }
        else if ("favourite".equals(listType))
        {
            
        }
        else if ("moment".equals(listType))
        {
            
        }

        // The static hand-off list is taken once and cleared, so whoever opens the next detail
        // page has to fill pendingImages again.
        imageList = pendingImages;
        pendingImages = null;
        
        // -1 when no position argument is present, which is also the case on later resumes because
        // the key is removed below; in that case the existing adapter and page are kept.
        int selectedIndex = args.getInt("position", -1);
        // 设置当前显示的position
        if (selectedIndex > -1)
        {
            position = selectedIndex;
            viewPager.removeAllViews();
            
            transitionBitmap = args.getParcelable("image");
            
            pagerAdapter = new ImageDetailAdapter(activity, this,imageList, transitionBitmap, selectedIndex);
            pagerAdapter.setImages(imageList);

            viewPager.setAdapter(pagerAdapter);
            // setCurrentItem may fire onPageSelected; suppressTips is still true at this point, so
            // no tip is shown from that call.
            viewPager.setCurrentItem(selectedIndex);
            
            // Final so that the delayed runnables below can pick the tip kind from the selected
            // item's type.
            final ImageDetailInfo imageInfo = pagerAdapter.images.get(selectedIndex);
            if (imageInfo.type == 0)
            {
                MobclickAgent.onEvent(getActivity(), "Video_click_detail");
            }
            else
            {
                MobclickAgent.onEvent(getActivity(), "Photo_click_detail");
            }

            // 收藏icon更新
            if (favouriteManager.findImageDetailByPath(imageInfo.path) == null)
            {
                favouriteIconView.setImageResource(R.drawable.ic_favourite_photo);
            }
            else
            {
                favouriteIconView.setImageResource(R.drawable.ic_favourite_photo_e);
            }

            // Toolbar 标题更新
            File file = new File(imageInfo.path);
            String title = file.getName().substring(0, file.getName().lastIndexOf("."));
            activity.getSupportActionBar().setTitle(title.length() > 12 ? title.substring(0, 12)+"..." : title);
            
            // Removing the position key makes this setup run once per set of arguments rather than
            // on every resume.
            args.remove("position");
            
            // On Lollipop and later, the transition bitmap is shown under the shared name while
            // the pager, toolbar and bottom bar stay hidden; 500 ms later the pager appears, the
            // adapter is told the transition finished, the bars slide in and the first tip is
            // queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                detailImageView.setImageBitmap(transitionBitmap);
                viewPager.setVisibility(View.INVISIBLE);
                activity.getToolbar().setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                
                transitionName = args.getString("transitionName");
                setTransition(detailImageView, transitionName);
                
                // 过渡效果完成后
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewPager.setVisibility(View.VISIBLE);
                        pagerAdapter.transitionFinished = true;
                        // With null, toggleToolbar flips visibility; since the bars were hidden
                        // above, this call shows them.
                        toggleToolbar(null);
                        suppressTips = false;
                        if (imageInfo.type == 0)
                        {
                            showVideoEditTips();
                        }
                        else
                        {
                            showImageEditTips();
                        }
                    }
                },500);
            }
            else
            {
                // Before Lollipop there is no shared transition: the pager shows at once, and only
                // the bars and the tip wait 500 ms.
                detailImageView.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                activity.getToolbar().setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleToolbar(null);
                        suppressTips = false;
                        if (imageInfo.type == 0)
                        {
                            showVideoEditTips();
                        }
                        else
                        {
                            showImageEditTips();
                        }
                    }
                },500);
            }
            
        }

    }
    
    /**
     * Kept in its own method marked for Lollipop because View.setTransitionName only exists from
     * that version; the caller checks the version first.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setTransition(View view, String transitionName) {
        view.setTransitionName(transitionName);
    }
    
    public void hideViewPager() {
        viewPager.setVisibility(View.GONE);
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause()
    {
        // Video playback on the current page stops whenever the fragment pauses.
        super.onPause();
        pagerAdapter.stopPlayback();
        if (Build.VERSION.SDK_INT >= 21)
        {
        }
    }

    /**
     * The menu follows the pager's current item, using the video menu for type 0 and the image
     * menu otherwise, even while an edited result is shown; nothing is inflated while the adapter
     * has no items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
    	int currentPosition = viewPager.getCurrentItem();
    	
    	if (pagerAdapter != null && pagerAdapter.images != null && pagerAdapter.images.size() > 0) {
    		if (pagerAdapter.images.get(currentPosition).type == 0)
    		{
    			inflater.inflate(R.menu.album_menu_detail_video, menu);
    		}
    		else
    		{
    			inflater.inflate(R.menu.album_menu_detail_image, menu);
    		}
    	}

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Details opens a dialog whose rename button is handled by toolbarClickListener; set-as sends
     * the file through a chooser as an attach-data intent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_details:
                MobclickAgent.onEvent(getActivity(), "Detail_click_details");
                
                int currentPosition = viewPager.getCurrentItem();
                ImageDetailInfo imageInfo;
                if(usingEditedImage)
                {
                    imageInfo = editedInfo;
                }
                else
                {
                    imageInfo = pagerAdapter.images.get(currentPosition);
                }
                
                DialogUtils.showDetailDialog(getActivity(), imageInfo,toolbarClickListener);
                
                return true;
            case R.id.action_set_wallpaper:

                MobclickAgent.onEvent(getActivity(), "Detail_click_setas");
                currentPosition = viewPager.getCurrentItem();
                ImageDetailInfo imageEntity;
                if(usingEditedImage)
                {
                    imageEntity = editedInfo;
                }
                else
                {
                    imageEntity = pagerAdapter.images.get(currentPosition);
                }
              
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_ATTACH_DATA);

                File path = new File(imageEntity.path);

                // The file URI is given both as the intent data with an image type and as an extra
                // keyed by the set-wallpaper action string.
                intent.putExtra(Intent.ACTION_SET_WALLPAPER, Uri.fromFile(path));
                intent.setDataAndType(Uri.fromFile(path), "image/*");
                startActivity(Intent.createChooser(intent, getText(R.string.fm_set_as)));
                // Set-as leaves the switch and returns the base class result, where details
                // returns true directly.
                break;
            
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Builds and shows the rename dialog for the current item or the edited result; the OK handler
     * validates the new name and the manager callback updates the database rows and the title.
     */
    private void showRenameDialog()
    {
        int currentPosition = viewPager.getCurrentItem();
        // oldPath is recorded only for the edited result, the one case whose folder cover is
        // checked after renaming.
        if(usingEditedImage)
        {
            renameInfo = editedInfo;
            oldPath = renameInfo.path;
        }
        else
        {
            renameInfo = pagerAdapter.images.get(currentPosition);
        }
        
        // Same storage rule as deleting: from KitKat on, a path outside the external storage
        // directory shows a toast and no dialog opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if( ! renameInfo.path.startsWith(rootPath)){
                Toast.makeText(AlbumState.appContext, R.string.info_alert5, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        
        File file = new File(renameInfo.path);
        // Current name without its extension, used as the starting text and as the value that
        // keeps OK disabled.
        final String title = file.getName().substring(0, file.getName().lastIndexOf("."));
        
        View rootView = LayoutInflater.from(activity).inflate(R.layout.album_pop_rename_file, null);
        final Dialog renameDialog = new ScreenWidthDialog(activity, R.style.fade_dialog_style);

        renameDialog.setContentView(rootView);

        TextView title_textview = (TextView) rootView.findViewById(R.id.dialog_title);
        title_textview.setText(R.string.rename);
        final EditText editText = (EditText) rootView.findViewById(R.id.fileNameView);
        final Button ok = (Button) renameDialog.findViewById(R.id.bt_dialog_ok);
        // OK starts disabled and greyed; the text watcher enables it once the text differs from
        // the old name.
        ok.setEnabled(false);
        ok.setTextColor(activity.getResources().getColor(R.color.main_false_color));
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed and its shown flag cleared by reflection; only an
                // unchanged name and a rename that was started set the flag back to true.
                renameDialog.dismiss();
                setDialogShowing(renameDialog, false);
                final String newName = editText.getText().toString();
                // An unchanged name does nothing beyond restoring the shown flag.
                if (title.equals(newName))
                {
                    setDialogShowing(renameDialog, true);
                }
                else if (newName == null || newName.trim().length() == 0)
                {
                    Toast.makeText(AlbumState.appContext, R.string.info_enter_name, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Any of the characters \ / : * ? " < > | in the new name is refused with a
                    // toast, so a/b is rejected.
                    Pattern regEx = Pattern.compile("[\\\\/:*?\"<>|]");
                    Matcher m = regEx.matcher(newName);
                    if (m.find())
                    {
                        Toast.makeText(AlbumState.appContext, R.string.info_enter_alert1, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        File oldFile = new File(renameInfo.path);
                        String folderPath = oldFile.getParent();
                        String extensionName = AlbumFileUtil.getExtension(oldFile.getName());
                        // The new path keeps the folder and extension: /sdcard/DCIM/a.jpg renamed
                        // to b becomes /sdcard/DCIM/b.jpg.
                        String newPath = folderPath + File.separator + newName + "." + extensionName;
                        // 判断是否重名
                        File newFile = new File(newPath);
                        // A file already at the new path stops the rename with a toast, before the
                        // manager is called.
                        if (newFile.exists())
                        {
                            Toast.makeText(AlbumState.appContext, R.string.info_enter_alert2, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // 处理文件重命名
                            AlbumImageManager.getInstance().renameImage(activity, renameInfo, newPath, new ResultCallback()
                            {

                                @Override
                                public void onResult(Object o, Object obj)
                                {
                                    // Only a done rename ("1") moves the rows and the title.
                                    if ("1".equals(o + ""))
                                    {
                                    // renameInfo.path is read further down as the new path, so
                                    // both path updates below use the renamed item.
                                    final ArrayList list = new ArrayList<ImageDetailInfo>();
                                    list.add(renameInfo);
                                    // 数据库更新
                                    AlbumDbManager.getInstance().updateImagePathsForGallery(list);
                                    // 数据库处理
                                    AlbumDbManager.getInstance().updateImagePaths(list);
                                    
                                    if(usingEditedImage)
                                    {
                                        // For an edited result the parent folder's record is
                                        // loaded; if its cover was the old path, the cover and the
                                        // first detail's path both move to the new path and the
                                        // record is saved.
                                        String parentPath = renameInfo.path.substring(0,renameInfo.path.lastIndexOf("/"));
                                        ImageInfo tempInfo = AlbumImageManager.getInstance().getFolderInfo(parentPath);
                                        if(tempInfo.coverPath.equals(oldPath))
                                        {
                                            tempInfo.details.get(0).path = renameInfo.path;
                                            tempInfo.coverPath = renameInfo.path;
                                            AlbumDbManager.getInstance().updateImageInfo(tempInfo);
                                        }
                                    }


                                    // 返回刷新
                                    AlbumState.refreshState = 3;
                                    
                                    // Toolbar 标题更新
                                    activity.getSupportActionBar().setTitle(newName.length() > 12 ? newName.substring(0, 12)+"..." : newName);
                                    }

                                    // The outcome toast uses the same "1" check, showing the
                                    // success message or the failure message.
                                    if ("1".equals(o + ""))
                                    {
                                        Toast.makeText(AlbumState.appContext, R.string.info_enter_alert4, Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        Toast.makeText(AlbumState.appContext, R.string.info_enter_alert5, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onEmpty()
                                {

                                }

                            });
                            // The dialog's shown flag is set back right after the rename is
                            // started, without waiting for the callback.
                            setDialogShowing(renameDialog, true);
                        }
                    }
                }
            }
        });

        Button cancel = (Button) renameDialog.findViewById(R.id.bt_dialog_cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                renameDialog.dismiss();
            }
        });
        // The field starts with the old name and the cursor is placed after it.
        editText.setText(title);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // OK is enabled only for non-empty text whose trimmed form differs from the old name;
            // with old name photo, typing " photo " keeps it disabled.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0)
                {
                    ok.setEnabled(false);
                    ok.setTextColor(activity.getResources().getColor(R.color.main_false_color));
                }
                else if (editText.getText().toString().trim().equals(title)) {
                    ok.setEnabled(false);
                    ok.setTextColor(activity.getResources().getColor(R.color.main_false_color));
                }
                else {
                    ok.setEnabled(true);
                    ok.setTextColor(activity.getResources().getColor(R.color.main_color));
                }
            }
        });

        editText.setSelection(editText.getText().length());

        renameDialog.show();

    }
    
    // 通过反射修改对话框的显示状态
    private void setDialogShowing(DialogInterface dialog, boolean isShowing) {
        // The private mShowing field is looked up on the dialog's immediate superclass only; if
        // that lookup or the write fails, the exception is printed and the flag is left as it was.
        try {
            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, isShowing);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 详情对话框点击事件监听
    private OnClickListener toolbarClickListener = new OnClickListener() {

        // Only the details dialog's rename button is handled: it stores the time in
        // lastDeleteTime, as the delete button does, and opens the rename dialog.
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.bt_dialog_rename:
                    MobclickAgent.onEvent(getActivity(), "Detail_click_rename");
                    AlbumState.lastDeleteTime = System.currentTimeMillis();
                    // 弹出重命名
                    showRenameDialog();
                    break;
            }
        }
        
    };

    /**
     * null flips the toolbar and bottom bar together; "1" shows them only if hidden and "0" hides
     * them only if shown, so repeated calls do not replay the animation. Nothing happens while the
     * fragment is not visible.
     */
    public void toggleToolbar(String state)
    {
        if( ! isVisible())
        {
            return;
        }
        Toolbar mToolbar = activity.getToolbar();
        if (state == null)
        {
            if (mToolbar.getVisibility() == View.VISIBLE)
            {
                // Visibility changes at once and the slide animation plays on top of that change.
                mToolbar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                mToolbar.startAnimation(AnimationUtils.loadAnimation(activity,
                        R.anim.slide_top_up));
                bottomBar.startAnimation(AnimationUtils.loadAnimation(activity,
                        R.anim.slide_bottom_down));
            }
            else
            {
                mToolbar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                mToolbar.startAnimation(AnimationUtils.loadAnimation(activity,
                        R.anim.slide_top_down));
                bottomBar.startAnimation(AnimationUtils.loadAnimation(activity,
                        R.anim.slide_bottom_up));
            }
        }
        else
        {
            if ("1".equals(state) && mToolbar.getVisibility() == View.GONE)
            {
                mToolbar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                mToolbar.startAnimation(AnimationUtils.loadAnimation(activity,
                        R.anim.slide_top_down));
                bottomBar.startAnimation(AnimationUtils.loadAnimation(activity,
                        R.anim.slide_bottom_up));
            }
            else if ("0".equals(state) && mToolbar.getVisibility() == View.VISIBLE)
            {
                mToolbar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                mToolbar.startAnimation(AnimationUtils.loadAnimation(activity,
                        R.anim.slide_top_up));
                bottomBar.startAnimation(AnimationUtils.loadAnimation(activity,
                        R.anim.slide_bottom_down));
            }
        }
    }

    /**
     * Waits animDuration milliseconds, then shows the video-edit tip below the edit button if the
     * fragment is still visible, the activity is not finishing and the preference allows it.
     */
    private void showVideoEditTips() {

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (! isVisible())
                    return;
                
                if (getActivity().isFinishing())
                    return;
                
                if (VideoEditorPrefs.shouldShowVideoEditNewFunction(getActivity()))
                {
                    videoTips = PopupTipHelper.showTipBelow(getActivity(), editView,
                            R.string.tips_video_edit_new_function, 0, tipsOffset, 3,
                            null);
                }

            }
        }, animDuration);
        
    }
    
    /**
     * Same steps as the video tip, using the picture-edit preference and text.
     */
    private void showImageEditTips() {
        
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (! isVisible())
                    return;
                
                if (getActivity().isFinishing())
                    return;
                
                if (VideoEditorPrefs.shouldShowImageEditNewFunction(getActivity()))
                {
                    imageTips = PopupTipHelper.showTipBelow(getActivity(), editView,
                            R.string.tips_image_edit_new_function, 0, tipsOffset, 3,
                            null);
                }

            }
        }, animDuration);
        
    }

    // Leaving the page (back, or the host moving on) ends the edited view: the next page opened
    // shows the pager on the tapped item.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.setEditedShown(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Removes the listeners that onResume registered.
        unregisterEvents();
    }

    /**
     * Subscribes eventListener to ids 16 and 15; EventHandler shows what each id triggers.
     */
    private void registerEvents() {
        EventBus.getInstance().register(16, eventListener);
        EventBus.getInstance().register(15, eventListener);
    }
    
    private void unregisterEvents() {
        EventBus.getInstance().unregister(16, eventListener);
        EventBus.getInstance().unregister(15, eventListener);
    }

    /**
     * Deletes the pager's current item without asking, in response to event 15, with the same
     * storage check, file deletion and list update as the delete button plus analytics for success
     * and for a refused path; it always reads the pager page, never editedInfo.
     */
    private void deleteVideoOriginal() {
        int currentPosition = viewPager.getCurrentItem();
        System.out.println("onClick_" + currentPosition);
        
        ImageDetailInfo deleteInfo = pagerAdapter.images.get(currentPosition);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            if( ! deleteInfo.path.startsWith(rootPath)){
                MobclickAgent.onEvent(activity, "VIDEO_ORIGINAL_DELETE_ERROR");
                Toast.makeText(AlbumState.appContext, R.string.info_alert1, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        final ArrayList list = new ArrayList<ImageDetailInfo>();
        list.add(deleteInfo);
        AlbumImageManager.getInstance().deleteImageFiles(activity,
                list, new ResultCallback()
                {

                    @Override
                    public void onResult(Object o, Object obj)
                    {
                        MobclickAgent.onEvent(activity, "VIDEO_ORIGINAL_DELETE_SUCCESS");
                        
                        AlbumDbManager.getInstance().deleteImageDetailsByPath(list);
                        AlbumState.folderFlag = 1;

                        // 数据库删除
                        AlbumDbManager.getInstance().deleteImages(list, true, activity);
                        // 画面更新
                        viewPager.removeAllViews();
                        int p = 0;
                        // minCount and p follow the same rules as the delete button; here p is
                        // worked out before the last-item check.
                        int minCount = 0;
                        if ("folder".equals(listType))
                        {
                            minCount = 1;
                        }
                        else if ("favourite".equals(listType))
                        {
                            minCount = 1;
                        }
                        else if ("moment".equals(listType))
                        {
                            minCount = 1;
                        }

                        if (currentPosition == 0)
                        {
                            p = currentPosition;
                        }
                        else if (currentPosition == pagerAdapter.images
                                .size() - 1)
                        {
                            p = currentPosition - 1;
                        }
                        else if (currentPosition < pagerAdapter.images
                                .size() - 1)
                        {
                            p = currentPosition;
                        }
                        // The page leaves the pager as after the delete button; the last one leaves
                        // the screen.
                        if (pagerAdapter.images.size() == minCount)
                        {
                            activity.navigateBack(1);
                        }
                        pagerAdapter.images.remove(deleteInfo);
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.setCurrentItem(p);
                        AlbumState.refreshState = 3;


                    }

                    @Override
                    public void onEmpty()
                    {

                    }

                });
    }
    
    // 重新发起素材库实例
    private synchronized void initMediaDatabase() {
        // Replaces mediaDatabase with a new instance built from the work path and the workspace
        // path on each call; synchronized so two callers cannot interleave the assignment.
        String outputPath = EditorPathUtil.getWorkPath(3);
        String workspacePath = VideoEditorApplication.getWorkspacePath();
        mediaDatabase = new MediaDatabase(outputPath, workspacePath);
    }
    
    // 事件监听
    private class EventHandler implements com.obsavel.videoeditor.event.EventListener {

        /**
         * Id 16 carries the edited video's path as its data and turns it into a video-type
         * editedInfo shown in place of the pager; id 15 deletes the pager's current item through
         * deleteVideoOriginal; other ids are ignored.
         */
        @Override
        public void onEvent(EventMessage message)
        {
            switch (message.getId())
            {
                // 视频编辑过后，重新设定新画面
                case 16:
                {
                    String newPath = (String) message.getData();
                    editedInfo = new ImageDetailInfo();
                    editedInfo.path = newPath;
                    editedInfo.time = System.currentTimeMillis();
                    editedInfo.addedTime = editedInfo.time;
                    editedInfo.type = 0;
                    editedInfo.size = FileUtil.getFileSize(newPath);
                    showEditedImage();
                    
                    break;
                }
                case 15:
                {
                    deleteVideoOriginal();
                    
                    break;
                }
            }
            
        }
        
    }

}
