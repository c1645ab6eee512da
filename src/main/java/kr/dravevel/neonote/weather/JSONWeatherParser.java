/*
 * Builds a Weather from the response JSON, copying the first condition's id and icon and
 * main.temp; a missing key or an empty weather array throws JSONException to the caller.
 */
package kr.dravevel.neonote.weather;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the weather service's answer: {"weather":[{"id":800,"icon":"01d",...}],"main":{"temp":21.5,...}}.
 */
public class JSONWeatherParser {

	public static Weather getWeather(String data) throws JSONException {
		Weather weather = new Weather();
		JSONObject jObj = new JSONObject(data);

		// Only the first condition is kept.
		JSONObject jWeather = jObj.getJSONArray("weather").getJSONObject(0);
		weather.currentCondition.setWeatherId(jWeather.getInt("id"));
		weather.currentCondition.setIcon(jWeather.getString("icon"));

		JSONObject mainObj = jObj.getJSONObject("main");
		// temp is read as a double and narrowed to float.
		weather.temperature.setTemp((float) mainObj.getDouble("temp"));

		return weather;
	}
}
