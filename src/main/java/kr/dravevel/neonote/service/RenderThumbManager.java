/*
 * Shows a small circular preview of the page being written on with a pen, as a system overlay
 * window pinned to the bottom-right of the screen. Dots come in through onDot, go onto a
 * concurrent queue, and a daemon consumer thread passes each one to procDot. procDot switches the
 * preview page when the dot's note type or page number changes, draws strokes into the
 * DrawableView, and on pen-up either pans the preview or, while hidden, remembers the position and
 * may broadcast a request to open the rendering page. Touch handling lets the user swipe the
 * overlay left to dismiss it, and a click on the drag view opens the rendering page. The instance
 * must be built by init() before show() has a window to use, and close() unregisters receivers and
 * removes the window.
 */
package kr.dravevel.neonote.service;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.audio.AudioSetting;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.DrawableView;
import kr.dravevel.neonote.renderer.global.GlobalValue;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.util.NLog;

/**
 * Each instance owns one overlay container and one dot-consumer thread; the consumer writes the
 * preview fields while UI callers read and reset them.
 */
public class RenderThumbManager {

	private Context mContext;

	private DrawableView mPreview = null;
	private ImageView mRecordingIndicatorView = null;
	private boolean mScreenOn = true;
	private boolean mAppIsForeground = true;

	private boolean mIsShown = false;
	private boolean mIsRenderingPageShown = false;//mIsShown이 false 이지만 Rendering 페이지가 진입될때 true로 변경
	private boolean mIsRecordingIndicatorShown = false;//녹음중 상태 표시

	// preview 정보
	private long previewCurrNoteId = 1L;
	/**
	 * These four fields name the page being previewed. The note type and page number are copied
	 * from a dot's noteId and pageId; the two ids are resolved from the store, and -1 means none
	 * was resolved, which show() and goRenderingPage() reject.
	 */
	private long previewCurrPageId = -1L;
	private int previewCurrNoteType = 301;
	private int previewCurrPageNumber = 1;

	private View mContainer;
	private WindowManager.LayoutParams mParams;

	private int mViewWidth = 1;     // 1 to prevent dividing by zero
	/**
	 * Screen width in pixels, filled on the first touch together with mViewWidth.
	 */
	private int mParentWidth = 1;
	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;
	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;
	private int mMarginRight;
	private int mMarginBottom;
	private BroadcastReceiver noteserverReceiver;

	//보이지 않는 동안 마지막 점 위치 기억
	private float mLastDotPosX = -1f;
	private float mLastDotPosY = -1f;

	/**
	 * Shared between onDot callers and the consumer thread; it also serves as the monitor the
	 * consumer waits on.
	 */
	private Queue<Dot> mDotQueueForRenderThumb = null;
	private DotConsumerForRenderThumbThread mThread = null;

