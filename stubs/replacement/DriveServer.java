// Stand-in for Google Drive (API v2) at https://www.googleapis.com: a small working replacement of
// the calls the app makes through google-api-services-drive. Files (metadata and content) are kept
// in memory: files.list with its q language (and/or/not, parentheses, 'x' in parents, =, !=,
// contains) and paging, insert and update (metadata, or media by the resumable protocol), get
// (metadata, or alt=media honouring Range with 206), patch, and delete (a folder with its
// contents). Every call needs an OAuth bearer token. A POST carrying X-HTTP-Method-Override comes
// as that method (HostServer), as Google's servers take it. It adds its paths to HostServer.
package replacement;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer implements HostServer.Route {
    public static final String HOST = "www.googleapis.com";
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final int PAGE_SIZE = 100;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** id -> metadata, in creation order. */
    private final Map<String, JSONObject> mFiles = new LinkedHashMap<>();
    private final Map<String, byte[]> mContent = new HashMap<>();
    /** upload_id -> {the file's metadata, bytes received so far}. */
    private final Map<String, Object[]> mUploads = new HashMap<>();
    private int mUploadCount;

    public DriveServer(HostServer server) {
        server.route("/drive/v2/", this);
        server.route("/upload/drive/v2/", this);
    }

    /** Metadata of the files whose title is given, in creation order. */
    public synchronized List<JSONObject> filesTitled(String title) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : mFiles.values()) if (title.equals(f.optString("title"))) list.add(f);
        return list;
    }

    /** Content of a file, or null. */
    public synchronized byte[] content(String id) {
        return mContent.get(id);
    }

    @Override
    public void serve(HostServer.Request req, HttpExchange ex) throws IOException {
        try {
            byte[] body = req.body;
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
                body = HostServer.readAll(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)));
            serve(ex, req.method, ex.getRequestURI().getPath(), body);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private synchronized void serve(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Only the Bearer prefix is checked and any token after it is accepted, whereas Google
        // validates the token and answers 401 for one it does not accept.
        if (auth == null || !auth.startsWith("Bearer ")) {
            error(ex, 401, "Login Required");
            return;
        }
        Matcher m = Pattern.compile("/(upload/)?drive/v2/files(?:/([^/]+))?").matcher(path);
        if (!m.matches()) {
            error(ex, 404, "Not Found");
            return;
        }
        boolean upload = m.group(1) != null;
        String id = m.group(2);
        if (upload) {
            upload(ex, method, id, query, body);
        } else if (id == null && method.equals("GET")) {
            list(ex, query);
        } else if (id == null && method.equals("POST")) {
            HostServer.sendJson(ex, 200, create(new JSONObject(body.length == 0 ? "{}" : new String(body, "UTF-8")), new byte[0]));
        } else if (!mFiles.containsKey(id)) {
            error(ex, 404, "File not found: " + id);
        } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
            media(ex, id);
        } else if (method.equals("GET")) {
            HostServer.sendJson(ex, 200, mFiles.get(id));
        } else if (method.equals("PATCH") || method.equals("PUT")) {
            HostServer.sendJson(ex, 200, merge(id, new JSONObject(new String(body, "UTF-8"))));
        } else if (method.equals("DELETE")) {
            delete(id);
            HostServer.send(ex, 204, "application/json", new byte[0]);
        } else {
            error(ex, 405, "Method not allowed");
        }
    }

    private static void error(HttpExchange ex, int code, String message) throws Exception {
        // The error body holds only code and message, without the errors list that Drive's error
        // responses also carry.
        HostServer.sendJson(ex, code, new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)));
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) map.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private JSONObject create(JSONObject meta, byte[] content) throws Exception {
        String id;
        do {
            StringBuilder sb = new StringBuilder("0B");
            for (int i = 0; i < 26; i++) sb.append("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(RANDOM.nextInt(62)));
            id = sb.toString();
        } while (mFiles.containsKey(id));
        meta.put("id", id);
        meta.put("kind", "drive#file");
        if (!meta.has("mimeType")) meta.put("mimeType", "application/octet-stream");
        if (!meta.has("parents") || meta.getJSONArray("parents").length() == 0)
            meta.put("parents", new JSONArray().put(new JSONObject().put("id", "root").put("isRoot", true)));
        meta.put("labels", new JSONObject().put("trashed", false));
        mFiles.put(id, meta);
        setContent(id, content);
        return meta;
    }

    private void setContent(String id, byte[] content) throws Exception {
        JSONObject meta = mFiles.get(id);
        if (FOLDER.equals(meta.optString("mimeType"))) return;
        mContent.put(id, content);
        meta.put("fileSize", String.valueOf(content.length));
        meta.put("downloadUrl", "https://" + HOST + "/drive/v2/files/" + id + "?alt=media");
    }

    /** Changes the given fields; properties are merged by key. */
    private JSONObject merge(String id, JSONObject change) throws Exception {
        JSONObject meta = mFiles.get(id);
        for (java.util.Iterator<String> it = change.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.equals("properties") && meta.has("properties")) {
                JSONArray props = meta.getJSONArray("properties");
                JSONArray add = change.getJSONArray(key);
                for (int i = 0; i < add.length(); i++) {
                    JSONObject p = add.getJSONObject(i);
                    int j = 0;
                    while (j < props.length() && !props.getJSONObject(j).getString("key").equals(p.getString("key"))) j++;
                    props.put(j, p);
                }
            } else if (!key.equals("id")) {
                // Any key other than properties replaces the stored value whole, so a patch
                // sending labels with only trashed drops the other labels, whereas Drive's patch
                // changes only the fields sent.
                meta.put(key, change.get(key));
            }
        }
        return meta;
    }

    private void delete(String id) {
        mFiles.remove(id);
        mContent.remove(id);
        for (String child : new ArrayList<>(mFiles.keySet()))
            if (mFiles.containsKey(child) && parents(mFiles.get(child)).contains(id)) delete(child);
    }

    private static List<String> parents(JSONObject meta) {
        List<String> ids = new ArrayList<>();
        JSONArray parents = meta.optJSONArray("parents");
        for (int i = 0; parents != null && i < parents.length(); i++) ids.add(parents.optJSONObject(i).optString("id"));
        return ids;
    }

    private void list(HttpExchange ex, Map<String, String> q) throws Exception {
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject f : mFiles.values()) if (q.get("q") == null || new Query(q.get("q")).matches(f)) hits.add(f);
        // The page token is the plain index of the next hit in a hit list rebuilt on each call,
        // unlike Drive's opaque page tokens.
        int from = q.get("pageToken") == null ? 0 : Integer.parseInt(q.get("pageToken"));
        int size = q.get("maxResults") == null ? PAGE_SIZE : Integer.parseInt(q.get("maxResults"));
        JSONArray items = new JSONArray();
        for (int i = from; i < Math.min(hits.size(), from + size); i++) items.put(hits.get(i));
        JSONObject list = new JSONObject().put("kind", "drive#fileList").put("items", items);
        if (from + size < hits.size()) list.put("nextPageToken", String.valueOf(from + size));
        HostServer.sendJson(ex, 200, list);
    }

    private void media(HttpExchange ex, String id) throws Exception {
        byte[] content = mContent.get(id);
        if (content == null) {
            error(ex, 403, "Only files with binary content can be downloaded");
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (m == null || !m.matches()) {
            HostServer.send(ex, 200, "application/octet-stream", content);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(m.group(2)), content.length - 1);
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
            HostServer.send(ex, 416, "application/json", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(content, from, part, 0, part.length);
        HostServer.send(ex, 206, "application/octet-stream", part);
    }

    /**
     * Resumable uploads: the first request (POST for a new file, PUT for an existing one) carries
     * the metadata and gets the session URL; PUTs to it carry the bytes with Content-Range.
     */
    private void upload(HttpExchange ex, String method, String id, Map<String, String> q, byte[] body) throws Exception {
        String session = q.get("upload_id");
        if (session == null) {
            // Only resumable uploads are taken here; Drive also takes uploadType media and
            // multipart, which get 400 in this stub.
            if (!"resumable".equals(q.get("uploadType"))) {
                error(ex, 400, "Unsupported uploadType " + q.get("uploadType"));
                return;
            }
            if (id != null && !mFiles.containsKey(id)) {
                error(ex, 404, "File not found: " + id);
                return;
            }
            JSONObject meta = new JSONObject(body.length == 0 ? "{}" : new String(body, "UTF-8"));
            String contentType = ex.getRequestHeaders().getFirst("X-Upload-Content-Type");
            if (contentType != null && !meta.has("mimeType")) meta.put("mimeType", contentType);
            session = String.valueOf(++mUploadCount);
            mUploads.put(session, new Object[]{id, meta, new ByteArrayOutputStream()});
            ex.getResponseHeaders().set("Location", "https://" + HOST + "/upload/drive/v2/files" + (id == null ? "" : "/" + id)
                    + "?uploadType=resumable&upload_id=" + session);
            HostServer.send(ex, 200, "application/json", new byte[0]);
            return;
        }
        Object[] up = mUploads.get(session);
        if (up == null) {
            error(ex, 404, "No upload session " + session);
            return;
        }
        ByteArrayOutputStream received = (ByteArrayOutputStream) up[2];
        received.write(body);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = range == null ? null : Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+|\\*)").matcher(range);
        if (m != null && m.matches() && (m.group(1).equals("*") || received.size() < Long.parseLong(m.group(1)))) {
            if (received.size() > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
            HostServer.send(ex, 308, "application/json", new byte[0]);
            return;
        }
        mUploads.remove(session);
        JSONObject meta = (JSONObject) up[1];
        if (up[0] == null) {
            HostServer.sendJson(ex, 200, create(meta, received.toByteArray()));
        } else {
            merge((String) up[0], meta);
            setContent((String) up[0], received.toByteArray());
            HostServer.sendJson(ex, 200, mFiles.get(up[0]));
        }
    }

    /** The q language of files.list, over the fields the app queries. */
    private static class Query {
        private final List<String> mTokens = new ArrayList<>();
        private int mPos;
        private JSONObject mFile;

        Query(String q) {
            // Characters the pattern does not match, such as < and >, are skipped rather than
            // tokenized, so the date comparisons that Drive's q language supports are not
            // understood here.
            Matcher m = Pattern.compile("\\s*('(?:\\\\.|[^'\\\\])*'|\\(|\\)|!=|=|[A-Za-z_]+)").matcher(q);
            while (m.find()) mTokens.add(m.group(1));
        }

        boolean matches(JSONObject file) throws Exception {
            mFile = file;
            mPos = 0;
            return or();
        }

        private String next() {
            return mTokens.get(mPos++);
        }

        private boolean at(String word) {
            return mPos < mTokens.size() && mTokens.get(mPos).equalsIgnoreCase(word);
        }

        private boolean or() throws Exception {
            boolean v = and();
            while (at("or")) {
                next();
                v |= and();
            }
            return v;
        }

        private boolean and() throws Exception {
            boolean v = unary();
            while (at("and")) {
                next();
                v &= unary();
            }
            return v;
        }

        private boolean unary() throws Exception {
            if (at("not")) {
                next();
                return !unary();
            }
            if (at("(")) {
                next();
                boolean v = or();
                next(); // ")"
                return v;
            }
            String left = next();
            String op = next();
            String right = next();
            if (op.equalsIgnoreCase("in")) return parents(mFile).contains(unquote(left));
            String actual = left.equals("trashed") ? String.valueOf(mFile.getJSONObject("labels").getBoolean("trashed")) : mFile.optString(left);
            String wanted = unquote(right);
            if (op.equalsIgnoreCase("contains")) return actual.contains(wanted);
            return op.equals("=") == actual.equals(wanted);
        }

        private static String unquote(String s) {
            return s.startsWith("'") ? s.substring(1, s.length() - 1).replace("\\'", "'") : s;
        }
    }
}
