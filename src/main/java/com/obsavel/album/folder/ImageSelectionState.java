/*
 * Base class for the picker's pages. It takes the host as an AlbumSelectActivity when attached,
 * asks for a menu, and passes view creation to the subclass's two-argument onCreateView.
 */
package com.obsavel.album.folder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obsavel.album.activity.AlbumSelectActivity;

/**
 * Base of the picker's pages (AlbumSelectActivity): the host, the root view and the selection mode.
 */
public abstract class ImageSelectionState extends Fragment {
	protected AlbumSelectActivity activity;
	protected View rootView;
	public boolean selectMode;
	public int page;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws if this page is attached to any other activity.
		activity = (AlbumSelectActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Unlike BaseFragment, the view is built again on every call; rootView is not reused.
		return onCreateView(inflater, container);
	}

	protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

	public void exitSelectMode() {
	}
}
