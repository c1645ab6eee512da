/*
 * Shows a bitmap loaded by Universal Image Loader as a blurred copy. The blur runs in an
 * AsyncTask's background method, and onPostExecute sets the result on the target on the main
 * thread. The ImageAware and the bitmap are passed as task parameters. On API 11 and above the
 * task uses the shared thread pool, so several blurs can run at once.
 */
package kr.dravevel.neonote.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import kr.dravevel.neonote.util.ImageLoaderUtils;

public class BlurBitmapDisplayer implements BitmapDisplayer {
	private final float radius;
	private final Context context;
	public BlurBitmapDisplayer(Context context, float radius) {
		// The radius must be within 0 to 25 inclusive, so a bad value fails at construction rather
		// than during display.
		if(radius < 0 || radius > 25)
			throw new IllegalArgumentException("BlurBitmap radius range is 0 ~ 25");
		this.radius = radius;
		this.context = context;
	}

	@Override
	public void display(final Bitmap bitmap, final ImageAware imageAware, LoadedFrom loadedFrom) {
		AsyncTask<Object, Void, Bitmap> task = new AsyncTask<Object, Void, Bitmap>(){
			private ImageAware mImageAware;

			@Override
			protected Bitmap doInBackground(Object... params) {
				mImageAware = (ImageAware) params[0];
				Bitmap bitmap = (Bitmap) params[1];
				
				int imageWidth = mImageAware.getWidth();
				int imageHeight= mImageAware.getHeight();
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();
				Bitmap blurTarget = null;
				// If a view side is 2 or less, for example 0 before measuring, the bitmap is not
				// scaled. Otherwise a bitmap larger than the view in either dimension is first
				// scaled to half the view's size: a 400x300 view with a 1200x900 bitmap blurs a
				// 200x150 copy.
				if(imageWidth > 2 && imageHeight > 2) {
					if(bitmapWidth > imageWidth || bitmapHeight > imageHeight) {
						blurTarget = ImageLoaderUtils.getResizedBitmap(bitmap, imageWidth / 2, imageHeight / 2);
					}
				}
				
				Bitmap blurBitmap = ImageLoaderUtils.createBlurBitmap(context, blurTarget != null? blurTarget : bitmap, radius);
				// Only the intermediate copy is recycled; the bitmap that was passed in is left
				// alone.
				if(blurTarget != null && !blurTarget.isRecycled()) blurTarget.recycle(); // release memory
				return blurBitmap;
			}
			@Override
			protected void onPostExecute(Bitmap result) {
				mImageAware.setImageBitmap(result);
			}

		};
		if(Build.VERSION.SDK_INT >= 11) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageAware, bitmap);
		} else {
			task.execute(imageAware, bitmap);
		}
		
	}

}
