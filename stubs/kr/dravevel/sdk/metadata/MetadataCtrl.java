// Stand-in for the pen SDK's note metadata (kr.dravevel.sdk.metadata.MetadataCtrl): reads .nproj files
// (format below) and answers page sizes, note kinds and the paper symbols under a point or a stroke.
//
// <nproj>
//   <book code="610" title="..." section="3" owner="27" kind="0" start_page="1" total_pages="100"
//         extra_info="" offset_left="0" offset_top="0"/>
//   <page number="1" width="89" height="126" margin_left="0" margin_top="0"/>   (no number: every page)
//   <symbol page="1" name="..." action="..." param="email" left="..." top="..." right="..." bottom="..."/>
// </nproj>
package kr.dravevel.sdk.metadata;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import kr.dravevel.sdk.ink.structure.Stroke;
import kr.dravevel.sdk.metadata.structure.Symbol;

public class MetadataCtrl implements IMetadataCtrl {

	private static final int ALL_PAGES = -1;

	private static class Book {
		String title, extraInfo;
		int section, owner, kind, startPage, totalPages;
		float offsetLeft, offsetTop;
		HashMap<Integer, float[]> pages = new HashMap<Integer, float[]>();
		ArrayList<Symbol> symbols = new ArrayList<Symbol>();
	}

	private static MetadataCtrl myInstance;

	private final HashMap<Integer, Book> books = new HashMap<Integer, Book>();

	public static synchronized MetadataCtrl getInstance() {
		if (myInstance == null)
			myInstance = new MetadataCtrl();
		return myInstance;
	}

	@Override
	public void parseBySAX(InputStream is) throws Exception {
		final HashMap<Integer, Book> parsed = new HashMap<Integer, Book>();
		SAXParserFactory.newInstance().newSAXParser().parse(is, new DefaultHandler() {
			Book book;
			int code;

			@Override
			public void startElement(String uri, String localName, String qName, Attributes a) {
				if ("book".equals(qName)) {
					book = new Book();
					code = Integer.parseInt(a.getValue("code"));
					book.title = str(a, "title");
					book.extraInfo = str(a, "extra_info");
					book.section = (int) num(a, "section");
					book.owner = (int) num(a, "owner");
					book.kind = (int) num(a, "kind");
					book.startPage = (int) num(a, "start_page");
					book.totalPages = (int) num(a, "total_pages");
					book.offsetLeft = num(a, "offset_left");
					book.offsetTop = num(a, "offset_top");
					parsed.put(code, book);
				} else if ("page".equals(qName)) {
					int number = a.getValue("number") == null ? ALL_PAGES : Integer.parseInt(a.getValue("number"));
					book.pages.put(number, new float[] { num(a, "width"), num(a, "height"), num(a, "margin_left"), num(a, "margin_top") });
				} else if ("symbol".equals(qName)) {
					int page = a.getValue("page") == null ? ALL_PAGES : Integer.parseInt(a.getValue("page"));
					book.symbols.add(new Symbol(code, page, str(a, "name"), str(a, "action"), str(a, "param"),
							num(a, "left"), num(a, "top"), num(a, "right"), num(a, "bottom")));
				}
			}
		});
		is.close();
		synchronized (books) {
			books.putAll(parsed);
		}
	}

	private static String str(Attributes a, String name) {
		String v = a.getValue(name);
		return v == null ? "" : v;
	}

	private static float num(Attributes a, String name) {
		String v = a.getValue(name);
		return v == null || v.length() == 0 ? 0 : Float.parseFloat(v);
	}

	private Book book(int noteId) {
		synchronized (books) {
			return books.get(noteId);
		}
	}

	private float[] page(int noteId, int pageId) {
		Book b = book(noteId);
		if (b == null)
			return null;
		float[] p = b.pages.get(pageId);
		return p != null ? p : b.pages.get(ALL_PAGES);
	}

	private float pageValue(int noteId, int pageId, int index) {
		float[] p = page(noteId, pageId);
		return p == null ? 0 : p[index];
	}

