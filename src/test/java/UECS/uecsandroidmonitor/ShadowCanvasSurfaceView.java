/*
 * Replaces SurfaceView's holder in Robolectric tests with one whose canvases are bitmap-backed
 * Frames that record drawn text and accumulated scale. The drawing thread posts frames through
 * unlockCanvasAndPost while the test thread waits in frame(n). Both methods synchronize on the
 * holder, and notifyAll wakes the waiter.
 */
package UECS.uecsandroidmonitor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Does the host's part for SurfaceView in tests: its holder hands out a Canvas over a Bitmap and
 * keeps each posted frame's texts and scale.
 */
@Implements(SurfaceView.class)
public class ShadowCanvasSurfaceView extends ShadowSurfaceView {

	/**
	 * There is one holder per shadowed view, so every getHolder call returns the same list of
	 * posted frames.
	 */
	final FrameHolder holder = new FrameHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	static class Frame extends Canvas {
		final List<String> texts = new ArrayList<String>();
		float scale = 1;

		Frame() {
			// The bitmap gives drawText and scale a real target; its size does not change what is
			// recorded.
			super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			super.drawText(text, x, y, paint);
		}

		@Override
		public void scale(float sx, float sy) {
			// The scale is multiplied rather than stored, so repeated calls show as their product,
			// and only sx is kept.
			scale *= sx;
			super.scale(sx, sy);
		}
	}

	static class FrameHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		private final List<Frame> posted = new ArrayList<Frame>();

		@Override
		public Canvas lockCanvas() {
			// Each lock returns a new Frame, so every posted frame keeps its own texts.
			return new Frame();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			posted.add((Frame) canvas);
			notifyAll();
		}

		/** Waits up to 10 s for the n-th posted frame (from 1). */
		synchronized Frame frame(int n) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (posted.size() < n && System.currentTimeMillis() < end) {
				// wait releases the lock so posts can go on; the loop rechecks the count and the
				// deadline after each wake.
				wait(100);
			}
			if (posted.size() < n) {
				throw new AssertionError("frame " + n + " was not posted");
			}
			return posted.get(n - 1);
		}
	}
}
