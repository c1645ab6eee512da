package kr.dravevel.neonote.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.ByteArrayOutputStream;

public class ImageLoaderUtils {
	/**
	 * ImageLoader의 캐쉬에 사용될 URI를 생성하여 리턴한다.
	 * 이미지 크기는 화면 크기의 절반으로 한다.
	 * @param context
	 * @param sectionId
	 * @param ownerId
	 * @param pageId
	 * @param timeStamp
	 * @return
	 */
	public static String makeNotePageRenderingPath(Context context, int sectionId, int ownerId, long pageId, long timeStamp) {
			DisplayMetrics displayMetrix = context.getResources().getDisplayMetrics();
			return makeNotePageRenderingPath(context, sectionId, ownerId, pageId, displayMetrix.widthPixels/2, displayMetrix.heightPixels/2, timeStamp);
	}

	public static String makeNotePageRenderingPath(Context context, int sectionId, int ownerId, long pageId, boolean isTempPage) {
		// A temporary page gets the current time in seconds, so its key changes each second and is
		// not served from an older cache entry. Other pages use 0 and keep one stable key.
		return makeNotePageRenderingPath(context, sectionId, ownerId, pageId, isTempPage ? (System.currentTimeMillis() / 1000) : 0);
	}

	public static String makeNotePageRenderingPath(Context context, int sectionId, int ownerId, long pageId) {
		return makeNotePageRenderingPath(context, sectionId, ownerId, pageId, false);
	}

	public static String makeNotePageRenderingPath(Context context, int sectionId, int ownerId, long pageId, int imageWidth, int imageHeight, long timeStamp) {
		return new String("neonote://" + sectionId + "/" + ownerId + "/" + pageId + "/" + imageWidth + "/" + imageHeight + "/" + timeStamp);
	}

	public static String makeNotePageRenderingPath(Context context, int sectionId, int ownerId, long pageId, int imageWidth, int imageHeight, boolean noLoadingGif) {
		// The key always carries the current second, followed by the flag, so two calls in
		// different seconds never share a cache entry.
		long timeStamp = (System.currentTimeMillis() / 1000);
		return new String("neonote://" + sectionId + "/" + ownerId + "/" + pageId + "/" + imageWidth + "/" + imageHeight + "/" + timeStamp + "/" + noLoadingGif);
	}

	public static String makeNotePageRenderingPath(Context context, int sectionId, int ownerId, long pageId, int imageWidth, int imageHeight, boolean noLoadingGif, int quality) {
		long timeStamp = (System.currentTimeMillis() / 1000);
		return new String("neonote://" + sectionId + "/" + ownerId + "/" + pageId + "/" + imageWidth + "/" + imageHeight + "/" + timeStamp + "/" + noLoadingGif + "/" + quality);
	}

	public static void displayImage(ImageLoader imageLoader, String uri, ImageView imageView) {
		// Skipping the request when the tag already equals the URI avoids reloading the same image
		// into the same view. The tag is set only after the request is issued.
		if(isNeedReloadImage(uri, imageView)) {
			imageLoader.displayImage(uri, imageView);
			imageView.setTag(uri);
		}
	}

	public static void displayImage(ImageLoader imageLoader, String uri, ImageView imageView, DisplayImageOptions options) {
		if(isNeedReloadImage(uri, imageView)) {
			imageLoader.displayImage(uri, imageView, options);
			imageView.setTag(uri);
		}
	}

	public static void displayImage(ImageLoader imageLoader, String uri, ImageView imageView, ImageLoadingListener listener) {
		if(isNeedReloadImage(uri, imageView)) {
			imageLoader.displayImage(uri, imageView, listener);
			imageView.setTag(uri);
		}
	}

	public static void displayImage(ImageLoader imageLoader, String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
		if(isNeedReloadImage(uri, imageView)) {
			imageLoader.displayImage(uri, imageView, options, listener);
			imageView.setTag(uri);
		}
	}

