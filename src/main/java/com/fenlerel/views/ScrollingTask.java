/*
 * Runs a fling by pairing an OverScroller with a Handler. fling seeds the scroller with the
 * target's current position and bounds. run is reposted every 16 ms and copies each computed
 * position to the target until the scroller reports it is done, while stop cancels the pending
 * post and halts the scroller.
 */
package com.fenlerel.views;

import android.content.Context;
import android.os.Handler;
import android.widget.OverScroller;

/**
 * Flings a Scrollable: moves it on, a step each frame time, where an OverScroller puts it within
 * its range, until the fling runs out or stop() is called. Runs on the thread that made it.
 */
public class ScrollingTask implements Runnable {

	public interface Scrollable {
		int getMinX();

		int getMinY();

		int getMaxX();

		int getMaxY();

		int getCurrX();

		int getCurrY();

		void scrollTo(int x, int y);
	}

	private static final int FRAME_MS = 16;
	private Handler handler = new Handler();
	private OverScroller scroller;
	private Scrollable target;

	public ScrollingTask(Context context) {
		scroller = new OverScroller(context);
	}

	/**
	 * Velocities in pixels per second of the finger: a positive one (finger moving right or
	 * down) takes the content offset back toward its minimum.
	 */
	public void fling(Scrollable scrollable, int vx, int vy) {
		// Stopping first removes any earlier post, so each task keeps at most one run chain
		// queued.
		stop();
		target = scrollable;
		scroller.fling(scrollable.getCurrX(), scrollable.getCurrY(), -vx, -vy,
				scrollable.getMinX(), scrollable.getMaxX(), scrollable.getMinY(),
				scrollable.getMaxY());
		handler.postDelayed(this, FRAME_MS);
	}

	public void stop() {
		if (target != null) {
			handler.removeCallbacks(this);
			scroller.forceFinished(true);
			target = null;
		}
	}

	@Override
	public void run() {
		if (scroller.computeScrollOffset()) {
			target.scrollTo(scroller.getCurrX(), scroller.getCurrY());
			handler.postDelayed(this, FRAME_MS);
		} else {
			// Clearing target makes a later stop a no-op once the fling has ended by itself.
			target = null;
		}
	}
}
