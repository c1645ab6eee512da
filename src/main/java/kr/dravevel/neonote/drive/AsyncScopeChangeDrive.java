/*
 * Fetches an OAuth token for the named account on a background thread, asking for the Drive scope
 * on behalf of a server client id, and then invalidates it. If getToken fails, the exception is
 * only printed and the token stays null, so invalidation is skipped. bError is never set in this
 * class, so onPostExecute always calls onComplete with zero and null arguments.
 */
package kr.dravevel.neonote.drive;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.util.Arrays;

import kr.dravevel.sdk.util.NLog;

public class AsyncScopeChangeDrive extends AsyncTask<Void, Integer, Void> {
	AsyncDriveListener mListener = null;
	GoogleApiClient mGClient = null;
	boolean bError = false;
	String accountName;
	Context context;

	Bundle para;

	public AsyncScopeChangeDrive(AsyncDriveListener al, String name, Context context) {
		this.mListener = al;
		this.para = para;
		this.accountName = name;
		this.context = context;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		String token = null;
		String clientId = "YOUR_CLIENT_ID.apps.googleusercontent.com";
		// Builds a string of the form oauth2:server:client_id:<id>:api_scope:<scopes>, with scopes
		// joined by spaces; here there is a single Drive scope.
		String mScope = String.format("oauth2:server:client_id:%s:api_scope:%s", clientId, TextUtils.join(" ", Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"})));

		try {
			token = GoogleAuthUtil.getToken(context, accountName, mScope);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GoogleAuthException e) {
			e.printStackTrace();
		}

		// Fetching and invalidating the token drops the cached grant so the scope can change
		if (token != null) {
			NLog.d("GoogleDriveMainActivity ConnectionCallbacks token received");
			GoogleAuthUtil.invalidateToken(context, token);
		}
		return null;
	}


	@Override
	protected void onProgressUpdate(Integer... values) {
		// this callback is called when publishProgress is called

	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (false == bError)
			mListener.onComplete(0, null, 0, null);
	}
}
