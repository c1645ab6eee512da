/*
 * Wraps one recognition session on the iink Engine shared through NeoNoteApplication. The
 * constructor configures that engine and creates a renderer, an editor, and a temporary content
 * package and part sized to the note page. Callers feed pen points through addStrokeToDocument,
 * then call findShape, runTextRecognizer or runExportDocumentPart. Each of these waits for the
 * editor to go idle, exports the root block and then calls recycle in a finally block, leaving the
 * editor, renderer, package and part closed. isIdle is false while strokes are being added and
 * true after a run. Static helpers build per-language resource paths on external storage.
 */
package kr.dravevel.neonote.hwr;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import com.evtatec.iink.Configuration;
import com.evtatec.iink.ContentPackage;
import com.evtatec.iink.ContentPart;
import com.evtatec.iink.Editor;
import com.evtatec.iink.Engine;
import com.evtatec.iink.MimeType;
import com.evtatec.iink.PointerType;
import com.evtatec.iink.Renderer;
import com.evtatec.iink.graphics.Point;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import kr.dravevel.neonote.NeoNoteApplication;
import kr.dravevel.neonote.hwr.uireferenceimplementation.FontMetricsProvider;
import kr.dravevel.neonote.hwr.uireferenceimplementation.ImageDrawer;
import kr.dravevel.neonote.hwr.uireferenceimplementation.ImageLoader;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HwrCore {

    public static final String TAG = "hwr";
    /**
     * Folder under <external storage>/dravevel/VO that holds the config directory and the
     * per-language resources.
     */
    public static final String RESOURCE_DIR = "resources_ink_1_3";

    public static final String ENG_RES_DIR = "resources" + File.separator + "en_US";
    public static final String ENG_RES_CONFIG_FILE = "en_US.conf";
    public static final String ENG_RES_AK_CUR_FILE = "en_US-ak-cur.res";
    public static final String ENG_RES_IK_TEXT_FILE = "en_US-lk-text.res";

    public static final String ANALYZER_RESOURCE_DIR = "analyzer";
    public static final String ANALYZER_CONFIG_DIR = "config";
    public static final String ANALYZER_ANALYZER_DIR = "analyzer";
    public static final String ANALYZER_DIAGRAM_SHK_FILE = "shk-diagram.res";
    public static final String ANALYZER_DIAGRAM_ANK_FILE = "ank-diagram.res";
    public static final String ANALYZER_DIAGRAM_CONFIG_FILE = "diagram.conf";

    public static final String ANALYZER_RAW_ANK_FILE = "ank-raw-content.res";
    public static final String ANALYZER_RAW_CONFIG_FILE = "conf_ink/raw-content.conf";

    public static final String ANALYZER_MATH_DIR = "math";
    public static final String ANALYZER_MATH_AK_FILE = "math-sk.res";
    public static final String ANALYZER_MATH_GRM_FILE = "math-grm-standard.res";
    public static final String ANALYZER_MATH_CONFIG_FILE = "math.conf";

    public static final String ANALYZER_SHAPE_DIR = "shape";

    public static final boolean USE_LITE_MODE = true;

    /**
     * PEN_DPI is 10.714286 × 10 ≈ 107.14. It is used as the renderer and font-metrics DPI, while
     * page sizes are multiplied by PEN_DPI_FACTOR to give the view size.
     */
    public static float REAL_PEN_DPI = 10.714286F;
    public static int PEN_DPI_FACTOR = 10;
    public static float PEN_DPI = REAL_PEN_DPI * PEN_DPI_FACTOR;

    private Context mContext;

    private ResourceType resType = ResourceType.ko_KR;
    private boolean isIdle = false;
    private boolean isInit = false;

    /**
     * Shared across instances. Each constructor pre-increments it, so ids start at 1 and rise per
     * process.
     */
    private static int cid = 0;
    private int id = -1;
    /**
     * Only the constructor increments it, so in the code here every instance reports 1.
     */
    private int useCount = 0;
    private Editor editor;
    private ContentPackage contentPackage;
    private ContentPart contentPart;
    private Renderer renderer;
    private String contentType = "";

    private HwrResult result;

    /**
     * Defaults that initEngine replaces from PageSizeProvider before the view size is set.
     */
    private int pageWidth = 89;
    private int pageHeight = 126;

    /**
     * Name suffixes that make checkValidResource return false.
     */
    public String[] INVALID_ENDWITH = {"vertical.res", "iso.lite.res", "standard_lexicon.res"};

    private int noteId;
    private int pageNumber;

    /**
     * Constant names double as directory names and as the engine's "lang" value through toString.
     */
    public enum ResourceType {
        zh_CN, zh_TW
        ,cs_CZ
        ,da_DK
        ,nl_NL
        ,en_US
        ,et_EE
        ,fi_FI
        ,fr_FR
        ,de_DE
        ,el_GR
        ,hu_HU
        ,id_ID
        ,ga_IE
        ,it_IT
        ,ja_JP
        ,kk_KZ
        ,ko_KR
        ,lt_LT
        ,ms_MY
        ,no_NO
        ,ceb_PH
        ,en_PH
        ,fil_PH
        ,pl_PL
        ,pt_PT
        ,ro_RO
        ,ru_RU
        ,sl_SI
        ,es_ES
        ,sv_SE
        ,tr_TR
        ,uk_UA
        ,vi_VN,
        ;


        /**
         * Returns the index in declaration order, for example en_US gives 5. An unmatched value
         * such as null also gives 0, which is the same as zh_CN's index.
         */
        public static int typeToPosition(ResourceType type) {
            ResourceType[] types = ResourceType.values();
            for (int i =0; i < types.length; i++) {
                if (types[i] == type) {
                    return i;
                }
            }

            return 0;
        }

        /**
         * Matching is exact and case-sensitive: "ko_KR" gives ko_KR, while "ko_kr" or null gives
         * null.
         */
        public static ResourceType toType(String typeStr) {
            if (typeStr == null)
                return null;

            ResourceType[] types = ResourceType.values();
            for (ResourceType type: types) {
                if (type.name().equals(typeStr)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * The context argument is not used. The result is the external storage root.
     */
    public static String getRootPath(Context context){
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        return filePath;
    }

    /**
     * Example: <external storage>/dravevel/VO/resources_ink_1_3. For ko_KR, the language directory
     * is …/resources/ko_KR, its config is …/resources/ko_KR/conf, the zip is
     * …/resources/ko_KR.zip, and the download temp file is …/resources/ko_KR.zip.temp.
     */
    public static String getResourceRootPath(Context context) {
        return getRootPath(context) + File.separator + "dravevel" + File.separator + "VO" + File.separator + RESOURCE_DIR;
    }

    /**
     * Parent directory of all the per-language directories.
     */
    public static String getResourcePath(Context context) {
        return getResourceRootPath(context) + File.separator + "resources";
    }

    public static String getResourcePath(Context context, ResourceType type) {
        return getResourceRootPath(context) + File.separator + "resources" + File.separator + type.toString();
    }

    public static String getResourceConfigPath(Context context, ResourceType type) {
        return getResourcePath(context, type) + File.separator + "conf";
    }

    public static String getResourceZipPath(Context context, ResourceType type) {
        return getResourcePath(context, type) + ".zip";
    }

    public static String getResourceDownloadTempPath(Context context, ResourceType type) {
        return getResourceZipPath(context, type) + ".temp";
    }


    /**
     * The fields are assigned before initEngine because it reads resType, noteId and pageNumber.
     * Any exception from initEngine propagates out of the constructor.
     */
    public HwrCore(Context context, ResourceType myCoreResourceType, String contentType, int noteId, int pageNumber) throws Exception {

        NLog.d("HwrCore myType=" + myCoreResourceType.toString() + ",contentType=" + contentType);

        id = ++cid;

        this.resType = myCoreResourceType;
        this.noteId = noteId;
        this.pageNumber = pageNumber;
        this.contentType = contentType;

        this.useCount++;

        this.mContext = context;

        initEngine(context, this.contentType);
        getCoreInfo();
    }

    @Override
    public String toString() {
        return new String("HwrCore id[" + id + "], use(" + useCount + "), resource(" + resType.name() + ")");
    }

    /**
     * Logs the id and the heap's free, total and max memory.
     */
    private void getCoreInfo() {
        Log.i(TAG,"[HwrCore] allocate[" + id + "], use("+useCount+"), Heap("+Runtime.getRuntime().freeMemory()+"/"+Runtime.getRuntime().totalMemory()+"/"+Runtime.getRuntime().maxMemory());
    }

    public String getContentType() {
        return contentType;
    }

    private void initEngine(Context context, String contentType) throws Exception {

        // Guards against a second setup. isInit is set at the end of initEngine even when package
        // creation failed.
        if (isInit)
            return;

        context.getResources().getDisplayMetrics();

        Engine engine = NeoNoteApplication.getEngine();

        // Settings here go on the shared engine's configuration, not on this editor alone, so they
        // persist for later users of the engine.
        engine.getConfiguration().setBoolean("text.guides.enable",false);


        renderer = engine.createRenderer(PEN_DPI, PEN_DPI, null);

        editor = engine.createEditor(renderer);


        Configuration conf = engine.getConfiguration();
        String confDir = getResourceRootPath(context) + File.separator + "config";
        String langConfDir = getResourceConfigPath(context, this.resType);


        NLog.d("[HwrCore] contentType=" + contentType);
        NLog.d("[HwrCore] analyzerConfigDir=" + confDir);
        NLog.d("[HwrCore] langConfigDir=" + langConfDir);

        // The analyzer config directory is searched first, then the language's conf directory. For
        // ko_KR these are …/resources_ink_1_3/config and …/resources_ink_1_3/resources/ko_KR/conf.
        conf.setStringArray("configuration-manager.search-path", new String[]{confDir, langConfDir});
        conf.setString("content-package.temp-folder", context.getFilesDir().getPath() + File.separator + "tmp");
        conf.setString("lang", this.resType.toString());

        // The font map is empty, so the provider receives no preset typefaces.
        HashMap<String, Typeface> fontMap = new HashMap<>();
        editor.setFontMetricsProvider(new FontMetricsProvider(PEN_DPI, PEN_DPI, fontMap));


        // The page extent adds the offset on both sides. For example, width 80 with dx 4.5 gives
        // 89, and the view width becomes 890.
        this.pageWidth = (int) (PageSizeProvider.getInstance().getWidth(this.noteId, this.pageNumber) + (PageSizeProvider.getInstance().getDx(this.noteId, this.pageNumber) * 2));
        this.pageHeight = (int) (PageSizeProvider.getInstance().getHeight(this.noteId, this.pageNumber) + (PageSizeProvider.getInstance().getDy(this.noteId, this.pageNumber) * 2));

        // The package file lives in app-private storage and is named by the current millisecond
        // time.
        final String packageFileName = ("File_" + System.currentTimeMillis()) + ".iink";
        final File packageFile = new File(context.getFilesDir(), packageFileName);

        try {
            this.contentPackage = engine.createPackage(packageFile);

            this.contentPart = contentPackage.createPart(contentType);

            editor.setPart(contentPart);
            editor.setViewSize(pageWidth * PEN_DPI_FACTOR, pageHeight * PEN_DPI_FACTOR);

        } catch (IOException e) {
            // Failures are only logged. The part is then not attached to the editor, yet
            // initialization continues and the constructor returns normally.
            Log.e(TAG, "Failed to open package \"" + packageFileName + "\"", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to open package \"" + packageFileName + "\"", e);
        }

        isInit = true;
    }

    /**
     * Returns false if the name ends with any of the INVALID_ENDWITH suffixes, and true otherwise.
     */
    private boolean checkValidResource(String name) {
        boolean rtn = true;

        for (String invalid : INVALID_ENDWITH) {
            if (name.endsWith(invalid))
                rtn = false;
        }

        return rtn;
    }


    /**
     * The first point is sent as pointer down, the last as pointer up, and the rest as moves. A
     * one-point array sends pointerDown then pointerUp, and an empty array sends nothing. ys and ts must be
     * at least as long as xs.
     */
    public void addStrokeToDocument(float[] xs, float[] ys, long[] ts, int pointerId) {

        // Marks the core busy. Only the run methods set isIdle back to true.
        isIdle = false;

        for (int i = 0; i < xs.length; i++) {
            if (i == 0) {
                editor.pointerDown(xs[i], ys[i], ts[i], pointerId, PointerType.PEN, -1);
                if (xs.length == 1) {
                    editor.pointerUp(xs[i], ys[i], ts[i], pointerId, PointerType.PEN, -1);
                }
            } else if (i == xs.length - 1) {
                editor.pointerUp(xs[i], ys[i], ts[i], pointerId, PointerType.PEN, -1);
            } else {
                editor.pointerMove(xs[i], ys[i], ts[i], pointerId, PointerType.PEN, -1);
            }
        }
    }

    /**
     * Same down/move/up sequence as the int overload, for callers that carry a long pointer id.
     */
    public void addStrokeToDocument(float[] xs, float[] ys, long[] ts, long pointerId) {

        isIdle = false;

        for (int i = 0; i < xs.length; i++) {
            if (i == 0) {
                editor.pointerDown(xs[i], ys[i], ts[i], pointerId, PointerType.PEN, -1);
                if (xs.length == 1) {
                    editor.pointerUp(xs[i], ys[i], ts[i], pointerId, PointerType.PEN, -1);
                }
            } else if (i == xs.length - 1) {
                editor.pointerUp(xs[i], ys[i], ts[i], pointerId, PointerType.PEN, -1);
            } else {
                editor.pointerMove(xs[i], ys[i], ts[i], pointerId, PointerType.PEN, -1);
            }
        }
    }

    /**
     * Returns, in element order, the first value of each item's "F" array, taken from every JIIX
     * element whose kind is not "text". Text elements are only logged. The list is empty when
     * editor is null, and after an IO or JSON error it holds whatever was collected before the
     * error.
     */
    public ArrayList<Integer> findShape() throws Exception {
        ArrayList<Integer> arrayResultNumber = new ArrayList<Integer>();
        if (editor != null) {
            Engine engine = NeoNoteApplication.getEngine();
            Configuration config = engine.getConfiguration();
            // "lang" is reset to this core's language because the configuration is shared and
            // other instances write it too.
            config.setString("lang", this.resType.toString());
            NLog.d("[iink] waitForIdle" + resType.toString());
            editor.waitForIdle();
            try {
                // Export root block as JIIX
                editor.getSupportedImportMimeTypes(editor
                        .getRootBlock());
                // waitForIdle above makes sure recognition of every fed stroke has finished before
                // the export.
                final String result = editor.export_(editor.getRootBlock(), MimeType.JIIX);

                editor.clear();

                NLog.d("[JiixResult] JIIX result : " + result);

                JSONObject jsonObject = new JSONObject(result);
                JSONArray jarr = jsonObject.getJSONArray("elements");
                for (int i = 0; i < jarr.length(); i++) {
                    if ("text".equals(((JSONObject) jarr.get(i)).opt("kind"))) {
                        NLog.d("[" + i + "] JIIX result : "
                                + ((JSONObject) jarr.get(i)).get("kind") + ":"
                                + ((JSONObject) jarr.get(i)).get("kind") + "\\n");

                    } else {
                        JSONArray items = ((JSONObject) jarr.get(i)).getJSONArray("items");

                        for (int j = 0; j < items.length(); j++) {
                            int entityNumber = (int) (((JSONArray)((JSONObject)
                                    items.get(j)).get("F")).get(0));
                            arrayResultNumber.add(entityNumber);
                        }

                        NLog.d("[" + i + "] JIIX result : "
                                + ((JSONObject) jarr.get(i)).get("type") + "\\n");

                    }
                }

            } catch (IOException e) {
                e.printStackTrace();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            finally
            {
                // Runs even when parsing fails, so this core's native objects are always released
                // after one run.
                recycle();
                isIdle = true;
            }
        }
        return arrayResultNumber;
    }

    /**
     * Parses the JIIX export into an HwrResult, which getResult then returns. Exceptions still
     * propagate after the finally block releases the native objects. If editor is null, result
     * keeps its previous value.
     */
    public void runTextRecognizer() throws Exception {

        try {
            if (editor != null) {

                NLog.d("[iink] waitForIdle" + resType.toString());

                Engine engine = NeoNoteApplication.getEngine();
                Configuration config = engine.getConfiguration();
                config.setString("lang", this.resType.toString());

                editor.waitForIdle();

                final String result = editor.export_(editor.getRootBlock(), MimeType.JIIX);
                this.result = new HwrResult(result);

                editor.clear();

            }

        } finally {
            recycle();
            isIdle = true;
        }
    }

    /**
     * For DOCX, the root block is copied into a new editor on a "Text Document" part, pasted at
     * the text margin and exported from there. Any other type is exported directly from this
     * editor to path.
     */
    public void runExportDocumentPart(MimeType type, String path) throws Exception {

        if (editor != null) {
            NLog.d("[iink] waitForIdle" + resType.toString());

            Engine engine = NeoNoteApplication.getEngine();
            Configuration config = engine.getConfiguration();
            config.setString("lang", resType.toString());

            editor.waitForIdle();
            if(type.equals(MimeType.DOCX)){
                // Places the root block on the engine clipboard for editor2.paste below.
                editor.copy(editor.getRootBlock());
                Engine engine2 = NeoNoteApplication.getEngine();
                Renderer renderer2 = engine2.createRenderer(PEN_DPI, PEN_DPI, null);
                Editor editor2 = engine2.createEditor(renderer2);
                HashMap<String, Typeface> fontMap = new HashMap<>();
                editor2.setFontMetricsProvider(new FontMetricsProvider(PEN_DPI, PEN_DPI, fontMap));

                final String packageFileName = "File_" + System.currentTimeMillis() + ".iink";
                final File packageFile = new File(mContext.getFilesDir(), packageFileName);
                ContentPackage contentPackage2 = null;
                ContentPart contentPart2 = null;
                try {
                    contentPackage2 = engine2.createPackage(packageFile);
                    contentPart2 = contentPackage2.createPart("Text Document");

                    editor2.setViewSize(this.pageWidth * PEN_DPI_FACTOR, this.pageHeight * PEN_DPI_FACTOR);
                    editor2.setPart(contentPart2);
                    // Pastes at the top-left text margin of the new part, converted to view
                    // coordinates.
                    Point point = getPastePosition(editor2);
                    editor2.paste(point.x, point.y);
                    editor2.waitForIdle();

                    ImageDrawer imageDrawer = new ImageDrawer();
                    imageDrawer.setImageLoader(new ImageLoader(editor2, mContext.getCacheDir()));
                    editor2.export_(editor2.getRootBlock(), path, type, imageDrawer);

                    editor2.clear();
                }
                finally {
                    // Releases this core's objects, then the temporary DOCX editor, renderer,
                    // package and part. The isClosed checks make the second recycle call do
                    // nothing.
                    recycle();
                    if(editor2 != null && !editor2.isClosed()) {
                        editor2.clear();
                        editor2.close();
                    }
                    if (renderer2 != null && !renderer2.isClosed())
                    {
                        renderer2.close();
                    }
                    if (contentPackage2 != null && !contentPackage2.isClosed())
                    {
                        contentPackage2.close();
                    }

                    if (contentPart2 != null && !contentPart2.isClosed())
                    {
                        contentPart2.close();
                    }

                    recycle();

                    isIdle = true;
                }
            }
            else {
                try {
                    ImageDrawer imageDrawer = new ImageDrawer();
                    imageDrawer.setImageLoader(new ImageLoader(editor, mContext.getCacheDir()));
                    editor.export_(editor.getRootBlock(), path, type, imageDrawer);

                    editor.clear();

                } finally {
                    recycle();
                    isIdle = true;
                }
            }
        }
    }
    /**
     * Reads text.margin.left and text.margin.top (defaulting to -1 when absent) and maps them
     * through the destination renderer's view transform.
     */
    Point getPastePosition(Editor destination)
    {
        Configuration configuration = destination.getEngine().getConfiguration();
        float x = configuration.getNumber("text.margin.left", -1d).floatValue();
        float y = destination.getEngine().getConfiguration().getNumber("text.margin.top", -1d).floatValue();
        Point point = destination.getRenderer().getViewTransform().apply(x, y);
        return point;
    }

    public int getId() {
        return id;
    }

    public int getUseCount() {
        return useCount;
    }

    public ResourceType getResourceType() {
        return resType;
    }

    public boolean isIdle() {
        return isIdle;
    }

    public HwrResult getResult() {
        return result;
    }

    /**
     * Each object is closed only if it exists and is still open, so repeated calls are harmless.
     * The editor is cleared before it is closed.
     */
    public void recycle() {

        if(editor != null && !editor.isClosed()) {
            editor.clear();
            editor.close();
        }
        if (renderer != null && !renderer.isClosed())
        {
            renderer.close();
        }
        if (contentPackage != null && !contentPackage.isClosed())
        {
            contentPackage.close();
        }

        if (contentPart != null && !contentPart.isClosed())
        {
            contentPart.close();
        }
    }
}
