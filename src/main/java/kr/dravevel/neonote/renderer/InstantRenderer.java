/*
 * Renders one stored page into a new bitmap in a single synchronous pass. Strokes are loaded
 * through the content resolver, and the page size and origin come from PageSizeProvider.
 * Everything is drawn at a scale that fits the requested view size. The private overload paints
 * the background, draws each stroke while tracking the extreme dots, and can crop the result to
 * the inked area plus a pen-width margin. getArea computes the same bounds in page units without
 * drawing.
 */
package kr.dravevel.neonote.renderer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

import kr.dravevel.neonote.Configuration;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.renderer.structure.DrawablePage;
import kr.dravevel.neonote.renderer.structure.StrokeDrawer;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.sdk.util.NLog;

public class InstantRenderer {
	protected static final int NN = 1024;


	/**
	 * Shorthand for the full overload with no cropping, a white background with the page print,
	 * and backgroundColor -1.
	 */
	public static Bitmap createPageBitmap(Context context, int category, int noteId, long currentPageId, int viewWidth, int viewHeight) {
		return createPageBitmap(context, category, noteId, currentPageId, viewWidth, viewHeight, false, false, -1);
	}


	public static Bitmap createPageBitmap(Context context, int category, int noteId, long currentPageId, int viewWidth, int viewHeight, boolean crop) {
		return createPageBitmap(context, category, noteId, currentPageId, viewWidth, viewHeight, crop, false, -1);
	}

	public static Bitmap createPageBitmap(
			Context context,
			int category,
			int noteId,
			long currentPageId,
			int viewWidth,
			int viewHeight,
			boolean crop,
			boolean noBackground,
			int backgroundColor
	) {
		// Reads the page's strokes and looks up the page size and origin for this category and
		// note, then hands them to the private overload; a currentPageId below zero yields no
		// strokes and so an uncropped page with only its background.
		ContentResolver cr = context.getContentResolver();

		NNStroke[] mStrokes = InstantRenderer.readPageStrokesInPageFromDB_SYNC(cr, currentPageId);

		float pageWidth = PageSizeProvider.getInstance().getWidth( category, noteId );
		float pageHeight = PageSizeProvider.getInstance().getHeight( category, noteId );

		float dx =  PageSizeProvider.getInstance().getDx( category, noteId );
		float dy =  PageSizeProvider.getInstance().getDy( category, noteId );


		return createPageBitmap(
				context,
				category,
				noteId,
				mStrokes,
				viewWidth,
				viewHeight,
				pageWidth,
				pageHeight,
				dx,
				dy,
				crop,
				noBackground,
				backgroundColor
		);
	}


