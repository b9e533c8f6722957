/*
 * Shows a list of images and videos as full-screen swipeable pages, one zoomable picture per item,
 * and can play a video clip inside its own page. A page is built when the pager asks for it and
 * removed when the pager drops it. While the shared-element transition runs, the selected page
 * shows the handed-over bitmap and polls transitionFinished until it can load the real file. Only
 * one page plays a video at a time: playingPage records it, and stopPlayback must run before
 * another page starts, or when that page is destroyed.
 */
package com.obsavel.album.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.activity.ImageDetailActivity;
import com.obsavel.album.folder.ImageDetailFragment;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.widget.photoview.PhotoView;

import java.util.List;

import localimage.LocalImageBinder;

import org.xutils.image.ImageOptions;

/**
 * Pages of the full-screen pager (ImageDetailFragment and ImageDetailActivity): one zoomable
 * picture per item; a video page has a play button that plays the clip in place.
 */
public class ImageDetailAdapter extends PagerAdapter {

	/** The live list the pager shows; callers remove items and set the adapter again. */
	public List<ImageDetailInfo> images;
	/** Until true the selected page shows the bitmap of the shared-element transition. */
	public boolean transitionFinished = false;

	private Activity context;
	private ImageDetailFragment fragment;
	private Bitmap transitionBitmap;
	private int selectedIndex;
	private ImageOptions displayOptions;
	// page whose video plays now
	private View playingPage;

	public ImageDetailAdapter(Activity context, ImageDetailFragment fragment, List<ImageDetailInfo> images,
			Bitmap transitionBitmap, int selectedIndex) {
		this.context = context;
		this.fragment = fragment;
		this.images = images;
		this.transitionBitmap = transitionBitmap;
		this.selectedIndex = selectedIndex;
		// Loading and failed loads both show the default_back drawable, and FIT_CENTER keeps the
		// whole photo visible on the page.
		displayOptions = new ImageOptions.Builder()
				.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
				.setLoadingDrawableId(R.drawable.default_back)
				.setFailureDrawableId(R.drawable.default_back)
				.build();
	}

	/**
	 * The pager calls getItemPosition after this notify, so every page is rebuilt from the new
	 * list.
	 */
	public void setImages(List<ImageDetailInfo> images) {
		this.images = images;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return images != null ? images.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// pages are rebuilt after the list changes
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final View page = LayoutInflater.from(context).inflate(R.layout.album_adapter_image_detail_page, container, false);
		final ImageDetailInfo info = images.get(position);
		final PhotoView picView = (PhotoView) page.findViewById(R.id.picView);
		// The page's PhotoView carries its ImageDetailInfo as its tag, so code that holds the view
		// can tell which item it shows.
		picView.setTag(info);
		// The first time the selected page is built, it shows the transition bitmap so the picture
		// does not flash empty; later builds, other pages and a missing bitmap load the file at
		// once.
		if (!transitionFinished && transitionBitmap != null && position == selectedIndex) {
			// the tapped thumbnail until the transition is over, then the photo itself
			picView.setImageBitmap(transitionBitmap);
			picView.post(new Runnable() {
				@Override
				public void run() {
					if (transitionFinished) {
						LocalImageBinder.bind(picView, info.path, displayOptions);
					} else {
						// Checks again every 100 ms until the host sets transitionFinished; only
						// then is the full image bound.
						picView.postDelayed(this, 100);
					}
				}
			});
		} else {
			LocalImageBinder.bind(picView, info.path, displayOptions);
		}
		picView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no fragment the host Activity must be an ImageDetailActivity, or this cast
				// throws.
				if (fragment != null) {
					fragment.toggleToolbar(null);
				} else {
					((ImageDetailActivity) context).toggleToolbar(null);
				}
			}
		});
		// type 0 is a video
		if (info.type == 0) {
			View playView = page.findViewById(R.id.iv_page_play);
			playView.setVisibility(View.VISIBLE);
			playView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stops any video in another page first, which keeps playingPage pointing at
					// the one page that plays.
					stopPlayback();
					// The VideoView is added after the inflated children, so it is the last child
					// of the page; stopPlayback depends on that order. The page root must be a
					// FrameLayout for the cast.
					VideoView videoView = new VideoView(context);
					((FrameLayout) page).addView(videoView, new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
					// The picture is hidden while the clip plays, and the play button goes away so
					// it cannot start a second VideoView in the same page.
					page.findViewById(R.id.picView).setVisibility(View.INVISIBLE);
					v.setVisibility(View.GONE);
					videoView.setVideoPath(info.path);
					videoView.start();
					playingPage = page;
				}
			});
		}
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// When the pager drops the playing page, its video is stopped before the view leaves the
		// container.
		if (object == playingPage) {
			stopPlayback();
		}
		container.removeView((View) object);
	}

	/** Stops the video playing in a page, if any, and shows its picture again. */
	public void stopPlayback() {
		if (playingPage == null) {
			return;
		}
		// the video view is the page's last child
		FrameLayout page = (FrameLayout) playingPage;
		// Takes the last child, which is the VideoView that the play button added.
		VideoView videoView = (VideoView) page.getChildAt(page.getChildCount() - 1);
		videoView.stopPlayback();
		page.removeView(videoView);
		playingPage.findViewById(R.id.picView).setVisibility(View.VISIBLE);
		playingPage.findViewById(R.id.iv_page_play).setVisibility(View.VISIBLE);
		// Clearing the field makes further calls return at once until a new clip starts.
		playingPage = null;
	}
}