	/**
	 * Implements swipe-left-to-dismiss: DOWN starts velocity tracking, MOVE drags the window once
	 * the gesture counts as a horizontal swipe, and UP either dismisses or animates back.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {

			// mViewWidth starts at 1, so the first touch measures the container and screen widths
			// that the dismiss threshold and the alpha fade both divide with.
			if (mViewWidth < 2) {
				mViewWidth = mContainer.getWidth();
				DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
				mParentWidth = dm.widthPixels;
			}

			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: {
					mDownX = event.getRawX();
					mDownY = event.getRawY();
					// A non-null tracker marks a gesture in progress; the CANCEL, UP and MOVE
					// cases do nothing while it is null.
					mVelocityTracker = VelocityTracker.obtain();
					mVelocityTracker.addMovement(event);
					return false;
				}

				case MotionEvent.ACTION_CANCEL: {
					if (mVelocityTracker == null) {
						break;
					}

					//restore position
					restorePosition();
					clearTouchVars();
					break;
				}

				case MotionEvent.ACTION_UP: {
					if (mVelocityTracker == null) {
						break;
					}

					float deltaX = event.getRawX() - mDownX;
					mVelocityTracker.addMovement(event);
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocityX = mVelocityTracker.getXVelocity();
					float absVelocityX = Math.abs(velocityX);
					float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
					boolean dismiss = false;
					// Distance rule with integer division: for a 1080 px screen and a 200 px view
					// the threshold is 880 / 3 = 293, so a swipe longer than 293 px dismisses.
					if (Math.abs(deltaX) > (mParentWidth - mViewWidth) / 3 && mSwiping) {
						dismiss = true;
					} else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity && absVelocityY < absVelocityX && mSwiping) {
						boolean isFlingLeft = (velocityX < 0);
						boolean isSwipeLeft = (deltaX < 0);
						if (isFlingLeft == isSwipeLeft) {
							// dismiss only if flinging in the same direction as dragging
							dismiss = true;
						}
					}

					// A release after a short, slow swipe animates back; a tap that never became a
					// swipe leaves the position alone.
					if (dismiss) {
						dismissView();
					} else if (mSwiping) {
						//restore view
						restorePosition();
					}

					clearTouchVars();
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					if (mVelocityTracker == null) {
						break;
					}

					float deltaX = event.getRawX() - mDownX;
					float deltaY = event.getRawY() - mDownY;
					//오른쪽으로 View를 이동시키는건 지원하지 않는다. 따라서 오른쪽으로 이동된 경우는 이벤트를 그만 받는다.
					if (deltaX > 0f) {
						return false;
					}

					mVelocityTracker.addMovement(event);
					// A swipe begins once horizontal travel passes the slop and vertical travel is
					// under half of it; for deltaX -40 and deltaY 15, 15 < 20 qualifies. The
					// copied event is sent as CANCEL so the view ends its own press handling.
					if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
						mSwiping = true;
						MotionEvent cancelEvent = MotionEvent.obtain(event);
						cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
							(event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
						view.onTouchEvent(cancelEvent);
						cancelEvent.recycle();
					}

					if (mSwiping) {
						// deltaX is negative here, and with RIGHT gravity x is the distance from
						// the right edge, so a larger x moves the window further left.
						updateViewLayout((int) -deltaX);
						return true;
					}
					break;
				}
			}
			return false;

		}
	};

	/**
	 * Construction runs init(), so the overlay is inflated and added to the window manager right
	 * away, hidden.
	 */
	public RenderThumbManager(Context context) {
		mContext = context;
		NLog.d("RenderThumbManager");
		init();
	}

	public boolean isShown() {
		return mIsShown;
	}

	public void setAppVisibleStatus(boolean isForeground, boolean isScreenOn) {
		mAppIsForeground = isForeground;
		mScreenOn = isScreenOn;
	}

	public void setRenderingPageReadyState(boolean enable) {
		mIsRenderingPageShown = enable;
	}

	/**
	 * The indicator is visible only while both recording and the overlay are shown; show()
	 * reapplies the stored flag when the overlay appears.
	 */
	public void setRecordingIndicatorShown(boolean shown) {
		if (mIsRecordingIndicatorShown == shown)
			return;

		if (shown && mIsShown)
			mRecordingIndicatorView.setVisibility(View.VISIBLE);
		else
			mRecordingIndicatorView.setVisibility(View.GONE);

		mIsRecordingIndicatorShown = shown;
	}

	/**
	 * Callers check that the tracker is non-null before calling, since it is recycled here.
	 */
	private void clearTouchVars() {
		mVelocityTracker.recycle();
		mVelocityTracker = null;
		mDownX = 0;
		mDownY = 0;
		mSwiping = false;
	}

