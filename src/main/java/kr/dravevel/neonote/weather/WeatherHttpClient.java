package kr.dravevel.neonote.weather;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import kr.dravevel.sdk.util.NLog;

/**
 * Asks the weather service for the current weather at a position, in kelvin (the service's
 * default unit, which the calendar's day page reads).
 */
public class WeatherHttpClient {

	private static String BASE_URL = "http://api.openweathermap.org/data/2.5/weather";

	/**
	 * Returns the response body, or null when the request fails or the answer is not 200.
	 */
	public String getWeatherData(float lat, float lon) {
		HttpURLConnection con = null;
		InputStream is = null;

		try {
			con = (HttpURLConnection) new URL(BASE_URL + String.format(Locale.US, "?lat=%f&lon=%f", lat, lon)).openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setDoInput(true);
			con.connect();

			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				NLog.d("WeatherHttpClient response=" + con.getResponseCode());
				return null;
			}

			StringBuffer buffer = new StringBuffer();
			is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				buffer.append(line).append("\r\n");
			}
			return buffer.toString();
		} catch (Exception e) {
			NLog.e("WeatherHttpClient", e);
		} finally {
			try { if (is != null) is.close(); } catch (Exception e) {}
			try { if (con != null) con.disconnect(); } catch (Exception e) {}
		}
		return null;
	}
}
