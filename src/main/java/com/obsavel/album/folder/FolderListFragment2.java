/*
 * Shows one folder's images in a grid and either returns a tapped image to the calling activity
 * or, in a selection mode, lets the user share, move, copy or delete images, or build a slideshow
 * from them. onResume loads the folder on a worker through AlbumImageManager, builds a
 * MediaDatabase and a clip map there, then posts the list to the adapter on the main thread
 * through handler. The mode flags, selectedImages and the adapter's list are shared state: taps
 * and menu actions change them, onCreateOptionsMenu reads them to pick a menu, and exitSelectMode
 * resets the flags and the selection. Slideshow clips enter mediaDatabase one tap at a time, or
 * all at once in fillClips after select all, and addPendingClips starts playback and writes the
 * tapped clips into the folder's draft.
 */
package com.obsavel.album.folder;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.adapter.ImageDetailAdapter2;
import com.obsavel.album.common.AlbumFileUtil;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.AlbumImageManager;
import com.obsavel.album.db.ResultCallback;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.album.vo.ImageInfo;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.storage.EditorPathUtil;
import com.obsavel.videoeditor.tool.ToastHelper;
import com.obsavel.videoeditor.util.DialogUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.draft.DraftBoxEntity;
import org.xvideo.videoeditor.draft.DraftBoxHandler;

/**
 * 文件夹详情
 */
public class FolderListFragment2 extends ImageSelectionState {
	/**
	 * The folder last loaded; onResume compares its folderPath with the argument to decide between
	 * a fresh load and reusing allImages.
	 */
	private ImageInfo currentFolder;
	@ViewInject(R.id.mGridView) private GridView folderGridView;
	@ViewInject(R.id.mGridView) private GridView hiddenGridView;
	private ImageDetailAdapter2 adapter;
	
	/**
	 * Which action opened selection mode; onCreateOptionsMenu checks them in the order play, edit,
	 * share, and exitSelectMode clears them all.
	 */
	private boolean editMode;
	private boolean shareMode;
	private boolean playMode;
	/**
	 * Set by select_all and cleared by deselect_all and exitSelectMode; it picks the menu variants
	 * ending in 1 and makes select_play rebuild every clip through fillClips instead of using the
	 * clips added by taps.
	 */
	private boolean allSelected;
	private boolean playSelecting;
	/**
	 * Made on the main thread in onCreateView; workers post UI work through it, and it is passed
	 * to dismissProgress for the same reason.
	 */
	private Handler handler;
	
	/**
	 * Clips keyed by md5Path, filled by FolderFragment.loadClipMap when the folder loads and read
	 * by fillClips and addPendingClips; null until the load finishes.
	 */
	private Map<String,MediaClip> clipsByPath = null;
	/**
	 * Built when the folder loads; the play action and select_play do nothing while this is null.
	 */
	private MediaDatabase mediaDatabase = null;
	/**
	 * Handed to addClipToDatabase on each play-mode tap; addPendingClips moves its clips into the
	 * folder's draft and then empties it.
	 */
	private List<MediaClip> pendingClips = new ArrayList<MediaClip>();
	/**
	 * The addedTime recorded after loading, passed to addClipToDatabase on each play-mode tap.
	 */
	private long lastLoadedDate = 0;
	/**
	 * sortKey and ascending persist between sorts so that choosing the same key again reverses the
	 * order.
	 */
	private String sortKey = "";
	private boolean ascending = true;
	/**
	 * Kept so that a return to this page can feed the new adapter without loading the folder
	 * again.
	 */
	private List<ImageDetailInfo> allImages;
	private List<ImageDetailInfo> selectedImages;
	
	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
		rootView = inflater.inflate(R.layout.album_fragment_folders_list, container, false);
		// Fills the @ViewInject fields from rootView; the grid fields stay null until this runs.
		x.view().inject(this, rootView);
		hiddenGridView.setVisibility(View.GONE);
		folderGridView.setVisibility(View.VISIBLE);
		if (handler == null){
			handler = new Handler();
		}
		
		// kept with the page, so that exitSelectMode clears what was chosen before a trip to page 8
		if (selectedImages == null) {
			selectedImages=new ArrayList<ImageDetailInfo>();
		}
		
		// A new adapter is made with each view, so onResume must give it the list again.
		adapter = new ImageDetailAdapter2(getActivity(),this);
		folderGridView.setAdapter(adapter);
		folderGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				View timeView = view.findViewById(R.id.timeView);
				
