/*
 * Tracks one touch sequence at a time, from ACTION_DOWN to UP or CANCEL, over the row found under
 * the finger. A row the callbacks refuse gets no VelocityTracker, and the later cases stop on a
 * null tracker, so such a gesture is left to the list. Once a mostly horizontal drag passes the
 * touch slop, the row follows the finger and fades. On release it either animates off-screen and
 * is passed to onDismiss, or springs back, and reset clears the gesture state.
 */
package kr.dravevel.neonote.ctrl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Lets a row of a ListView be swiped sideways out of the list: a row dragged past half the list's
 * width (or flung) slides out and is reported to DismissCallbacks.onDismiss; a shorter drag springs
 * back. Set it as the list's OnTouchListener; it does nothing while disabled.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView mListView;
	private final DismissCallbacks mCallbacks;
	private final int mSlop;
	private final int mMinFlingVelocity;
	private final long mAnimationTime;
	private boolean mEnabled = true;

	private float mDownX;
	private float mDownY;
	private boolean mSwiping;
	private View mDownView;
	private int mDownPosition;
	private VelocityTracker mVelocityTracker;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		// Sixteen times the platform minimum, so only a fast fling dismisses a row that has not
		// reached half the width.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		mListView = listView;
		mCallbacks = callbacks;
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (!mEnabled) {
					return false;
				}
				mDownView = findChildAt((int) event.getX(), (int) event.getY());
				if (mDownView != null) {
					mDownX = event.getRawX();
					mDownY = event.getRawY();
					mDownPosition = mListView.getPositionForView(mDownView);
					if (mCallbacks.canDismiss(mDownPosition)) {
						mVelocityTracker = VelocityTracker.obtain();
						mVelocityTracker.addMovement(event);
					} else {
						mDownView = null;
					}
				}
				// Returns false so the list still gets the down event and can scroll or click if
				// no swipe follows.
				return false;
			}

			case MotionEvent.ACTION_MOVE: {
				if (mVelocityTracker == null || !mEnabled) {
					break;
				}
				mVelocityTracker.addMovement(event);
				float deltaX = event.getRawX() - mDownX;
				float deltaY = event.getRawY() - mDownY;
				// Starts a swipe when horizontal travel passes the slop and vertical travel stays
				// under half of it: with slop 16, deltaX 40 and deltaY 15 qualify, since 15 < 20.
				if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
					mSwiping = true;
					mListView.requestDisallowInterceptTouchEvent(true);
					// The list must not take this gesture as a click or a scroll.
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
					mListView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
				}
				if (mSwiping) {
					mDownView.setTranslationX(deltaX);
					// Fades with distance: a 180-pixel drag on a 360-pixel list gives alpha 0.5,
					// reaching 0 at the full width.
					mDownView.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / mListView.getWidth()));
					return true;
				}
				break;
			}

			case MotionEvent.ACTION_UP: {
				if (mVelocityTracker == null) {
					break;
				}
				float deltaX = event.getRawX() - mDownX;
				mVelocityTracker.addMovement(event);
				// The velocity is in pixels per second.
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocityX = mVelocityTracker.getXVelocity();
				boolean dismiss = false;
				boolean dismissRight = false;
				if (Math.abs(deltaX) > mListView.getWidth() / 2 && mSwiping) {
					dismiss = true;
					dismissRight = deltaX > 0;
				} else if (mSwiping && Math.abs(velocityX) >= mMinFlingVelocity && (velocityX < 0) == (deltaX < 0)) {
					dismiss = true;
					dismissRight = velocityX > 0;
				}
				if (dismiss) {
					// Copied because reset below clears mDownView before the animation ends.
					final View downView = mDownView;
					final int downPosition = mDownPosition;
					downView.animate().translationX(dismissRight ? mListView.getWidth() : -mListView.getWidth()).alpha(0)
							.setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									downView.animate().setListener(null);
									// The row view is reused by the list: put it back before the data changes.
									downView.setTranslationX(0);
									downView.setAlpha(1f);
									mCallbacks.onDismiss(mListView, new int[] { downPosition });
								}
							});
				} else if (mSwiping) {
					mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
				}
				reset();
				break;
			}

			case MotionEvent.ACTION_CANCEL: {
				if (mVelocityTracker == null) {
					break;
				}
				if (mDownView != null && mSwiping) {
					mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
				}
				reset();
				break;
			}
		}
		return false;
	}

	private void reset() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		mDownView = null;
		mSwiping = false;
	}

	/**
	 * Compares the event's view-local coordinates with each visible child's hit rectangle, which
	 * is in the list's coordinates. It returns null when the touch falls between or below rows.
	 */
	private View findChildAt(int x, int y) {
		Rect rect = new Rect();
		for (int i = 0; i < mListView.getChildCount(); i++) {
			View child = mListView.getChildAt(i);
			child.getHitRect(rect);
			if (rect.contains(x, y)) {
				return child;
			}
		}
		return null;
	}
}
