/*
 * Builds an InkML document as one string from a page's strokes. makeInkmlForMS reads the page size
 * from PageSizeProvider and widens it by twice the page offset on each axis. It then writes the
 * XML header, a definitions block and a trace group, in that order. The definitions hold one
 * shared coordinate-and-pressure context plus one brush per distinct brush id. Each trace points
 * back at its brush through the same makeBrushId key, so both passes must derive ids identically,
 * and coordinates and force are rescaled into the 0 to 32767 integer ranges the context declares.
 */
package kr.dravevel.neonote.util;

import java.util.ArrayList;
import java.util.Locale;

import kr.dravevel.neonote.model.NNStroke;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;

public class InkMlUtil {
    /**
     * Upper bound of the X and Y channels; page coordinates are scaled so that the longer page
     * side maps to this value.
     */
    private static final int FACTOR_W_H = 32767;
    /**
     * Upper bound of the F channel; force is multiplied by this and divided by 255, so a force of
     * 255 maps to exactly this value.
     */
    private static final int FACTOR_PRESS = 32767;
    private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    private static final String INKML_START = "<inkml:ink xmlns:emma=\"http://www.w3.org/2003/04/emma\" xmlns:msink=\"http://schemas.microsoft.com/ink/2010/main\" xmlns:inkml=\"http://www.w3.org/2003/InkML\">";
    private static final String INKML_DEFINITIONS_START = "<inkml:definitions>";
    private static final String INKML_DEFINITIONS_END = "</inkml:definitions>";
    private static final String INKML_END = "</inkml:ink>";
    /**
     * Brush template with the brush id, width and height in himetric, a six-digit hex color, and
     * transparency as %f; %f must use a dot as its decimal separator, which is why it is filled
     * with Locale.US.
     */
    private static final String INKML_DEFINITIONS_BRUSH = "<inkml:brush xml:id=\"%s\">\r\n" +
            "<inkml:brushProperty name=\"width\" value=\"%d\" units=\"himetric\" />\r\n" +     //펜의 굵기
            "<inkml:brushProperty name=\"height\" value=\"%d\" units=\"himetric\" />\r\n" +    //펜의 굵기
            "<inkml:brushProperty name=\"color\" value=\"#%s\" />\r\n" +    //펜의 컬러(16진수)
            "<inkml:brushProperty name=\"transparency\" value=\"%f\" />\r\n" +      //펜의 투명도
            "<inkml:brushProperty name=\"tip\" value=\"ellipse\" />\r\n" +
            "<inkml:brushProperty name=\"rasterOp\" value=\"copyPen\" />\r\n" +
            "<inkml:brushProperty name=\"ignorePressure\" value=\"false\" />\r\n" +
            "<inkml:brushProperty name=\"antiAliased\" value=\"true\" />\r\n" +
            "<inkml:brushProperty name=\"fitToCurve\" value=\"false\" />\r\n" +
            "</inkml:brush>";
    /**
     * Context template whose three %d slots are the X, Y and F maxima; it is filled with the
     * factors above so the declared ranges match the scaled trace values.
     */
    private static final String INKML_DEFINITIONS_CONTEXT = "<inkml:context xml:id=\"ctxCoordinatesWithPressure\">\r\n" +
            "<inkml:inkSource xml:id=\"inkSrcCoordinatesWithPressure\"><inkml:traceFormat>\r\n" +
            "<inkml:channel name=\"X\" type=\"integer\" max=\"%d\" units=\"himetric\" />\r\n" +
            "<inkml:channel name=\"Y\" type=\"integer\" max=\"%d\" units=\"himetric\" />\r\n" +
            "<inkml:channel name=\"F\" type=\"integer\" max=\"%d\" units=\"dev\" />\r\n" +
            "</inkml:traceFormat>\r\n" +
            "<inkml:channelProperties>\r\n" +
            "<inkml:channelProperty channel=\"X\" name=\"resolution\" value=\"1\" units=\"1/himetric\" />\r\n" +
            "<inkml:channelProperty channel=\"Y\" name=\"resolution\" value=\"1\" units=\"1/himetric\" />\r\n" +
            "<inkml:channelProperty channel=\"F\" name=\"resolution\" value=\"1\" units=\"1/dev\" />\r\n" +
            "</inkml:channelProperties>\r\n" +
            "</inkml:inkSource>\r\n" +
            "</inkml:context>";
    private static final String INKML_TRACEGROUP_START = "<inkml:traceGroup>";
    private static final String INKML_TRACEGROUP_END = "</inkml:traceGroup>";
    /**
     * Trace opener: %d takes the stroke id and %s takes a brush id, which must match one already
     * emitted in the definitions.
     */
    private static final String INKML_TRACE_CONTENT_START = "<inkml:trace xml:id=\"%d\" contextRef=\"#ctxCoordinatesWithPressure\" brushRef=\"#%s\">";
    private static final String INKML_TRACE_CONTENT_END = "</inkml:trace>";