				// The item's data comes from the tag of its timeView child, not from position.
				ImageDetailInfo info=(ImageDetailInfo) timeView.getTag();
				// In a selection mode the tap toggles the item; otherwise it returns the file.
				if (selectMode) {
					// In play mode the item's clip goes in or out of the slideshow as in the
					// gallery's grid; an item whose clip cannot be added stays unselected.
					if (playMode && info.selectState == 1) {
						// A selected item's clip is removed by path before the toggle below sets
						// it back to unselected.
						mediaDatabase.deleteClipEqu(info.path);
					} else if (playMode && !FolderFragment.addClipToDatabase(mediaDatabase, clipsByPath, pendingClips, lastLoadedDate, info)) {
						return;
					}
					// 1 - state flips between 0 and 1.
					info.selectState = 1 - info.selectState;
					if (info.selectState == 1) {
						selectedImages.add(info);
					} else {
						selectedImages.remove(info);
					}
					adapter.notifyDataSetChanged();
					// The title shows the count, for example "3" after three taps.
					activity.getSupportActionBar().setTitle("" + selectedImages.size());
					// Rebuilding the menu makes the action items appear with the first selection
					// and vanish at zero, since onCreateOptionsMenu requires a non-empty
					// selection.
					activity.invalidateOptionsMenu();
					return;
				}
				Bundle data = new Bundle();
				data.putString("results", "Thanks Thanks");//存入返回数据
				
				Intent intent = new Intent();
				intent.putExtras(data);
				intent.setData(Uri.parse("file://"+info.path));
				activity.setResult(activity.RESULT_OK, intent);
				activity.finish();
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Expects a "folder" ImageInfo argument; without one, folder.folderPath throws a
		// NullPointerException.
		ImageInfo folder = getArguments().getParcelable("folder");
		if (currentFolder == null || !currentFolder.folderPath.equals(folder.folderPath)) {
			// A different folder resets all clip state and blanks the grid before the asynchronous
			// load, so the old folder's images and clips are not shown or reused.
			clipsByPath = null;
			mediaDatabase = null;
			pendingClips.clear();
			lastLoadedDate = 0;
			adapter.setImages(null);
			currentFolder = folder;
			AlbumImageManager.getInstance().loadFolderDetails(folder.folderPath, new ResultCallback() {
				
				@Override
				public void onResult(Object data1, Object data2) {
					allImages = (List<ImageDetailInfo>) data1;
					// the grid's clip database, as the gallery's grid builds it (on this worker)
					mediaDatabase = new MediaDatabase(EditorPathUtil.getWorkPath(3), VideoEditorApplication.getWorkspacePath());
					clipsByPath = FolderFragment.loadClipMap(currentFolder.folderPath);
					
					// The adapter is changed only on the main thread, so the result is posted
					// rather than applied on the worker.
					handler.post(new Runnable() {
						public void run() {
							adapter.setImages(allImages);
							// Records the time of the 120th image, or of the last one if there are
							// fewer. With 300 images this is index 119, with 50 it is index 49. An
							// empty or missing list records nothing.
							if (allImages != null && allImages.size() >= 120) {
								lastLoadedDate = allImages.get(119).addedTime;
							}else if (allImages != null && allImages.size() > 0) {
								lastLoadedDate = allImages.get(allImages.size() - 1).addedTime;
							}
						}
					});
				}
				
				@Override
				public void onEmpty() {
				}
			});
		}else {
			// The view and its adapter are made anew each time the page shows (after the
			// copy/move page too): the new adapter gets the loaded list.
			adapter.setImages(allImages);
		}
		
		activity.getSupportActionBar().setTitle(folder.name);
		
		// refreshState is read once and reset to 0. With 2 the still-selected images are dropped
		// from the grid's list, which works only because selectedImages survives the trip away and
		// exitSelectMode runs after this block; with 3 the grid redraws after 500 ms.
		if (AlbumState.refreshState == 1) {
			AlbumState.refreshState = 0;
		} else if (AlbumState.refreshState == 2) {
			adapter.images.removeAll(selectedImages);
			AlbumState.refreshState = 0;
		} else if (AlbumState.refreshState == 3) {
			new Handler().postDelayed(new Runnable(){
				public void run(){
					adapter.notifyDataSetChanged();
				}
			}, 500);
			AlbumState.refreshState = 0;
		}
		
