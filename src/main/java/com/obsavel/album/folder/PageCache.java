package com.obsavel.album.folder;

import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;

/**
 * Process-wide holder of page objects keyed by page number as a string, each behind a
 * SoftReference so the garbage collector can reclaim pages under memory pressure. Pages 1 and 7
 * are the picker's own (ImageSelectionState); page 8 is the gallery's folder chooser.
 */
public class PageCache {
	private LruCache<String, SoftReference<Fragment>> cache;

	private PageCache() {
		cache = new LruCache<>(5);
	}

	private static PageCache instance;

	public static PageCache getInstance() {
		if (instance == null) {
			instance = new PageCache();
		}
		return instance;
	}

	/**
	 * 加载页面内容，从SoftReference中取 如果为空重新生成 并且缓存新的softReference
	 */
	public Fragment loadPage(int page) {
		Fragment cachePage = null;
		Fragment cachedPage = null;
		SoftReference<Fragment> ref = cache.get(page + "");
		if (ref != null && ref.get() != null) {
			cachedPage = ref.get();
			// A page whose host activity is finishing is dropped and rebuilt rather than reused.
			if (cachedPage != null && cachedPage.getActivity() != null && cachedPage.getActivity().isFinishing()) {
				// 如果宿主Activity已经不存在
				cache.remove(page + "");
				cachedPage = null;
			}
		}
		try {
			switch (page / 10) {
			case 0:
				switch (page) {
				case 1:
					cachePage = cachedPage == null ? new PhotoPage() : cachedPage;
					break;
				case 7:
					cachePage = cachedPage == null ? new FolderListFragment2() : cachedPage;
					break;
				case 8:
					cachePage = cachedPage == null ? new FolderHelperFragment() : cachedPage;
					break;
				}
				break;
			}
			// Only newly built pages are stored; a reused page keeps its existing entry. A page id
			// without a case gives null.
			if (cachedPage == null && cachePage != null) {
				ref = new SoftReference<>(cachePage);
				cache.put(page + "", ref);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
			cache.evictAll();
			System.gc();
		}
		if (cachePage instanceof ImageSelectionState) {
			((ImageSelectionState) cachePage).page = page;
		}
		return cachePage;
	}

	public void clear() {
		cache.evictAll();
	}
}