	private static boolean isNeedReloadImage(String uri, ImageView imageView) {
		String tag = (String) imageView.getTag();

		// An empty or missing tag counts as never loaded.
		if(TextUtils.isEmpty(tag) || uri.equals(tag) == false) {
			return true;
		}
		return false;
	}

	public static Bitmap createBlurBitmap(Context context, Bitmap bitmap, float radius) {
		if(bitmap == null) {
			throw new NullPointerException("createBlurBitmap need source bitmap");
		}
		// Both ends are allowed; the check rejects any radius outside 0 to 25 before RenderScript
		// work starts.
		if(radius < 0.0f || radius > 25.0f) {
			throw new IllegalArgumentException("createBlurBitmap available radius range is 0 ~ 25");
		}

		// The output has the source's size and config. If blurring throws, this bitmap is still
		// returned, unblurred and with no copied pixels.
		Bitmap blurBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

		RenderScript renderScript = null;
		try {
				renderScript = RenderScript.create(context);

				// U8_4 matches four 8-bit channels per pixel, as in ARGB_8888 bitmaps.
				ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

				Allocation allocationInput = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE);
				Allocation allocationOutput = Allocation.createFromBitmap(renderScript, blurBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

				scriptIntrinsicBlur.setRadius(radius);
				scriptIntrinsicBlur.setInput(allocationInput);
				scriptIntrinsicBlur.forEach(allocationOutput);

				allocationOutput.copyTo(blurBitmap);
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			// The RenderScript context is destroyed on both the success and the failure path.
			if(renderScript != null) {
				renderScript.destroy();
			}
		}

		return blurBitmap;
	}

	/**
	 * Returns a bitmap at the desired scale, given the original bitmap
	 * and the desired scaled width and height
	 * */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Matrix matrix = new Matrix();

		// Separate factors per axis, so the aspect ratio can change: 200x100 to 100x100 scales x
		// by 0.5 and y by 1.0. The whole source from (0,0) is used, and filtering is off.
		matrix.postScale((float) newWidth / width, (float) newHeight / height);

		int startX, startY;
		startX = 0;
		startY = 0;

		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, startX, startY, width, height, matrix, false);

		return resizedBitmap;
	}

	public static byte[] getBitmapAsByteArray(Bitmap bitmap, boolean png) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		if(png) {
			// PNG is lossless, so the quality value has no effect; JPEG uses the highest quality.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, outputStream);
		} else {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
		}
		return outputStream.toByteArray();
	}

	public static Bitmap getBitmap(byte[] byteArray) {
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}

	/**
	 * Create an ARGB_8888 Bitmap representation of the layout at its current size.
	 *
	 * @param layout The layout to create a Bitmap representation of.
	 * @return A Bitmap representing the rendered image of the layout.
	 */
	public static Bitmap getBitmapFromView(View layout) {
		return  getBitmapFromView(layout, Bitmap.Config.ARGB_8888);
	}
	/**
	 * Create a Bitmap representation of the layout at its current size, using the given
	 * Bitmap.Config.
	 *
	 * @param layout The layout to create a Bitmap representation of.
	 * @param bitmapConfig The Bitmap config to use.
	 * @return A Bitmap representing the rendered image of the layout.
	 */
	public static Bitmap getBitmapFromView(View layout, Bitmap.Config bitmapConfig) {
		// The view must already have a nonzero width and height, since createBitmap rejects zero
		// sizes.
		Bitmap bitmap = Bitmap.createBitmap(layout.getWidth(), layout.getHeight(), bitmapConfig);

		Canvas canvas = new Canvas(bitmap);

		Drawable drawable = layout.getBackground();
		// The background, or white fill when there is none, is painted before the view draws
		// itself over it.
		if(drawable != null) {
			drawable.draw(canvas);
		} else {
			// 배경이 없으면 흰색으로 채운다
			canvas.drawColor(Color.WHITE);
		}

		layout.draw(canvas);
		return bitmap;
	}
}