	/**
	 * 특정 페이지의 크기를 구해와서 Bitmap 파일을 만든다.
	 * @param crop  스트로크가 있는 영역만 잘라서 반환할 경우.
	 * @param noBackground  배경색을 흰색으로 하지 않을 경우.
	 */
	private static Bitmap createPageBitmap(
			Context context,
			int category,
			int noteId,
			NNStroke[] mStrokes,
			int viewWidth,
			int viewHeight,
			float pWidth,
			float pHeight,
			float dx,
			float dy,
			boolean crop,
			boolean noBackground,
			int backgroundColor) {

		//비율을 맞춘다.
		// 페이지의 크기 비율만큼 Width, Height를 수정한다.
		float scale = Math.min( viewWidth / pWidth, viewHeight / pHeight);
		// Shifting by the page origin times the scale maps page coordinates to bitmap pixels; for
		// example dx 10 at scale 1.8 gives offsetX -18.
		float offsetX = -dx * scale;
		float offsetY = -dy * scale;

		// With a 1080x1920 view and a 600x900 page, scale is min(1.8, 2.13) = 1.8, so the bitmap
		// is 1080x1620 and keeps the page's aspect ratio.
		int refinedWidth = (int)(pWidth * scale);
		int refinedHeight = (int)(pHeight * scale);
		Bitmap mBitmap = Bitmap.createBitmap(refinedWidth, refinedHeight, Bitmap.Config.ARGB_8888);


		Canvas mCanvas = new Canvas(mBitmap);


		// 배경색
		if (noBackground == false) {
			// Opaque white goes down first, so the optional print bitmap, drawn at the origin,
			// sits on white.
			mCanvas.drawARGB(255, 255, 255, 255);

			// 배경 프린트가 있다면 그림을 가져와서 그려준다.
			Bitmap back = DrawablePage.drawBackgroundSync(context, category, noteId, scale, pWidth, pHeight);
			if(back != null) mCanvas.drawBitmap(back, 0, 0, null);
		}
		else if ( noBackground == true && backgroundColor != 0 ) {
			// With noBackground set, a color of 0 leaves the bitmap fully transparent.
			mCanvas.drawColor( backgroundColor );
		}

		// 스트로크가 하나도 없다면, 기본적으로 설정된 크기만큼 반환한다.
		if (mStrokes == null)
			return mBitmap;

		StrokeDrawer sdrawer = new StrokeDrawer();

		// Bounds start at -1 to mean unset, and the minimum tests check for < 0 so the first dot
		// always replaces them; each edge also records the force and thickness of the dot that set
		// it, for the crop margin.
		float rightStrokeX = -1;
		float rightStrokeY = -1;
		float leftStrokeX = -1;
		float leftStrokeY = -1;

		short rightStrokeForce = 0;
		int rightStrokeWidth = 0;
		short leftStrokeForce = 0;
		int leftStrokeWidth = 0;
		short topStrokeForce = 0;
		int topStrokeWidth = 0;
		short bottomStrokeForce = 0;
		int bottomStrokeWidth = 0;

		// 스트로크를 하나씩 가져와서 그려준다.
		for(NNStroke stroke : mStrokes) {


			for ( int dotIndex = 0; dotIndex < stroke.dot_count; dotIndex++) {
				if ( rightStrokeX < stroke.mX[dotIndex]) {
					rightStrokeX = stroke.mX[dotIndex];
					// Only type 0 strokes use the dot's own pressure; other types count as full
					// force 255.
					rightStrokeForce = stroke.type == 0 ? stroke.mForce[dotIndex] : 255;
					rightStrokeWidth = stroke.mThickness;
				}

				if ( leftStrokeX < 0 || leftStrokeX > stroke.mX[dotIndex]) {
					leftStrokeX = stroke.mX[dotIndex];
					leftStrokeForce = stroke.type == 0 ? stroke.mForce[dotIndex] : 255;
					leftStrokeWidth = stroke.mThickness;
				}

				if ( rightStrokeY < stroke.mY[dotIndex]) {
					rightStrokeY = stroke.mY[dotIndex];
					topStrokeForce = stroke.type == 0 ? stroke.mForce[dotIndex] : 255;
					topStrokeWidth = stroke.mThickness;
				}

				if ( leftStrokeY < 0 || leftStrokeY > stroke.mY[dotIndex]) {
					leftStrokeY = stroke.mY[dotIndex];
					bottomStrokeForce = stroke.type == 0 ? stroke.mForce[dotIndex] : 255;
					bottomStrokeWidth = stroke.mThickness;
				}
			}

			sdrawer.setStroke(stroke);
			// Each stroke is drawn right after its dots are scanned, so the whole page is rendered
			// whether or not cropping follows.
			sdrawer.redrawStroke( mCanvas, 1f,  scale, offsetX, offsetY,false);
		}




		// Edge positions go through the same scale and offset as the drawing, giving pixel
		// coordinates in the bitmap.
		int newLeft = (int)(scale * leftStrokeX + offsetX);
		int newTop = (int)(scale * leftStrokeY + offsetY);
		int newRight = (int)(scale * rightStrokeX + offsetX);
		int newBottom = (int)(scale * rightStrokeY + offsetY);

		if (crop) {
			// Each edge is widened by the pen width at its recorded dot, scaled and weighted by
			// pressure, so thick lines are not clipped; edges clamp to 0 and to the bitmap size.
			int margin = (int)(StrokeDrawer.getScaledPenThickness( leftStrokeWidth, scale)
				* StrokeDrawer.getPressureFactor( leftStrokeForce));

			newLeft = (newLeft > margin) ? newLeft - margin : 0;

			margin = (int)(StrokeDrawer.getScaledPenThickness( bottomStrokeWidth, scale)
				* StrokeDrawer.getPressureFactor( bottomStrokeForce));

			newTop = (newTop > margin) ? newTop - margin : 0;

			margin = (int)(StrokeDrawer.getScaledPenThickness( rightStrokeWidth, scale)
				* StrokeDrawer.getPressureFactor( rightStrokeForce));
			newRight = (newRight < refinedWidth - margin) ? newRight + margin : refinedWidth;

			margin = (int)(StrokeDrawer.getScaledPenThickness( topStrokeWidth, scale)
				* StrokeDrawer.getPressureFactor( topStrokeForce));
			newBottom = (newBottom < refinedHeight - margin) ? newBottom + margin : refinedHeight;

			Bitmap nb = Bitmap.createBitmap( mBitmap, newLeft, newTop,
					(newRight - newLeft), (newBottom - newTop));

			// The full bitmap is recycled once the cropped copy exists, so callers receive only
			// nb.
			mBitmap.recycle();

			return nb;
		}

		return mBitmap;
	}


