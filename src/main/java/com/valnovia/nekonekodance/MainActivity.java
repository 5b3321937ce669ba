/*
 * Shows a portrait grid of animated cat sprites that jump when the phone is shaken and dance when
 * tapped, under a splash image that fades out after a delay. onMeasure sizes the grid and fills a
 * shared concurrent queue with one CatSpriteClass per cell. A PhysicsThread loads the sprite
 * sheets, reads accelerometer and touch flags, advances each cat's frame and rectangles, and fades
 * the splash. A GameThread repeatedly locks the surface and calls onDraw, which paints from that
 * same shared state; both threads start in surfaceCreated and are stopped and joined in
 * surfaceDestroyed.
 */
package com.valnovia.nekonekodance;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MainActivity extends Activity {
	// Constants
	static final int c240w = 107;
	/**
	 * Together with c240w, the pixel size of one grid cell and of one sprite frame; frame n is
	 * read from x = n * 107 to n * 107 + 107 of a sheet.
	 */
	static final int c240h = 107;
	static final int c96w = 43;
	static final int c96h = 43;
	static final int catFPS = 60; // 16ms FPS
	/**
	 * Ticks a dance lasts, loaded into framesleft on a tap; 155 ticks cycle the 30-frame dance
	 * sheet about five times.
	 */
	static final int cdframetime = 155;
	/**
	 * Ticks a shake jump lasts; 143 ticks over 10 frames leave the frame index at 143 mod 10 = 3
	 * before the cat returns to idle.
	 */
	static final int cjframetime = 143;
	static final int cdframes = 30;
	static final int cjframes = 10;
	/**
	 * Milliseconds the splash stays fully opaque, counted from splashTimer set in the GameView
	 * constructor.
	 */
	private static final int splashDelay = 3000;
	public static final boolean isDebug = false;

	private boolean splashDone = false; // once splash fades out, this is set to true
	/**
	 * Cleared by onDraw once splashDelay has passed; the physics thread starts lowering the splash
	 * alpha only after that.
	 */
	private boolean splashHolding = true;
	/**
	 * Rebuilt on the UI thread and iterated by both worker threads; ConcurrentLinkedQueue
	 * iterators do not throw ConcurrentModificationException when the queue changes mid-loop.
	 */
	private ConcurrentLinkedQueue<CatSpriteClass> cats = new ConcurrentLinkedQueue<CatSpriteClass>();
	// Variables
	GameView MYGAMEVIEW;
	// Rects, paints and bitmaps
	Rect srcRect = new Rect(0, 0, 0, 0); // Src rect for drawing
	Rect destRect = new Rect(0, 0, 0, 0); // Destination rect for drawing
	RectF catShadow = new RectF(0, 0, 0, 0);
	// Debugging
	long lastsecond = 0;
	String myFPS = new String();
	/**
	 * Last touch point, written on the UI thread and read by the physics thread together with
	 * isFingered.
	 */
	int fingerX;
	int fingerY = 0;
	int catcols;
	int catrows;
	/**
	 * Last measured view size; onMeasure compares against it to skip rebuilding the grid.
	 */
	volatile int mviewwidth;
	volatile int mviewheight;
	long mTimer;
	long splashTimer;
	/**
	 * Set by every touch and cleared only when the touch lands on a cat, so a touch that misses
	 * every cat stays pending.
	 */
	boolean isFingered = false;
	Paint myPaint = new Paint();
	Paint shadowPaint = new Paint();
	Paint splashPaint = new Paint();
	private Bitmap cj96;
	private Bitmap cd96;
	private Bitmap cj240;
	private Bitmap cd240;
	private Bitmap splashBG;

	/**
	 * Rebuilds a cat's destination, source and shadow rectangles from its position and frame. For
	 * a cat at (10,20) on frame 3: dest (10,20)-(117,127), src x 321-428, shadow
	 * (42,112)-(105,117). The src top stays at 0 from construction.
	 */
	public void updateRects(CatSpriteClass mCat) {
		mCat.destRect.left = mCat.mXPos;
		mCat.destRect.top = mCat.mYPos;
		mCat.destRect.bottom = mCat.mYPos + c240h;
		mCat.destRect.right = mCat.mXPos + c240w;
		mCat.srcRect.left = mCat.mCurrentFrame * c240w;
		mCat.srcRect.right = mCat.srcRect.left + c240w;
		mCat.srcRect.bottom = c240h;
		mCat.shadowRect.left = mCat.mXPos + 32;
		mCat.shadowRect.top = mCat.mYPos + 92;
		mCat.shadowRect.bottom = mCat.mYPos + c240h - 10;
		mCat.shadowRect.right = mCat.mXPos + c240w - 12;
	}

	class CatSpriteClass {
		private int catmode = 0; // 0=idle 1=shaken 2=tapped
		/**
		 * Counts down once per animation tick; when it reaches 0, the next tick returns the cat to
		 * idle.
		 */
		private int framesleft = 30; // determines if the animation is done
		private Rect srcRect = new Rect(0, 0, 0, 0);
		private Rect destRect = new Rect(0, 0, 0, 0);
		private RectF shadowRect = new RectF(0, 0, 0, 0);
		private int mXPos = 0;
		private int mYPos = 0;
		private int mCurrentFrame = 0; // on frame of a sprite animation
		private int mNoOfFrames; // the number of frames in the sprite sheet
		private boolean isBigCat = false; // res is 240x240 or 96x96

		public CatSpriteClass() {
			this.catmode = 0;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // NO TITLE
		MYGAMEVIEW = new GameView(this);
		setContentView(MYGAMEVIEW);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The activity ends when it leaves the foreground, so a return gets a new GameView with
		// new threads, each started once in surfaceCreated.
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// Main Class
	class GameView extends SurfaceView implements SurfaceHolder.Callback {
		private GameThread myGameThread;
		private PhysicsThread myPhysicsThread;

		/**
		 * Takes the given sizes exactly and lays out as many whole cells as fit, centred. For
		 * 480x800: 4 columns (428 px, left margin 26) and 7 rows (749 px, top margin 25), which
		 * gives 28 cats.
		 */
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			// Layout often measures more than once: the splash and the grid are built again only
			// when the size changes.
			if ((widthSize == mviewwidth) && (heightSize == mviewheight)) {
				this.setMeasuredDimension(widthSize, heightSize);
				return;
			}
			MainActivity.this.mviewwidth = widthSize;
			MainActivity.this.mviewheight = heightSize;
			// The splash is scaled, unfiltered, to cover the whole view.
			Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
			splashBG = Bitmap.createScaledBitmap(original, mviewwidth, mviewheight, false);
			CatSpriteClass seedcat;
			// Determine how many cats we can have
			catcols = mviewwidth / c240w;
			catrows = mviewheight / c240h;
			// Margins for left and top
			int leftmargin = (mviewwidth - (catcols * c240w)) / 2;
			int topmargin = (mviewheight - (catrows * c240h)) / 2;
			// Emptied first so a new size replaces the grid rather than adding a second one.
			cats.clear();
			// The loops count from 1, hence the -1 in the position formulas.
			for (int downloop = 1; downloop <= catrows; downloop++) {
				for (int acrossloop = 1; acrossloop <= catcols; acrossloop++) {
					seedcat = new CatSpriteClass();
					seedcat.mXPos = leftmargin + ((acrossloop - 1) * c240w);
					seedcat.mYPos = topmargin + ((downloop - 1) * c240h);
					seedcat.isBigCat = false;
					seedcat.mCurrentFrame = 0;
					seedcat.catmode = 0;
					// Same rectangles updateRects would compute for frame 0.
					seedcat.destRect.left = seedcat.mXPos;
					seedcat.destRect.top = seedcat.mYPos;
					seedcat.destRect.bottom = seedcat.mYPos + c240h;
					seedcat.destRect.right = seedcat.mXPos + c240w;
					seedcat.srcRect.left = seedcat.mCurrentFrame * c240w;
					seedcat.srcRect.right = seedcat.srcRect.left + c240w;
					seedcat.srcRect.bottom = c240h;
					seedcat.shadowRect.left = seedcat.mXPos + 32;
					seedcat.shadowRect.top = seedcat.mYPos + 92;
					seedcat.shadowRect.bottom = seedcat.mYPos + c240h - 10;
					seedcat.shadowRect.right = seedcat.mXPos + c240w - 12;
					cats.add(seedcat);
				}
			}
			// onMeasure must report a size on every path, the early return included, or the
			// framework throws.
			this.setMeasuredDimension(widthSize, heightSize);
		}

		public GameView(Context context) {
			super(context);

			myPaint.setARGB(255, 255, 0, 0);
			shadowPaint.setARGB(255, 165, 165, 165);
			splashPaint.setAlpha(255);
			myPaint.setTextSize(110);
			// Registers for surface callbacks, which start and stop both threads.
			getHolder().addCallback(this);
			// placeholder textures until the physics thread loads the sprite sheets
			cj96 = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			cd96 = cj96;
			cj240 = cj96;
			cd240 = cj96;
			// The splash delay is timed from view creation, not from the first frame.
			splashTimer = SystemClock.uptimeMillis();
			// Both threads are only created here; surfaceCreated starts them.
			myGameThread = new GameThread(getHolder(), this);
			myPhysicsThread = new PhysicsThread();
			setFocusable(true);
		}

		// Touch events
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Move and up events overwrite the point too, so the physics thread sees the latest
			// position.
			fingerX = (int) (event.getX());
			fingerY = (int) (event.getY());
			isFingered = true;
			return true;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The flag is set before start so the draw loop's first check passes.
			myGameThread.setRunning(true);
			myGameThread.start();
			myPhysicsThread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			boolean retry = true;
			// Both run flags are cleared before joining; the loop retries after an interrupt until
			// both threads have ended, so nothing draws on the surface after this returns.
			myGameThread.setRunning(false);
			myPhysicsThread.PhysicsThread_Running = false;
			while (retry) {
				try {
					myGameThread.join();
					myPhysicsThread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * Called from GameThread with a locked canvas, which is null when locking fails. Paint
		 * order is background, then each cat's shadow and sprite, then the splash on top, so the
		 * splash hides the grid until it fades.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			if (canvas != null) {
				canvas.drawColor(Color.WHITE);
				for (CatSpriteClass mCat : cats) {
					canvas.drawOval(mCat.shadowRect, shadowPaint);
					// Modes 0 and 1 draw from the jump sheet and mode 2 from the dance sheet; idle
					// cats show frame 0.
					switch (mCat.catmode) {
					case 0: // idle
						if (mCat.isBigCat) {
							canvas.drawBitmap(cj240, mCat.srcRect, mCat.destRect, null);
						} else {
							canvas.drawBitmap(cj240, mCat.srcRect, mCat.destRect, null);
						}
						break;
					case 1: // shake
						if (mCat.isBigCat) {
							canvas.drawBitmap(cj240, mCat.srcRect, mCat.destRect, null);
						} else {
							canvas.drawBitmap(cj240, mCat.srcRect, mCat.destRect, null);
						}
						break;
					case 2: // dance
						if (mCat.isBigCat) {
							canvas.drawBitmap(cd240, mCat.srcRect, mCat.destRect, null);
						} else {
							canvas.drawBitmap(cd240, mCat.srcRect, mCat.destRect, null);
						}
						break;
					}
				}
				if (!splashDone) {
					canvas.drawBitmap(splashBG, 0, 0, splashPaint);
					if ((SystemClock.uptimeMillis() - splashTimer) > splashDelay) {
						splashHolding = false;
					}
				}
			}
		}
	}

	/**
	 * CAT THREAD // loads the sprite sheets, animates the cats and fades out the splash
	 */
	class PhysicsThread extends Thread implements SensorListener {
		volatile boolean PhysicsThread_Running;
		long catFrameTimer;
		long splashFrameTimer;
		boolean isShake = false;
		/**
		 * A tick runs only when more than 16 ms have passed, so at most one tick per 17 ms.
		 */
		long frameMillis = 16;
		// values of the sensor
		private float x;
		private float y;
		private float z;

		private float last_x;
		private float last_y;
		private float last_z;

		/**
		 * Starting at -1 lets the first reading through; its huge diffTime makes that first speed
		 * near zero.
		 */
		private long lastUpdate = -1;

		// threshold of the sensor
		private static final int SHAKE_THRESHOLD = 800; // low

		private SensorManager sensorMgr;

		public PhysicsThread() {
			this.PhysicsThread_Running = true;
		}

		@Override
		public void onAccuracyChanged(int sensor, int accuracy) {
		}

		/**
		 * Speed is the change in x+y+z per millisecond times 10000. With diffTime 101, a change of
		 * 8 gives about 792 (no shake), and a change of 9 gives about 891, which sets isShake.
		 */
		@Override
		public void onSensorChanged(int sensor, float[] values) {
			if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
				long curTime = System.currentTimeMillis();
				// only allow one update every 100ms.
				if ((curTime - lastUpdate) > 100) {
					long diffTime = (curTime - lastUpdate);
					lastUpdate = curTime;
					x = values[SensorManager.DATA_X];
					y = values[SensorManager.DATA_Y];
					z = values[SensorManager.DATA_Z];
					float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;
					if (speed >= SHAKE_THRESHOLD) {
						isShake = true;
					}
					last_x = x;
					last_y = y;
					last_z = z;
				}
			}
		}

		public void run() {
			// The sheets decoded below replace the icon set in the constructor; until then onDraw
			// shows the icon.
			sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensorMgr.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
			cj96 = BitmapFactory.decodeResource(getResources(), R.drawable.jump96);
			cd96 = BitmapFactory.decodeResource(getResources(), R.drawable.dance96);
			cj240 = BitmapFactory.decodeResource(getResources(), R.drawable.jump240);
			cd240 = BitmapFactory.decodeResource(getResources(), R.drawable.dance240);
			while (this.PhysicsThread_Running) {
				mTimer = SystemClock.uptimeMillis();
				// ANIMATION FRAME TIMER
				if ((mTimer - catFrameTimer) > frameMillis) {
					catFrameTimer = mTimer;
					for (CatSpriteClass mCat : cats) {
						// STEP 1 ----------------------------- switch on catmode
						switch (mCat.catmode) {
						case 0: // idle
							mCat.mCurrentFrame = 0;
							break;
						case 1: // shaken
							if (mCat.framesleft >= 1) {
								mCat.framesleft = mCat.framesleft - 1;
								mCat.mCurrentFrame += 1;
								if (mCat.mCurrentFrame >= cjframes) {
									mCat.mCurrentFrame = 0;
								}
							} else {
								mCat.catmode = 0;
							}
							break;
						case 2: // dance
							if (mCat.framesleft >= 1) {
								mCat.framesleft = mCat.framesleft - 1;
								mCat.mCurrentFrame += 1;
								if (mCat.mCurrentFrame >= cdframes) {
									mCat.mCurrentFrame = 0;
								}
							} else {
								mCat.catmode = 0; // end of dance
							}
							break;
						}
						updateRects(mCat);
					}
				}
				// DO SOME CATTING
				if (isShake) { // the cats go crazy
					for (CatSpriteClass mCat : cats) {
						if (mCat.catmode == 0) {
							mCat.catmode = 1; // jump
							mCat.framesleft = cjframetime;
							mCat.mCurrentFrame = 0;
							updateRects(mCat);
						}
						isShake = false;
					}
				} else { // only do things if not shaking the phone
					// Bounds are inclusive on both sides, so a tap exactly on a shared cell edge
					// sets both neighbours dancing. A hit restarts a cat even while it is already
					// animating.
					if (isFingered) {
						for (CatSpriteClass mCat : cats) {
							if ((fingerX >= mCat.mXPos) && (fingerX <= (mCat.mXPos + c240w))) {
								if ((fingerY >= mCat.mYPos) && (fingerY <= (mCat.mYPos + c240h))) {
									mCat.catmode = 2;
									mCat.framesleft = cdframetime;
									mCat.mCurrentFrame = 0;
									isFingered = false;
									updateRects(mCat);
								}
							}
						}
					}
				}
				// Alpha drops by 8 per tick from 255: after 31 ticks it is 7, and the 32nd gives
				// -1, which ends the splash after about half a second.
				if (!splashDone) {
					if (!splashHolding) {
						if ((mTimer - splashFrameTimer) > frameMillis) {
							int splashAlpha;
							splashFrameTimer = mTimer;
							splashAlpha = splashPaint.getAlpha() - 8;
							if (splashAlpha <= 0) {
								splashDone = true;
							} else {
								splashPaint.setAlpha(splashAlpha);
							}
						}
					}
				}
			}
			// The listener is removed only after the loop exits in surfaceDestroyed.
			sensorMgr.unregisterListener(this);
		}
	}

	/**
	 * GAME THREAD
	 */
	class GameThread extends Thread {
		private volatile boolean GameThread_Running;
		private SurfaceHolder mySurfaceHolder;
		private GameView myGameView;
		private long beginTime;
		private long endTime;
		private long diffTime;

		public GameThread(SurfaceHolder surfaceHolder, GameView gameView) {
			this.GameThread_Running = false;
			mySurfaceHolder = surfaceHolder;
			myGameView = gameView;
		}

		public void setRunning(boolean run) {
			this.GameThread_Running = run;
		}

		@Override
		public void run() {
			Canvas myCanvas;
			while (GameThread_Running) {
				myCanvas = null;
				try {
					// Locks the whole surface; onDraw handles the null that comes back when
					// locking fails.
					myCanvas = mySurfaceHolder.lockCanvas(null);
					synchronized (mySurfaceHolder) {
						myGameView.onDraw(myCanvas);
					}
				} finally {
					// do this in a finally so that if an exception is thrown during the above, we don't leave the Surface in an inconsistent state
					if (myCanvas != null) {
						// Posts the frame and releases the lock so the next pass can lock again.
						mySurfaceHolder.unlockCanvasAndPost(myCanvas);
					}
				}
			}
		}
	}
}
