/*
 * Renders a page's strokes as an SVG document, either written to a file or returned as bytes. Each
 * export reads the notebook type and page number from the first stroke and builds the opening svg
 * tag into the static svgStart via formSVGStarter. createSVGFormat then appends one path per
 * stroke and the closing tag. The page size and every point coordinate are multiplied by Scale.
 * Because svgStart and the page fields are static, formSVGStarter has to run before
 * createSVGFormat in each export, and each export overwrites the values left by the previous one.
 */
package kr.dravevel.neonote.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.dravevel.evernote.EvernoteSetting;
import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.renderer.structure.DrawablePage;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;

public class SVGUtils implements Constants {

    private static int pageNum;
    private static int noteType;

private static String svgStart;
    /**
     * Multiplier from page units to SVG user units, applied both to the canvas size and to each
     * point.
     */
    private static float Scale = 20; // set appropiate scale
    private static float norm; // for convert scale
    private static float dx, dy;
    private static String file_name;
    private static String svgTag = "<svg ";
    private static final String path = "<path d=";
    private static final String strokeColorWidth = "stroke=\"black\" stroke-width=\"1\" fill=\"none\" stroke-linejoin=\"round\" /> ";   // now not used

    private static final String svgEnd = "</svg>";
    public static String image_path;

    public static File exportSVG(NNStroke[] strokes, String path, String filename)
            throws IOException {
        // The array must hold at least one stroke; an empty array fails here with
        // ArrayIndexOutOfBoundsException.
        noteType = strokes[0].notebook_type;
        pageNum = strokes[0].page_number;
        // Drops the last four characters, e.g. "page.svg" becomes "page"; a name shorter than four
        // characters throws StringIndexOutOfBoundsException.
        file_name = filename.substring(0, filename.length() - 4); // strip the 4-char extension
        Log.e("TestSVG", "filename: " + file_name);
        formSVGStarter(noteType, pageNum);

        String svg = createSVGFormat(strokes);
        // The file itself is written under the full filename, extension included.
        return createSVGFile(svg, path, filename);
    }

    public static byte[] exportSVG(NNStroke[] strokes) throws IOException{
        noteType = strokes[0].notebook_type;
        pageNum = strokes[0].page_number;
        formSVGStarter(noteType, pageNum);

        String svg = createSVGFormat(strokes);
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return svg.getBytes();
    }

    private static void formSVGStarter(int noteType, int page_num) throws IOException{
        float width = PageSizeProvider.getInstance().getWidth(noteType, page_num);
        float height = PageSizeProvider.getInstance().getHeight(noteType, page_num);
        float paperDx = PageSizeProvider.getInstance().getDx(noteType, page_num);
        float paperDy = PageSizeProvider.getInstance().getDy(noteType, page_num);
        if(svgStart != null) svgStart = null;
        // Size is the page plus one offset, times Scale, e.g. width 100 and dx 5 give
        // width="2100.0"; float concatenation keeps the decimal part in the attribute text.
        svgStart = svgTag + "width=" + "\"" + (width + paperDx) * (Scale)
                + "\" " + "height=" + "\"" + (height + paperDy) * (Scale)
                + "\" " + "xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" " + "xmlns:xlink=\"http://www.w3.org/1999/xlink\" " + ">";
    }

    private static File createImageComponent(int notebookID, int pageNum, float width, float height) throws IOException {

        String path = EvernoteSetting.getEvernoteFile(NeoNoteApplication.mAppContext).getAbsolutePath();
        path += "/test"; // sub path added

        Bitmap formBitmap = Bitmap.createBitmap((int)(width * (Scale)), (int)(height *Scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(formBitmap);
        canvas.drawARGB(255, 255, 255, 255);

        Bitmap bitBack = DrawablePage.drawBackgroundSync(NeoNoteApplication.mAppContext, notebookID,
                pageNum, Scale, width, height);


        String filePath = path + File.separator + file_name + "background" + ".png";

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitBack.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] bitBytes = stream.toByteArray();

        FileOutputStream output = new FileOutputStream(filePath);

        output.write(bitBytes);
        stream.close();
        output.close();

        image_path = filePath;

        return new File(filePath);
    }

    /**
     * mkdir creates only the last directory level. A write error is thrown to the caller, which
     * then has no file.
     */
    private static File createSVGFile(String context, String path, String file_name) throws IOException {
        File file = new File(path);
        if(!file.isDirectory()) file.mkdir();

        String s_path = path + File.separator + file_name;
        FileOutputStream output = null;
        // Closing in finally releases the stream even when write or flush throws; a close failure
        // is only printed, so it does not replace an exception already thrown.
        try {
            output = new FileOutputStream(s_path);
            output.write(context.getBytes());
            output.flush();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return new File(s_path);

    }

    private static String createSVGFormat(NNStroke[] strokes) {
        // svgStart must already be set by formSVGStarter, otherwise the document has no opening
        // tag for the current page.
        StringBuilder sb = new StringBuilder(svgStart);
        for (int i = 0; i < strokes.length; i++) {
            sb.append(addEachStrokeSVGFormat(strokes[i]));
        }
        sb.append(svgEnd);
        return sb.toString();
    }

    private static String addEachStrokeSVGFormat(NNStroke nnStroke) {
        float x, y;

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(path);

        // A single-dot stroke contributes nothing at all, so isolated pen taps are not drawn.
        if (nnStroke.dot_count == 1) return ""; // svg no pen dot

        for (int i = 0; i < nnStroke.dot_count; i++) {
            x = nnStroke.mX[i] * (Scale);
            y = nnStroke.mY[i] * (Scale);
            // The first point opens the d attribute with a move-to; later points add line-to
            // commands, and the last one closes the quote. For example, dots (1,2) and (3,4) give
            // d="M20.0 40.0 L60.0 80.0".
            if (i == 0) {
                stringBuilder.append("\"" + "M").append(x).append(" ").append(y).append(" ");
            } else {
                stringBuilder.append("L").append(x).append(" ").append(y);
                if (i == nnStroke.dot_count - 1) stringBuilder.append("\"");
                stringBuilder.append(" ");
            }
        }
        // Color.red, green and blue extract the 0 to 255 channels from the ARGB int; alpha is not
        // written.
        int red = Color.red(nnStroke.mColor);
        int green = Color.green(nnStroke.mColor);
        int blue = Color.blue(nnStroke.mColor);

        // stroke-width is the stroke's thickness as stored, whereas the coordinates above are
        // multiplied by Scale.
        String rgb = "stroke=" + "\"" + "rgb(" + red + "," + green + "," + blue + ")" + "\"" + " stroke-width=" + "\"" + nnStroke.mThickness + "\"" + " fill=\"none\" stroke-linejoin=\"round\" /> ";
        stringBuilder.append(rgb);
        return stringBuilder.toString();
    }

    /**
     * Lays out mock strokes on notebook type 302, page 1, logs the markup and writes it to
     * test.svg in a test subfolder of the directory from EvernoteSetting.getEvernoteFile.
     */
    public static void testExport() throws IOException{
        NNStroke[] tests = EverNoteUtils.makeMockStrokeArray();
        pageNum = 1;
        formSVGStarter(302, 1);
        String svg = createSVGFormat(tests);
        Log.i("[TestSVG]",svg);

        createSVGFile(svg, EvernoteSetting.getEvernoteFile(NeoNoteApplication.mAppContext).getAbsolutePath() + "/test" , "test.svg");
    }
}
