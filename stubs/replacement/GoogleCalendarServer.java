// Stand-in for the Google Calendar v3 server (www.googleapis.com/calendar/v3), reached by the real
// client library: settings.list, events.insert and events.quickAdd on the calendars it keeps in
// memory. Requests without a bearer token get 401; an event whose end is not after its start gets
// the server's 400 "The specified time range is empty."
package replacement;

import com.google.api.client.util.DateTime;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCalendarServer implements HostServer.Route {

	/** The user's calendar settings: id -> value ("locale", "timezone"). */
	public final JSONObject settings = new JSONObject();
	/** Events created so far, as stored (with "id" and "calendarId"). */
	public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());

	public static GoogleCalendarServer start(HostServer host, String locale) throws JSONException {
		GoogleCalendarServer s = new GoogleCalendarServer();
		s.settings.put("locale", locale);
		s.settings.put("timezone", java.util.TimeZone.getDefault().getID());
		host.route("/calendar/v3/", s);
		return s;
	}

	@Override
	public void serve(HostServer.Request req, HttpExchange ex) throws IOException {
		try {
			if (req.authorization == null || !req.authorization.startsWith("Bearer ")) {
				HostServer.sendJson(ex, 401, error(401, "Login Required"));
				return;
			}
			String p = req.path.substring("/calendar/v3/".length());
			if (req.method.equals("GET") && p.equals("users/me/settings")) {
				JSONArray items = new JSONArray();
				for (java.util.Iterator<String> it = settings.keys(); it.hasNext(); ) {
					String k = it.next();
					items.put(new JSONObject().put("kind", "calendar#setting").put("id", k).put("value", settings.get(k)));
				}
				HostServer.sendJson(ex, 200, new JSONObject().put("kind", "calendar#settings").put("items", items));
				return;
			}
			Matcher m = Pattern.compile("calendars/([^/]+)/events(/quickAdd)?").matcher(p);
			if (req.method.equals("POST") && m.matches()) {
				JSONObject ev;
				if (m.group(2) != null) {
					String text = HostServer.query(req).get("text");
					if (text == null) {
						HostServer.sendJson(ex, 400, error(400, "Required parameter: text"));
						return;
					}
					ev = quickAdd(text);
				} else {
					byte[] body = req.body;
					if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
						body = HostServer.readAll(new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body)));
					ev = new JSONObject(new String(body, "UTF-8"));
				}
				if (!ev.has("start") || !ev.has("end")) {
					HostServer.sendJson(ex, 400, error(400, "Missing end time."));
					return;
				}
				if (millis(ev.getJSONObject("end")) <= millis(ev.getJSONObject("start"))) {
					HostServer.sendJson(ex, 400, error(400, "The specified time range is empty."));
					return;
				}
				ev.put("kind", "calendar#event").put("id", "ev" + (events.size() + 1)).put("status", "confirmed");
				ev.put("calendarId", java.net.URLDecoder.decode(m.group(1), "UTF-8"));
				events.add(ev);
				HostServer.sendJson(ex, 200, ev);
				return;
			}
			HostServer.sendJson(ex, 404, error(404, "Not Found"));
		} catch (JSONException e) {
			HostServer.sendJson(ex, 400, error(400, "Parse Error"));
		}
	}

	/** Like the server: the text's last "y/m/d" date becomes an all-day event titled by the rest. */
	private static JSONObject quickAdd(String text) throws JSONException {
		Calendar day = Calendar.getInstance();
		String summary = text;
		Matcher d = Pattern.compile("\\s*(\\d{4})/(\\d{1,2})/(\\d{1,2})\\s*").matcher(text);
		while (d.find()) {
			day.set(Integer.parseInt(d.group(1)), Integer.parseInt(d.group(2)) - 1, Integer.parseInt(d.group(3)));
			summary = (text.substring(0, d.start()) + " " + text.substring(d.end())).trim();
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String start = f.format(day.getTime());
		day.add(Calendar.DATE, 1);
		return new JSONObject().put("summary", summary)
				.put("start", new JSONObject().put("date", start))
				.put("end", new JSONObject().put("date", f.format(day.getTime())));
	}

	private static long millis(JSONObject t) throws JSONException {
		return DateTime.parseRfc3339(t.has("dateTime") ? t.getString("dateTime") : t.getString("date")).getValue();
	}

	static JSONObject error(int code, String message) {
		try {
			return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
					.put("errors", new JSONArray().put(new JSONObject().put("message", message))));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
