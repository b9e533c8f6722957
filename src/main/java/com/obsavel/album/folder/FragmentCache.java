/*
 * Keeps up to five page fragments in a process-wide LruCache keyed by the page id as a string,
 * each behind a SoftReference so memory pressure can clear it. getFragment reuses a live cached
 * fragment whose activity is not finishing, or builds the page for that id and caches it.
 */
package com.obsavel.album.folder;

import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;

public class FragmentCache {
	/**
	 * Created on the first getInstance call.
	 */
	private static FragmentCache instance = null;
	
	/**
	 * The default LruCache sizing counts each entry as 1, so this holds five pages.
	 */
	private LruCache<String, SoftReference<BaseFragment>> cache = new LruCache<String, SoftReference<BaseFragment>>(5);
	
	private FragmentCache() {}
	
	public static FragmentCache getInstance() {
		if (FragmentCache.instance == null) {
			FragmentCache.instance = new FragmentCache();
		}
		return FragmentCache.instance;
	}
	
	public BaseFragment getFragment(int fragmentId) {
		BaseFragment fragment = null;
		SoftReference<BaseFragment> ref = cache.get(fragmentId+"");
		// A cleared reference counts as absent; the new fragment's put then replaces the stale
		// entry.
		if (ref != null && ref.get() != null) {
			fragment = ref.get();
			// A fragment whose activity is finishing is dropped so that a new one is built.
			if (fragment != null && fragment.getActivity() != null && fragment.getActivity().isFinishing()) {
				cache.remove(fragmentId+"");
				fragment = null;
			}
		}
		// a fragment still held by the cache is reused and not stored again
		boolean cached = fragment != null;
		
		try {
			// The id is split by tens: 1 to 9 are matched in the first group and 10 in the second,
			// since 10 / 10 = 1.
			switch (fragmentId/10) {
			case 0:
				switch (fragmentId) {
				case 1:
					if (fragment == null) {
						fragment = new FolderListFragment();
					}
					break;
				case 2:
					if (fragment == null) {
						fragment = new SecondPageFragment();
					}
					break;
				case 7:
					if (fragment == null) {
						fragment = new FolderFragment();
					}
					break;
				case 9:
					if (fragment == null) {
						fragment = new ImageDetailFragment();
					}
					break;
				case 8:
					if (fragment == null) {
						fragment = new FolderHelperFragment();
					}
					break;
				case 3:
					if (fragment == null) {
						fragment = new FavouriteFragment();
					}
					break;
				case 4:
					if (fragment == null) {
						fragment = new SettingsFragment();
					}
					break;
				case 5:
					if (fragment == null) {
						fragment = new FifthPageFragment();
					}
					break;
				case 6:
					if (fragment == null) {
						fragment = new SixthPageFragment(); 
					}
					break;
				}
				break;
			case 1:
				switch (fragmentId) {
				case 10:
					if (fragment == null) {
						fragment = new MomentListFragment();
					}
					break;
				}
				break;
			}
			
			if (!cached && fragment != null){
				ref = new SoftReference<BaseFragment>(fragment);
				cache.put(fragmentId+"", ref);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			this.cache.evictAll();
			System.gc();
		}
		// The id is stamped on every call, cached fragments included; an unknown id gives null.
		if (fragment != null) {
			fragment.fragmentId = fragmentId;
		}
		return fragment;
	}
	
	public void clearCache(){
		// Empties the cache, so later calls build new fragments.
		this.cache.evictAll();
	}
}
