/*
 * Robolectric tests drive MainActivity through its real lifecycle, then feed its game view fake
 * surface callbacks, accelerometer readings and touches, and read its private state by reflection.
 * Each test gets a fresh activity from start; createSurface replays the view's surface callbacks,
 * after which its render and physics threads run, and stop replays the destroy callbacks only if a
 * surface is still up. The threads read the Robolectric clock, so tick advances it 17 ms and polls
 * until the physics thread has stored that time in mTimer, which lets animation checks step by
 * step. Every wait is bounded, so a stuck thread fails a test instead of hanging it.
 */
package com.valnovia.nekonekodance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View.MeasureSpec;
import android.view.Window;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private FakeSurfaceHolder holder;
	private ShadowSensorManager sensors;
	private Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * True from createSurface until destroySurface begins, so stop never replays surfaceDestroyed
	 * for a test that had no surface or already tore it down.
	 */
	private boolean surfaceUp;

	@Before
	public void start() {
		// The accelerometer is added before the activity is set up, so it is already present
		// whenever the activity asks the sensor manager for one.
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		sensors.addSensor(accelerometer);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The fake holder on which the view registered its callbacks; createSurface and
		// destroySurface call those callbacks directly.
		holder = shadowOf(activity.MYGAMEVIEW).getFakeSurfaceHolder();
	}

	@After
	public void stop() throws InterruptedException {
		if (surfaceUp) {
			destroySurface();
		}
	}

	@Test
	public void startFillsThePortraitScreenWithACentredGridOfIdleCats() throws Exception {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		int width = activity.mviewwidth;
		int height = activity.mviewheight;
		Bitmap splash = (Bitmap) field(activity, "splashBG");
		assertEquals(width, splash.getWidth());
		assertEquals(height, splash.getHeight());
		// Cells are 107 px square: a 320 px wide view gives 320 / 107 = 2 columns and a left
		// margin of (320 - 214) / 2 = 53.
		assertEquals(width / 107, activity.catcols);
		assertEquals(height / 107, activity.catrows);
		List<Object> cats = cats();
		assertEquals(activity.catcols * activity.catrows, cats.size());
		int left = (width - activity.catcols * 107) / 2;
		int top = (height - activity.catrows * 107) / 2;
		Object last = cats.get(cats.size() - 1);
		assertEquals(left, field(cats.get(0), "mXPos"));
		assertEquals(top, field(cats.get(0), "mYPos"));
		assertEquals(left + (activity.catcols - 1) * 107, field(last, "mXPos"));
		assertEquals(top + (activity.catrows - 1) * 107, field(last, "mYPos"));
		assertTrue(allCats(0));
		// A layout pass at an unchanged size must keep the same splash bitmap and the same number
		// of cats.
		activity.MYGAMEVIEW.requestLayout(); // a second layout pass at the same size
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(splash, field(activity, "splashBG"));
		assertEquals(cats.size(), cats().size());
		// Measuring one cell narrower rebuilds the grid with exactly one column fewer, since
		// (width - 107) / 107 equals width / 107 - 1.
		activity.MYGAMEVIEW.measure(MeasureSpec.makeMeasureSpec(width - 107, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		assertEquals((width - 107) / 107 * activity.catrows, cats().size());
	}

	@Test
	public void splashHoldsThreeSecondsOverTheCatsThenFadesOut() throws Exception {
		List<Canvas> screens = new ArrayList<Canvas>();
		Field screenHolder = MainActivity.GameThread.class.getDeclaredField("mySurfaceHolder");
		screenHolder.setAccessible(true);
		// Swaps the render thread's holder so each frame draws into a new bitmap-backed Canvas the
		// test keeps; the list is locked because the render thread adds to it while the test reads
		// it.
		screenHolder.set(field(activity.MYGAMEVIEW, "myGameThread"), new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				Canvas screen = new Canvas(Bitmap.createBitmap(activity.mviewwidth, activity.mviewheight, Bitmap.Config.ARGB_8888));
				synchronized (screens) {
					screens.add(screen);
				}
				return screen;
			}
		});
		createSurface();
		waitFor(() -> screens.size() > 3);
		assertEquals(true, field(activity, "splashHolding"));
		assertEquals(255, activity.splashPaint.getAlpha());
		Canvas screen;
		synchronized (screens) {
			screen = screens.get(1);
		}
		// One oval paint per cat in a frame drawn during the hold.
		assertEquals(cats().size(), shadowOf(screen).getOvalPaintHistoryCount());
		String drawn = shadowOf(screen).getDescription();
		// The description lists draw calls in order, so the splash entry after the last "taken
		// from" entry shows the splash was drawn after the cats.
		assertTrue(drawn.lastIndexOf("drawable/splash") > drawn.lastIndexOf("taken from")); // over the cats
		// 3001 ms passes the three-second hold; the fade then advances one step per tick until
		// splashDone, and the final alpha is checked exactly.
		ShadowSystemClock.advanceBy(Duration.ofMillis(3001));
		waitFor(() -> !(Boolean) field(activity, "splashHolding"));
		tickUntil(() -> (Boolean) field(activity, "splashDone"));
		assertEquals(7, activity.splashPaint.getAlpha());
	}

	@Test
	public void shakeOverTheThresholdMakesEveryIdleCatJumpThenIdle() throws Exception {
		createSurface();
		waitFor(() -> !sensors.getListeners().isEmpty());
		MainActivity.PhysicsThread physics = (MainActivity.PhysicsThread) field(activity.MYGAMEVIEW, "myPhysicsThread");
		// Neither a zero reading nor a 0.5 change sets isShake or moves a cat; only the reading of
		// 100 does.
		shake(0, 0, 0);
		shake(0, 0, 0.5f);
		assertFalse(physics.isShake);
		assertTrue(allCats(0));
		shake(0, 0, 100);
		waitFor(() -> allCats(1));
		// 1070 is the width of the jump sheet, which bounds every cat's srcRect until all are idle
		// again.
		tickUntilIdle(1070);
	}

	@Test
	public void tapMakesTheCatInThatCellAloneDance() throws Exception {
		createSurface();
		// A tap at the corner leaves isFingered set through two ticks and changes no cat; a tap 53
		// px into the last cell is then consumed, clearing isFingered and putting only that cat in
		// mode 2.
		tap(0, 0);
		tick();
		tick();
		assertTrue(activity.isFingered);
		assertTrue(allCats(0));
		List<Object> cats = cats();
		Object tapped = cats.get(cats.size() - 1);
		tap((Integer) field(tapped, "mXPos") + 53, (Integer) field(tapped, "mYPos") + 53);
		waitFor(() -> !activity.isFingered);
		for (Object cat : cats) {
			assertEquals(cat == tapped ? 2 : 0, field(cat, "catmode"));
		}
		// 3210 bounds the dance sheet the same way.
		tickUntilIdle(3210);
	}

	@Test
	public void leavingFinishesTheActivityStopsBothThreadsAndDropsTheSensorListener() throws Exception {
		createSurface();
		waitFor(() -> !sensors.getListeners().isEmpty());
		Thread render = (Thread) field(activity.MYGAMEVIEW, "myGameThread");
		Thread physics = (Thread) field(activity.MYGAMEVIEW, "myPhysicsThread");
		// Pausing alone must already finish the activity.
		controller.pause();
		assertTrue(activity.isFinishing());
		destroySurface();
		assertFalse(render.isAlive());
		assertFalse(physics.isAlive());
		assertTrue(sensors.getListeners().isEmpty());
	}

	private void createSurface() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		surfaceUp = true;
	}

	/** surfaceDestroyed waits for the threads to end: wait for it on another thread, within a deadline. */
	private void destroySurface() throws InterruptedException {
		// Cleared first so stop does not repeat this if the assertion below fails.
		surfaceUp = false;
		Thread destroying = new Thread(() -> {
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceDestroyed(holder);
			}
		});
		destroying.start();
		destroying.join(10000);
		assertFalse("surfaceDestroyed has not returned", destroying.isAlive());
	}

	/** Sends an accelerometer reading, more than the 100 ms that the activity waits after the last. */
	private void shake(float x, float y, float z) throws InterruptedException {
		Thread.sleep(150);
		// The timestamp comes from the Robolectric clock, the same clock the activity reads.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { x, y, z }).setTimestamp(SystemClock.uptimeMillis()).build());
	}

	private void tap(float x, float y) {
		// Down and event times are 0 and the meta state is 0; only the position matters here.
		activity.MYGAMEVIEW.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private boolean allCats(int catmode) {
		for (Object cat : cats()) {
			// catmode is boxed, so it is compared with equals rather than ==.
			if (!Integer.valueOf(catmode).equals(field(cat, "catmode"))) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private List<Object> cats() {
		// Copies into a new list so callers iterate a snapshot of the activity's collection.
		return new ArrayList<Object>((Collection<Object>) field(activity, "cats"));
	}

	/** Moves the clock one animation tick on and waits until the physics thread has seen it. */
	private void tick() throws InterruptedException {
		ShadowSystemClock.advanceBy(Duration.ofMillis(17));
		long now = SystemClock.uptimeMillis();
		// The physics thread has caught up once mTimer holds exactly the advanced uptime.
		waitFor(() -> activity.mTimer == now);
	}

	private void tickUntil(BooleanSupplier condition) throws InterruptedException {
		for (int ticks = 0; !condition.getAsBoolean(); ticks++) {
			// Caps the loop at 1000 ticks, about 17 simulated seconds.
			assertTrue("not reached in 1000 ticks", ticks < 1000);
			tick();
		}
	}

	/** Ticks until every cat is idle again; no cat's frame may run past the end of its sheet. */
	private void tickUntilIdle(int sheetWidth) throws InterruptedException {
		tickUntil(() -> {
			for (Object cat : cats()) {
				assertTrue(((Rect) field(cat, "srcRect")).right <= sheetWidth);
			}
			return allCats(0);
		});
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// A 10 s wall-clock deadline, polled every millisecond.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("not reached in time");
			}
			Thread.sleep(1);
		}
	}

	/** Reads a private field of the activity or one of its inner classes. */
	private static Object field(Object owner, String name) {
		try {
			// getDeclaredField only searches the runtime class itself, not its superclasses, so
			// the field must be declared there.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			// A missing or renamed field fails the test rather than being skipped.
			throw new AssertionError(e);
		}
	}
}
