/*
 * Shows a small floating overlay window over other apps after a photo is captured, but only when
 * the photo sits directly in one of the camera folders built by initPaths. showCaptureFloat
 * inflates the overlay, hands it to addFloatView, animates the thumbnail in and schedules a
 * fade-out and removal. Tapping the overlay opens ImageDetailActivity for that image, and dragging
 * moves the window. The touch listener and updateFloatPosition share touchX/touchY, startX/startY,
 * layoutParams and windowManager. addFloatView must run before any drag, because it sets
 * windowManager and floatView.
 */
package com.obsavel.album.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.activity.ImageDetailActivity;
import com.obsavel.album.db.ExifHelper;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.videoeditor.AppConfig;
import com.obsavel.videoeditor.storage.EditorPathUtil;
import com.obsavel.videoeditor.tool.AppLog;
import com.obsavel.videoeditor.util.AnalyticsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.common.ui.util.DensityUtil;
import org.json.JSONObject;

public class CameraFloatView {

    /**
     * Folders whose direct children count as camera captures; showCaptureFloat compares each one
     * by exact string to the photo's parent folder.
     */
    private String dcimPath = null;//DCIM目录
    private String cameraPath = null;//DCIM/Camera目录
    private String videoPath = null;//DCIM/Video目录
    private String dcimCameraPath = null;//DCIM同级的dcim/Camera目录
    private String lgdscPath = null;//DCIM/100LGDSC目录
    private String photoPath = null;//Photo目录

    private String androPath = null;//DCIM/100ANDRO目录
    private Context context;//上下文对象
    /**
     * Last raw touch on screen, with Y shifted up by 25. These are also the x/y of the next
     * overlay added, so a new overlay opens at the last touch point, or at 100, 200 before any
     * touch.
     */
    private float touchX = 100;     //屏幕坐标当前的X位置
    private float touchY = 200;     //屏幕坐标当前的Y位置
    /**
     * Finger offset inside the overlay at ACTION_DOWN. updateFloatPosition subtracts it so the
     * overlay keeps the point that was grabbed; it is zero between gestures.
     */
    private float startX = 0;       //屏幕坐标本次触屏的X起点
    private float startY = 0;       //屏幕坐标本次触屏的Y起点

    private WindowManager windowManager = null;
    private View floatView = null;  //展示的浮动窗口view

    /**
     * Shared by addFloatView and every drag update; x and y are pixel offsets from the top-left
     * because gravity is LEFT|TOP.
     */
    public WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();  //浮动窗口的布局参数
    public int state = 0;           //浮动窗口状态

    /**
     * The overlay that removeFloatView takes down before a new one is added; it is not cleared
     * after removal.
     */
    private View attachedView = null;

    public CameraFloatView(Context context) {
        this.context = context;
        // A new instance always has a null dcimPath, so the paths are built once per instance.
        if (dcimPath == null) {
            initPaths();
        }
    }

    private void initPaths() {
        File dcimFile = Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DCIM);
        dcimPath = dcimFile.getAbsolutePath();
        cameraPath = dcimFile.getAbsolutePath() + File.separator + "Camera";
        videoPath = dcimFile.getAbsolutePath() + File.separator + "Video";

