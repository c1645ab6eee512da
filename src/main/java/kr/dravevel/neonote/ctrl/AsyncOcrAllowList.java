/*
 * Downloads a JSON document over HTTPS on a background thread and, when any text comes back, saves
 * the raw text in preferences through PrefHelper. request() does the network read; doInBackground
 * parses the ocr_allow_list array only to log its entries.
 */
package kr.dravevel.neonote.ctrl;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncOcrAllowList extends AsyncTask<Void, Integer, Void>
{
	String resultStr = null;
	Context context = null;

	public AsyncOcrAllowList(Context context)
	{
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... arg0)
	{
		// request() returns null on any exception, which skips both the logging and the preference
		// write and leaves the previously stored value unchanged.
		resultStr = request(); // call http request

		if(resultStr != null)
		{
			// 응답이 있을 경우 프리퍼런스에 json 데이터 스트링을 저장한다.
			try
			{
				// A parse error is caught and only printed, so the raw string is still saved below
				// even when it is not valid JSON or has no ocr_allow_list array.
				JSONObject jsonObj = new JSONObject(resultStr);
				JSONArray ocrAllowList = jsonObj.getJSONArray("ocr_allow_list");
				for(int i = 0; i < ocrAllowList.length(); i++)
				{
					NLog.d("OCR (" + i + ") = " + ocrAllowList.getString(i));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			PrefHelper.getInstance(context).setOcrAllowListJson(resultStr);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
	}

	private String request()
	{
		NLog.d("OCR request");

		InputStream is = null;

		try
		{
			URL url = new URL("https://files.example/resource/ocr/ocr_check_list.json");

			StringBuffer jsonData = new StringBuffer();

			is = url.openStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));

			String line;

			// readLine drops line terminators, so the saved text is the response lines joined with
			// no separator.
			while((line = rd.readLine()) != null)
			{
				jsonData.append(line);
			}
			is.close();

			String result = jsonData.toString();
			NLog.d("OCR result : " + result);

			return result;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch(Exception e)
				{

				}
			}
		}

		return null;
	}

	private static final int RETRY_LIMIT = 3;
}
