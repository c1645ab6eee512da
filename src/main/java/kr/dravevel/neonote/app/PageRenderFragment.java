/*
 * Shows one notebook page as a cached preview image in a PhotoView layered over a DrawableView,
 * which loads stored strokes asynchronously and draws live pen dots. newInstance packs the page
 * identity into arguments that onCreate reads; onActivityCreated displays the preview and calls
 * renderPage, which only proceeds while the fragment is user-visible and the view exists. Pen dots
 * arrive through an IPenDotReceiver registered in onResume and unregistered in onPause, each
 * change announced by a local broadcast. The preview is hidden when the view reports onFinish or
 * when a matching dot arrives, the latter through a Handler message. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy re-applies page geometry and redraws after
 * a matching download state.
 */
package kr.dravevel.neonote.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.renderer.DrawableView;
import kr.dravevel.neonote.renderer.global.GlobalValue;
import kr.dravevel.neonote.renderer.structure.DrawablePage;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.service.IPenDotReceiver;
import kr.dravevel.neonote.util.ImageLoaderUtils;
import kr.dravevel.neonote.util.ServiceBindingHelper;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.util.NLog;

import uk.co.senab.photoview.PhotoView;

/**
 * The three implemented interfaces supply the callbacks onFinish, onCatchSingleTab and
 * handleMessage, all routed back into this fragment.
 */
public class PageRenderFragment extends Fragment implements DrawablePage.DrawablePageListener, DrawableView.DrawableViewGestureListener, Handler.Callback {
	/**
	 * The framework re-creates fragments through this empty constructor, so all page state travels
	 * in the arguments Bundle instead of constructor parameters.
	 */
	public PageRenderFragment() {
	}

	private DisplayImageOptions options;
	private PhotoView mPreview;
	/**
	 * These identity fields start at 0, the value onCreate treats as invalid for the notebook id,
	 * type and page DB id.
	 */
	private long notebookId = 0;
	private int notebookType = 0;
	private int pageNumber = 0;
	public long pageDBId = 0;
	private long modifiedDate = 0;
	/**
	 * When false, onResume and onPause skip both pen receiver registration and the rendering-ready
	 * broadcasts.
	 */
	private boolean mRegisterDotReceiver = true;

	public DrawableView mRenderView;

	private Handler mHandler;

	/**
	 * The Bundle keys written here must match the keys read in onCreate; a mismatch silently
	 * leaves the zero defaults.
	 */
	public static PageRenderFragment newInstance(long notebookId, int notebookType, int pageNumber, long pageDBId, long modifiedDate, boolean registerReceiver) {
		NLog.d("PageRenderFragment newInstance pageNumber="+pageNumber+"modifiedDate="+modifiedDate);
		Bundle bundle = new Bundle();
		bundle.putLong("notebook_id", notebookId);
		bundle.putInt("notebook_type", notebookType);
		bundle.putInt("page_number", pageNumber);
		bundle.putLong("pageDBId", pageDBId);
		bundle.putLong("modified_date", modifiedDate);
		bundle.putBoolean("register_receiver", registerReceiver);

		PageRenderFragment instance = new PageRenderFragment();
		instance.setArguments(bundle);
		return instance;
	}