    private static final String test = "<inkml:ink xmlns:emma=\"http://www.w3.org/2003/04/emma\" xmlns:msink=\"http://schemas.microsoft.com/ink/2010/main\" xmlns:inkml=\"http://www.w3.org/2003/InkML\"><inkml:definitions><inkml:context xml:id=\"ctxCoordinatesWithPressure\"><inkml:inkSource xml:id=\"inkSrcCoordinatesWithPressure\"><inkml:traceFormat><inkml:channel name=\"X\" type=\"integer\" max=\"32767\" units=\"himetric\" /><inkml:channel name=\"Y\" type=\"integer\" max=\"32767\" units=\"himetric\" /><inkml:channel name=\"F\" type=\"integer\" max=\"32767\" units=\"dev\" /></inkml:traceFormat><inkml:channelProperties><inkml:channelProperty channel=\"X\" name=\"resolution\" value=\"1\" units=\"1/himetric\" /><inkml:channelProperty channel=\"Y\" name=\"resolution\" value=\"1\" units=\"1/himetric\" /><inkml:channelProperty channel=\"F\" name=\"resolution\" value=\"1\" units=\"1/dev\" /></inkml:channelProperties></inkml:inkSource></inkml:context><inkml:brush xml:id=\"br0\"><inkml:brushProperty name=\"width\" value=\"100\" units=\"himetric\" /><inkml:brushProperty name=\"height\" value=\"100\" units=\"himetric\" /><inkml:brushProperty name=\"color\" value=\"#0000FF\" /><inkml:brushProperty name=\"transparency\" value=\"100\" /><inkml:brushProperty name=\"tip\" value=\"ellipse\" /><inkml:brushProperty name=\"rasterOp\" value=\"copyPen\" /><inkml:brushProperty name=\"ignorePressure\" value=\"false\" /><inkml:brushProperty name=\"antiAliased\" value=\"true\" /><inkml:brushProperty name=\"fitToCurve\" value=\"false\" /></inkml:brush></inkml:definitions><inkml:traceGroup><inkml:trace xml:id=\"st0\" contextRef=\"#ctxCoordinatesWithPressure\" brushRef=\"#br0\">1423 7569 3456, 1468 7288 7040, 1506 7176 7168, 1599 7006 7168, 1744 6768 7168, 1952 6474 7168, 2228 6128 7168, 2583 5737 7168, 3001 5313 7168, 3483 4854 6784, 4007 4413 6400, 4548 3999 6144, 5059 3657 6016, 5530 3402 5888, 5921 3244 5888, 6213 3196 5632, 6421 3253 5504, 6532 3413 5760, 6545 3700 6016, 6427 4130 6400, 6170 4678 6912, 5797 5314 7936, 5331 6012 9088, 4792 6748 9728, 4225 7506 10496, 3709 8257 11008, 3239 8965 11520, 2890 9600 11648, 2671 10148 11776, 2574 10600 11648, 2605 10958 11520, 2725 11259 11648, 2972 11481 11776, 3347 11603 11904, 3876 11632 12160, 4544 11569 12032, 5317 11410 12032, 6174 11202 11776, 7083 10983 11520, 7974 10779 10752, 8811 10628 10112, 9566 10531 8960, 10191 10497 7936, 10706 10542 7424, 11084 10644 7040, 11333 10804 6912, 11469 11040 6912, 11484 11367 6784, 11385 11817 6656, 11152 12374 6528, 10795 13023 6400, 10376 13722 5888, 9906 14458 5504, 9460 15181 5376, 9096 15845 5376, 8854 16410 3584, 8741 16914 1920, 8757 17335 1024, 8893 17699 256</inkml:trace></inkml:traceGroup></inkml:ink>";

