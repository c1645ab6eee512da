/*
 * Wraps the SDK metadata controller as a lazily created singleton. load feeds every .nproj file
 * from the assets nproj folder, and then from the app files directory, to the controller. The
 * query methods read page size, margins and note details back from it. Page queries build a fresh
 * PageSize on each call, replacing non-positive sizes with the default width and height. isInit
 * becomes true only after every file parses without an exception.
 */
package kr.dravevel.neonote.renderer.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import kr.dravevel.sdk.metadata.IMetadataCtrl;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.metadata.structure.Symbol;
import kr.dravevel.sdk.util.NLog;

public class PageSizeProvider {

	public static final String PARAMS_CROP_AREA = "crop_area";
	public static final String PARAMS_CROP_AREA_COMMON = "crop_area_common";

	public static final String NPROJ_PATH = "nproj";
	public static final String NPROJ_EXT = ".nproj";

	public static float EXTRA_MARGIN = 0;

	// default size
	public static final int DEF_WIDTH = 89;
	public static final int DEF_HEIGHT = 126;

	public static class PageSize {
		public float width, height;
		public float dx, dy;

		public PageSize(float w, float h, float dx, float dy) {
			// A width or height of zero or below becomes DEF_WIDTH or DEF_HEIGHT, so (0, 50) gives
			// 89 by 50; the offsets are kept as given.
			this.width = w <= 0 ? DEF_WIDTH : w;
			this.height = h <= 0 ? DEF_HEIGHT : h;
			this.dx = dx;
			this.dy = dy;
		}

		@Override
		public String toString() {
			return "PageSize => width : " + width + ", height : " + height + ", margin_left : " + dx + ", margin_top : " + dy;
		}
	}

	private static PageSizeProvider myInstance = null;

	private IMetadataCtrl ictrl = null;
	private HashMap<String, PageSize> pageInfos = new HashMap<String, PageSizeProvider.PageSize>();

	public boolean isInit = false;

	private PageSizeProvider() {
		ictrl = MetadataCtrl.getInstance();
	}

	public static synchronized PageSizeProvider getInstance() {
		if (myInstance == null)
			myInstance = new PageSizeProvider();
		return myInstance;
	}

	public boolean isInit() {
		return this.isInit;
	}

	/**
	 *
	 * @param context
	 *            call sdk to load all nproj files in the assets and in the app's files directory.
	 */
	public void load(Context context) {
		// Any exception, including one from a single file, ends the whole load: later files are
		// skipped and isInit stays false.
		try {
			AssetManager am = context.getAssets();
			String[] files = am.list(NPROJ_PATH);
			for (String s : files) {
				if (s.endsWith(NPROJ_EXT)) {
					InputStream is = am.open(NPROJ_PATH + "/" + s);
					ictrl.parseBySAX(is);
				}
			}
			
			// Files in the app's own directory are parsed after the bundled assets and go to the
			// same controller.
			File[] localFiles = context.getFilesDir().listFiles();
			for (File s : localFiles) {
				if (s.getName().endsWith(NPROJ_EXT)) {
					InputStream is = new FileInputStream(s);
					ictrl.parseBySAX(is);
				}
			}

			isInit = true;
		} catch (Exception e) {
			NLog.e("[PageSizeProvider] can not load nproj file from assets.", e);
		}
	}

	public void parseBySAX(InputStream is) {
		try {
			ictrl.parseBySAX(is);
		} catch (Exception e) {
			NLog.e("[PageSizeProvider] can not load nproj file from assets.", e);
		}
	}

	/**
	 * Builds a key of the form noteId_pgNum, so note 3, page 12 gives 3_12; the common form uses
	 * page -1, giving 3_-1.
	 */
	private String getQueryString(int noteId, int pgNum) {
		return noteId + "_" + pgNum;
	}

	private String getQueryStringForCommon(int noteId) {
		return noteId + "_" + "-1";
	}

	/**
	 * Makes four separate controller queries and always returns a new object, never null.
	 */
	public PageSize get(int noteId, int pgNum) {
		return new PageSize(ictrl.getPageWidth(noteId, pgNum), ictrl.getPageHeight(noteId, pgNum),
				ictrl.getPageMarginLeft(noteId, pgNum), ictrl.getPageMarginTop(noteId, pgNum));
	}

	/**
	 * Returns a PageSize from the first applicable symbol whose param equals the given name. It
	 * returns null when none match or when the controller returns no symbols.
	 */
	private PageSize getFromMetadata(int noteId, int pgNum, String param) {
		Symbol[] symbols = ictrl.findApplicableSymbols(noteId, pgNum);
		if (symbols == null) {
			return null;
		}

		for (Symbol symbol : symbols) {
			if (symbol.param.equals(param)) {
				return new PageSize(symbol.getWidth(), symbol.getHeight(), symbol.left, symbol.top);
			}
		}

		return null;
	}

	/**
	 * Each of these getters calls get again, so reading all four values builds four PageSize
	 * objects and makes sixteen controller queries.
	 */
	public float getWidth(int noteId, int pgNum) {
		PageSize ps = get(noteId, pgNum);
		return ps != null ? ps.width : DEF_WIDTH;
	}

	public float getHeight(int noteId, int pgNum) {
		PageSize ps = get(noteId, pgNum);
		return ps != null ? ps.height : DEF_HEIGHT;
	}

	public float getDx(int noteId, int pgNum) {
		PageSize ps = get(noteId, pgNum);
		return ps != null ? ps.dx : 0;
	}

	public float getDy(int noteId, int pgNum) {
		PageSize ps = get(noteId, pgNum);
		return ps != null ? ps.dy : 0;
	}

	public String getNoteTitle(int noteId) {
		return ictrl.getTitle(noteId);
	}

	public int getKind(int noteId) {
		return ictrl.getKind(noteId);
	}

	public ArrayList<Integer> getFranklinNoteList() {
		return ictrl.getNoteTypeList(1);
	}

	public String getExtraInfo(int code) {
		return ictrl.getExtraInfo(code);
	}

	public int getOwnerCode(int code) {
		return ictrl.getOwnerCode(code);
	}

	public int getSectionCode(int code) {
		return ictrl.getSectionCode(code);
	}

	public int getStartPage(int code) {
		return ictrl.getStartPage(code);
	}

	public int getTotalPages(int code) {
		return ictrl.getTotalPages(code);
	}
}
