/*
 * Shows one PDF page as a view with panning, fling, pinch zoom and tap navigation, drawing from
 * three bitmaps: a small preview, a full content render at fitted size, and a sharp render of just
 * the visible window at the current zoom. setData sizes the page from the document, and
 * renderPreview and renderContent create background tasks whose results are swapped into the
 * bitmap fields when they finish. Touch input goes through the two gesture detectors and
 * processEvent, which change the offsets x, y and the scale. Each change drops the sharp bitmap
 * and restarts a short delay, after which the handler queues a new sharp render. Bitmaps are taken
 * from and returned to BitmapBag.
 */
package pl.melterel.template;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Pdf page view.
 */

class PageView extends View implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
	private static final String TAG = "PageView";
	
	private static final long flingDuration = 300;
	/**
	 * The preview is rendered at 1/5 of the fitted size in each dimension, e.g. a 1080x1397 page
	 * gives a 216x279 preview.
	 */
	private static final int previewScale = 5;
	private static final float maxScale = 8.0f;
	private static final int moveNone = 0;
	private static final int moveHorizontal = 1;
	private static final int moveVertical = 2;
	/**
	 * Number of move events whose deltas are summed before a drag's direction is decided; the
	 * content does not move during them.
	 */
	private static final int moveCumulationCount = 2;
	/**
	 * Width of the left and right tap zones that turn a single tap into previous or next page.
	 */
	private static final float navMarginWidthMm = 22.0f;
	private static final long afterScaleDelay = 100;
	private static final long sharpDelay = 50;

	public interface OnPageClickListener {
		void onPageClick(Object page);
		void onPrevPage();
		void onNextPage();
	}

	/**
	 * True from onScaleBegin until the delayed msgAfterScale is handled; while set, drags and
	 * flings do not pan.
	 */
	private boolean scalingInProgress;
	private PageView.OnPageClickListener listener;
	private PageSlideView psv;
	/**
	 * -1 so the first setData call always counts as a change.
	 */
	private volatile int pageIdx = -1;
	private int width;
	private int height;
	private int parentHeight;

	/**
	 * Size of the page fitted at scale 1; the sharp sizes below are the size of the sharp bitmap.
	 */
	private volatile int pdfWidth;
	private volatile int pdfHeight;
	private volatile int sharpPdfWidth;
	private volatile int sharpPdfHeight;

	private boolean renderingPreviewEnabled;
	private boolean renderingContentEnabled;

	private volatile Bitmap prevBmp;
	private volatile Bitmap bmp;
	private volatile Bitmap sharpBmp;

	/**
	 * Each flag is set only when its task finishes uncancelled and is cleared by the matching
	 * cancel method; onDraw checks them before drawing.
	 */
	private boolean previewRendered;
	private boolean contentRendered;
	private boolean sharpRendered;

	private GestureDetector detector = new GestureDetector(getContext(), new PageGestureListener());
	private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new PageScaleGestureListener());

	@Override
	public boolean onTouch(View v, MotionEvent event){
		// The detectors see the event before processEvent, so a pinch that starts on this event
		// has already set scalingInProgress.
		detector.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		processEvent(event);
		// At scale 1, moves that are horizontal or not yet classified also go to the slide view
		// for paging.
		if (scale == 1f && moveDirection != moveVertical)
			psv.dispatch(event);
		// Any touch postpones the sharp render by another sharpDelay.
		resetSharpDelay();
		return true;
	}

	private float lastRawX = -1;
	private float lastRawY = -1;
	private int lastXDir;
	private int lastYDir;
	private int x;
	private int y;
	private void processEvent(MotionEvent event) {
		// The first event of a gesture, or one after an up or cancel reset, only records the raw
		// position.
		if (event.getAction() != MotionEvent.ACTION_DOWN && lastRawX != -1 && lastRawY != -1) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// Deltas are previous minus current, so dragging the finger right gives a negative
				// dx and lowers x, which moves the content right.
				int dx = (int) (lastRawX - event.getRawX());
				int dy = (int) (lastRawY - event.getRawY());
				// Only the signs are kept, for onFling to pair with velocity magnitudes.
				lastXDir = (int) Math.signum(dx);
				lastYDir = (int) Math.signum(dy);
				lastRawX = event.getRawX();
				lastRawY = event.getRawY();
				if (!scalingInProgress) {
					// Example: moves of (5,-2) and (4,1) sum to 9 and -1, so the third move locks
					// the drag as horizontal.
					if (moveStep < moveCumulationCount) {
						moveCumulatedDx += dx;
						moveCumulatedDy += dy;
						moveStep++;
					} else {
						// Direction is locked only in landscape at scale 1; otherwise it stays
						// moveNone and both axes pan.
						if (moveDirection == moveNone && width > parentHeight && scale == 1) {
							moveDirection = Math.abs(moveCumulatedDx) >= Math.abs(moveCumulatedDy) ? moveHorizontal : moveVertical;
						}
						// horizontal moves are handled by the slide view
						if (moveDirection == moveHorizontal) {
							dx = 0;
							dy = 0;
						}
						// x and y are the offset of the visible window into the scaled page,
						// clamped to its edges.
						x = constrainX(x+dx);
						y = constrainY(y+dy);

						// The sharp bitmap belongs to the old position, so it is dropped.
						cancelSharp();

						invalidate();
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				// -1 marks the next event as the start of a new gesture.
				lastRawX = -1;
				lastRawY = -1;
				moveDirection = moveNone;
				moveStep = 0;
				moveCumulatedDx = 0;
				moveCumulatedDy = 0;
			}
		} else {
			lastRawX = event.getRawX();
			lastRawY = event.getRawY();
		}
	}

	/**
	 * 1 is the fitted page; constrainScale keeps it between 1 and maxScale.
	 */
	private float scale = 1f;

	/**
	 * vax and vay animate x and y together for a fling; their start and end values are set in
	 * fling.
	 */
	private AnimatorSet aset = new AnimatorSet();
	private ValueAnimator vax = ValueAnimator.ofInt(0, 1);
	private ValueAnimator vay = ValueAnimator.ofInt(0, 1);

	private Paint whiteBackPaint = new Paint();

	private int moveDirection = moveNone;
	private int moveStep = 0;
	private int moveCumulatedDx = 0;
	private int moveCumulatedDy = 0;

	/**
	 * psv is always stored, but sizes and position are recomputed only when the page index, width
	 * or parent height changes; with no document they keep their old values.
	 */
	public void setData(PageSlideView psv, int pageIdx, int width, int parentHeight) {
		this.psv = psv;
		if (pageIdx != this.pageIdx || width != this.width || parentHeight != this.parentHeight) {
			cancelContent();
			cancelPreview();
			cancelSharp();
			this.pageIdx = pageIdx;
			this.width = width;
			this.parentHeight = parentHeight;
			PdfDocument document = psv.getDocument();
			if (document != null) {
				PointF pageSize = document.getPageSize(pageIdx);
				// Portrait example: width 1080, parent height 1920, page 612x792 gives fitScale
				// 1.765 and a 1080x1397 page, and fillScale 2.424 gives a 1483x1920 sharp bitmap.
				if (width < parentHeight) {
					// fit the page inside the view, sharp bitmap covers the whole view
					float fitScale = Math.min(width / pageSize.x, parentHeight / pageSize.y);
					pdfWidth = (int) (pageSize.x * fitScale);
					pdfHeight = (int) (fitScale * pageSize.y);
					height = parentHeight;
					float fillScale = Math.max(width / pageSize.x, parentHeight / pageSize.y);
					sharpPdfWidth = (int) (pageSize.x * fillScale);
					sharpPdfHeight = (int) (fillScale * pageSize.y);
				} else {
					// Landscape fits the width only, so the page can be taller than the parent,
					// e.g. width 1920 and a 612x792 page give height 2484, which pans vertically
					// at scale 1.
					float fitScale = width / pageSize.x;
					pdfWidth = width;
					pdfHeight = (int) (fitScale * pageSize.y);
					sharpPdfWidth = pdfWidth;
					sharpPdfHeight = pdfHeight;
					height = pdfHeight;
				}
				initPos();
			}
		}
	}

	public void setOnPageClickListener(OnPageClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Called while a sharp task is still running; that task's onPostExecute compares this position
	 * with its own and renders again if they differ.
	 */
	public void setRequest() {
		sharpRequest.setRequest(x, y, scale);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawARGB(255, 255, 255, 255);
		// Centers the page when it is smaller than the view, e.g. height 1920 and pdfHeight 1397
		// at scale 1 give pdfy 261.
		int pdfx = Math.max((int) (width - pdfWidth * scale) / 2, 0);
		int pdfy = Math.max((int) (height - pdfHeight * scale) / 2, 0);
		int pdfwidth = (int) Math.min(width, sharpPdfWidth * scale);
		int pdfheight = (int) Math.min(height, sharpPdfHeight * scale);
		
		canvas.save();
		canvas.clipRect(pdfx, pdfy, pdfwidth + pdfx, pdfheight + pdfy);
		// The sharp bitmap already holds the visible window at this zoom, so it is drawn unscaled
		// and without the x, y offset.
		if (sharpBmp != null && sharpRendered) {
			canvas.translate(pdfx, pdfy);
			canvas.drawBitmap(sharpBmp, 0, 0, null);			
		} else {
			// Otherwise the whole page is shifted by the offset and scaled, using the content
			// bitmap first and the preview as a fallback.
			canvas.translate(pdfx-x, pdfy-y);
			canvas.scale(scale, scale);
			if (renderingContentEnabled && bmp != null && contentRendered) {
				canvas.drawBitmap(bmp, 0, 0, null);
			} else if (renderingPreviewEnabled && prevBmp != null && previewRendered) {
				// Both operands are ints, so this is whole-number division, e.g. 1080 / 216 gives
				// 5 and undoes previewScale.
				float prevScale = pdfWidth / prevBmp.getWidth();
				canvas.scale(prevScale, prevScale);
				canvas.drawBitmap(prevBmp,0, 0, null);
			}
		}
		canvas.restore();
	}

	private void fling(float dx, float dy) {
		stopAnimation();
		// A sixth of the velocity is the travel distance, e.g. 1200 px/s moves 200 px before
		// clamping; at an edge nothing animates.
		int targetX = constrainX((int) (x + dx / 6));
		int targetY = constrainY((int) (y + dy / 6)); 
		if (targetX != x || targetY != y) {
			vax.setIntValues(x, targetX);
			vay.setIntValues(y, targetY);
			aset.setDuration(flingDuration);
			aset.setupStartValues();
			aset.start();
		}
	}

	private void stopAnimation() {
		if (aset.isRunning())
			aset.cancel();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		if (animation == vax)
			x = (Integer) animation.getAnimatedValue(); 
		else
			y = (Integer) animation.getAnimatedValue();

		// Each animation frame pushes the sharp render back, so it happens only after the fling
		// settles.
		resetSharpDelay();
		
		invalidate();
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		resetSharpDelay();
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
	}

	private class PageGestureListener extends GestureDetector.SimpleOnGestureListener{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Velocities are used as magnitudes with the signs of the last move; at scale 1 only
			// landscape pages fling, and only vertically.
			if (!scalingInProgress) {
				if (scale > 1)
					fling(Math.abs(velocityX) * lastXDir, Math.abs(velocityY) * lastYDir);
				else if (width > parentHeight)
					fling(0, Math.abs(velocityY) * lastYDir);
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The tap zones are tested on the raw screen x against this view's width.
			int navMarginWidthPx = Utils.mmToPix(navMarginWidthMm);
			if (listener != null) {
				if (e.getRawX() <= navMarginWidthPx)
					listener.onPrevPage();
				else if (e.getRawX() >= width - navMarginWidthPx)
					listener.onNextPage();
				else
					listener.onPageClick(PageView.this);
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			clearZoom();
			return true;
		}
	}

	private float constrainScale(float scale) {
		// Clamps to the range 1 to maxScale; e.g. 10 becomes 8 and 0.5 becomes 1.
		return Math.max(1, Math.min(scale, maxScale));
	}

	private int constrainX(int x) {
		// Allows 0 to pdfWidth*(scale-1), e.g. 0 to 1080 for a 1080-wide page at scale 2.
		return (int) Math.max(Math.min(x, pdfWidth*scale - pdfWidth), 0);
	}

	private int constrainY(int y) {
		// Portrait limits by the page height; landscape uses parentHeight as the visible height,
		// e.g. pdfHeight 2484 and parentHeight 1080 give 0 to 1404 at scale 1.
		return width < parentHeight ? (int) Math.max(Math.min(y, pdfHeight*scale - pdfHeight), 0) : (int) Math.max(Math.min(y, pdfHeight*scale - parentHeight), 0);
	}

	private class PageScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private float startSpan;
		private float startScale;
		private float prevScale;
		private float prevFocusX;
		private float prevFocusY;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// The span, scale and focus at the start are the reference for every onScale step.
			startSpan = detector.getCurrentSpan();
			prevScale = startScale = scale;
			prevFocusX = detector.getFocusX();
			prevFocusY = detector.getFocusY();

			scalingInProgress = true;
			psv.onScaleBegin();

			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (renderingPreviewEnabled || renderingContentEnabled) {				
				// Scale follows the span ratio, e.g. start scale 1 and a span going from 200 to
				// 400 give 2.
				scale = constrainScale(startScale * detector.getCurrentSpan() / startSpan);
				// Keeps the point under the fingers fixed: the old page point x+focus is scaled by
				// the step ratio and the new focus is subtracted, e.g. x 0, focus 500, scale 1 to
				// 2 gives x 500.
				x = constrainX((int) (scale / prevScale * (x + prevFocusX) - detector.getFocusX()));
				y = constrainY((int) (scale / prevScale * (y + prevFocusY) - detector.getFocusY()));
				
				prevScale = scale;
				prevFocusX = detector.getFocusX();
				prevFocusY = detector.getFocusY();

				cancelSharp();
				invalidate();
				resetSharpDelay();
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Panning stays blocked for afterScaleDelay after the pinch ends; earlier pending
			// messages are dropped so only one end is reported.
			handler.removeMessages(PageHandler.msgAfterScale);
			handler.sendEmptyMessageDelayed(PageHandler.msgAfterScale, afterScaleDelay);
		}
	}

	private static class PageHandler extends Handler {
		public static final int msgAfterScale = 3;
		public static final int msgSharpDelay = 2;

		/**
		 * Reaches into the view's private fields; every message runs on the thread of the
		 * handler's looper.
		 */
		private PageView pv;

		public PageHandler(PageView pv) {
			this.pv = pv;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case msgAfterScale:
				pv.psv.onScaleEnd();
				pv.scalingInProgress = false;
				break;
			case msgSharpDelay:
				// While a sharp task is still running, only the wanted position is recorded;
				// otherwise a new sharp render starts.
				if (pv.sharpTask != null && !pv.sharpTask.isCanceled()) 
					pv.setRequest(); 
				else 
					pv.sharp();
				break;
			default:
			}
		}
	}

	private PageHandler handler = new PageHandler(this);

	public boolean isScalingInProgress() {
		return scalingInProgress;
	}

	/**
	 * Holds the latest position wanted while a sharp task runs; active is set by setRequest and
	 * cleared when a sharp task completes.
	 */
	private static class SharpRequest {
		public int x;
		public int y;
		public float scale;
		public boolean active;
		public void setRequest(int x, int y, float scale) {
			this.x = x; this.y = y; this.scale = scale; this.active = true;
		}
		public boolean isActive() {
			return active;
		}
		public boolean equals(int x, int y, float scale) {
			// Exact comparison, including the float scale.
			return x == this.x && y == this.y && scale == this.scale;
		}
		public void clear() {
			this.active = false;
		}
	}

	/**
	 * Debounce: each call drops the pending message, so sharp runs sharpDelay ms after the last
	 * call.
	 */
	private void resetSharpDelay() {
		handler.removeMessages(PageHandler.msgSharpDelay);
		handler.sendEmptyMessageDelayed(PageHandler.msgSharpDelay, sharpDelay);
	}

	private SharpRequest sharpRequest = new SharpRequest();
	private volatile BitmapQueueAsyncTask sharpTask;
	private BitmapQueueAsyncTask contentTask;
	private BitmapQueueAsyncTask previewTask;

	/**
	 * Keeps the old bitmap when its size matches; otherwise returns it to the bag and takes a new
	 * one of the wanted size.
	 */
	private Bitmap allocateBitmap(Bitmap oldBmp, int width, int height) {
		Bitmap bmp = oldBmp;
		if (bmp == null || bmp.getWidth() != width || bmp.getHeight() != height) {
			if (bmp != null) {
				BitmapBag.getInstance().putBitmap(bmp);
			}
			bmp = BitmapBag.getInstance().getBitmap(width, height);
		}
		return bmp;
	}

	private void freeBitmap(Bitmap bmp) {
		if (bmp != null) {
			BitmapBag.getInstance().putBitmap(bmp);			
		}
	}

	/**
	 * The task is only created and returned, not queued, and only when rendering is newly enabled;
	 * turning it off cancels the render and resets the zoom when the preview is also off.
	 */
	public BitmapQueueAsyncTask renderContent(boolean render) {
		if (psv != null) {
			if (render && !renderingContentEnabled) {
				BitmapQueueAsyncTask task = doRenderContent();
				renderingContentEnabled = render;
				return task;
			} else if (!render && renderingContentEnabled) {
				cancelContent();
				if (!renderingPreviewEnabled)
					clearZoom();
				invalidate();
			}
			renderingContentEnabled = render;
		}
		return null;
	}

	private BitmapQueueAsyncTask doRenderContent() {
		return contentTask = new BitmapQueueAsyncTask(){
			private volatile Bitmap allocatedBmp;
			@Override
			protected void onPreExecute() {
				// The bitmap is taken out of the field before the background render, so onDraw
				// never draws one that is being written.
				allocatedBmp = allocateBitmap(bmp, pdfWidth, pdfHeight);
				bmp = null;
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				psv.getDocument().renderPage(allocatedBmp, pageIdx, 0, 0, pdfWidth, pdfHeight, 0, 0);
				return allocatedBmp;
			}
			@Override
			protected void onPostExecute(Bitmap result) {
				// A cancelled result goes back to the bag instead of being shown.
				if (!canceled) {
					bmp = result;
					contentRendered = true;
					contentTask = null;
					invalidate();
				} else {
					freeBitmap(result);
					bmp = null;
				}
				super.onPostExecute(result);
			}
		};
	}

	public BitmapQueueAsyncTask renderPreview(boolean render) {
		if (psv != null) {			
			// Nothing changes until the layout params have a positive width and height.
			if (getLayoutParams().width > 0 && getLayoutParams().height > 0) {
				if (render && !renderingPreviewEnabled) {
					BitmapQueueAsyncTask task = doRenderPreview();
					renderingPreviewEnabled = render;
					return task;
				} else if (!render && renderingPreviewEnabled) {
					cancelPreview();
					if (!renderingContentEnabled)
						clearZoom();
					invalidate();
				}
				renderingPreviewEnabled = render;
			}
		}
		return null;
	}

	private BitmapQueueAsyncTask doRenderPreview() {
		return previewTask = new BitmapQueueAsyncTask(){
			private volatile Bitmap allocatedBmp;
			private volatile int h;
			private volatile int w;
			@Override
			protected void onPreExecute() {
				// Preview size uses whole-number division, e.g. 1083/5 gives 216.
				w = pdfWidth / previewScale;
				h = pdfHeight / previewScale;
				allocatedBmp = allocateBitmap(prevBmp, w, h);
				prevBmp = null;
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				psv.getDocument().renderPage(allocatedBmp, pageIdx, 0, 0, w, h, 0, 0);
				return allocatedBmp;
			}
			@Override
			protected void onPostExecute(Bitmap result) {
				if (!canceled) {
					prevBmp = result;
					previewRendered = true;
					previewTask = null;
					invalidate();
				} else {
					freeBitmap(result);
					prevBmp = null;
				}
				super.onPostExecute(result);
			}
		};
	}

	private void init() {
		whiteBackPaint.setColor(Color.WHITE);
		whiteBackPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		setOnTouchListener(this);
		vax.setInterpolator(new DecelerateInterpolator());
		vax.addUpdateListener(this);
		vay.setInterpolator(new DecelerateInterpolator());
		vay.addUpdateListener(this);
		// Both offset animators run as one set, with this view listening to every frame and to the
		// set's end.
		aset.playTogether(vax, vay);
		aset.addListener(this);
	}

	public PageView(Context context, AttributeSet attrs) { // xml inflate
		super(context, attrs);
		init();
	}

	public PageView(Context context) { // code inflate
		super(context);
		init();
	}

	private void initPos() {
		x = y = 0;
		scale = 1f;
	}

	public void clearZoom() {
		cancelSharp();
		initPos();
		invalidate();
	}

	private void sharp() {
		sharp(x, y, scale);
	}

	private void sharp(final int x, final int y, final float scale) {
		// A sharp render happens only when zoomed in and some rendering is enabled; otherwise any
		// sharp state is dropped.
		if (scale > 1f && (renderingContentEnabled || renderingPreviewEnabled)) {
			sharpTask = new BitmapQueueAsyncTask(){
				private volatile Bitmap allocatedBmp;
				@Override
				protected void onPreExecute() {
					allocatedBmp = allocateBitmap(sharpBmp, sharpPdfWidth, sharpPdfHeight);
					sharpBmp = null;
				}

				@Override
				protected Bitmap doInBackground(Void... params) {
					// The page is rendered at its zoomed size with an offset of -x, -y, so the
					// bitmap holds only the window that onDraw shows.
					psv.getDocument().renderPage(allocatedBmp, pageIdx, -x, -y, Math.round(pdfWidth * scale), Math.round(pdfHeight * scale), 0, 0);
					return allocatedBmp;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					if (canceled) {
						freeBitmap(result);
						sharpBmp = null;
					} else {
						// The position changed while rendering, so the result is discarded and the
						// message is sent without delay.
						if (sharpRequest.isActive() && !sharpRequest.equals(x, y, scale)) {
							// position changed while rendering, render again
							freeBitmap(result);
							sharpBmp = null;
							sharpRequest.clear();
							handler.removeMessages(PageHandler.msgSharpDelay);
							handler.sendEmptyMessage(PageHandler.msgSharpDelay);
						} else {
							sharpBmp = result;
							sharpRendered = true;
							sharpRequest.clear();
							invalidate();
						}
					}
					// A newer sharp task may have taken the field since this one was cancelled.
					if (sharpTask == this)
						sharpTask = null;
					super.onPostExecute(result);
				}
			};
			// Unlike content and preview, the sharp task queues itself on the PDF render queue.
			AsyncTaskQueue.getPdfRenderInstance().addTask(sharpTask, false);			
		} else {
			cancelSharp();
		}
	}

	private void cancelContent() {
		contentRendered = false;
		// A pending task frees its own bitmap in onPostExecute; without a task, the finished
		// bitmap is freed here.
		if (contentTask != null) {
			contentTask.cancel();
			contentTask = null;
		} else {
			freeBitmap(bmp);
			bmp = null;
		}
	}

	private void cancelPreview() {
		previewRendered = false;
		if (previewTask != null) {
			previewTask.cancel();
			previewTask = null;
		} else {
			freeBitmap(prevBmp);
			prevBmp = null;
		}
	}

	private void cancelSharp() {
		sharpRendered = false;
		// sharpTask keeps pointing to a cancelled task until its onPostExecute runs; a second call
		// then frees the current sharp bitmap.
		if (sharpTask != null && !sharpTask.isCanceled()) {
			sharpTask.cancel();
		} else {
			freeBitmap(sharpBmp);
			sharpBmp = null;
		}
	}

}