    public static String makeInkmlForMS(int notebookType, int pageNo, ArrayList<NNStroke> strokes) {
        String result = "";
        //크기 구하기
        float pageW = PageSizeProvider.getInstance().getWidth(notebookType, pageNo);
        float pageH = PageSizeProvider.getInstance().getHeight(notebookType, pageNo);
        float pageDx = PageSizeProvider.getInstance().getDx(notebookType, pageNo);
        float pageDy = PageSizeProvider.getInstance().getDy(notebookType, pageNo);
        // The offset is added on both sides, e.g. width 100 with dx 5 becomes 110, and this
        // widened size sets the coordinate scale for the traces.
        pageW += pageDx * 2;
        pageH += pageDy * 2;

        result += XML + "\r\n";
        result += INKML_START + "\r\n";

        //definitions 작성
        short diagonalSize = (short) 256;

        // Definitions must come before the trace group because every trace refers to the context
        // id and a brush id declared there.
        result += makeInkmlDefinitions(pageW, pageH, diagonalSize, strokes);

        //traceGroup & traces 작성
        result += makeInkmlTraceGroup(pageW, pageH, strokes);

        result += INKML_END;

        return result;
    }

    private static String makeInkmlDefinitions(float pageW, float pageH, short diagonalSize, ArrayList<NNStroke> strokes) {
        String result = "";

        result += INKML_DEFINITIONS_START + "\r\n";

        // Both spatial channels share FACTOR_W_H, so X and Y use one scale and the page aspect
        // ratio is kept.
        result += String.format(INKML_DEFINITIONS_CONTEXT, FACTOR_W_H, FACTOR_W_H, FACTOR_PRESS) + "\r\n";

        result += makeInkmlDefinitionBrush(strokes);

        result += INKML_DEFINITIONS_END + "\r\n";

        return result;
    }

    private static String makeInkmlDefinitionBrush(ArrayList<NNStroke> strokes) {
        StringBuilder sb = new StringBuilder();

        String tempBrushId;
        int tempBrushSize = 0;

        ArrayList<String> brushIdList = new ArrayList<String>(); //값이 있는지 없는지 체크용

        for (NNStroke stroke : strokes) {
            tempBrushId = makeBrushId(stroke.mColor, stroke.type, stroke.mThickness);

            // Maps the known thickness levels to a brush size in himetric: 1 gives 30, 2 gives 50,
            // 5 gives 100, 9 gives 200 and 18 gives 360, while any other value gets 0.
            if (stroke.mThickness == 1) {
                tempBrushSize = 30;
            } else if (stroke.mThickness == 2) {
                tempBrushSize = 50;
            } else if (stroke.mThickness == 5) {
                tempBrushSize = 100;
            } else if (stroke.mThickness == 9) {
                tempBrushSize = 200;
            } else if (stroke.mThickness == 18) {
                tempBrushSize = 360;
            } else {
                tempBrushSize = 0;
            }

            // Only the first stroke with a given id writes a brush. Later strokes with the same id
            // would produce an identical brush anyway, because the id encodes color, pen type and
            // thickness.
            if (!brushIdList.contains(tempBrushId)) {
                float alpha = 0;    //펜마다 투명도 값이 다름(펜 종류마다 설정된 값들이다 보니)

                // Pen type 2 gets transparency 0.9 and every other type keeps 0; this matches the
                // "10" versus "ff" prefix chosen in makeBrushId.
                if (stroke.type == 2) {    //형광펜일때는 투명도값을 따로 준다
                    alpha = 0.9f;
                }

                sb.append(String.format(Locale.US, INKML_DEFINITIONS_BRUSH, tempBrushId, tempBrushSize, tempBrushSize, colorIntToHexString(stroke.mColor), alpha) + "\r\n");

                brushIdList.add(tempBrushId);
            }
        }

        return sb.toString();
    }