        // Swaps the DCIM folder for a lowercase dcim sibling: /x/DCIM gives /x/dcim/Camera.
        dcimCameraPath = dcimPath.substring(0, dcimPath.lastIndexOf("/"))
                + File.separator + "dcim" + File.separator + "Camera";
        lgdscPath = dcimFile.getAbsolutePath() + File.separator + "100LGDSC";
        photoPath = EditorPathUtil.getAppRootPath() + File.separator
                + "Photo";
        androPath = dcimFile.getAbsolutePath() + File.separator + "100ANDRO";
    }

    /**
     * 拍照后，显示拍照的浮窗
     *
     * @param info 拍摄的图片信息
     */
    public void showCaptureFloat(final ImageDetailInfo info) {
        Intent cameraIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolveInfo = pm.resolveActivity(cameraIntent, 0);
        // info.path must contain a '/'. The folder is the text before the last one, so
        // /x/DCIM/Camera/a.jpg gives /x/DCIM/Camera, and files in subfolders of these folders
        // don't match.
        String folderPath = info.path;
        folderPath = folderPath.substring(0, folderPath.lastIndexOf("/"));
        // 判断是否有相应相机图片文件夹
        if (dcimPath.equals(folderPath)
                || cameraPath.equals(folderPath)
                || videoPath.equals(folderPath)
                || dcimCameraPath.equals(folderPath)
                || lgdscPath.equals(folderPath)
                || photoPath.equals(folderPath)
                || androPath.equals(folderPath)) {
            // 排除LSQ_开头的文件
            if (info.path.startsWith(cameraPath + File.separator + "LSQ_")
                    || info.path.startsWith(dcimCameraPath + File.separator + "LSQ_")) {
            } else {
                // LSQ_ files in the two Camera folders fall into the empty branch above and get no
                // overlay; every other match records its path and builds one.
                AppConfig.saveCapturePath(context, info.path);
                final RelativeLayout cameraFloat =
                        (RelativeLayout) LayoutInflater.from(context)
                                .inflate(R.layout.album_camera_float, null);
                cameraFloat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WindowManager wm = (WindowManager)
                                context.getSystemService(Context.WINDOW_SERVICE);
                        // A tap takes the overlay down itself, so the delayed fade later finds no
                        // window token and skips its own removal.
                        wm.removeView(cameraFloat);
                        AnalyticsUtils.trackEvent("点击浮窗进入gallery",new JSONObject());
                        Intent intent = new Intent(context,
                                ImageDetailActivity.class);
                        // NEW_TASK is required when context is not an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", 0);
                        bundle.putBoolean("isFromCamera", true);
                        intent.putExtras(bundle);

                        // The detail screen gets a one-item list at position 0, both as a
                        // parcelable extra and through the static pendingImageList field.
                        List<ImageDetailInfo> images = new ArrayList<>();
                        images.add(info);
                        intent.putParcelableArrayListExtra("imageList",
                                (ArrayList<? extends Parcelable>) images);
                        ImageDetailActivity.pendingImageList = images;
                        context.startActivity(intent);
                    }
                });

                cameraFloat.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent m) {
                        // Raw coordinates are relative to the screen, unlike getX/getY, which are
                        // relative to the overlay.
                        touchX = m.getRawX();
                        touchY = m.getRawY() - 25;

                        AppLog.info("currP", "currX" + touchX + "====currY" + touchY);
                        switch (m.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startX = m.getX();
                                startY = m.getY();
                                AppLog.info("startP", "startX" + startX + "====startY" + startY);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                updateFloatPosition();
                                break;
                            case MotionEvent.ACTION_UP:
                                updateFloatPosition();
                                // Clearing the offset ends the drag; the next ACTION_DOWN sets it
                                // again.
                                startX = startY = 0;
                                break;
                            default:
                                break;
                        }

                        // Returning false leaves the event to the view's own handling, so a tap
                        // still reaches the click listener.
                        return false;
                    }
                });

                // add float view
                addFloatView(context, cameraFloat);
                final RelativeLayout floatLayout = (RelativeLayout)
                        cameraFloat.findViewById(R.id.float_layout);
                final ImageView detailView = (ImageView) cameraFloat.findViewById(R.id.detailView);
                final ImageView smallIconView = (ImageView) cameraFloat.findViewById(R.id.smallIconView);
                if (info != null) {
                    // The thumbnail is sized to 50 dp in pixels; these views are looked up after
                    // addFloatView has attached the layout.
                    Bitmap smallBitmap = ExifHelper.loadThumbnail(info, DensityUtil.dpToPx(50.0F));
                    detailView.setImageBitmap(smallBitmap);
                }

                // On API 21 and up, only photos from the 100ANDRO folder rotate the layout by
                // -ExifHelper.rotationDegrees, then show both images and scale them to 1. Photos
                // from other folders scale the detail image first and reveal the small icon after
                // it. Below API 21, every photo takes the rotation path.
                if (Build.VERSION.SDK_INT >= 21) {
                    if (androPath.equals(folderPath)) {
                        floatLayout.animate().rotation(-ExifHelper.rotationDegrees).setDuration(50).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                detailView.setVisibility(View.VISIBLE);
                                smallIconView.setVisibility(View.VISIBLE);
                                detailView.animate().scaleX(1f).scaleY(1f).setDuration(100);
                                smallIconView.animate().scaleX(1f).scaleY(1f).setDuration(100);
                            }
                        });
                    } else {
                        detailView.animate().scaleX(1f).scaleY(1f).setDuration(100).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                smallIconView.setVisibility(View.VISIBLE);
                                smallIconView.animate().scaleX(1f).scaleY(1f).setDuration(100);
                            }
                        });
                    }
                } else {
                    floatLayout.animate().rotation(-ExifHelper.rotationDegrees).setDuration(50).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            detailView.setVisibility(View.VISIBLE);
                            smallIconView.setVisibility(View.VISIBLE);
                            detailView.animate().scaleX(1f).scaleY(1f).setDuration(100);
                            smallIconView.animate().scaleX(1f).scaleY(1f).setDuration(100);
                        }
                    });
                }

                // Uses the calling thread's Looper, so this must run on a thread that has one.
                // After 3000 ms the overlay fades over 1000 ms and is then set GONE and removed
                // (unless a tap removed it already).
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        cameraFloat.animate().alpha(0).setDuration(1000)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        cameraFloat.setVisibility(View.GONE);
                                        if (cameraFloat.getWindowToken() != null) {
                                            // Uses the windowManager field set by addFloatView.
                                            windowManager.removeView(cameraFloat);
                                        }
                                    }
                                });
                    }
                }, 3000);
            }
        }
    }

    /**
     * Takes down any overlay from this instance that is still shown, then attaches view as a
     * translucent, wrap-content window at touchX, touchY; floatView and attachedView then both
     * point to it.
     */
    public void addFloatView(Context context, View view) {
        removeFloatView(context);
        floatView = view;
        attachedView = view;
        Rect frame = new Rect();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        // Touches outside the overlay pass to the windows behind it, and the overlay never takes
        // key focus.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.alpha = 100;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = (int) touchX;
        layoutParams.y = (int) touchY;
        windowManager.addView(view, layoutParams);
    }

    public void removeFloatView(Context context) {
        // isShown is false once the view is GONE (after the fade) or detached, so a view already
        // taken down is not removed a second time.
        if (attachedView != null && attachedView.isShown()
                ) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(attachedView);
        }
    }

    /**
     * 更新浮窗位置
     */
    private void updateFloatPosition() {
        // Example: raw touch at 300, 525 gives touchY 500; with the finger grabbed at 40, 60
        // inside the view, the window moves to 260, 440.
        layoutParams.x = (int) (touchX - startX);
        layoutParams.y = (int) (touchY - startY);
        windowManager.updateViewLayout(floatView, layoutParams);      //刷新显示
    }

}
