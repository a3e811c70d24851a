package com.util.ImagesCache;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory image cache keyed by the loader's url. The bitmaps together stay under a quarter of
 * the heap; past that the least recently used entries are dropped.
 */
public class MemoryCache {

	private final Map<String, BitMapString> cache = Collections
			.synchronizedMap(new LinkedHashMap<String, BitMapString>(10, 1.5f, true));
	private long size = 0;
	private final long limit = Runtime.getRuntime().maxMemory() / 4;

	public BitMapString get(String id) {
		return cache.get(id);
	}

	public void put(String id, BitMapString bitMapString) {
		synchronized (cache) {
			BitMapString old = cache.put(id, bitMapString);
			if (old != null)
				size -= getSizeInBytes(old);
			size += getSizeInBytes(bitMapString);
			checkSize();
		}
	}

	private void checkSize() {
		if (size <= limit)
			return;
		Iterator<Map.Entry<String, BitMapString>> iter = cache.entrySet().iterator();
		while (iter.hasNext() && size > limit) {
			Map.Entry<String, BitMapString> entry = iter.next();
			size -= getSizeInBytes(entry.getValue());
			iter.remove();
		}
	}

	public void clear() {
		synchronized (cache) {
			cache.clear();
			size = 0;
		}
	}

	private long getSizeInBytes(BitMapString bitMapString) {
		if (bitMapString == null)
			return 0;
		Bitmap bitmap = bitMapString.getBitmap();
		if (bitmap == null)
			return 0;
		return (long) bitmap.getRowBytes() * bitmap.getHeight();
	}
}
