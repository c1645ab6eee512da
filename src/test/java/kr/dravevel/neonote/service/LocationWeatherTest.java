/*
 * Checks that a location fix becomes a stored address and weather. The platform geocoder is
 * replaced by HostGeocoder, and the weather service by a WeatherServer on the ReplacementHost
 * rule. setUp grants location permissions and adds one station at Seoul's coordinates. fix gives
 * LocationChecker a network fix along with the address the geocoder will answer with. One test
 * expects the address, weather code and icon in the preferences and the temperature on the
 * calendar's day page. The other uses another place and expects code 800 and a temperature of
 * zero.
 */
package kr.dravevel.neonote.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.ReplacementHost;
import kr.dravevel.neonote.TestData;
import kr.dravevel.neonote.app.BaseActivity;
import kr.dravevel.neonote.app.CalendarFragment;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.PrefHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import replacement.HostServer;
import replacement.WeatherServer;

/** The first location fix is geocoded into the preferences, then the weather for it is stored and shown on the calendar's day page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationWeatherTest.HostGeocoder.class)
public class LocationWeatherTest {
	/** The host's geocoder, answering with the address the test gives it. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		/**
		 * Static because Robolectric creates the shadow itself. fix sets it before every fix, so
		 * each call answers with that list whatever the coordinates.
		 */
		static List<Address> sAddresses;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			return sAddresses;
		}
	}

	@Rule
	public ReplacementHost mServers = new ReplacementHost();
	private WeatherServer mWeather;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		mWeather = WeatherServer.start(mServers.host);
		// Weather code 500, icon "10d" and 12.5 degrees; the tests expect the code 500, icon "10"
		// and "12.5℃".
		mWeather.addStation("Seoul", 37.5665, 126.978, 500, "Rain", "10d", 12.5f);
	}

	private void fix(double lat, double lon) throws Exception {
		Address a = new Address(Locale.KOREA);
		a.setAdminArea("Seoul");
		a.setLocality("Jung-gu");
		a.setThoroughfare("Sejong-daero");
		a.setCountryCode("KR");
		HostGeocoder.sAddresses = Collections.singletonList(a);

		// The provider is enabled and getLocation called before the fix is simulated, so the
		// checker is already listening when simulateLocation delivers it.
		LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		new LocationChecker(mApp, 0).getLocation();
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setAccuracy(10);
		// The fix carries the current wall-clock and elapsed times, not zero.
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
	}

	/**
	 * Polls up to 200 times at 25 ms, about 5 s, and returns silently on timeout; the assertions
	 * after it then fail.
	 */
	private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	@Test
	public void fixStoresAddressAndWeather() throws Exception {
		fix(37.5663, 126.9779);
		final PrefHelper pref = PrefHelper.getInstance(mApp);
		// The weather is stored after the geocoded address, so waiting for code 500 also covers
		// the address.
		waitFor(() -> pref.getWeatherCode() == 500);

		// Admin area, locality and thoroughfare joined by spaces; the country code is left out.
		assertEquals("Seoul Jung-gu Sejong-daero", pref.getFullAddress());
		assertEquals(500, pref.getWeatherCode());
		assertEquals("10", pref.getWeatherIcon());
		// The first request the host received went to the OpenWeatherMap API host.
		HostServer.Request req = mServers.host.requests.get(0);
		assertEquals("api.openweathermap.org", req.host);

		// the calendar's day page (a day with writing) shows the temperature
		BaseActivity act = Robolectric.buildActivity(BaseActivity.class).setup().get();
		PageSizeProvider.getInstance().load(act);
		// A page in a type-610 notebook gives the calendar a day with writing.
		TestData.page(act, TestData.notebook(act, 610), 610, 3);
		CalendarFragment cal = new CalendarFragment();
		act.getSupportFragmentManager().beginTransaction().add(android.R.id.content, cal).commitNow();
		// The day page builds its views asynchronously, so the test waits until the temperature
		// view exists.
		waitFor(() -> cal.getView().findViewById(R.id.textView_dalendar_degree) != null);
		assertEquals("12.5℃", ((TextView) cal.getView().findViewById(R.id.textView_dalendar_degree)).getText().toString());
	}

	@Test
	public void noWeatherForThePlaceFallsBackToSunnyAndZero() throws Exception {
		// Presets code 500, so reaching 800 shows that the fix overwrote the stored weather.
		PrefHelper.getInstance(mApp).setWeatherCode(500);
		fix(35.1796, 129.0756);
		final PrefHelper pref = PrefHelper.getInstance(mApp);
		waitFor(() -> pref.getWeatherCode() == 800);

		assertEquals(800, pref.getWeatherCode());
		assertEquals(0f, pref.getWeatherTemerature(), 0f);
	}
}
