package com.obsavel.album.folder;

/**
 * Size-bounded cache of the page holders (PageCache, FragmentCache), one entry per page key.
 */
class LruCache<K, V> extends android.support.v4.util.LruCache<K, V> {

	LruCache(int maxSize) {
		super(maxSize);
	}
}
