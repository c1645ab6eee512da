/*
 * Renders the stroke lists the engine passes to draw into a bitmap of the requested size, as
 * 2-pixel anti-aliased black polylines on white, then writes it as a lossless PNG to the given
 * path.
 */
package kr.dravevel.neonote.hwr.uireferenceimplementation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.evtatec.iink.IImageDrawer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Draws the ink the engine hands over during an export (drawings in a .docx or .pptx) as black
 * lines on white, into a PNG file.
 */
public class ImageDrawer implements IImageDrawer {

    private ImageLoader imageLoader;

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    @Override
    public void draw(String path, int width, int height, List<float[]> strokes) throws IOException {
        // Both sizes are clamped to at least 1 because createBitmap rejects zero or negative
        // sizes, so 0x0 gives a 1x1 white image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        for (float[] s : strokes) {
            Path p = new Path();
            // Each array holds x,y pairs; the first pair starts the path, and the loop bound i + 1
            // < length drops a trailing odd value.
            p.moveTo(s[0], s[1]);
            for (int i = 2; i + 1 < s.length; i += 2)
                p.lineTo(s[i], s[i + 1]);
            canvas.drawPath(p, paint);
        }
        FileOutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // Closing in finally releases the stream and the bitmap's pixels even when compress or
            // the write fails; the exception still reaches the caller.
            out.close();
            bitmap.recycle();
        }
    }
}