	/**
	 * Same as the other factory but also sets owner as the target fragment, which onCatchSingleTab
	 * uses as a fallback tap listener when the activity does not implement one.
	 */
	public static PageRenderFragment newInstance(Fragment owner, long notebookId, int notebookType, int pageNumber, long pageDBId, long modifiedDate, boolean registerReceiver) {
		Bundle bundle = new Bundle();
		bundle.putLong("notebook_id", notebookId);
		bundle.putInt("notebook_type", notebookType);
		bundle.putInt("page_number", pageNumber);
		bundle.putLong("pageDBId", pageDBId);
		bundle.putLong("modified_date", modifiedDate);
		bundle.putBoolean("register_receiver", registerReceiver);

		PageRenderFragment instance = new PageRenderFragment();
		instance.setArguments(bundle);
		instance.setTargetFragment(owner, 0);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		notebookId = bundle.getLong("notebook_id");
		notebookType = bundle.getInt("notebook_type");
		pageNumber = bundle.getInt("page_number");
		pageDBId = bundle.getLong("pageDBId");
		modifiedDate = bundle.getLong("modified_date",0);
		mRegisterDotReceiver = bundle.getBoolean("register_receiver", true);

		// Invalid values are only logged and setup continues; pageNumber is not checked, so page 0
		// passes.
		if (notebookId == 0 || notebookType == 0|| pageDBId==0) {
			NLog.e("PageRenderFragment] onCreate - Invalid arguments for page rendering: notebookId(" + notebookId + "), notebookType(" + notebookType + "), pageNumber(" + pageNumber + "), pageId(" + pageDBId + ")");
		}
		NLog.d("PageRenderFragment onCreate pageNumber="+pageNumber+"modifiedDate="+modifiedDate);
		// The image loader keeps preview bitmaps both in memory and on disk.
		DisplayImageOptions.Builder displayImageOptionBuilder = new DisplayImageOptions.Builder();
		displayImageOptionBuilder.cacheInMemory(true);
		displayImageOptionBuilder.cacheOnDisk(true);
		this.options = displayImageOptionBuilder.build();

		// The Handler is bound to the thread running onCreate; pen dot callbacks, which may come
		// from another thread, post to it so that mPreview visibility changes happen there.
		mHandler = new Handler(this);

		noteserverReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent intent) {
				if (intent.getAction().equals("kr.dravevel.neonote.broadcast.action.note_download_state")) {
					// 동일한 파일이 아니면 처리하지 않음
					int fileType = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", -2);
					// Only the notebook type is compared, so every page fragment of that notebook
					// reacts, whatever its page number.
					if (fileType != notebookType) {
						return;
					}
					// DOWN COMPLETE일때만
					int state = intent.getIntExtra("kr.dravevel.neonote.broadcast.extra.download_state", -1);
					// Needs both the view and its page object, so nothing happens before
					// onCreateView or after clearResources; geometry is re-read from
					// PageSizeProvider, then the frame buffer is redrawn.
					if (state == 3 && mRenderView != null && mRenderView.m_page != null) {
						float width = PageSizeProvider.getInstance().getWidth(notebookType, pageNumber);
						float height = PageSizeProvider.getInstance().getHeight(notebookType, pageNumber);
						float dx = PageSizeProvider.getInstance().getDx(notebookType, pageNumber);
						float dy = PageSizeProvider.getInstance().getDy(notebookType, pageNumber);
						mRenderView.setPaperSizeAndOffset(width, height, dx, dy);
						mRenderView.m_page.RedrawFrameBuffer(true, true);
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("kr.dravevel.neonote.broadcast.action.note_download_state");
		// Registered on the activity rather than through LocalBroadcastManager, so onDestroy must
		// unregister it from the same activity.
		getActivity().registerReceiver(noteserverReceiver,filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_page_render, container, false);
		mRenderView = (DrawableView) view.findViewById(R.id.render_view);
		// This fragment serves as both the page listener and the gesture listener of the view.
		mRenderView.init(this, this);
		mPreview = (PhotoView) view.findViewById(R.id.preview);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The modified date is passed into the preview path built by ImageLoaderUtils, so it
		// decides which cached rendering is shown.
		modifiedDate = getArguments().getLong("modified_date",0);
		NLog.d("PageRenderFragment onActivityCreated pageNumber="+pageNumber+"modifiedDate="+modifiedDate);
		String previewImagePath = ImageLoaderUtils.makeNotePageRenderingPath(getActivity(), notebookType, pageNumber, pageDBId, modifiedDate);
		// The preview shows at once while renderPage loads strokes; onFinish or the first matching
		// pen dot hides it.
		ImageLoader.getInstance().displayImage(previewImagePath, mPreview, options);

		renderPage();
	}

//=============================================
//	Message Handler ( for hide preview )
//=============================================
	public boolean handleMessage(Message msg) {
		// Any other message code returns false, leaving it unhandled.
		if (msg.what == MESSAGE_REMOVE_PREVIEW_IMAGE) {
			mPreview.setVisibility(View.GONE);
			return true;
		} else {
			return false;
		}
	}

	//=============================================
	//	Resource Releasing
	//=============================================
	public void clearResources() {
		// After this the view reference is null, so renderPage and dot handling return early.
		if (mRenderView != null) {
			mRenderView.stopBackgroundJobs();
			mRenderView.clear();
			mRenderView = null;
		}
	}

	//=============================================
	//	Rendering Page
	//=============================================
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	 	// ViewPager may call this before onCreateView, when mRenderView is still null and
	 	// renderPage returns; a hide also calls renderPage, which then returns because the hint is
	 	// false.
	 	renderPage();
	}

	public void renderPage() {
		renderPage(false);
	}

	/**
	 * The flag is passed straight to loadPageStrokesAsync; the no-argument overload passes false.
	 */
	public void renderPage(boolean bloadFromDBByForce) {
		if (!getUserVisibleHint()) {
			return;
		}
		if (mRenderView == null) {
			return;
		}
		
			// Background work already running on the view is stopped before geometry changes and a
			// new load starts.
			mRenderView.stopBackgroundJobs();

			float width = PageSizeProvider.getInstance().getWidth(notebookType, pageNumber);
			float height = PageSizeProvider.getInstance().getHeight(notebookType, pageNumber);
			float dx = PageSizeProvider.getInstance().getDx(notebookType, pageNumber);
			float dy = PageSizeProvider.getInstance().getDy(notebookType, pageNumber);
			mRenderView.setPaperSizeAndOffset(width, height, dx, dy);
			NLog.d("PageRenderFragment => renderPage( width : " + width + ", height : " + height + ", dx : " + dx+",dy="+dy + ")");

			NLog.d("PageRenderFragment => renderPage( noteBookId : " + notebookId + ", notebookType : " + notebookType + ", pageNumber : " + pageNumber + ")");
			mRenderView.loadPageStrokesAsync((int) notebookId, notebookType, pageNumber, bloadFromDBByForce, pageDBId);

	}

	@Override
	public void onFinish() {
		if (mPreview != null) {
			mPreview.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCatchSingleTab() {
		if (!getUserVisibleHint()) {
			return;
		}
		// The activity is preferred over the target fragment; if neither implements the interface
		// the tap is ignored.
		OnDrawableViewTapListener listener = null;
		if (getActivity() instanceof OnDrawableViewTapListener) {
			listener = (OnDrawableViewTapListener) getActivity();
		} else if (getTargetFragment() instanceof OnDrawableViewTapListener) {
			listener = (OnDrawableViewTapListener) getTargetFragment();
		}
		if (listener != null) {
			listener.onDrawableViewTap();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Register pen dot receiver
		registerPenDotReceiver();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister pen dot receiver
		unregisterPenDotReceiver();

		if (mRenderView != null) {
			mRenderView.stopBackgroundJobs();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; clearResources then releases the view.
		getActivity().unregisterReceiver(noteserverReceiver);
		clearResources();
	}

//==============================================
//	Pen Dot Receiving
//==============================================

	private void registerPenDotReceiver() {
		if (!mRegisterDotReceiver) return;

		// A failed registration is only logged; the ready broadcast below is still sent.
		boolean result = ServiceBindingHelper.registerPenDotReceiver(mDotReceiver);
		if (!result) Log.e("test", "dot receiver register failed..");

		// The same action is sent with status false on unregister, so listeners can track which
		// notebook type and page is currently accepting dots.
		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.rendering_page_ready");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.status", true);
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", notebookType);
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.page_number", pageNumber);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	private BroadcastReceiver noteserverReceiver;
	private void unregisterPenDotReceiver() {
		if (!mRegisterDotReceiver) return;

		boolean result = ServiceBindingHelper.unregisterPenDotReceiver(mDotReceiver);
		if (!result) Log.e("test", "dot receiver unregister failed..");

		Intent intent = new Intent("kr.dravevel.neonote.broadcast.action.rendering_page_ready");
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.status", false);
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_type", notebookType);
		intent.putExtra("kr.dravevel.neonote.broadcast.extra.page_number", pageNumber);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	/**
	 * Counts moving dots for redraw throttling and resets at 100000, which is divisible by 4, so
	 * the every-fourth cadence stays even across the reset.
	 */
	long count=0;
	private IPenDotReceiver mDotReceiver = new IPenDotReceiver.Stub() {

		public void onDotReceived(int sectionId, int ownerId, int bookId, int pageId, int x, int y, int fx, int fy, int force, long timestamp, int type) throws RemoteException {

			// A dot belongs to this page only when its bookId equals notebookType and its pageId
			// equals pageNumber; sectionId, ownerId and notebookId play no part.
			int displayNoteId = notebookType;
			int displayPageId = pageNumber;

			if (!(displayNoteId == bookId && displayPageId == pageId)) {
				return;
			}

			// Visibility is read here but changed on the Handler thread, so several removal
			// messages may queue before the first one runs.
			if (mPreview != null && mPreview.getVisibility() == View.VISIBLE) {

				mHandler.sendEmptyMessage(MESSAGE_REMOVE_PREVIEW_IMAGE);
			}

			if (mRenderView == null) {
				return;
			}
			
			// Dots are dropped until the view has been laid out with a non-zero size.
			if (mRenderView.getHeight() == 0 || mRenderView.getWidth() == 0) {
				return;
			}

			// fx and fy are hundredths of a unit: x=12 and fx=35 give px=12.35.
			float px = x + fx / 100.f;
			float py = y + fy / 100.f;

			// A pen-down dot opens a new stroke with the global pen type, thickness and color,
			// adds its first point and requests an immediate redraw.
			if (DotType.isPenActionDown(type)) {
				GlobalValue GV = GlobalValue.getInstance();
				mRenderView.CreateStroke(GV.gPenType, GV.gPenThickness, GV.gColor, 0);
				mRenderView.AddPointToCurrStroke(px, py, force, timestamp, 0);

        if( mRenderView != null ) {
          mRenderView.postInvalidate();
        }
			} else if (DotType.isPenActionUp(type)) {
				// The final point closes the stroke; moveToActiveArea receives the integer
				// coordinates, not the fractional ones.
				mRenderView.CloseCurrStroke(px, py, force, timestamp, 0);
				mRenderView.moveToActiveArea(x, y);
			} else {
				mRenderView.AddPointToCurrStroke(px, py, force, timestamp, 0);

				count ++;
				if(count == 100000){
					count=0;
				}

				// Redraw only on every fourth moving dot
        if( mRenderView != null && (count%4)==0 ) {
          mRenderView.postInvalidate();
        }
			}
		}
	};

	//=============================================
	//	GLOBAL OPTIONS
	//=============================================

	private static final int MESSAGE_REMOVE_PREVIEW_IMAGE = 1;

	//=============================================
	//	LISTENERS
	//=============================================

	public interface OnDrawableViewTapListener {
		/**
		 * Implemented by the hosting activity or the target fragment and called on a single tap
		 * while this page is visible.
		 */
		void onDrawableViewTap();
	}

	public interface OnDrawableViewChangeListener {
		void onDrawableViewChange();
	}
}
