/*
 * Fetches the firmware JSON descriptor in the background, choosing the dev or production host from
 * Constant.TEST_FIRMWARE_DEV_SERVER. It caches the JSON and a check time in preferences, or clears
 * both when the stored pen has no known firmware version or the fetch or parse failed.
 * onPostExecute then notifies the optional timer listener on the UI thread.
 */
package kr.dravevel.neonote.ctrl;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;

import kr.dravevel.neonote.Constant;
import kr.dravevel.neonote.DrawerMenu;
import kr.dravevel.neonote.model.PenInfo;
import kr.dravevel.neonote.provider.NoteStore;
import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONObject;

public class FirmUpgradeCheckAsyncTask extends AsyncTask<Void, Integer, Void>
{
	private Context mContext;
	private int     protocolVer;
	private DrawerMenu.OnMenuTimerUpdateListener mTimeListener = null;

	public FirmUpgradeCheckAsyncTask(Context context, int protocolVer)
	{
		mContext     = context;
		mTimeListener = null;
		this.protocolVer = protocolVer;
	}

	public FirmUpgradeCheckAsyncTask(Context context, DrawerMenu.OnMenuTimerUpdateListener listener, int protocolVer)
	{
		mContext = context;
		mTimeListener = listener;
		this.protocolVer = protocolVer;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		String macAddress = null;
		String localVer = "";
		String latestVer = "";

		// The stored pen supplies the MAC address used to look up its firmware version. With no
		// pen, localVer stays empty and the cache is cleared even if the download succeeds.
		PenInfo pen = NoteStore.Pens.getPenInfo(mContext.getContentResolver());

		if(pen != null)
		{
			macAddress = pen.macAddress;
			localVer = PrefHelper.getInstance(mContext).getPenFWVersion(macAddress);
		}

		JSONObject jsonObject = null;

		try
		{
			String server_host = "";
			if(Constant.TEST_FIRMWARE_DEV_SERVER)
				server_host = "https://files.example/resource/dev_fw";
			else
				server_host = "https://files.example/resource/fw20";

			// File.separator is "/" on Android, so the URL is the host followed by
			// "/firmware_all_3.json".
			String url_string = server_host + File.separator + "firmware_all_3.json";
			URL url = new URL(url_string);

			BufferedReader rd = null;
			String line;
			StringBuffer jsonData = new StringBuffer();

			rd = new BufferedReader(new InputStreamReader(url.openStream()));
			try
			{
				while((line = rd.readLine()) != null)
				{
					jsonData.append(line);
				}
			}
			finally
			{
				// The reader is closed even when reading fails. The exception still reaches the
				// outer catch, which leaves jsonObject null.
				rd.close();
			}

			String result = jsonData.toString();
			jsonObject = new JSONObject(result);

			NLog.d("firmware json = " + jsonObject.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		Log.i("FW", "Checking...latestVer=" + latestVer);

		// Both a version and parsed JSON are needed to cache. For example, version "1.05" with
		// valid JSON stores the JSON and the current time, while an empty version or null JSON
		// stores "" and time 0.
		if(TextUtils.isEmpty(localVer) || jsonObject == null)
		{
			PrefHelper.getInstance(mContext).setFWJson("");
			PrefHelper.getInstance(mContext).setFWCheckTime(0);
		}
		else
		{
			PrefHelper.getInstance(mContext).setFWJson(jsonObject.toString());

			// Calendar.getInstance() holds the current moment, so the saved value is the current
			// time in epoch milliseconds.
			Calendar time = Calendar.getInstance();
			time.getTime();
			PrefHelper.getInstance(mContext).setFWCheckTime(time.getTimeInMillis());
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);

		// This runs after the preferences are written, so the listener sees the new check time.
		if(mTimeListener != null) mTimeListener.onTimerUpdated();
	}
}
