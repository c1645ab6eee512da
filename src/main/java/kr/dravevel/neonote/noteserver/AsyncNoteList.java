/*
 * Fetches notebook attributes from the note server with one GET request on a background thread and
 * passes the outcome to an AsyncNoteServerListener on the UI thread. doInBackground calls request,
 * which builds the address with makeURL and stores either the response body or an error message in
 * fields. onPostExecute then reads those fields to choose onComplete or onError.
 */
package kr.dravevel.neonote.noteserver;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import kr.dravevel.neonote.Constant;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONObject;

public class AsyncNoteList extends AsyncTask<Void, Integer, Void>{
	
	/**
	 * Gets one of its two callbacks from onPostExecute.
	 */
	AsyncNoteServerListener listener;
	/**
	 * Holds the response body when the status is 200 and stays null on any failure, which steers
	 * onPostExecute to onError.
	 */
	String resultStr = null;
	/**
	 * Set by request on failure to the server's reason text or the exception's localized message.
	 */
	String errorMsg = null;
	Context context = null;
	
	/**
	 * -1 means no note filter, so makeURL omits the note_id parameter.
	 */
	private int mNoteId = -1;
	
	private static final int RETRY_LIMIT = 5;
	
	private static final String DEVICE = "device=";
	private static final String NOTE = "note_id=";
	private static final String SECTION = "section_id=";
	private static final String OWNER = "owner_id=";
	private static final String DEVELOPMENT = "development=";
	private static final String MOLESIKNE = "can_msk=";
	
	public AsyncNoteList(Context context, AsyncNoteServerListener listener, int noteId) {
		this.listener = listener;
		this.mNoteId = noteId;
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... params) {
		resultStr = request();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (resultStr == null) {
			listener.onError(errorMsg);
		} else {
			listener.onComplete(context, resultStr);
		}
	}

	public int getNoteId() {
		return mNoteId;
	}

	private String request() {
		HttpURLConnection conn = null;
		InputStream in = null;
		String result = null;

		try {
			URL url = makeURL();
			conn = (HttpURLConnection)url.openConnection();

			conn.setRequestMethod("GET");
			conn.setConnectTimeout(10000);	// milliseconds
			conn.setReadTimeout(10000);	// milliseconds
			conn.setDoInput(true);
			conn.connect();

			// readLine drops line breaks, so the collected body is the lines joined end to end.
			StringBuffer sb = new StringBuffer();

			in = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));

			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			in.close();

			if (conn.getResponseCode() == 200) {
				result = sb.toString();
			} else {
				String strError = sb.toString();
				NLog.d("Error : " + strError);
				
				JSONObject errorJson = new JSONObject(strError);
				String errorStr = errorJson.getString("reason");
				if (errorStr == null) {
					errorMsg = conn.getResponseMessage();
				} else {
					errorMsg = errorStr;
				}
				
				conn.disconnect();
				return null;
			}
		} catch (Exception e) {
			// Any failure, including URL or JSON errors, leaves result null and records the
			// message for onError.
			errorMsg = e.getLocalizedMessage();
		} finally {
			// Runs on every path, including the early return, so the stream and connection are
			// released after errors too.
			if (in != null) {
				try {in.close();} catch(Exception e) {}
			}
			if (conn != null) 
				try {conn.disconnect();} catch(Exception e) {}
		}
		return result;
	}

	/**
	 * Example with noteId 5 and development mode off:
	 * "...attributes?&device=android&development=false&can_msk=false&note_id=5".
	 */
	private URL makeURL() {
		URL url = null;
		String serverUrl = "https://notes.example/v1/notebooks/attributes?";

		serverUrl += "&" + DEVICE + "android";
		
		// The development flag is written as true or false from
		// Constant.NOTESERVER_DEVELOPMENT_MODE.
		if(Constant.NOTESERVER_DEVELOPMENT_MODE)
			serverUrl += "&" + DEVELOPMENT + "true";
		else
			serverUrl += "&" + DEVELOPMENT + "false";
		serverUrl += "&" + MOLESIKNE + "false";
		
		if(mNoteId != -1) {
			serverUrl += "&" + NOTE + mNoteId;
		}
	
		try {
            // Spaces become %20 first. Uri.encode then leaves '%' and the URL's structural
            // characters untouched, so that escape survives and only other characters are
            // percent-encoded.
            serverUrl =serverUrl.replace(" ", "%20");
            serverUrl =Uri.encode(serverUrl, "@#&=*+-_.,:!?()/~'%");
            url = new URL(serverUrl);
            
		} catch(MalformedURLException e) {
			e.printStackTrace();
		}

		NLog.d("makeURL = " + url.toString());
		return url;
	}
	
}
