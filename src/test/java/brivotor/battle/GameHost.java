/*
 * Each test builds its own host. The constructor resets the story state, launches the activity and
 * puts a BitmapHolder in place of the view's private holder, so every frame lands in screen. start
 * and stop bracket the render loop through the view's surface callbacks. press and tap feed
 * synthetic touches. waitFor idles the main looper while polling, and that is how posted dialogs
 * and toasts get to run.
 */
package brivotor.battle;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the Android host for the game: launches GameMidlet, gives GameView2 a surface that draws
 * into a bitmap (Robolectric's own gives no canvas), starts the render thread through
 * surfaceCreated and delivers touches in display pixels. Robolectric's MediaPlayer opens only
 * the sources it is told of: every one is told of, so the raw sounds play as on a device.
 */
final class GameHost {
	final Bitmap screen = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	final GameMidlet midlet;
	final GameView2 view;

	GameHost() throws Exception {
		// a new process starts with the story; statics outlive a test in Robolectric's sandbox
		GameView2.screenState = 101;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		midlet = Robolectric.buildActivity(GameMidlet.class).setup().get();
		view = GameView2.currentView;
		// The field is private, so reflection swaps it. This must happen after setup(), which
		// creates the view, and before start(), which begins drawing.
		Field holder = GameView2.class.getDeclaredField("surfaceHolder");
		holder.setAccessible(true);
		holder.set(view, new BitmapHolder(screen));
	}

	void start() {
		view.surfaceCreated((SurfaceHolder) null);
	}

	void stop() throws InterruptedException {
		view.surfaceDestroyed(null);
		// The 100 ms sleep gives the render thread time to leave its loop before the caller reads
		// state or restarts it.
		Thread.sleep(100);
	}

	void tap(int x, int y) {
		press(MotionEvent.ACTION_DOWN, x, y);
		press(MotionEvent.ACTION_UP, x, y);
	}

	void press(int action, int x, int y) {
		// Down and up carry the same timestamp and metaState 0. The coordinates are used as given,
		// so they are raw pixels of the 800x480 display.
		long t = System.currentTimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** From the story through the menu, the chapter map and the stage grid into stage 1. */
	void enterBattle() throws InterruptedException {
		start();
		tap(760, 20);
		tap(700, 257);
		waitFor(() -> GameView2.screenState == 23, 3);
		tap(110, 300);
		waitFor(() -> GameView.screenId == 9, 3);
		tap(130, 150);
		tap(130, 150);
		waitFor(() -> GameView2.screenState == 7, 8);
	}

	/** Waits for the render thread to reach a condition, running the main looper meanwhile. */
	boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		// seconds is widened to long before multiplying. A condition that comes true during the
		// final sleep still counts, because of the last check after the loop.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}

	private static final class BitmapHolder implements SurfaceHolder {
		private final Canvas canvas;
		private final Bitmap bitmap;

		BitmapHolder(Bitmap bitmap) {
			this.bitmap = bitmap;
			this.canvas = new Canvas(bitmap);
		}

		/**
		 * Both lock methods return the same Canvas over screen. Each frame draws over the previous
		 * one, so the bitmap always holds the latest frame.
		 */
		public Canvas lockCanvas() {
			return canvas;
		}

		public Canvas lockCanvas(Rect dirty) {
			return canvas;
		}

		/**
		 * Nothing needs posting, because the drawing is already in the bitmap.
		 */
		public void unlockCanvasAndPost(Canvas c) {
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		public Surface getSurface() {
			return null;
		}

		public boolean isCreating() {
			return false;
		}

		public void addCallback(Callback callback) {
		}

		public void removeCallback(Callback callback) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setType(int type) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}
	}
}
