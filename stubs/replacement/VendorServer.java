// Stand-in for the vendor's note server (notes.example/v1/notebooks/attributes) and file server
// (files.example/resource/...): the notebook types it is given are listed with their attributes,
// each one's files are served as one zip built on request, and the OCR allow list is served as
// the JSON the app reads.
package replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers four routes on the given host. The notebook listing answers 400 unless device=android,
 * hides development notes unless development=true, and can be filtered by note_id. The zip
 * download builds one archive from a note's files on each request, so any name ending in .zip
 * under its id, note.zip and image.zip alike, gets the same archive, and the listing gives both
 * the same size. The OCR allow list is sent as JSON, and a catch-all route serves notice pages and
 * the stored pages.
 */
public class VendorServer {

	/** One notebook type on the note server. */
	public static class Note {
		public int section, owner, noteId;
		public String title, appVersion = "";
		public long updated;
		public boolean development;
		/** Files of the type's zip: note_%04d.nproj, page images, book_cover_%04d.png. */
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	}

	public final List<Note> notes = new ArrayList<Note>();
	public final List<String> ocrAllowList = new ArrayList<String>();
	/** Notice articles: {date "yyyy.MM.dd", title, body}; the number of an article is its index + 1. */
	public final List<String[]> notices = new ArrayList<String[]>();
	/** Other pages of the web site by path, e.g. "/support", "/help". */
	public final Map<String, String> pages = new LinkedHashMap<String, String>();

	public static VendorServer start(HostServer host) {
		final VendorServer s = new VendorServer();
		host.route("/v1/notebooks/attributes", new HostServer.Route() {
			@Override
			public void serve(HostServer.Request req, HttpExchange ex) throws IOException {
				s.list(req, ex);
			}
		});
		host.route("/resource/notebook/", new HostServer.Route() {
			@Override
			public void serve(HostServer.Request req, HttpExchange ex) throws IOException {
				s.zip(req, ex);
			}
		});
		host.route("/resource/ocr/ocr_check_list.json", new HostServer.Route() {
			@Override
			public void serve(HostServer.Request req, HttpExchange ex) throws IOException {
				try {
					HostServer.sendJson(ex, 200, new JSONObject().put("ocr_allow_list", new JSONArray(s.ocrAllowList)));
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		});
		host.route("/", new HostServer.Route() {
			@Override
			public void serve(HostServer.Request req, HttpExchange ex) throws IOException {
				s.web(req, ex);
			}
		});
		return s;
	}

	private void web(HostServer.Request req, HttpExchange ex) throws IOException {
		StringBuilder html = new StringBuilder("<html><body>");
		synchronized (notices) {
			if (req.path.equals("/notice/list")) {
				for (int i = notices.size() - 1; i >= 0; i--) {
					html.append("<div class=\"nl_item\"><div class=\"nl_day\">").append(notices.get(i)[0])
							.append("</div><a href=\"/notice/view?no=").append(i + 1).append("\">").append(notices.get(i)[1]).append("</a></div>");
				}
			} else if (req.path.equals("/notice/view")) {
				String no = HostServer.query(req).get("no");
				int i = no == null || !no.matches("\\d+") ? 0 : Integer.parseInt(no);
				if (i < 1 || i > notices.size()) {
					HostServer.send(ex, 404, "text/html", "<html><body>Not Found</body></html>".getBytes("UTF-8"));
					return;
				}
				html.append("<h1>").append(notices.get(i - 1)[1]).append("</h1><p>").append(notices.get(i - 1)[2]).append("</p>");
			} else if (pages.containsKey(req.path)) {
				html.append(pages.get(req.path));
			} else {
				HostServer.send(ex, 404, "text/html", "<html><body>Not Found</body></html>".getBytes("UTF-8"));
				return;
			}
		}
		HostServer.send(ex, 200, "text/html; charset=UTF-8", html.append("</body></html>").toString().getBytes("UTF-8"));
	}

	private void list(HostServer.Request req, HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = HostServer.query(req);
			if (!"android".equals(q.get("device"))) {
				HostServer.sendJson(ex, 400, new JSONObject().put("reason", "unknown device"));
				return;
			}
			boolean dev = "true".equals(q.get("development"));
			JSONArray arr = new JSONArray();
			synchronized (notes) {
				for (Note n : notes) {
					if (n.development && !dev) continue;
					if (q.containsKey("note_id") && !q.get("note_id").equals("" + n.noteId)) continue;
					String base = "http://files.example/resource/notebook/" + n.noteId;
					int size = zipOf(n).length;
					arr.put(new JSONObject().put("section_id", n.section).put("owner_id", n.owner).put("note_id", n.noteId)
							.put("title", n.title).put("updated", n.updated).put("app_version", n.appVersion)
							.put("resource", new JSONObject().put("thumbnail", base + "/thumbnail.png")
									.put("zipfile", base + "/note.zip").put("zipfile_size", size)
									.put("zipimage", base + "/image.zip").put("zipimage_size", size)));
				}
			}
			HostServer.sendJson(ex, 200, new JSONObject().put("attributes", arr));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private void zip(HostServer.Request req, HttpExchange ex) throws IOException {
		String[] p = req.path.substring("/resource/notebook/".length()).split("/");
		synchronized (notes) {
			for (Note n : notes) {
				if (p.length == 2 && p[0].equals("" + n.noteId) && p[1].endsWith(".zip")) {
					HostServer.send(ex, 200, "application/zip", zipOf(n));
					return;
				}
			}
		}
		HostServer.send(ex, 404, "text/plain", "Not Found".getBytes("UTF-8"));
	}

	private static byte[] zipOf(Note n) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		for (Map.Entry<String, byte[]> f : n.files.entrySet()) {
			zos.putNextEntry(new ZipEntry(f.getKey()));
			zos.write(f.getValue());
			zos.closeEntry();
		}
		zos.close();
		return bos.toByteArray();
	}
}
