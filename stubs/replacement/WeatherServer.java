// Stand-in for the weather service (api.openweathermap.org/data/2.5/weather): answers for a
// position with the current weather of the nearest station it knows (within 50 km), in the
// service's JSON form; no station near enough gives 404 "city not found".
package replacement;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves current weather for a position from added stations, choosing the nearest within 50 km by
 * great-circle distance.
 */
public class WeatherServer implements HostServer.Route {

	private static class Station {
		String name, icon, main;
		double lat, lon;
		int id;
		float temp;
	}

	private final List<Station> mStations = new ArrayList<Station>();

	public static WeatherServer start(HostServer host) {
		WeatherServer s = new WeatherServer();
		host.route("/data/2.5/weather", s);
		return s;
	}

	/** A station reporting condition id (e.g. 500 rain), icon (e.g. "10d") and temperature (°C). */
	public void addStation(String name, double lat, double lon, int id, String main, String icon, float temp) {
		Station st = new Station();
		st.name = name; st.lat = lat; st.lon = lon; st.id = id; st.main = main; st.icon = icon; st.temp = temp;
		synchronized (mStations) { mStations.add(st); }
	}

	@Override
	public void serve(HostServer.Request req, HttpExchange ex) throws IOException {
		try {
			// The appid key is never checked, unlike the real service, which answers 401 without a
			// valid one.
			Map<String, String> q = HostServer.query(req);
			double lat, lon;
			try {
				lat = Double.parseDouble(q.get("lat"));
				lon = Double.parseDouble(q.get("lon"));
			} catch (RuntimeException e) {
				HostServer.sendJson(ex, 400, new JSONObject().put("cod", "400").put("message", "wrong latitude or longitude"));
				return;
			}
			Station best = null;
			double bestKm = 50;
			synchronized (mStations) {
				for (Station st : mStations) {
					double km = distanceKm(lat, lon, st.lat, st.lon);
					if (km <= bestKm) { best = st; bestKm = km; }
				}
			}
			if (best == null) {
				HostServer.sendJson(ex, 404, new JSONObject().put("cod", "404").put("message", "city not found"));
				return;
			}
			// Kelvin unless units=metric, as the service does.
			float temp = "metric".equals(q.get("units")) ? best.temp : best.temp + 273.15f;
			// Weather entries lack the description field the real service sends.
			JSONObject w = new JSONObject().put("id", best.id).put("main", best.main).put("icon", best.icon);
			HostServer.sendJson(ex, 200, new JSONObject()
					.put("coord", new JSONObject().put("lat", best.lat).put("lon", best.lon))
					.put("weather", new JSONArray().put(w))
					.put("main", new JSONObject().put("temp", temp))
					.put("name", best.name).put("cod", 200));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
