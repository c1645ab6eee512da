/*
 * Obtains one location fix, turns it into an address and then a weather report, and saves both to
 * the app preferences. getLocation registers this object as a listener on the best enabled
 * provider and on the network or GPS provider. The first fix handled in onLocationChanged starts
 * LocationInfoAsyncTask and then removes all updates. That task reverse geocodes the position and
 * writes the coordinates and address fields. Only on success does it start JSONWeatherTask, which
 * reads the saved coordinates back, so that task depends on the first one having stored them.
 */
package kr.dravevel.neonote.service;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.neonote.weather.JSONWeatherParser;
import kr.dravevel.neonote.weather.Weather;
import kr.dravevel.neonote.weather.WeatherHttpClient;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONException;

public class LocationChecker implements LocationListener{
	
	/**
	 * Passed as the minimum distance between updates, 10 km.
	 */
	private static final int LOCATION_CHECK_DISTANCE_METER = 10000;
	LocationManager manager = null;
	/**
	 * Minimum time between updates in milliseconds, passed unchanged to every
	 * requestLocationUpdates call.
	 */
	int locationDelay = 0;
	Context mContext;
	
	public LocationChecker(Context c, int delay) {
		this.mContext = c;
		this.locationDelay = delay;
	}
	
	public void getLocation() {
		manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		
		boolean enabledNetwork = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean enabledGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        
		Criteria criteria = new Criteria();
		criteria.setAltitudeRequired(true);
		criteria.setSpeedRequired(true);

		// Only enabled providers are considered, ranked on altitude and speed support; a null
		// result skips this registration but not the network or GPS one below.
		String best = manager.getBestProvider(criteria, true);
		try{
			if (best != null) {
				manager.requestLocationUpdates(best, locationDelay, LOCATION_CHECK_DISTANCE_METER, this);
			}
			// Network is preferred when both are on; GPS is requested only when network is off.
			if(enabledNetwork){
		        getNetworkLocation();
		    }else if(enabledGPS){
		        getGPSLocation();
		    }else{
		        Log.i("address", "Network, GPS disable");
		    }
			
			NLog.d("LocationChecker locationDelay=" + locationDelay);
		}catch(SecurityException e){
			e.printStackTrace();
		}	
	}
	