	/**
	 * Animates the window's x from where the drag left it back to the right margin over 400 ms.
	 */
	private void restorePosition() {
		// Animate the View back to the resting state.
		ValueAnimator animator = ValueAnimator.ofInt(mParams.x, mMarginRight);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int x = (Integer) valueAnimator.getAnimatedValue();
				updateViewLayout(x);
			}
		});

		animator.setDuration(400);
		animator.start();
	}

	/**
	 * Slides the window to x equal to the screen width, then dismiss() hides it and clears the
	 * preview ids.
	 */
	private void dismissView() {
		// Animate the view to the left, and then dismiss it.
		ValueAnimator animator = ValueAnimator.ofInt(mParams.x, mParentWidth);
		animator.setDuration(400);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int x = (Integer) valueAnimator.getAnimatedValue();
				updateViewLayout(x);

			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				dismiss();
			}
		});
		animator.start();
	}
	private void updateViewLayout(int x) {
		mParams.x = x;
		// Fades linearly with distance: with a 1080 px screen, 200 px view and 20 px margin the
		// divisor is 860, so x 430 gives alpha 0.5 and the rest position x 20 gives about 0.977.
		mParams.alpha = 1.0f - (float) x / (float) (mParentWidth - (mViewWidth + mMarginRight));
		try {
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			wm.updateViewLayout(mContainer, mParams);
		} catch (Exception e) {
			// Nulling mPreview on failure makes show() return early and makes procDot stop
			// drawing.
			mPreview = null;
			e.printStackTrace();
		}
	}

	public void init() {
		// Only detachFromWindowManager() nulls mContainer, so a second call is a no-op until the
		// window has been removed.
		if (mContainer != null)
			return;

		// The queue and its consumer are created once and kept when the container is rebuilt.
		if (mThread == null) {
			mDotQueueForRenderThumb = new ConcurrentLinkedQueue<Dot>();
			mThread = new DotConsumerForRenderThumbThread();
			mThread.setDaemon(true);
			mThread.start();
		}

		LayoutInflater inflater = LayoutInflater.from(mContext);
		mContainer = inflater.inflate(R.layout.view_rendering_thumbnail, null, false);
		mContainer.setVisibility(View.GONE);

		mContainer.setOnTouchListener(mTouchListener);
		mContainer.findViewById(R.id.drag_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goRenderingPage();
			}
		});

		//preview
		mPreview = (DrawableView) mContainer.findViewById(R.id.viewPreview);
		mPreview.init(null, null);
		mPreview.setCircularMask();
		// The preview stays invisible until show() makes it visible.
		mPreview.setVisibility(View.INVISIBLE);
		mRecordingIndicatorView = (ImageView) mContainer.findViewById(R.id.recording_indicator);

		attachToWindowManager();

		//노트서버
		noteserverReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				if (i.getAction().equals("kr.dravevel.neonote.broadcast.action.note_download_state")) {
					if (i.getIntExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", -2) != previewCurrNoteType) {
						return;
					}
					if (i.getIntExtra("kr.dravevel.neonote.broadcast.extra.download_state", -1) == 3) {
						if (mPreview != null && mPreview.m_page != null) {
							float pageWidth = PageSizeProvider.getInstance().getWidth(previewCurrNoteType, previewCurrPageNumber);
							float pageHeight = PageSizeProvider.getInstance().getHeight(previewCurrNoteType, previewCurrPageNumber);
							float dx = PageSizeProvider.getInstance().getDx(previewCurrNoteType, previewCurrPageNumber);
							float dy = PageSizeProvider.getInstance().getDy(previewCurrNoteType, previewCurrPageNumber);
							NLog.d("[BaseActivity] loadCurrentPreview => width : " + pageWidth + ", height : " + pageHeight + ", dx : " + dx + ", dy : " + dy);

							mPreview.setPaperSizeAndOffset(pageWidth, pageHeight, dx, dy);
							mPreview.resetScaleAndOffset();
							mPreview.setScale(3.0f);

							// Full RedrawFrameBuffer
							if (previewCurrNoteId != -1 && previewCurrPageId != -1)
								mPreview.m_page.RedrawFrameBuffer(true, true);
						}
					}
				}
			}
		};
		IntentFilter noteserverReceiverIntentFilter = new IntentFilter();
		noteserverReceiverIntentFilter.addAction("kr.dravevel.neonote.broadcast.action.note_download_state");
		mContext.registerReceiver(noteserverReceiver, noteserverReceiverIntentFilter);
	}

	private void attachToWindowManager() {

		mMarginRight = mContext.getResources().getDimensionPixelSize(R.dimen.rendering_thumb_margin_right);
		mMarginBottom = mContext.getResources().getDimensionPixelSize(R.dimen.rendering_thumb_margin_bottom);
		// Overlay type TYPE_APPLICATION_OVERLAY is used above N_MR1, TYPE_SYSTEM_ALERT before it.
		// Not focusable, so key input stays with other windows, and with BOTTOM|RIGHT gravity x
		// and y are offsets from the right and bottom edges.
		mParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
			(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
			WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		mParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		mParams.x = mMarginRight;
		mParams.y = mMarginBottom;

		try {
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			wm.addView(mContainer, mParams);
		} catch (Exception e) {
			mPreview = null;
			e.printStackTrace();
		}
	}

	private void detachFromWindowManager() {
		if (mContainer == null)
			return;
		try {
			WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(mContainer);
			// The field is cleared only after a successful removal, so the next init() builds a
			// new container.
			mContainer = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void clear() {
		close();
	}


	private void goRenderingPage() {
		// Ids of zero or below mean no page was resolved, so there is nothing to open.
		if (previewCurrNoteId <= 0 || previewCurrPageId <= 0) {
			NLog.d("RenderThumb", "[goRenderingPage] invalid ids.. notebookId(" + previewCurrNoteId + "), pageId(" + previewCurrPageId + ")");
			return;
		}

		if (mAppIsForeground && mScreenOn) {
			Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.rendering_page_start");
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_id", previewCurrNoteId);
			intent.putExtra("kr.dravevel.neonote.broadcast.extra.page_id", previewCurrPageId);
			mContext.sendBroadcast(intent);

			// Marks the rendering page as opened so showRenderingPageIfNeeded() does not broadcast
			// again on every pen-up.
			mIsRenderingPageShown = true;
			NLog.d("RenderThumb", "[goRenderingPage] success");
			return;
		}

		NLog.d("RenderThumb", "[goRenderingPage] App is not visible, Forground("+(mAppIsForeground ? "true" : "false")+"), ScreenOn("+(mScreenOn ? "true" : "false") + ")");
	}

	public void show() {
		if (mIsShown)
			return;

		// After dismiss() sets the ids to -1, the overlay cannot appear until a dot resolves a
		// page again.
		if (previewCurrNoteId < 0 || previewCurrPageId < 0)
			return;

		if (mContainer == null)
			init();

		if (mPreview == null)
			return;

		mIsShown = true;
		// Puts the window back at its resting offset, which also resets alpha after an earlier
		// swipe.
		updateViewLayout(mMarginRight);
		mContainer.setVisibility(View.VISIBLE);

		mPreview.setVisibility(View.VISIBLE);
		if (mIsRecordingIndicatorShown)
			mRecordingIndicatorView.setVisibility(View.VISIBLE);
		else
			mRecordingIndicatorView.setVisibility(View.GONE);
		// Applies the pen-up position remembered while hidden, then clears it so it is used once.
		if (mLastDotPosX >= 0 && mLastDotPosY >= 0) {
			mPreview.moveToActiveArea(mLastDotPosX, mLastDotPosY);

			mLastDotPosX = -1;
			mLastDotPosY = -1;
		}
		mPreview.m_page.RedrawFrameBuffer(true);
		// Audio receivers are registered only while shown; hide() unregisters them.
		registerVmReceiver();
	}

	public void hide() {
		if (!mIsShown)
			return;

		if (mContainer != null)
			mContainer.setVisibility(View.GONE);
		if (mPreview != null)
			mPreview.setVisibility(View.GONE);
		mIsShown = false;
		unregisterVmReceiver();
	}

	/**
	 * Hides the overlay and resets every preview field to -1, which blocks show() until the next
	 * dot picks a page.
	 */
	public void dismiss() {
		hide();
		mIsRenderingPageShown = false;
		previewCurrNoteId = -1;
		previewCurrNoteType = -1;
		previewCurrPageId = -1;
		previewCurrPageNumber = -1;
		mLastDotPosX = -1f;
		mLastDotPosY = -1f;
	}

	/**
	 * 뷰를 명확하게 종료시킬때 호출 하고 RenderThumbManager를 재사용할때는 init()전에 clear()를 호출해야함
	 */
	public void close() {
		// Unregisters the note-server receiver, hides through dismiss(), then removes the window;
		// init() can then build a fresh container.
		mContext.unregisterReceiver(noteserverReceiver);
		dismiss();
		detachFromWindowManager();
		mIsShown = false;
		mIsRenderingPageShown = false;
	}


	/**
	 * Pen-up opens the rendering page only while the overlay is hidden and the rendering page has
	 * not been opened yet.
	 */
	private void showRenderingPageIfNeeded() {
		if (!mIsShown && !mIsRenderingPageShown) {
			goRenderingPage();
		}
	}


	public void onDot(Dot d) {
		enqueueDot(d);
	}

	/**
	 * Runs on the consumer thread, one dot at a time, in queue order.
	 */
	private void procDot(Dot d) {
		GlobalValue gv = GlobalValue.getInstance();
		//skip off note
		if (d.sectionId == 4)
			return;


		//현재 가르키고 있는 preview note와 다른 경우 preview note를 변경한다.
		if (previewCurrNoteType != d.noteId ||
			previewCurrPageNumber != d.pageId ||
			previewCurrNoteId == -1 || previewCurrPageId == -1)
			changePreviewPage(d.noteId, d.pageId, true);

		//mPreview == null이면 보여지는 화면이 없으므로 표시할 것도 없다.
		if (mPreview == null) {
			// Even with no preview, a pen-up can still open the rendering page.
			if (DotType.isPenActionUp(d.dotType))
				showRenderingPageIfNeeded();
			return;
		}

		float x = d.x;
		float y = d.y;

		if (DotType.isPenActionDown(d.dotType)) {
			// The shared global pen type is set to 0 before the stroke is created with the global
			// thickness and color.
			gv.gPenType = 0;
			mPreview.CreateStroke(gv.gPenType, gv.gPenThickness, gv.gColor, 0);
			mPreview.AddPointToCurrStroke(x, y, d.pressure, d.timestamp, 0);
			if (mIsShown) {
				mPreview.postInvalidate();
			}
		} else if (DotType.isPenActionUp(d.dotType)) {
			// Ending a stroke either pans the visible preview to the pen position or stores the
			// position for show() to apply.
			mPreview.CloseCurrStroke(x, y, d.pressure, d.timestamp, 0);
			if (mIsShown) {
				mPreview.moveToActiveArea(d.x, d.y);
			} else {
				mLastDotPosX = d.x;
				mLastDotPosY = d.y;
			}
			showRenderingPageIfNeeded();
		} else {
			mPreview.AddPointToCurrStroke(x, y, d.pressure, d.timestamp, 0);
			if (mIsShown) {
				mPreview.postInvalidate();
			}
		}
	}

	/**
	 * 사용중인 노트북이 삭제된경우 해당 노트를 dismiss한다.
	 */
	public void notebookDeleted(final long notebookId) {

		// Compares against the resolved notebook id, not the note type.
		if (previewCurrNoteId == notebookId)
			dismiss();
	}

	/**
	 * Synchronized so that concurrent page changes update the preview fields and reload the page
	 * one at a time.
	 */
	public synchronized void changePreviewPage(int noteType, int pageNum, boolean cancleDownload) {
		if (setPreviewPageInfo(noteType, pageNum)) {
			loadCurrentPreview(true, cancleDownload);
		}
	}

	/**
	 * 파라미터가 유효하지 않으무로, previewCurrNoteType과 previewCurrPageNum 같은 파라미터만 설정한다.(오류방지)
	 */
	public boolean setPreviewPageInfo(int noteType, int pageNum) {
		// Non-positive arguments are still recorded, with both ids set to -1, and no load follows.
		if (noteType <= 0 || pageNum <= 0) {
			previewCurrNoteType = noteType;
			previewCurrPageNumber = pageNum;
			previewCurrNoteId = -1;
			previewCurrPageId = -1;
			return false;
		}

		this.previewCurrNoteType = noteType;
		this.previewCurrPageNumber = pageNum;

		// Finds the active notebook for the note type, then finds the page id or inserts a page; a
		// failed lookup leaves the page id at -1.
		previewCurrNoteId = NoteStore.Notebooks.getActiveNotebookId(mContext, noteType, true);
		if (previewCurrNoteId < 0)
			return false;

		try {
			previewCurrPageId = NoteStore.Pages.getPageIdOrInsertPageIfNotExists(mContext.getContentResolver(), previewCurrNoteId, noteType, pageNum, true);
		} catch (Exception e) {
			e.printStackTrace();
			previewCurrPageId = -1;
		}

		if (previewCurrNoteId == -1 || previewCurrPageId == -1)
			Log.e("RenderThumb", "preview Noteid: " + previewCurrNoteId + ", preview PageId: " + previewCurrPageId);

		// Returns true only when both ids are positive, which is what allows loadCurrentPreview()
		// to run.
		if (previewCurrNoteId <= 0 || previewCurrPageId <= 0)
			return false;
		return true;

	}

	private void loadCurrentPreview(boolean isNewPage, boolean isAuto) {
		if (mPreview == null)
			return;

		// Background jobs are stopped before the paper size and scale change under them.
		mPreview.stopBackgroundJobs();

		// A negative note type falls back to 301 before page sizes are looked up.
		if (previewCurrNoteType < 0)
			previewCurrNoteType = 301;

		float pageWidth = PageSizeProvider.getInstance().getWidth(previewCurrNoteType, previewCurrPageNumber);
		float pageHeight = PageSizeProvider.getInstance().getHeight(previewCurrNoteType, previewCurrPageNumber);
		float dx = PageSizeProvider.getInstance().getDx(previewCurrNoteType, previewCurrPageNumber);
		float dy = PageSizeProvider.getInstance().getDy(previewCurrNoteType, previewCurrPageNumber);
		NLog.d("[RenderThumbManager] loadCurrentPreview previewCurrNoteType ->" + previewCurrNoteType + " width : " + pageWidth + ", height : " + pageHeight + ", dx : " + dx + ", dy : " + dy);

		mPreview.setPaperSizeAndOffset(pageWidth, pageHeight, dx, dy);
		mPreview.resetScaleAndOffset();
		mPreview.setScale(3.0f);

		// Strokes load asynchronously only when both ids were resolved; otherwise the preview
		// shows an empty page of the right size.
		if (previewCurrNoteId != -1 && previewCurrPageId != -1)
			mPreview.loadPageStrokesAsync(previewCurrNoteId, previewCurrNoteType, previewCurrPageNumber, isAuto, previewCurrPageId);
	}

	private BroadcastReceiver mVmBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// AUDIO_STATUS -1 hides the recording indicator, and -2 shows a storage-full toast.
			long status = intent.getLongExtra("AUDIO_STATUS", -1l);
			if (status == -1) {
				setRecordingIndicatorShown(false);
			} else if (status == -2) {
				CommonUtils.showToast(context, "STORAGE IS FULL!!!!!");
			}
		}
	};

	private BroadcastReceiver mAMPBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Any positive amplitude value turns the indicator on.
			long amp = intent.getLongExtra("AUDIO_STATUS", -1l);
			if (amp > 0) {
				setRecordingIndicatorShown(true);
			}
		}
	};

	private void registerVmReceiver() {
		IntentFilter audioFilter = new IntentFilter(AudioSetting.AUDIO_ACTION);
		mContext.registerReceiver(mVmBroadcastReceiver, audioFilter);

		IntentFilter ampFilter = new IntentFilter(AudioSetting.AUDIO_AMP);
		mContext.registerReceiver(mAMPBroadcastReceiver, ampFilter);
	}

	private void unregisterVmReceiver() {
		mContext.unregisterReceiver(mVmBroadcastReceiver);
		mContext.unregisterReceiver(mAMPBroadcastReceiver);
	}

	/**
	 * The dot is offered first, then notifyAll runs under the queue's monitor, so a consumer
	 * waiting there wakes and finds it.
	 */
	private void enqueueDot(Dot d) {
		mDotQueueForRenderThumb.offer(d);

		synchronized (mDotQueueForRenderThumb) {
			mDotQueueForRenderThumb.notifyAll();
		}
	}

	/**
	 * Daemon consumer that loops forever: it polls while the queue has dots and otherwise waits on
	 * the queue. Re-checking isEmpty inside the synchronized block means a dot offered just after
	 * the outer check is not missed, since enqueueDot notifies under the same lock.
	 */
	private final class DotConsumerForRenderThumbThread extends Thread {

		@Override
		public void run() {
			setName(getClass().getSimpleName());
			do {
				if (!mDotQueueForRenderThumb.isEmpty()) {
					Dot d = mDotQueueForRenderThumb.poll();
					if (d != null) {
						procDot(d);
					}
				} else {
					try {
						synchronized (mDotQueueForRenderThumb) {
							if (mDotQueueForRenderThumb.isEmpty())
								mDotQueueForRenderThumb.wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			} while (true);
		}
	}
}
