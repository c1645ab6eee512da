/*
 * Builds a vertical column with an item list above a round control button. Tapping the button
 * flips mExpanded, shows or hides the list and reports the new state to the listener. Each added
 * item is wrapped so that its click first toggles the menu closed and then runs its own listener.
 * clear() unhooks the button, the items and the state listener.
 */
package kr.dravevel.neonote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import kr.dravevel.neonote.R;

/**
 * A round control button (@id/control_layout) that opens a column of menu items above it; an
 * item's click runs its listener and closes the menu again.
 */
public class RayMenu extends LinearLayout {

	public interface OnRayMenuStateListener {
		void onRayMenuState(boolean isExpanded);
	}

	/**
	 * Holds the added items. It starts GONE, so only the control button shows until the first
	 * toggle.
	 */
	private final LinearLayout mItemLayout;
	private final FrameLayout mControlLayout;
	private boolean mExpanded;
	private OnRayMenuStateListener mStateListener;

	public RayMenu(Context context) {
		this(context, null);
	}

	public RayMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		mItemLayout = new LinearLayout(context);
		mItemLayout.setOrientation(VERTICAL);
		mItemLayout.setVisibility(View.GONE);
		// This is added before the control layout, so the items sit above the button in this
		// vertical layout.
		addView(mItemLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mControlLayout = new FrameLayout(context);
		mControlLayout.setId(R.id.control_layout);
		ImageView controlIcon = new ImageView(context);
		controlIcon.setImageResource(R.drawable.btn_ray_menu_control);
		mControlLayout.addView(controlIcon);
		mControlLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		addView(mControlLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void addItem(View item, final OnClickListener listener) {
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling first means the menu is already closed, and the state listener already
				// told, before the item's own listener runs. A null listener just closes the menu.
				toggle();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		mItemLayout.addView(item);
	}

	public void removeAllItemView() {
		mItemLayout.removeAllViews();
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	public void toggle() {
		mExpanded = !mExpanded;
		// GONE rather than INVISIBLE, so a closed menu takes no room above the button.
		mItemLayout.setVisibility(mExpanded ? View.VISIBLE : View.GONE);
		if (mStateListener != null) {
			mStateListener.onRayMenuState(mExpanded);
		}
	}

	public void setOnRayMenuStateListener(OnRayMenuStateListener listener) {
		mStateListener = listener;
	}

	/** Drops the items and listeners (the menu's screen is closing). */
	public void clear() {
		removeAllItemView();
		mStateListener = null;
		mControlLayout.setOnClickListener(null);
	}
}
