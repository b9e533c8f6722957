/*
 * Lets the user pick a target folder for a copy or move. On each resume it lists every album
 * except the one the chosen files come from, which is worked out from the first file's path. A tap
 * copies the files through AlbumImageManager; for a move it then deletes the originals and their
 * database rows. finishTransfer then sets the shared refresh flags and leaves the page.
 */
package com.obsavel.album.folder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.adapter.SelectFolderAdapter;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.AlbumImageManager;
import com.obsavel.album.db.ResultCallback;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.ImageInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;


/**
 * Page 8: the target folder of a copy or move from FolderFragment, and from the picker's grid
 * FolderListFragment2 (args "type" = "copy" | "move", "images" = the chosen files). A tap on a
 * folder copies the files there; a move then deletes the originals. Back to the folder grid
 * afterwards. It works through its host as an Activity, since either host shows it.
 */
public class FolderHelperFragment extends BaseFragment {

    @ViewInject(R.id.recycler)
    private RecyclerView recyclerView;

    private SelectFolderAdapter adapter;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.album_fragment_select_folder, container, false);
        // x.view().inject fills the ViewInject fields, so recyclerView is null until this line
        // runs.
        x.view().inject(this, rootView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SelectFolderAdapter(getActivity());
        adapter.setListener(new SelectFolderAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The tapped position indexes the adapter's own list, which onResume filled with
                // the candidate folders.
                transferTo(adapter.images.get(position));
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any type other than "move" is treated as a copy.
        boolean move = "move".equals(getArguments().getString("type"));
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(move ? R.string.menu_move : R.string.menu_copy);
        // every folder but the one the files come from
        List<ImageDetailInfo> images = getArguments().getParcelableArrayList("images");
        // The source folder is the first file's path up to its last slash, so all chosen files are
        // taken to share that folder and the list must not be empty.
        String source = images.get(0).path.substring(0, images.get(0).path.lastIndexOf("/"));
        List<ImageInfo> folders = new ArrayList<ImageInfo>();
        // The album list is read again on every resume, so folders created in the meantime appear.
        List<ImageInfo> all = AlbumImageManager.getInstance().getAlbumsWithCover();
        if (all != null) {
            for (ImageInfo folder : all) {
                if (!folder.folderPath.equals(source)) {
                    folders.add(folder);
                }
            }
        }
        adapter.setImages(folders);
    }

    private void transferTo(ImageInfo folder) {
        final boolean move = "move".equals(getArguments().getString("type"));
        final List<ImageDetailInfo> images = getArguments().getParcelableArrayList("images");
        // the host is kept for the results, which may come after a detach
        final Activity host = getActivity();
        // The progress dialog stays up until finishTransfer dismisses it.
        AlbumDbManager.getInstance().showProgress(host);
        AlbumImageManager.getInstance().copyImages(host, images, folder.folderPath, new ResultCallback() {
            @Override
            public void onResult(Object result1, Object result2) {
                // A copy is complete once copyImages reports; a move goes on to delete the
                // originals.
                if (!move) {
                    finishTransfer(host, 1);
                    return;
                }
                AlbumImageManager.getInstance().deleteImageFiles(host, images, new ResultCallback() {
                    @Override
                    public void onResult(Object result1, Object result2) {
                        // Detail rows go first, then the image rows, and only then does the page
                        // finish with state 2.
                        AlbumDbManager.getInstance().deleteImageDetailsByPath(images);
                        AlbumDbManager.getInstance().deleteImages(images, true, host);
                        finishTransfer(host, 2);
                    }

                    @Override
                    public void onEmpty() {
                        // If the delete reports nothing, the page finishes as if it were a copy,
                        // and the folder grid keeps the files.
                        finishTransfer(host, 1);
                    }
                });
            }
        });
    }

    /**
     * refreshState 1 after a copy, 2 after a move (the folder grid drops the moved files).
     */
    private void finishTransfer(Activity host, int refreshState) {
        AlbumState.refreshState = refreshState;
        // folderFlag 1 makes the folder list rescan on its next resume, whatever the mode.
        AlbumState.folderFlag = 1;
        AlbumState.lastDeleteTime = System.currentTimeMillis();
        AlbumDbManager.getInstance().dismissProgress(host, null);
        // Goes back through the host's own back handling, returning to the screen the transfer
        // started from.
        host.onBackPressed();
    }
}
