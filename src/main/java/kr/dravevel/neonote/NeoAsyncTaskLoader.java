package kr.dravevel.neonote;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 *  특별한 loader를 재작성할때 사용
 *  
 */
public abstract class NeoAsyncTaskLoader<T> extends AsyncTaskLoader<T> {
	/**
	 * Last delivered result, redelivered on each start and released on reset.
	 */
	private T mResult;
	
	/***
	 * 
	 * @see android.support.v4.content.AsyncTaskLoader#AsyncTaskLoader(Context)
	 */
	public NeoAsyncTaskLoader(Context context) {
		super(context);
	}
	
	/* Runs on the UI thread */
	/***
	 * @see android.support.v4.content.AsyncTaskLoader#onCanceled(Object)
	 */
	@Override
	public void onCanceled(T data) {
		super.onCanceled(data);
		onReleaseResources(data);
	}
	
	/* Runs on the UI thread */
	/***
	 * @see android.support.v4.content.AsyncTaskLoader#deliverResult(Object)
	 */
	@Override
	public void deliverResult(T data) {
		if (isReset()) {
			// A result came in while the loader is reset
			onReleaseResources(data);
		}
		
		T oldResult = mResult;
		mResult = data;
		
		// Results are cached even while stopped and delivered on the next start.
		if (isStarted()) {
			super.deliverResult(data);
		}
		// The result replaced is released, not the one just delivered.
		if (oldResult != null && oldResult != data) {
			onReleaseResources(oldResult);
		}
	}
	
	/* Runs on the UI thread */
	/***
	 * @see android.support.v4.content.AsyncTaskLoader#onReset()
	 */
	@Override
	protected void onReset() {
		super.onReset();
		// Cancels any running load before releasing and clearing the cached result.
		onStopLoading();
		onReleaseResources(mResult);
		mResult = null;
	}
	
	/* Runs on the UI thread */
	/***
	 * @see android.support.v4.content.AsyncTaskLoader#onStartLoading()
	 */
	@Override
	protected void onStartLoading() {
		// A cached result is handed out at once. A new load runs only when content changed or
		// nothing is cached, so a load that returns null is repeated on every start.
		if (mResult != null) {
			deliverResult(mResult);
		}
		
		if (takeContentChanged() || mResult == null) {
			forceLoad();
		}
	}
	
	/* Runs on the UI thread */
	/***
	 * @see android.support.v4.content.AsyncTaskLoader#onStopLoading()
	 */
	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
	
	protected void onReleaseResources(T t) {
		//nothing do by default
	}
}
