// Stand-in for Microsoft Graph's OneNote API (graph.microsoft.com/v1.0/me/onenote): a small working
// replacement of the calls the app makes. Notebooks, sections and pages are kept in memory. Names of
// notebooks (and of sections in a notebook) are unique; a page is created from a multipart body
// whose "Presentation" part is HTML with a title. Every call needs a bearer token. A POST carrying
// X-HTTP-Method-Override comes as that method (HostServer); GraphConnection lets the app's
// HttpsURLConnection send PATCH that way. It adds its paths to HostServer.
package replacement;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OneNoteServer implements HostServer.Route {
    public static final String HOST = "graph.microsoft.com";

    /** id -> object; sections carry "parent" (notebook id), pages "parent" (section id). */
    public final Map<String, JSONObject> notebooks = new LinkedHashMap<>();
    public final Map<String, JSONObject> sections = new LinkedHashMap<>();
    public final Map<String, JSONObject> pages = new LinkedHashMap<>();

    public OneNoteServer(HostServer server) {
        GraphConnection.install(HOST);
        server.route("/v1.0/me/onenote/", this);
    }

    /** The pages of a section, in creation order. */
    public synchronized List<JSONObject> pagesOf(String sectionId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : pages.values()) if (sectionId.equals(p.optString("parent"))) list.add(p);
        return list;
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static JSONObject item(String parent, String name) throws Exception {
        String time = now();
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("displayName", name).put("parent", parent)
                .put("createdDateTime", time).put("lastModifiedDateTime", time);
    }

    private static JSONObject error(String code, String message) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    @Override
    public void serve(HostServer.Request req, HttpExchange ex) throws IOException {
        try {
            serve(ex, req.method, ex.getRequestURI().getPath(), req.body);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private synchronized void serve(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || auth.trim().equals("Bearer")) {
            HostServer.sendJson(ex, 401, error("InvalidAuthenticationToken", "Access token is empty."));
            return;
        }
        path = path.replaceAll("/+$", "");
        Matcher m;
        if (path.equals("/v1.0/me/onenote/notebooks")) {
            if (method.equals("GET")) HostServer.sendJson(ex, 200, new JSONObject().put("value", new JSONArray(notebooks.values())));
            else create(ex, notebooks, null, new JSONObject(new String(body, "UTF-8")).optString("displayName"));
        } else if ((m = Pattern.compile("/v1.0/me/onenote/notebooks/([^/]+)/sections").matcher(path)).matches()) {
            if (!notebooks.containsKey(m.group(1))) HostServer.sendJson(ex, 404, error("20102", "The notebook does not exist."));
            else if (method.equals("GET")) HostServer.sendJson(ex, 200, new JSONObject().put("value", new JSONArray(children(sections, m.group(1)))));
            else create(ex, sections, m.group(1), new JSONObject(new String(body, "UTF-8")).optString("displayName"));
        } else if ((m = Pattern.compile("/v1.0/me/onenote/sections/([^/]+)").matcher(path)).matches() && method.equals("PATCH")) {
            JSONObject section = sections.get(m.group(1));
            String name = new JSONObject(new String(body, "UTF-8")).optString("displayName");
            if (section == null) HostServer.sendJson(ex, 404, error("20102", "The section does not exist."));
            else if (taken(sections, section.getString("parent"), name)) HostServer.sendJson(ex, 409, error("20117", "An item with this name already exists."));
            else {
                section.put("displayName", name).put("lastModifiedDateTime", now());
                HostServer.send(ex, 204, "application/json", new byte[0]);
            }
        } else if ((m = Pattern.compile("/v1.0/me/onenote/sections/([^/]+)/pages").matcher(path)).matches()) {
            if (!sections.containsKey(m.group(1))) HostServer.sendJson(ex, 404, error("20102", "The section does not exist."));
            else if (method.equals("GET")) listPages(ex, m.group(1));
            else createPage(ex, m.group(1), body);
        } else if ((m = Pattern.compile("/v1.0/me/onenote/pages/([^/]+)(/content)?").matcher(path)).matches()) {
            JSONObject page = pages.get(m.group(1));
            if (page == null) HostServer.sendJson(ex, 404, error("20102", "The page does not exist."));
            else if (method.equals("DELETE")) {
                pages.remove(m.group(1));
                HostServer.send(ex, 204, "application/json", new byte[0]);
            } else if (m.group(2) != null) {
                ex.getResponseHeaders().set("ETag", "\"" + page.getString("lastModifiedDateTime") + "\"");
                HostServer.send(ex, 200, "text/html", page.getString("html").getBytes("UTF-8"));
            } else HostServer.sendJson(ex, 200, page);
        } else {
            HostServer.sendJson(ex, 400, error("BadRequest", "Unsupported request " + method + " " + path));
        }
    }

    private static List<JSONObject> children(Map<String, JSONObject> map, String parent) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : map.values()) if (parent == null || parent.equals(o.optString("parent"))) list.add(o);
        return list;
    }

    private static boolean taken(Map<String, JSONObject> map, String parent, String name) {
        for (JSONObject o : children(map, parent)) if (o.optString("displayName").equalsIgnoreCase(name)) return true;
        return false;
    }

    private void create(HttpExchange ex, Map<String, JSONObject> map, String parent, String name) throws Exception {
        if (name.isEmpty()) {
            HostServer.sendJson(ex, 400, error("20117", "displayName is required."));
        } else if (taken(map, parent, name)) {
            HostServer.sendJson(ex, 409, error("20117", "An item with this name already exists."));
        } else {
            JSONObject o = item(parent, name);
            map.put(o.getString("id"), o);
            HostServer.sendJson(ex, 201, o);
        }
    }

    private void listPages(HttpExchange ex, String sectionId) throws Exception {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getQuery();
        if (raw != null) for (String part : raw.split("&")) if (part.contains("=")) q.put(part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
        List<JSONObject> all = pagesOf(sectionId);
        int skip = q.containsKey("$skip") ? Integer.parseInt(q.get("$skip")) : 0;
        int top = q.containsKey("$top") ? Integer.parseInt(q.get("$top")) : 20;
        JSONObject result = new JSONObject().put("value", new JSONArray(all.subList(Math.min(skip, all.size()), Math.min(skip + top, all.size()))));
        if ("true".equals(q.get("$count"))) result.put("@odata.count", all.size());
        HostServer.sendJson(ex, 200, result);
    }

    /** multipart/form-data with a "Presentation" HTML part (its title is the page's) and maybe InkML. */
    private void createPage(HttpExchange ex, String sectionId, byte[] body) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher b = type == null ? null : Pattern.compile("multipart/form-data; *boundary=(.+)").matcher(type);
        if (b == null || !b.matches()) {
            HostServer.sendJson(ex, 400, error("20001", "A multipart body is required."));
            return;
        }
        String html = null, inkml = null;
        for (String part : new String(body, "UTF-8").split("--" + Pattern.quote(b.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), content = part.substring(split + 4).trim();
            if (head.contains("name=Presentation-onenote-inkml")) inkml = content;
            else if (head.contains("name=Presentation")) html = content;
        }
        Matcher title = html == null ? null : Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html);
        if (title == null || !title.find()) {
            HostServer.sendJson(ex, 400, error("20001", "The Presentation part with a title is required."));
            return;
        }
        JSONObject page = item(sectionId, null).put("title", title.group(1)).put("html", html);
        page.remove("displayName");
        if (inkml != null) page.put("inkml", inkml);
        pages.put(page.getString("id"), page);
        HostServer.sendJson(ex, 201, page);
    }
}