	/**
	 * Returns the stroke bounding box in page units, unscaled; it scans all of mX and mY rather
	 * than dot_count, and with no dots the box stays at -1.
	 */
	public RectF getArea(NNStroke[] mStrokes) {
    	float rightStrokeX = -1;
    	float rightStrokeY = -1;
    	float leftStrokeX = -1;
    	float leftStrokeY = -1;

    	for(NNStroke stroke : mStrokes) {

    		for ( float x : stroke.mX ) {
    			if ( rightStrokeX < x )
    				rightStrokeX = x;
    			if ( leftStrokeX < 0 || leftStrokeX > x)
    				leftStrokeX = x;
    		}

    		for ( float y : stroke.mY ) {
    			if ( rightStrokeY < y)
    				rightStrokeY = y;

    			if ( leftStrokeY < 0 || leftStrokeY > y)
    				leftStrokeY = y;
    		}

    	}

	    return new RectF( leftStrokeX, leftStrokeY, rightStrokeX, rightStrokeY );
    }

	protected static NNStroke[] readPageStrokesInPageFromDB_SYNC(ContentResolver cr, long ownerId) {
		NNStroke[] ret = null;
		// A negative page id returns null without querying.
		if (ownerId < 0) return ret;
		long start = System.currentTimeMillis();

		NLog.i("[AsyncPageLoader] Start   p:"+ownerId);

		NLog.i("[InstantRenderer]  p: "+ownerId+"   DB Elapsed Time: " + (System.currentTimeMillis() - start));
		ArrayList<NNStroke> results = null;
		try {
			results = NoteStore.Strokes.getStrokes(cr, ownerId);
		} catch (InterruptedException e) {
			e.printStackTrace();
			results = null;
		}
		// In developer mode, error dots logged for the first stroke are appended so they render
		// with the page.
		if( Configuration.DEVELOPER_MODE && results != null && results.size() > 0 )
		{
			results.addAll(NoteStore.Log.getErrDotByStroke(results.get(0), cr));
		}

		NLog.i("[InstantRenderer]  Add Strokes p:"+ownerId+"   Elapsed Time: " + (System.currentTimeMillis() - start));

		// An empty result becomes null, which the caller treats as a page with no strokes.
		if (results != null && results.size() > 0) {
			ret = results.toArray(new NNStroke[1]);
		}

		if (results != null)
			results.clear();

		return ret;
	}
}
