/*
 * Builds files in the background through a subclass and hands them to another app. A cancelable
 * spinner shows from onPreExecute until onPostExecute, which turns the URI list into a send Intent
 * aimed at the package given to the constructor.
 */
package kr.dravevel.neonote.ctrl;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;

import kr.dravevel.neonote.R;

public abstract class AbsSharePagesAsyncTask extends AsyncTask<Void, Void, ArrayList<Uri>> {
	protected Context mContext;
	private long[] mPageIds = null;
	private ProgressDialog mSpinnerDialog;
	private String mNotebookName = null;
	/**
	 * Passed to Intent.setPackage so that only that app is targeted by the share.
	 */
	private String mPackageName = null;
	
	public AbsSharePagesAsyncTask(Context context, String notebookName, long[] pageIds, String pkgName) {
		this.mContext = context;
		this.mPackageName = pkgName;
		this.mPageIds = pageIds;
		this.mNotebookName = notebookName;
	}
	
	public long[] getPageIds() {
		return mPageIds;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public String getNotebookName() {
		return mNotebookName;
	}

	@Override
	protected void onPreExecute() {
		mSpinnerDialog = new ProgressDialog(mContext);
		mSpinnerDialog.setCancelable(true);
		mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mSpinnerDialog.setMessage(mContext.getString(R.string.plz_wait));
		mSpinnerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
			}
		});
		mSpinnerDialog.show();
	}
	
	protected abstract ArrayList<Uri> getStreamUris(Context context);

	@Override
	protected ArrayList<Uri> doInBackground(Void... params) {
		return getStreamUris(mContext);
	}

	@Override
	protected void onPostExecute(ArrayList<Uri> uris) {
		// An IllegalArgumentException from dismiss is only logged so it cannot stop the share, and
		// finally clears the field either way.
		try {
			if(mSpinnerDialog != null) {
				mSpinnerDialog.dismiss();
			}
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
		} finally {
			mSpinnerDialog = null;
		}
		
		// Null and empty lists stop here with a Toast, so the code below always has at least one
		// URI.
		if (uris == null || uris.size() == 0) {
			Toast.makeText(mContext, R.string.share_file_failure, Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent();
		// Two or more URIs go as an ArrayList under ACTION_SEND_MULTIPLE; exactly one goes as a
		// single EXTRA_STREAM under ACTION_SEND.
		if(uris.size() > 1) {
		    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		} else {
			intent.setAction(Intent.ACTION_SEND);
			if(uris.size() == 1) {
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			}
		}
		intent.setType(getMimeType());
		intent.setPackage(mPackageName);
		mContext.startActivity(intent);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		mSpinnerDialog.dismiss();
		mSpinnerDialog = null;
	}	
	
	protected String getMimeType() {
		// Default type for every shared URI; subclasses override it for other formats.
		return "text/plain";
	}
}