    private static String makeInkmlTraceGroup(float pageW, float pageH, ArrayList<NNStroke> strokes) {
        // Dividing by the longer side keeps both axes on one scale, e.g. with maxSize 200 an x of
        // 50 becomes (int)(32767 * 50 / 200) = 8191 after truncation.
        float maxSize = Math.max(pageW, pageH);

        StringBuilder sb = new StringBuilder();

        sb.append(INKML_TRACEGROUP_START + "\r\n");

        String tempBrushId;

        for (NNStroke stroke : strokes) {
            tempBrushId = makeBrushId(stroke.mColor, stroke.type, stroke.mThickness);

            sb.append(String.format(INKML_TRACE_CONTENT_START, stroke._id, tempBrushId) + "\r\n");

            //여기서부터 본문(각각 점 하나 하나 찍기)
            for (int i = 0; i < stroke.dot_count; i++) {
                // The last dot is written without a trailing comma so that points stay
                // comma-separated with no dangling separator; a stroke with zero dots yields an
                // empty trace body.
                if (i == stroke.dot_count - 1) {
                    // Each point is written as "X Y F", with X and Y truncated to int.
                    sb.append((int) (((float) FACTOR_W_H * stroke.mX[i]) / maxSize) + " " +
                            (int) (((float) FACTOR_W_H * stroke.mY[i]) / maxSize) + " " +
                            (stroke.mForce[i] * FACTOR_PRESS / 255));
                } else {
                    sb.append((int) (((float) FACTOR_W_H * stroke.mX[i]) / maxSize) + " " +
                            (int) (((float) FACTOR_W_H * stroke.mY[i]) / maxSize) + " " +
                            (stroke.mForce[i] * FACTOR_PRESS / 255) + ", ");
                }
            }

            sb.append("\r\n" + String.format(INKML_TRACE_CONTENT_END) + "\r\n");
        }

        sb.append(INKML_TRACEGROUP_END + "\r\n");

        return sb.toString();
    }

    private static String makeBrushId(int color, int pentype, int thickness) {
        // Builds a key from a two-character prefix, the six-digit color and the thickness. For
        // color 0xFF00FF00 and thickness 9, pen type 2 gives "1000ff00_9" and any other type gives
        // "ff00ff00_9".
        String brushID = colorIntToHexString(color);

        if (pentype == 2) {
            brushID = "10" + brushID;
        } else {
            brushID = "ff" + brushID;
        }
        brushID += "_" + thickness;

        return brushID;
    }

    //입력된 컬러를 6자리 16진수 문자열로 만들어 리턴
    private static String colorIntToHexString(int color) {
        // toHexString of a color with its alpha set yields eight digits, e.g. 0xFF112233 gives
        // "ff112233", of which the last six "112233" are kept; a small value such as 0x1A is
        // left-padded to "00001a".
        String colorHex = Integer.toHexString(color);

        if (colorHex.length() > 6)
            colorHex = colorHex.substring(colorHex.length() - 6);    //맨 앞의 FF 자르기

        while (colorHex.length() < 6) {
            colorHex = "0" + colorHex;
        }

        return colorHex;
    }
}
