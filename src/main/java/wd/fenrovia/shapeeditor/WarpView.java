/*
 * Shows a bitmap through a deformable grid mesh and lets touch gestures bend it. The mesh holds
 * (WIDTH+1)×(WIDTH+1) x,y vertex pairs in bitmap coordinates, kept twice: mVerts, which draw
 * renders with drawBitmapMesh, and mOrig, the even layout that the eraser pulls back toward.
 * onTouchEvent maps view coordinates into bitmap coordinates using the scale and offsets the last
 * onDraw computed, runs the pull, push, move or eraser step chosen by mode, and invalidates. draw
 * does nothing until setWarpBitmap has built the paints and mesh; recalcAndDraw bakes the current
 * mesh into bitmapSave, which getWarpBitmap returns.
 */
package wd.fenrovia.shapeeditor;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WarpView extends View {
	private Bitmap bitmap;
	private Bitmap bitmapSave;
	private float sc;
	private float mdx, mdy;
	RectF rectBlack;
	private Paint pointPaint, paint, blackPaint, circlePaint;
	private int WIDTH;
	private int HEIGHT;
	public static final int MODE_WARP_PULL = 0, MODE_WARP_PUSH = 1,
			MODE_WARP_MOVE = 2, MODE_WARP_ERASER = 3;
	private int mode;
	private List<PointF> points;

	float divideValue = 0F, radious_Is = 0F;

	private int GRID;

	/**
	 * Each constructor sizes the mesh to Activity_Option.width / 6 cells per side, with WIDTH
	 * equal to HEIGHT, and starts in move mode; no bitmap exists yet, so the mesh is not laid out.
	 */
	public WarpView(Context context) {
		super(context);
		reinitilizeValue(Activity_Option.width / 6, Activity_Option.width / 6,
				false, MODE_WARP_MOVE);
	}

	public WarpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		reinitilizeValue(Activity_Option.width / 6, Activity_Option.width / 6,
				false, MODE_WARP_MOVE);
	}

	public WarpView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		reinitilizeValue(Activity_Option.width / 6, Activity_Option.width / 6,
				false, MODE_WARP_MOVE);
	}

	public boolean showGrid;

	/**
	 * Drops any earlier deformation and reallocates the arrays for a width×height cell grid: with
	 * 2 cells, COUNT is 9 vertices and each array holds 18 floats. createMash runs only when
	 * initStatus is true, and it reads bitmap, so that case needs a bitmap set first.
	 */
	public void reinitilizeValue(int width, int height, boolean initStatus,
			int mode) {
		divideValue = width;
		mVerts = null;
		mOrig = null;
		dst = null;
		points = null;
		mInverse = null;

		rectBlack = null;
		WIDTH = width;
		HEIGHT = height;
		SUM = WIDTH + 1 + (HEIGHT + 1);

		GRID = width;
		COUNT = (WIDTH + 1) * (HEIGHT + 1);
		this.mode = mode;

		showGrid = false;

		mVerts = new float[COUNT * 2];
		mOrig = new float[COUNT * 2];

		mInverse = new Matrix();
		mdx = 0;
		mdy = 0;
		rectBlack = new RectF();
		points = new ArrayList<PointF>();
		mLastWarpX = -9999;

		if (initStatus) {
			createMash();
		}
	}

	/**
	 * Keeps a mutable ARGB_8888 copy for drawing, then init rebuilds the paints and lays the mesh
	 * out evenly over that copy.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void setWarpBitmap(Bitmap bitmap) {
		this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.setHasAlpha(true);
		init();
	}

	/**
	 * bitmapSave is only assigned in recalcAndDraw, so this returns null until that has run.
	 */
	public Bitmap getWarpBitmap() {
		return bitmapSave;
	}

	/** Number of mesh vertices and the stride used to walk the vertex array **/
	private int COUNT;
	/**
	 * With WIDTH equal to HEIGHT, as the constructors set, SUM is 2 * (WIDTH + 1), the float count
	 * of one mesh row.
	 */
	private int SUM;

	/**
	 * Called by setWarpBitmap and restore; createMash at the end resets every vertex, so restore
	 * discards all warping.
	 */
	private void init() {
		setFocusable(true);

		pointPaint = new Paint();
		pointPaint.setColor(Color.BLACK);
		pointPaint.setStrokeCap(Paint.Cap.ROUND);
		pointPaint.setStrokeJoin(Paint.Join.ROUND);

		paint = new Paint();
		paint.setColor(Color.TRANSPARENT);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		blackPaint.setStyle(Paint.Style.FILL);

		circlePaint = new Paint();
		circlePaint.setStrokeWidth(2.0f);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setColor(Color.GREEN);
		circlePaint.setAntiAlias(true);

		createMash();
	}

	private int mLastWarpX, mLastWarpY;
	/**
	 * createMash makes dst the same array as mVerts, so the warp methods edit the drawn vertices
	 * in place.
	 */
	private float mOrig[], dst[], mVerts[];
	// Matrix to map touch-screen events to bitmap-coordinates
	private Matrix mInverse;

	/**
	 * Places vertex (row i, column j) at (j·w/divideValue, i·h/divideValue); divideValue equals
	 * WIDTH, so the last column lands on the right edge. For WIDTH 2 and a 100×60 bitmap, x runs
	 * 0, 50, 100 and y 0, 30, 60.
	 */
	private void createMash() {
		// create bitmap-mapping
		int index = 0;
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();

		for (int i = 0; i <= WIDTH; i++) {
			float y = i * h / divideValue;
			for (int j = 0; j <= WIDTH; j++) {
				float x = j * w / divideValue;
				setXY(mVerts, index, x, y);
				setXY(mOrig, index, x, y);
				index += 1;
				dst = mVerts;
			}
		}
	}

	/** Toggles the grid overlay **/
	public void toggleGrid() {
		showGrid = !showGrid;
		invalidate();
	}

	/**
	 * Restores the points array to its former identity - will revert back to
	 * its original bitmap form
	 **/
	public void restore() {
		init();
		invalidate();
	}

	/** change the warping mode **/
	public void setMode(int mode) {
		this.mode = mode;
	}

	private static void setXY(float[] array, int index, float x, float y) {
		array[index * 2 + 0] = x;
		array[index * 2 + 1] = y;
	}

	/**
	 * Swaps in newbitmap, rescales every vertex in both arrays by new size over old, then renders
	 * the mesh into bitmapSave. The old size is read first because disposeBitmaps recycles the
	 * current bitmap. Example: old width 100, new 200, so sw is 2 and a vertex at x 50 moves to
	 * 100.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void recalcAndDraw(Bitmap newbitmap) {
		final float w = bitmap.getWidth();
		final float h = bitmap.getHeight();
		disposeBitmaps();
		bitmap = newbitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmap.setHasAlpha(true);
		bitmapSave = newbitmap.copy(Bitmap.Config.ARGB_8888, true);
		bitmapSave.setHasAlpha(true);
		float nw = bitmapSave.getWidth();
		float nh = bitmapSave.getHeight();
		float sw = nw / w;
		float sh = nh / h;
		// Vertices and their undeformed positions are rescaled by new/old size so the existing
		// deformation keeps its shape on the new bitmap and the eraser restores toward it.
		for (int i = 0; i < COUNT * 2; i += 2) {
			mVerts[i + 0] = mVerts[i + 0] * sw;
			mVerts[i + 1] = mVerts[i + 1] * sh;
			mOrig[i + 0] = mOrig[i + 0] * sw;
			mOrig[i + 1] = mOrig[i + 1] * sh;
		}
		// The save branch of draw ignores this canvas and paints onto bitmapSave.
		draw(new Canvas(), true);

	}

	/**
	 * After this, draw returns early until a new bitmap is set.
	 */
	public void disposeBitmaps() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		if (bitmapSave != null && !bitmapSave.isRecycled()) {
			bitmapSave.recycle();
		}
	}

	/**
	 * With isSaveImage, renders the mesh into bitmapSave, which recalcAndDraw must have created;
	 * otherwise draws on the view canvas and refreshes sc, mdx and mdy, which onTouchEvent reuses
	 * to map touches.
	 */
	public void draw(Canvas canvas, boolean isSaveImage) {
		if (bitmap == null || this.bitmap.isRecycled() || paint == null) {
			return;
		}

		if (isSaveImage) {
			Canvas new_canvas = new Canvas(bitmapSave);
			new_canvas.drawBitmapMesh(bitmap, WIDTH, WIDTH, mVerts, 0, null, 0,
					null);
		} else {
			int c_w = getWidth();
			int c_h = getHeight();
			int b_w = bitmap.getWidth();
			int b_h = bitmap.getHeight();

			// The bitmap is scaled by the smaller of the view/bitmap side ratios, so it fits whole,
			// then centred by mdx and mdy.
			sc = Math.min((float) c_w / b_w, (float) c_h / b_h);

			// For a 1080×1920 view and a 540×540 bitmap, sc is 2, mdx 0 and mdy 420.
			mdx = (c_w - (b_w * sc)) / 2;
			mdy = (c_h - (b_h * sc)) / 2;
			Log.d("skia", "mdx = " + mdx + "mdy = " + mdy);

			Matrix m = new Matrix();
			m.postScale(sc, sc);
			m.postTranslate(mdx, mdy);

			canvas.concat(m);
			canvas.drawBitmapMesh(bitmap, WIDTH, WIDTH, mVerts, 0, null, 0,
					null);

			// The canvas already carries m, so each margin rectangle, given in view pixels, is
			// mapped back through the inverse to cover the bands around the image.
			Matrix invm = new Matrix(m);
			invm.invert(invm);

			rectBlack.set(0, 0, mdx, c_h);
			invm.mapRect(rectBlack);
			canvas.drawRect(rectBlack, blackPaint);

			rectBlack.set(c_w - mdx, 0, c_w, c_h);
			invm.mapRect(rectBlack);
			canvas.drawRect(rectBlack, blackPaint);

			rectBlack.set(0, 0, c_w, mdy);
			invm.mapRect(rectBlack);
			canvas.drawRect(rectBlack, blackPaint);

			rectBlack.set(0, c_h - mdy, c_w, c_h);
			invm.mapRect(rectBlack);
			canvas.drawRect(rectBlack, blackPaint);

			if (showGrid) {
				// Rows hold WIDTH + 1 vertices. k%(WIDTH + 1) skips the line that would wrap
				// from a row end to the next row, and offset SUM (one row of pairs) links each
				// vertex to the one below.
				for (int i = 0, k = 1; i < mVerts.length - 2; i = i + 2, k++) {
					if ((k % (WIDTH + 1)) != 0) {
						canvas.drawLine(mVerts[i], mVerts[i + 1],
								mVerts[i + 2], mVerts[i + 3], pointPaint);
					}
				}

				for (int i = 0, k = 1; i < mVerts.length - SUM - 1; i = i + 2, k++) {
					if ((k % (WIDTH + 1)) != 0) {
						canvas.drawLine(mVerts[i], mVerts[i + 1],
								mVerts[i + SUM], mVerts[i + SUM + 1],
								pointPaint);
					}
				}
				canvas.drawPoints(mVerts, pointPaint);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		draw(canvas, false);

		// draw left m concatenated on this canvas, so the circle, stored in bitmap coordinates,
		// appears under the touch. Invalidating here redraws every frame while touchCircle stays
		// true.
		if (touchCircle) {
			canvas.drawCircle(circleX, circleY, circleRadius, circlePaint);
			invalidate();
		}
	}

	int circleRadius;
	float circleX, circleY;

	public boolean touchCircle = false;

	/**
	 * Animates circleRadius from 0 up to half of Activity_Option.width / 6 over 500 ms; the
	 * arguments are not read, since onDraw uses the circleX and circleY fields. Each call starts
	 * its own animator, so quick touches can leave several updating circleRadius at once.
	 */
	public void circlemovePush(float circleX, float circleY, Paint circlePaint) {
		int maxRadius = (Activity_Option.width / 6) / 2;
		ValueAnimator mAnimator = ValueAnimator.ofInt(0, maxRadius);
		mAnimator.setDuration(500);

		mAnimator.addUpdateListener(new PushUpdateListener());
		mAnimator.addListener(new PushAnimatorListener());
		mAnimator.start();

	}

	/**
	 * Shows the circle while the animation runs and hides it when it ends, repeats or is
	 * cancelled.
	 */
	class PushAnimatorListener implements AnimatorListener {

		@Override
		public void onAnimationStart(Animator arg0) {
			touchCircle = true;
			invalidate();
		}

		@Override
		public void onAnimationRepeat(Animator arg0) {
			touchCircle = false;
			invalidate();
		}

		@Override
		public void onAnimationEnd(Animator arg0) {
			touchCircle = false;
			invalidate();
		}

		@Override
		public void onAnimationCancel(Animator arg0) {
			touchCircle = false;
			invalidate();
		}

	}

	class PushUpdateListener implements AnimatorUpdateListener {

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			circleRadius = (Integer) animation.getAnimatedValue();
			touchCircle = true;
			invalidate();
		}

	}

	/**
	 * Same as circlemovePush but shrinks the radius from the maximum to 0.
	 */
	public void circlemovePull(float circleX, float circleY, Paint circlePaint) {
		int maxRadius = (Activity_Option.width / 6) / 2;
		ValueAnimator mAnimator = ValueAnimator.ofInt(maxRadius, 0);
		mAnimator.setDuration(500);

		mAnimator.addUpdateListener(new PullUpdateListener());
		mAnimator.addListener(new PullAnimatorListener());
		mAnimator.start();

	}

	class PullAnimatorListener implements AnimatorListener {

		@Override
		public void onAnimationStart(Animator arg0) {
			touchCircle = true;
			invalidate();
		}

		@Override
		public void onAnimationRepeat(Animator arg0) {
			touchCircle = false;
			invalidate();
		}

		@Override
		public void onAnimationEnd(Animator arg0) {
			touchCircle = false;
			invalidate();
		}

		@Override
		public void onAnimationCancel(Animator arg0) {
			touchCircle = false;
			invalidate();
		}

	}

	class PullUpdateListener implements AnimatorUpdateListener {

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			circleRadius = (Integer) animation.getAnimatedValue();
			touchCircle = true;
			invalidate();
		}

	}

	/**
	 * Moves each inner vertex 5% toward (x, y), weighted by d, which falls linearly from 1 at the
	 * touch to 0 at WIDTH / 2 bitmap units away. The loop walks float offsets from the second row
	 * to before the last, and offsets with i % SUM of 0 or WIDTH + HEIGHT are a row's first and
	 * last vertex, so the border stays pinned. With WIDTH 2, SUM is 6 and only offset 8, the
	 * centre vertex, moves.
	 */
	private void warpPull(float x, float y) {
		int i;
		float sx, sy, dx, dy, dd, d;
		if (dst == null) {
			return;
		}

		// src and dst are one array; each step reads and writes only its own pair, so update order
		// does not matter.
		float[] src = dst;

		for (i = SUM; i < SUM * WIDTH; i = i + 2) {

			if ((i % SUM) == 0 || (i % SUM) == (WIDTH + HEIGHT)) {
				continue;
			}

			sx = src[i + 0];
			sy = src[i + 1];

			dx = x - sx;
			dy = y - sy;
			dd = dx * dx + dy * dy;
			// WIDTH / 2 is integer division. With WIDTH 180 the radius is 90; a vertex 45 away
			// gets d 0.5, then 0.025 after scaling, moving 2.5% of the way to the touch.
			d = (float) (1 - Math.sqrt(dx * dx + dy * dy) / (WIDTH / 2));

			if (d < 0) {
				d = 0;
			}
			d *= 0.05f;
			// Circle Radius

			dst[i + 0] = sx + dx * d;
			dst[i + 1] = sy + dy * d;

			radious_Is = dx * d;

		}
	}

	/**
	 * Uses the same weight as warpPull but moves each inner vertex away from the touch point.
	 */
	private void warpPush(float x, float y) {
		int i;
		float sx, sy, dx, dy, d;
		if (dst == null) {
			return;
		}
		float[] src = dst;

		for (i = SUM; i < SUM * WIDTH; i = i + 2) {

			if ((i % SUM) == 0 || (i % SUM) == (WIDTH + HEIGHT)) {
				continue;
			}
			sx = src[i + 0];
			sy = src[i + 1];

			dx = x - sx;
			dy = y - sy;
			d = (float) (1 - Math.sqrt(dx * dx + dy * dy) / (WIDTH / 2));

			if (d < 0) {
				d = 0;
			}
			d *= 0.05f;
			radious_Is = dx * d;
			dst[i + 0] = sx - dx * d;
			dst[i + 1] = sy - dy * d;
		}
	}

	/**
	 * Moves each inner vertex toward its mOrig position by the full weight d, with no 5% damping:
	 * a vertex right under the touch snaps back, one at WIDTH / 2 or farther stays put.
	 */
	private void warpEraser(float x, float y) {
		int i;
		float sx, sy, dx, dy, dox, doy, d;
		if (dst == null) {
			return;
		}
		float[] src = dst;

		for (i = SUM; i < SUM * WIDTH; i = i + 2) {

			if ((i % SUM) == 0 || (i % SUM) == (WIDTH + HEIGHT)) {
				continue;
			}
			sx = src[i + 0];
			sy = src[i + 1];

			dx = x - sx;

			dy = y - sy;
			dox = mOrig[i + 0] - sx;

			doy = mOrig[i + 1] - sy;
			d = (float) (1 - Math.sqrt(dx * dx + dy * dy) / (WIDTH / 2));

			if (d < 0) {
				d = 0;
			}
			dst[i + 0] = sx + (dox * d);
			dst[i + 1] = sy + (doy * d);

		}
	}

	/**
	 * Drags nearby vertices along recent finger motion. points keeps the last 10 positions; the
	 * summed steps telescope to last minus first, then divide by the point count, so x positions
	 * 0, 10, 20 give 20, then 6.67. Vertices shift by that vector times half the weight; with
	 * fewer than 2 points nothing moves.
	 */
	private void warpMove(float x, float y) {
		int i;
		float sx, sy, dx, dy, d;
		if (dst == null) {
			return;
		}

		points.add(new PointF(x, y));
		if (points.size() > 10) {
			points.remove(0);
		}

		if (points.size() >= 2) {
			float lastX = points.get(0).x;
			float lastY = points.get(0).y;
			float totX = 0;
			float totY = 0;

			for (i = 1; i < points.size(); i++) {
				float currX = points.get(i).x;
				float currY = points.get(i).y;
				totX += currX - lastX;
				totY += currY - lastY;

				lastX = currX;
				lastY = currY;
			}

			totX /= points.size();
			totY /= points.size();

			float[] src = dst;

			for (i = SUM; i < SUM * WIDTH; i = i + 2) {

				if ((i % SUM) == 0 || (i % SUM) == (WIDTH + HEIGHT)) {
					continue;
				}

				sx = src[i + 0];
				sy = src[i + 1];

				dx = x - sx;
				dy = y - sy;

				d = (float) (1 - Math.sqrt(dx * dx + dy * dy) / (WIDTH / 2));

				if (d < 0) {
					d = 0;
				}
				d *= 0.5f;
				dst[i + 0] = sx + totX * d;
				dst[i + 1] = sy + totY * d;

			}
		}
	}

	/**
	 * Every event, including down and up, applies one warp step at the finger's bitmap position
	 * and redraws; returning true keeps the gesture's later events coming.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Clearing on down restarts move mode's motion average for each stroke.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			points.clear();
		}
		// Undoes draw's scale and centring: with sc 2, mdx 0 and mdy 420, a touch at (540, 1000)
		// becomes (270, 290).
		float[] pt = { event.getX() / sc - mdx / sc,
				event.getY() / sc - mdy / sc };

		// mInverse is only ever set to a fresh identity Matrix in reinitilizeValue, so this leaves
		// pt as computed.
		mInverse.mapPoints(pt);
		mLastWarpX = (int) pt[0];
		mLastWarpY = (int) pt[1];

		circleX = pt[0];
		circleY = pt[1];

		// Only the branch matching mode runs; an unknown mode warps nothing but still redraws.
		if (mode == MODE_WARP_PUSH) {
			circlemovePush(circleX, circleY, circlePaint);
			warpPush(pt[0], pt[1]);
		}

		if (mode == MODE_WARP_PULL) {
			circlemovePull(circleX, circleY, circlePaint);
			warpPull(pt[0], pt[1]);
		}
		if (mode == MODE_WARP_MOVE) {
			warpMove(pt[0], pt[1]);
			touchCircle = false;
		}

		if (mode == MODE_WARP_ERASER) {
			warpEraser(pt[0], pt[1]);
			touchCircle = false;
		}

		// invalidate
		invalidate();

		return true;
	}

}
