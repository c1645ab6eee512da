// Stand-in for Microsoft Graph's calendar events (graph.microsoft.com/v1.0/me/events): POST keeps
// the event in memory and answers 201 with its id. Requests without a bearer token get 401; an
// event without Subject, Start or End, or whose End is not after its Start, gets 400.
package replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class OutlookEventsServer implements HostServer.Route {

	public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());

	public static OutlookEventsServer start(HostServer host) {
		OutlookEventsServer s = new OutlookEventsServer();
		host.route("/v1.0/me/events", s);
		return s;
	}

	@Override
	public void serve(HostServer.Request req, HttpExchange ex) throws IOException {
		try {
			if (req.authorization == null || !req.authorization.matches("Bearer \\S+")) {
				HostServer.sendJson(ex, 401, err("InvalidAuthenticationToken", "Access token is empty."));
				return;
			}
			if (!req.method.equals("POST")) {
				HostServer.sendJson(ex, 405, err("Request_BadRequest", "Method not allowed"));
				return;
			}
			JSONObject ev = new JSONObject(req.bodyText());
			if (!ev.has("Subject") || millis(ev.getJSONObject("End")) <= millis(ev.getJSONObject("Start"))) {
				HostServer.sendJson(ex, 400, err("ErrorInvalidRequest", "Invalid event time range or subject."));
				return;
			}
			ev.put("id", "AAMk" + (events.size() + 1));
			events.add(ev);
			HostServer.sendJson(ex, 201, ev);
		} catch (JSONException | java.text.ParseException e) {
			HostServer.sendJson(ex, 400, new JSONObject().toString());
		}
	}

	private static long millis(JSONObject t) throws JSONException, java.text.ParseException {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone(t.optString("TimeZone", "UTC")));
		return f.parse(t.getString("DateTime")).getTime();
	}

	private static String err(String code, String message) {
		try {
			return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)).toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