	private void getNetworkLocation() {
		try{
        	manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationDelay, LOCATION_CHECK_DISTANCE_METER, this);
        }catch(SecurityException e){
			e.printStackTrace();
        }
    }

    private void getGPSLocation() {
    	try{
        	manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationDelay, LOCATION_CHECK_DISTANCE_METER, this);
        }catch(SecurityException e){
			e.printStackTrace();
        }
    }
    
    @Override
	public void onLocationChanged(Location location) {
		// Narrowed to float to match the task fields and the PrefHelper getters used later.
		float lat = (float)location.getLatitude();
		float lon = (float)location.getLongitude();
						
		LocationInfoAsyncTask infoTask = new LocationInfoAsyncTask(lat, lon);
		// executeOnExecutor exists only from API 11, so older releases fall back to execute.
		if(Build.VERSION.SDK_INT >= 11){ //Android 3.0
			infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			infoTask.execute();
		}
		
		try{
			// removeUpdates drops this listener from every provider, so one fix ends tracking
			// until getLocation is called again.
			manager.removeUpdates(this);
		}catch(SecurityException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		try{
			// Any status change of a provider also stops all updates, even when no fix has
			// arrived.
			manager.removeUpdates(this);
		}catch(SecurityException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		try{
			// Disabling any provider stops updates from all of them.
			manager.removeUpdates(this);
		}catch(SecurityException e){
			e.printStackTrace();
		}
	}
	
    private class LocationInfoAsyncTask extends AsyncTask<Void, Void, Boolean > {
    	private float lat = 0;
    	private float lon = 0;
    	
    	public LocationInfoAsyncTask(float lat, float lon) {
    		this.lat = lat;
    		this.lon = lon;
		}
    	
        @Override
        protected Boolean doInBackground(Void... params) {
        	
        	String fullAddr = "";
        	String locallity = "";
        	boolean successed = false;
        	
        	Geocoder gcoder = new Geocoder(mContext, Locale.getDefault());
            List<Address> address = null;

            try {
                // Asks for a single address; a null or empty result leaves the preferences
                // untouched and returns false.
                address = gcoder.getFromLocation(lat, lon, 1);
                
                if(address != null && address.size() > 0){
                	Address addressInfo = address.get(0);
                	
	            	locallity = addressInfo.getLocality();
	            	
	            	// Parts are joined with spaces in the order admin area, locality,
	            	// thoroughfare; with no admin area, locality Busan and thoroughfare Main St
	            	// give " Busan Main St" with a leading space.
	            	if (addressInfo.getAdminArea() != null) {
						fullAddr += addressInfo.getAdminArea();
					}
					if (locallity != null) {
						fullAddr = fullAddr + " " + locallity;
					}
					if (addressInfo.getThoroughfare() != null) {
						fullAddr = fullAddr + " " + addressInfo.getThoroughfare();
					}
					
	                // Written only once an address is found, so the weather task reads the
	                // coordinates of the latest successful lookup.
	                PrefHelper.getInstance(mContext).setLatitude(lat);
	                PrefHelper.getInstance(mContext).setLongitude(lon);
	                PrefHelper.getInstance(mContext).setLocality(locallity);
	                PrefHelper.getInstance(mContext).setLocationCountryCode(addressInfo.getCountryCode());
	                
	                PrefHelper.getInstance(mContext).setFullAddress(fullAddr);
	                
	                successed = true; 
	                
	                NLog.d("LocationInfoAsyncTask fullAddr=" + fullAddr + ",locallity=" + locallity + ",getCountryCode=" + addressInfo.getCountryCode());
                }
                
            } catch (IOException e) {
                // A geocoder IOException leaves successed false, so no weather request follows.
                e.printStackTrace();
            }
            
            if(successed){
	            return true;
            }else{
            	return false;
            }
        }
        
        @Override          
        protected void onPostExecute(Boolean result) {    
        	if(result){
        		JSONWeatherTask weatherTask = new JSONWeatherTask();
        		
        		if(Build.VERSION.SDK_INT >= 11){ //Android 3.0
        			weatherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        		}else{
        			weatherTask.execute();	
        		}
        	}
        }
    }
    
	/**
	 * Fetches the weather for the stored location and saves it to the preferences.
	 */
	public class JSONWeatherTask extends AsyncTask<Integer, Void, Weather> {
		@Override
		protected Weather doInBackground(Integer... arg0) {
			Weather weather = new Weather();
			
			// Coordinates come from the preferences, not from the task parameters, which are
			// ignored.
			float lat = PrefHelper.getInstance(mContext).getLatitude();
			float lon = PrefHelper.getInstance(mContext).getLongitude();
			
			WeatherHttpClient client = new WeatherHttpClient();
	        String data = ( client.getWeatherData( lat, lon) );
	        
	        // A missing response or a JSON parse failure both yield null, which onPostExecute
	        // turns into default values.
	        if(data == null){
	        	 return null;
	        }
	        
	        try {
	            weather = JSONWeatherParser.getWeather(data);
	        } catch (JSONException e) {
	            e.printStackTrace();
	            return null;
	        }
	        return weather;
	        
		}
		
		@Override
		protected void onPostExecute(Weather weatherData) {
			super.onPostExecute(weatherData);
			String firstChar = "01";
			
			// Both branches write temperature, code and icon, so the preferences hold a value
			// either way.
			if (weatherData == null) {
				PrefHelper.getInstance(mContext).setWeatherTemperature(0);
				PrefHelper.getInstance(mContext).setWeatherCode(800); //sunny
				PrefHelper.getInstance(mContext).setWeatherIcon(firstChar);
				Log.i("address", "fail. set sunny day");
				return;
			} else {
				String iconName  = weatherData.currentCondition.getIcon();
				
				if (!TextUtils.isEmpty(iconName)) {
					// Only the first two characters of the icon name are kept; an empty name keeps
					// the default "01".
					firstChar = iconName.substring(0, 2);
				}
				int weatherID = weatherData.currentCondition.getWeatherId();
				float temp = weatherData.temperature.getTemp();
				
				PrefHelper.getInstance(mContext).setWeatherTemperature(temp);
				PrefHelper.getInstance(mContext).setWeatherCode(weatherID);
				PrefHelper.getInstance(mContext).setWeatherIcon(firstChar);
			}
		}
	}
    
}