	@Override public float getPageWidth(int noteId, int pageId) { return pageValue(noteId, pageId, 0); }
	@Override public float getPageHeight(int noteId, int pageId) { return pageValue(noteId, pageId, 1); }
	@Override public float getPageMarginLeft(int noteId, int pageId) { return pageValue(noteId, pageId, 2); }
	@Override public float getPageMarginTop(int noteId, int pageId) { return pageValue(noteId, pageId, 3); }

	@Override public int getKind(int noteId) { Book b = book(noteId); return b == null ? 0 : b.kind; }
	@Override public float getNoteOffsetLeft(int noteId) { Book b = book(noteId); return b == null ? 0 : b.offsetLeft; }
	@Override public float getNoteOffsetTop(int noteId) { Book b = book(noteId); return b == null ? 0 : b.offsetTop; }
	@Override public String getTitle(int noteId) { Book b = book(noteId); return b == null ? null : b.title; }
	@Override public String getExtraInfo(int noteId) { Book b = book(noteId); return b == null ? null : b.extraInfo; }
	@Override public int getOwnerCode(int noteId) { Book b = book(noteId); return b == null ? -1 : b.owner; }
	@Override public int getSectionCode(int noteId) { Book b = book(noteId); return b == null ? -1 : b.section; }
	@Override public int getStartPage(int noteId) { Book b = book(noteId); return b == null ? -1 : b.startPage; }
	@Override public int getTotalPages(int noteId) { Book b = book(noteId); return b == null ? 0 : b.totalPages; } // 0: no fixed count (digital)

	@Override
	public ArrayList<Integer> getNoteTypeList(int kind) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		synchronized (books) {
			for (Integer code : books.keySet())
				if (books.get(code).kind == kind)
					list.add(code);
		}
		return list;
	}

	/** Symbols of the page (and of every page, carrying this page), in file order; null when there are none. */
	@Override
	public Symbol[] findApplicableSymbols(int noteId, int pageId) {
		Book b = book(noteId);
		if (b == null)
			return null;
		ArrayList<Symbol> list = new ArrayList<Symbol>();
		for (Symbol s : b.symbols)
			if (s.pageId == pageId)
				list.add(s);
			else if (s.pageId == ALL_PAGES)
				list.add(new Symbol(s.noteId, pageId, s.name, s.action, s.param, s.left, s.top, s.right, s.bottom));
		return list.isEmpty() ? null : list.toArray(new Symbol[list.size()]);
	}

	/** Symbols under the point, outermost first; null when there are none. */
	@Override
	public Symbol[] findApplicableSymbols(int noteId, int pageId, float x, float y) {
		Symbol[] all = findApplicableSymbols(noteId, pageId);
		if (all == null)
			return null;
		ArrayList<Symbol> list = new ArrayList<Symbol>();
		for (Symbol s : all)
			if (s.contains(x, y))
				list.add(s);
		if (list.isEmpty())
			return null;
		sortOuterFirst(list);
		return list.toArray(new Symbol[list.size()]);
	}

	@Override
	public Symbol[] findApplicableSymbols(Stroke stroke) {
		return findApplicableSymbols(stroke, 0, 0);
	}

	/** Symbols that hold every dot of the stroke, outermost first; never null. */
	@Override
	public Symbol[] findApplicableSymbols(Stroke stroke, float offsetLeft, float offsetTop) {
		ArrayList<Symbol> list = new ArrayList<Symbol>();
		Symbol[] all = stroke.size() == 0 ? null : findApplicableSymbols(stroke.noteId, stroke.pageId);
		if (all != null) {
			for (Symbol s : all) {
				boolean inside = true;
				for (int i = 0; i < stroke.size() && inside; i++)
					inside = s.contains(stroke.get(i).x + offsetLeft, stroke.get(i).y + offsetTop);
				if (inside)
					list.add(s);
			}
			sortOuterFirst(list);
		}
		return list.toArray(new Symbol[list.size()]);
	}

	private static void sortOuterFirst(ArrayList<Symbol> list) {
		java.util.Collections.sort(list, new java.util.Comparator<Symbol>() {
			@Override
			public int compare(Symbol a, Symbol b) {
				return Float.compare(b.getWidth() * b.getHeight(), a.getWidth() * a.getHeight());
			}
		});
	}
}
