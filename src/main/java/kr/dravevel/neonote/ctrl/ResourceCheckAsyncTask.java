/*
 * Downloads a properties file of notebook resource information, stores its text in preferences
 * through PrefHelper, then shows resourceDownloadDialog on the UI thread. The dialog is shown
 * whether or not the download succeeded.
 */
package kr.dravevel.neonote.ctrl;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import kr.dravevel.neonote.dialog.resourceDownloadDialog;
import kr.dravevel.neonote.util.PrefHelper;

public class ResourceCheckAsyncTask extends AsyncTask<Void, Integer, Void>
{
	private Context mContext;

	public ResourceCheckAsyncTask(Context context)
	{
		mContext = context;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			URL url = new URL("https://files.example/resource/notebook" + File.separator + "note_resource.properties");
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String read = "";
			String result = "";
			try
			{
				while((read = in.readLine()) != null)
				{
					// Each line gets a newline in front of it, so the stored text keeps its line
					// breaks and starts with one. For example, lines a and b give "\na\nb".
					result += "\n" + read;
				}
			}
			finally
			{
				in.close();
			}

			if(result != null)
			{
				PrefHelper.getInstance(mContext).setResourceInfo(result);
			}
		}
		catch(IOException e)
		{
			// Only IOException is caught. On such a failure the stored resource info keeps its
			// previous value.
			e.printStackTrace();
		}

		Log.i("Common Resource Download", "Checking...");

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);

		// This runs on the UI thread after doInBackground has returned, so the dialog is created
		// after any preference write.
		resourceDownloadDialog dialog = new resourceDownloadDialog(mContext);
		dialog.setCancelable(true);
		dialog.show();
	}
}
