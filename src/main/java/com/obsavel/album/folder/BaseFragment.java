/*
 * Base class for the pages that the main album activity shows. It records the host when it is
 * attached and keeps one root view per instance, so a cached page returns with its state.
 * Subclasses build their view in the two-argument onCreateView and set rootView; exitSelectMode
 * and onBackPressed are empty hooks that subclasses override.
 */
package com.obsavel.album.folder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obsavel.album.activity.AlbumActivity;

/**
 * The one base of every page AlbumActivity shows (FragmentCache builds them by id).
 */
public abstract class BaseFragment extends Fragment {
	/**
	 * The host, set in onAttach; kept after a detach, as late load results still reach the page.
	 * Null when the picker (AlbumSelectActivity) hosts the page: it shows FolderHelperFragment too.
	 */
	protected AlbumActivity activity;
	/** Root view made by the view hook. */
	protected View rootView;
	/** Selection mode on (the adapters draw check marks from it). */
	public boolean selectMode = false;
	/** The folder list's new-capture header is hidden. */
	public boolean headerHidden = true;
	/** Tapped thumbnail: the shared element of the detail page. */
	public ImageView picView;
	/** FragmentCache id of this page. */
	public int fragmentId;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Any other host leaves activity null, so subclasses that use it assume an AlbumActivity
		// host.
		if (context instanceof AlbumActivity) {
			activity = (AlbumActivity) context;
		}
	}

	/**
	 * The page's view is made once per instance and shown again when the cached page comes back
	 * (its lists and selection survive a trip to another page); onResume refreshes it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set on every view creation, so a page that comes back still adds its menu items.
		setHasOptionsMenu(true);
		if (rootView == null) {
			// The first call builds the view; the subclass is expected to assign rootView there,
			// or the page is rebuilt on every call.
			return onCreateView(inflater, container);
		}
		// A View can have only one parent; the returned view must first leave its old container,
		// or adding it again would throw.
		if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	/** Inflates and injects the page's view; returns rootView. */
	protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

	/** Leaves selection mode. */
	public void exitSelectMode() {
	}

	/** Page-level back (the folder list hides its header). */
	public void onBackPressed() {
	}
}
