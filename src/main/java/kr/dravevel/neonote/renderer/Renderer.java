/*
 * Draws arrays of NNStroke onto a caller's bitmap with one shared StrokeDrawer, and holds a
 * converter from the SDK Stroke type to NNStroke.
 */
package kr.dravevel.neonote.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import kr.dravevel.neonote.Constant;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.renderer.structure.StrokeDrawer;
import kr.dravevel.sdk.ink.structure.Stroke;

public class Renderer {

	/**
	 * 스트로크들을 주어진 비트맵 위에 그린다.
	 *
	 * @param b
	 * @param strokes
	 * @param scale
	 * @param dx
	 * @param dy
	 * @param noteId
	 * @param page
	 * @param type
	 */
	public static void draw(Bitmap b, NNStroke[] strokes, float scale, float dx, float dy, int noteId, int page, int type) {

		// 캔버스를 만들어 준다.
		Canvas mCanvas;
		// The canvas wraps b, so strokes are painted into the caller's bitmap in place; type is
		// not used here.
		mCanvas = new Canvas(b);
		
        StrokeDrawer strokeDrawer = new StrokeDrawer();

        for (int i=0; i<strokes.length; i++) {
            strokeDrawer.setStroke(strokes[i], page, noteId);
            strokeDrawer.redrawStroke( mCanvas, 1f,  scale, dx, dy, Constant.DEBUG_DRAW);
        }
	}

	
	private static NNStroke convertFromStrokeToNNStroke( Stroke srcStroke ) {
		NNStroke des;

		// Copies the SDK stroke's arrays into an NNStroke, passing 0 and the stroke size as the
		// dot count, then copies the note and page ids.
		des = new NNStroke(
				srcStroke.thickness, 
				srcStroke.color,
				srcStroke.getXArray(), 
				srcStroke.getYArray(), 
				srcStroke.getPressureArray(), 
				srcStroke.getTimestampArray(), 
				0, 
				srcStroke.size(),
				srcStroke.type);

		des.notebook_type = srcStroke.noteId;
		des.page_number = srcStroke.pageId;

		return des;
	}

}