		// Must stay last: it clears selectedImages, which refreshState 2 above still reads.
		exitSelectMode();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// A selection with items gets the menu for its mode, in the "1" form when all are
		// selected; selection mode with nothing chosen adds no items here; outside selection the
		// entrance menu is shown.
		if (selectMode && selectedImages.size() > 0) {
			if (!playSelecting && playMode) {
				inflater.inflate(allSelected?R.menu.album_menu_folder_list_select_play1:R.menu.album_menu_folder_list_select_play, menu);
			} else if (editMode) {
				inflater.inflate(allSelected?R.menu.album_menu_folder_list_select_edit1:R.menu.album_menu_folder_list_select_edit, menu);
			} else if (shareMode) {
				inflater.inflate(allSelected?R.menu.album_menu_folder_list_select_share1:R.menu.album_menu_folder_list_select_share, menu);
			} else {
				inflater.inflate(allSelected?R.menu.album_menu_folder_list_select1:R.menu.album_menu_folder_list_select, menu);
			}
		} else if (!selectMode) {
			inflater.inflate(R.menu.album_menu_folder_entrance, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_sort:
			handled = true;
			// The sort popup is anchored to the activity's menuView.
			showSortMenu(activity.findViewById(R.id.menuView));
			break;
		case R.id.play:
			MobclickAgent.onEvent(getActivity(),"Folders_click_play");
			// Play mode starts only with a loaded, non-empty folder outside selection mode; before
			// mediaDatabase exists the break leaves handled false and the item returns false.
			if (allImages != null && allImages.size() > 0 && !selectMode) {
				if (mediaDatabase == null){
					break;
				}
				selectMode = true;
				playSelecting = false;
				playMode = true;
				adapter.notifyDataSetChanged();
				
				activity.invalidateOptionsMenu();
				activity.setNavigationIcon(R.drawable.ic_cancel);
				Drawable d=activity.getResources().getDrawable(R.drawable.select_back);
				
				activity.getSupportActionBar().setBackgroundDrawable(d);
				activity.getSupportActionBar().setTitle(R.string.info_select_play);
			}
			handled = true;
			break;
		case R.id.action_share:
			selectMode = true;
			shareMode = true;
			adapter.notifyDataSetChanged();
			
			activity.invalidateOptionsMenu();
			activity.setNavigationIcon(R.drawable.ic_cancel);
			Drawable d=activity.getResources().getDrawable(R.drawable.select_back);
			activity.getSupportActionBar().setBackgroundDrawable(d);
			activity.getSupportActionBar().setTitle(R.string.info_select_files);
			handled = true;
			break;
		case R.id.action_edit:
			selectMode = true;
			editMode = true;
			adapter.notifyDataSetChanged();
			activity.invalidateOptionsMenu();
			activity.setNavigationIcon(R.drawable.ic_cancel);
			d=activity.getResources().getDrawable(R.drawable.select_back);
			activity.getSupportActionBar().setBackgroundDrawable(d);
			activity.getSupportActionBar().setTitle(R.string.info_select_files);
			handled = true;
			break;
		case R.id.action_move:{
			// Move, copy, delete and share all require at least one selected image and otherwise
			// show the same toast.
			if (selectedImages.size() == 0) {
				Toast.makeText(AlbumState.appContext, R.string.info_select2, Toast.LENGTH_SHORT).show();
				handled = true;
				break;
			}
			// From KitKat on, a folder whose path does not start with the external storage root is
			// refused for move with a toast; copy has no such check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				if (!currentFolder.folderPath.startsWith(rootPath)) {
					Toast.makeText(AlbumState.appContext, R.string.info_alert2, Toast.LENGTH_SHORT).show();
					handled = true;
					break;
				}
			}
			Bundle data = new Bundle();
			data.putString("type", "move");
			// The cast holds because onCreateView creates selectedImages as an ArrayList.
			data.putParcelableArrayList("images", (ArrayList<? extends Parcelable>) selectedImages);
			// fragment 8 is the copy/move helper
			activity.showFragment(8, data, true, 2);
			handled = true;
			break;}
		case R.id.action_copy:{
			if (selectedImages.size() == 0) {
				Toast.makeText(AlbumState.appContext, R.string.info_select2, Toast.LENGTH_SHORT).show();
				handled = true;
				break;
			}
			Bundle data = new Bundle();
			data.putString("type", "copy");
			data.putParcelableArrayList("images", (ArrayList<? extends Parcelable>) selectedImages);
			activity.showFragment(8, data, true, 2);
			handled = true;
			break;}
		case R.id.delete:
			if (selectedImages.size() == 0) {
				Toast.makeText(AlbumState.appContext, R.string.info_select2, Toast.LENGTH_SHORT).show();
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					final String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
					if (!currentFolder.folderPath.startsWith(rootPath)) {
						Toast.makeText(AlbumState.appContext, R.string.info_alert1, Toast.LENGTH_SHORT).show();
						handled = true;
						break;
					}
				}
				String format;
				// One image uses the singular text and more use the plural.
				if (selectedImages.size() > 1) {
					format = getResources().getString(R.string.info_delete3);
				} else {
					format = getResources().getString(R.string.info_delete4);
				}
				float fileSize = 0;
				for (ImageDetailInfo image : selectedImages) {
					// Sizes are summed in megabytes: two files of 1,572,864 bytes give 1.5 + 1.5 =
					// 3.0, shown as "3.0".
					fileSize += (image.size / 1024f / 1024f);
				}
				String content = String.format(format, selectedImages.size(), new DecimalFormat("##0.0").format(fileSize));
		
				
			// Files are deleted only when the user confirms in this dialog.
			DialogUtils.showConfirmDialog(	activity, "", content, getString(R.string.btn_delete), null, false, false, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The callback still reads selectedImages for the database removal, so
							// exitSelectMode must stay after those calls. The worker walks
							// selectedImages: as in the gallery, the progress dialog keeps taps,
							// which change the selection, off the grid until it is done.
							AlbumDbManager.getInstance().showProgress(activity);
							AlbumImageManager.getInstance().deleteImageFiles(activity, selectedImages, new ResultCallback() {
								
								@Override
								public void onResult(Object data1, Object data2) {
									AlbumDbManager.getInstance().dismissProgress(activity, null);
									AlbumDbManager.getInstance().deleteImageDetailsByPath(selectedImages);
									AlbumDbManager.getInstance().deleteImages(selectedImages,true,activity);
									exitSelectMode();
									AlbumState.folderFlag = 1;
								}
								
								@Override
								public void onEmpty() {
								}
							});
						}
					}, null, null, false);
			}
			handled = true;
			break;
		case R.id.share:{
			if (selectedImages.size() == 0) {
				Toast.makeText(AlbumState.appContext, R.string.info_select2, Toast.LENGTH_SHORT).show();
			} else {
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for (ImageDetailInfo image : selectedImages) {
						uris.add(Uri.fromFile(new File(image.path)));
					}
					
					Intent shareIntent = new Intent();
					shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
					shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					shareIntent.setType("image/*");
					startActivity(Intent.createChooser(shareIntent, activity.getText(R.string.share_to)));
			}
			handled = true;
			break;}
		case R.id.select_play:{
			MobclickAgent.onEvent(getActivity(),"Folders_play");
			// Needs a loaded folder, a built mediaDatabase and at least one selected image;
			// otherwise a toast explains.
			if ((allImages != null) &&(mediaDatabase != null)&& (selectedImages!=null) && selectedImages.size() > 0) {
				// Over 120 images, for example 150, the warning dialog appears and playback starts
				// only from its confirm button.
				if (selectedImages.size() > 120) {
					MobclickAgent.onEvent(getActivity(),"Flolders_tips_120");
					showOver120Dialog();
				} else if (allSelected) {
					fillClips(selectedImages,false);
				} else {
					// Without select all, the clips were already added tap by tap, so only
					// playback and the draft update remain.
					addPendingClips();
				}
			} else {
				ToastHelper.show(getString(R.string.info_select_play_uncheck));
			}
			handled = true;
			break;}
		case R.id.select_all:{
			// The selection is rebuilt from the whole grid; in play mode the clip list is emptied
			// because fillClips later rebuilds it from the full selection.
			selectedImages.clear();
			if (playMode){
				if ((mediaDatabase!=null) && (mediaDatabase.getClipArray() != null)) {
					mediaDatabase.getClipArray().clear();
			    }
			}
			
			// Every image in the adapter's list is marked and added, so the title shows the grid's
			// full count.
			for (ImageDetailInfo image : adapter.images) {
				image.selectState = 1;
				selectedImages.add(image);
				
				if(editMode){
					if ((mediaDatabase!=null) && (mediaDatabase.getClipArray() != null)) {
						mediaDatabase.getClipArray().clear();
					}
				}
			}
			adapter.notifyDataSetChanged();
			allSelected = true;
			activity.invalidateOptionsMenu();
			activity.getSupportActionBar().setTitle(""+selectedImages.size());
			handled = true;
			break;}
		case R.id.deselect_all:{
			// Clears the selection, the marks on every grid item and, in edit or play mode, the
			// clip list.
			selectedImages.clear();
			if (editMode) {
				if ((mediaDatabase!=null) && (mediaDatabase.getClipArray() != null)) {
					mediaDatabase.getClipArray().clear();
			    }
			}
			for (ImageDetailInfo image : adapter.images) {
				image.selectState = 0;
			}
			adapter.notifyDataSetChanged();
			allSelected = false;
			activity.invalidateOptionsMenu();
			activity.getSupportActionBar().setTitle(R.string.info_select_files);
			
			if (playMode){
				if ((mediaDatabase!=null) && (mediaDatabase.getClipArray() != null)) {
					mediaDatabase.getClipArray().clear();
			    }
			}
			handled = true;
			break;}
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	/**
	 * Only the confirm button carries a listener here; it takes the same path that select_play
	 * takes at 120 or fewer images.
	 */
	private void showOver120Dialog(){
		String title = getString(R.string.editor_text_dialog_title);
		String ok = getString(R.string.ok);
		String content = getString(R.string.folder_add_clip_memory_warn_tip);
		((Button) DialogUtils.showTipDialog(getActivity(), title, content, true, true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (allSelected) {
					fillClips(selectedImages,false);
				} else {
					addPendingClips();
				}
				
			}
		}, null, null, true).findViewById(R.id.bt_dialog_ok)).setText(ok);
	}
	
	/**
	 * On a worker it adds theme music, dismisses the progress dialog through handler and starts
	 * playback on mediaDatabase, then saves any pendingClips into the folder's draft.
	 */
	private void addPendingClips() {
		AlbumDbManager.getInstance().showProgress(getActivity());
		new Thread(new Runnable() {
			@Override
			public void run() {
				AlbumDbManager.getInstance().addThemeMusic(getActivity(), mediaDatabase, 60001, false);
				
				AlbumDbManager.getInstance().dismissProgress(getActivity(), handler);
				
				AlbumDbManager.getInstance().startMomentHighlight(getActivity(), mediaDatabase, AlbumState.source, false);
				
				if (pendingClips.size() > 0) {
					DraftBoxHandler draftBoxHandler = VideoEditorApplication.getInstance().getDraftBoxHandler();
					// The draft is looked up by the folder's image draft path; if it or its
					// database is missing nothing is saved, but pendingClips is still cleared.
					DraftBoxEntity projectInfo = draftBoxHandler.getDraft(draftBoxHandler.getDraftIndex(draftBoxHandler.getImageDraftPath(currentFolder.folderPath)));
					if (projectInfo != null && projectInfo.getMediaDatabase() != null) {
						ArrayList<MediaClip> clips = projectInfo.getMediaDatabase().getClipArray();
						for (MediaClip clip : pendingClips) {
							// Each clip goes to index 0, so pending [a, b] ends up as [b, a, ...].
							clips.add(0, clip); //add to first position
							if (clipsByPath != null) {
								clipsByPath.put(clip.md5Path, clip);
							}
						}
						
						// keep at most 120 clips by dropping the oldest ones
						for (int i=0;i<pendingClips.size() && clips.size() > 120;i++) {
							clips.remove(clips.size() - 1);
						}
						draftBoxHandler.saveDraft(projectInfo); //save to album indexed project
					}
					
					pendingClips.clear();
				}
			}
		}).start();
	}
	
	/**
	 * The null branch passes the field selectedImages, which both callers also pass as images.
	 */
	private void fillClips(final List<ImageDetailInfo> images,final boolean reverse) {
		if (clipsByPath == null) {
			AlbumDbManager.getInstance().openHighlightFromImages(getActivity(),handler,selectedImages,reverse,false);
		} else {
			AlbumDbManager.getInstance().showProgress(getActivity());
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The clip list is rebuilt from scratch from images, in order or reversed.
					mediaDatabase.getClipArray().clear();
					
					int index = 0;
					int size=images.size();
					for (int i=0;i<size;i++) {
						ImageDetailInfo image;
						if(reverse){
							// With reverse the list is walked backwards: with size 3, i=0
							// takes item 2.
							image = images.get(size-1-i);
						}else{
							image = images.get(i);
						}
						MediaClip clip = clipsByPath.get(image.md5Path);
						if (clip != null) {
							// index counts only clips actually placed, so they stay numbered
							// without gaps.
							clip.index = index;
							mediaDatabase.getClipArray().add(clip);
							index++;
						} else {
							try {
								// A return of 0 counts as added; any other return or an exception
								// skips the image without using an index.
								if (mediaDatabase.addClip(image.path, "image/video", true, false) == 0) {
									index++;
								}
							} catch (Exception e) {
								e.printStackTrace();
							} 
						}
					}
					
					// After the clips, music, the progress dismissal and playback start follow in
					// that order, as in addPendingClips.
					AlbumDbManager.getInstance().addThemeMusic(getActivity(), mediaDatabase, 60001, false);
					
					AlbumDbManager.getInstance().dismissProgress(getActivity(), handler);
					
					AlbumDbManager.getInstance().startMomentHighlight(getActivity(), mediaDatabase, AlbumState.source, false);
				}
			}).start();
		}
	}
	
	@Override
	public void exitSelectMode() {
		// Does nothing outside selection mode.
		if (selectMode) {
			// Marks are cleared on each item before the list is emptied, so the grid shows no
			// selection when it redraws.
			for (ImageDetailInfo item : selectedImages) {
				item.selectState = 0;
			}
			selectedImages.clear();
			if (playMode) {
				if ((mediaDatabase!=null) && (mediaDatabase.getClipArray() != null)) {
					mediaDatabase.getClipArray().clear();
			    }
			}
			selectMode = false;
			allSelected = false;
			editMode = false;
			shareMode = false;
			playSelecting = false;
			playMode = false;
			adapter.notifyDataSetChanged();
			activity.setNavigationIcon(R.drawable.ic_back);
			activity.invalidateOptionsMenu();
			// The action bar gets back its normal background, back icon and the folder's name.
			Drawable d=activity.getResources().getDrawable(R.drawable.menu_focus);
			activity.getSupportActionBar().setBackgroundDrawable(d);
			
			activity.getSupportActionBar().setTitle(currentFolder.name);
		}
	}
	
	public void showSortMenu(View v) {
		PopupMenu popup = new PopupMenu(activity, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.album_menu_folder_list_sort, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// An unmatched menu item sorts by name.
				String sort = "name";
				if (item.getItemId() == R.id.action_by_name) {
					sort = "name";
				} else if (item.getItemId() == R.id.action_by_date) {
					sort = "date";
				} else if (item.getItemId() == R.id.action_by_size) {
					sort = "size";
				}
				
				sortBy(sort);
				
				return false;
			}
		});;
		popup.show();
	}
	
	public void sortBy(final String key) {
		// Sorts the adapter's list in place.
		List<ImageDetailInfo> images = adapter.images;
		// A new key starts ascending; the same key again uses the flipped direction: date twice
		// gives old to new, then new to old.
		if (!sortKey.equals(key)) {
			ascending = true;
		}
		
		Collections.sort(images, new Comparator() {
			
			@Override
			public int compare(Object lhs, Object rhs) {
				ImageDetailInfo img1 = (ImageDetailInfo) lhs;
				ImageDetailInfo img2 = (ImageDetailInfo) rhs;
				
				int r = 0;
				if ("name".equals(key) && ascending) {
					r = img1.path.compareTo(img2.path);
				} else if ("name".equals(key) && !ascending) {
					r = img2.path.compareTo(img1.path);
				} else if ("date".equals(key) && !ascending) {
					// Wrapping modifiedTime in Date compares the same as comparing the longs.
					r = new Date(img2.modifiedTime).compareTo(new Date(img1.modifiedTime));
				} else if ("date".equals(key) && ascending) {
					r = new Date(img1.modifiedTime).compareTo(new Date(img2.modifiedTime));
				} else if ("size".equals(key) && ascending) {
					// In the ascending pass, size puts larger files first.
					r = Long.compare(img2.size, img1.size);
				} else {
					r = Long.compare(img1.size, img2.size);
				}
				
				return r;
			}
		});
		
		sortKey = key;
		// Flips the direction for the next sort with the same key.
		ascending ^= true;
		
		for (ImageDetailInfo ii : images) {
			// Each image's modified time is printed to standard output on every sort.
			System.out.println("t_"+AlbumFileUtil.formatDate(ii.modifiedTime, "yyyy:MM:dd HH:mm:ss"));
		}
		
		adapter.notifyDataSetChanged();
	}
}
