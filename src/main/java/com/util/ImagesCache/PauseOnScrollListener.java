package com.util.ImagesCache;

import android.widget.AbsListView;

/**
 * Pauses the ImageLoader while a list scrolls (pauseOnScroll) or flings (pauseOnFling) and
 * resumes it when the list comes to rest; every event is passed on to the given listener too.
 */
public class PauseOnScrollListener implements AbsListView.OnScrollListener {

	private final ImageLoader imageLoader;
	private final boolean pauseOnScroll;
	private final boolean pauseOnFling;
	private final AbsListView.OnScrollListener externalListener;

	public PauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll,
			boolean pauseOnFling, AbsListView.OnScrollListener customListener) {
		this.imageLoader = imageLoader;
		this.pauseOnScroll = pauseOnScroll;
		this.pauseOnFling = pauseOnFling;
		this.externalListener = customListener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case SCROLL_STATE_IDLE:
			imageLoader.resume();
			break;
		case SCROLL_STATE_TOUCH_SCROLL:
			if (pauseOnScroll)
				imageLoader.pause();
			break;
		case SCROLL_STATE_FLING:
			if (pauseOnFling)
				imageLoader.pause();
			break;
		}
		if (externalListener != null)
			externalListener.onScrollStateChanged(view, scrollState);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (externalListener != null)
			externalListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
}
