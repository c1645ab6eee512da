package kr.dravevel.neonote.util;

import android.view.View;
import android.view.ViewTreeObserver;

public class UiUtils {

	public interface LayoutPreparedListener {
		void onLayoutPrepared(View v);
	}

	/**
	 * Calls the listener once, after the view has been laid out (at once if it already has a size).
	 */
	public static void waitForLayoutPrepared(final View view, final LayoutPreparedListener listener) {
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			listener.onLayoutPrepared(view);
			return;
		}
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				listener.onLayoutPrepared(view);
			}
		});
	}
}
