/*
 * Shows a dialog that lists notebook resource packages described in a preference string and lets
 * the user install or delete each one. initResource parses that string into notebookList, and each
 * row's position indexes both the adapter's names and that list. Install enqueues a zip download
 * with DownloadManager. completeReceiver, registered in onStart and unregistered in dismiss, reads
 * the finished download's status and hands it to completeDownload, which starts an UnzipAsyncTask
 * on success. After unzipping or deleting, the list is re-parsed and refreshControlStatus redraws
 * rows, whose button depends on whether the package folder exists and is non-empty.
 */
package kr.dravevel.neonote.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.neonote.util.PrefHelper;

public class resourceDownloadDialog extends Dialog {

	private ListView list;
	Context mContext;
	/**
	 * Holds the display names (name_eng) in the same order as notebookList, so a row position is a
	 * valid index into both.
	 */
	private ResourceListAdabter mAdapter;
	private ArrayList<ResourceInfo> notebookList = new ArrayList<ResourceInfo>();
	
	public resourceDownloadDialog(Context context) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setContentView(R.layout.dialog_resource_download);
		
		mContext = context;
		
		// getView inflates and binds item_set_vo itself; the resource ids passed here only satisfy
		// the ArrayAdapter constructor.
		mAdapter = new ResourceListAdabter(context, R.layout.item_set_vo, R.id.vo_language);
		list = (ListView)findViewById(R.id.resource_list);
		list.setAdapter(mAdapter);
		list.setClickable(false);
		
		// Must run before names are added so adapter rows line up with notebookList entries.
		initResource();
		
		for(ResourceInfo info : notebookList) {
			mAdapter.add(info.name_eng);
		}
		
		// Assigned in the constructor so it is ready before onStart registers completeReceiver,
		// which queries it.
		downloadManager = (DownloadManager)mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		refreshControlStatus();
		IntentFilter complete_filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered on every start; dismiss unregisters it, so the two must stay paired.
        mContext.registerReceiver(completeReceiver, complete_filter);
	}
	
	 @Override
	public void dismiss() {
		super.dismiss();
		mContext.unregisterReceiver(completeReceiver);
	}

	private DownloadManager downloadManager;
	
	private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// The extra defaults to -1 when missing; a query for that id finds no row and the
        	// moveToFirst check below returns.
        	long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = downloadManager.query(query);
            // An empty cursor means the download is unknown to DownloadManager, so nothing is
            // handled.
            if (!c.moveToFirst()) {
            	c.close();
            	return;
            }
            int columnIndex = c
                    .getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = c.getInt(columnIndex); 
            String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
            // Everything needed is copied out of the cursor before it is closed, so
            // completeDownload never touches it.
            c.close();
            completeDownload(context, status, filePath, reason);
            
        }
    };
    
    /**
     * Status values other than successful, paused and failed fall through the switch and are
     * ignored.
     */
    private void completeDownload(Context context, int status, String filePath, int reason) {
        switch (status) {
        case DownloadManager.STATUS_SUCCESSFUL:
        	File file = new File(filePath);
        	Toast.makeText(context, "SUCCESSFUL! \nsavedFilePath: " + filePath, Toast.LENGTH_SHORT).show();
        	// Derives the book code from the saved file name: for ".../bookResource/abc.zip" the
        	// name is "abc.zip" and the substring up to the last '.' is "abc", which unzip
        	// expects.
        	unzip(file.getName().substring(0, file.getName().lastIndexOf('.')));
            break;
        case DownloadManager.STATUS_PAUSED:
            Toast.makeText(context, "PAUSED: " + reason, Toast.LENGTH_SHORT).show();
            break;
        case DownloadManager.STATUS_FAILED:
            Toast.makeText(context, "FAILED: " + reason, Toast.LENGTH_SHORT).show();
            // Redraws so the hidden Install button of the failed row becomes visible again.
            refreshControlStatus();
            break;
        }
    }
	
	View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.vo_setup: {
				// The tag is the row position set by setFinishView or setReadyView on each bind.
				final ResourceInfo info = notebookList.get((Integer)v.getTag());
				
				if (info.existes) {
					showDeleteDialog(info);
				} else {
					// Hiding and disabling the button prevents a second tap from enqueuing a
					// duplicate download; the next refresh restores it.
					v.setEnabled(false);
					v.setVisibility(View.INVISIBLE);
					startDownload(info, false);
				}
			}
			}
		}
	};
	 
	 // Parses "key=value" lines; an entry starts at "code" and is complete at "file".
	 private void initResource() {
	    	
	    	// Expected text is "key=value" lines such as "code=en", "name_eng=English",
	    	// "name_kor=...", "file=en.zip".
	    	String trainStr = PrefHelper.getInstance(mContext).getResourceInfo();

	    	// Cleared first so re-parsing after an unzip or delete replaces entries instead of
	    	// appending duplicates.
	    	notebookList.clear();

	    	// With no stored string, the list stays empty and the dialog shows no rows.
	    	if(TextUtils.isEmpty(trainStr)){
	    		return;
	    	}
	    	
	    	Scanner sn = new Scanner(trainStr );
	    	ResourceInfo iNotebookinfo = null;
	    	while (sn.hasNextLine()) {
	    		String line = sn.nextLine();
	    		// For "name_eng=English" this yields ["name_eng", "English"], and tokens[1] is
	    		// taken as the value.
	    		String[] tokens = line.split("=");
	    		
				if (tokens[0].equals("code")) {
					iNotebookinfo = new ResourceInfo();
					iNotebookinfo.book_code = tokens[1];
				} else if (tokens[0].equals("name_eng")) {
					iNotebookinfo.name_eng = tokens[1];
				} else if (tokens[0].equals("name_kor")) {
					iNotebookinfo.name_kor = tokens[1];
				} else if (tokens[0].equals("file")) {
					iNotebookinfo.fileName = tokens[1];
					
					// The "file" line completes an entry: its installed state is checked on disk,
					// and only then is it appended. An entry that never reaches a "file" line is
					// not added.
					iNotebookinfo.existes = isExistsResource(iNotebookinfo);
					
					notebookList.add(iNotebookinfo);
				}
	    	}
	    	sn.close();
	    }
	    
	    public class ResourceInfo {
	    	public String book_code;
	    	public String fileName;
	    	public String name_eng;
	    	public String name_kor;
	    	/**
	    	 * True when the package folder exists and holds at least one entry; getItemViewType
	    	 * uses it to choose the Delete or Install row.
	    	 */
	    	boolean existes;
	    }
	    
	    private boolean isExistsResource(ResourceInfo _info) {
	    	// When the root folder is missing, it is created, and nothing can be installed yet, so
	    	// the method returns false.
	    	File bookResource_path = new File(getBookResourceRootPath());
			if (!bookResource_path.exists()) {
				bookResource_path.mkdirs();
				return false;
			}
			
	        File file = new File(getBookResourcePath(_info.book_code));
	        
	        if (!file.isDirectory())
	            return false;
	        
	        // An empty package folder counts as not installed.
	        if (file.list().length < 1)
	            return false;

	        return true;
	    }
	    
	    /**
	     * When isAllResource is true, the download is limited to Wi-Fi; the click handler passes
	     * false, which also allows mobile data.
	     */
	    private void startDownload(ResourceInfo _info ,boolean isAllResource) {
	    	
	    	// Already unpacked: marks the entry and redraws instead of downloading again.
	    	if (isExistsResource(_info)) {
	    		_info.existes = true;
	    		refreshControlStatus();
	    		return;
	    	}
	    	_info.existes = false;
	    	
	    	String zipName = _info.book_code + ".zip";
	    	Uri src;
			Uri dst;
			
			src = Uri.parse("https://files.example/resource/notebook" +  File.separator + zipName);
			// The zip lands in the resource root, the same path unzipProc reads and onPostExecute
			// deletes.
			dst = Uri.parse("file://" + getBookResourceRootPath() + File.separator + zipName);
	    	
			File down_path = new File(getBookResourceRootPath());

			if(!down_path.isDirectory()){
				down_path.mkdirs();
			}
			
			// A zip already at the destination is unzipped directly instead of being downloaded
			// again.
			if(!(new File(dst.getPath())).exists()) {
				DownloadManager.Request request = new DownloadManager.Request(src);
				request.setTitle("Download Language Package");
				request.setDescription(mContext.getString(R.string.app_name));
				request.setDestinationUri(dst);
				
				if (isAllResource)
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
				else
					request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
				// Completion is handled by completeReceiver, which looks up the download by the id
				// carried in the broadcast.
				downloadManager.enqueue(request);
			} else {

				unzip(_info.book_code);
			}
	    }
	    
	    private void unzip(String bookCode) {
	    	UnzipAsyncTask unzipTask = new UnzipAsyncTask();
			// From API 11 the thread pool executor lets several unzips run concurrently instead of
			// queuing on the serial default.
			if (Build.VERSION.SDK_INT >= 11) {
	    		unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bookCode);
			} else {
				unzipTask.execute(bookCode);
			}
	    }

	    public class UnzipAsyncTask extends AsyncTask<String, Void, Boolean> {
	    	
	    	/**
	    	 * Remembered so onPostExecute can delete the matching zip after a successful unzip.
	    	 */
	    	String mBookCode = null;
	    	
	    	@Override
	    	protected Boolean doInBackground(String... params) {
	    		
	    		Log.d("UnzipAsyncTask", "UnzipAsyncTask - start");
	    		
	    		Boolean result_unzip = false;
	    		String book_code = params[0];
	    		mBookCode = book_code;
	    		
	    		// Codes already in the HWR supported-language preference are skipped; the result
	    		// stays false, so the zip is kept and only a refresh follows.
	    		if (!PrefHelper.getInstance(mContext).getHwrSupportLang().contains(book_code)) {
	    	
	    			result_unzip = unzipProc(book_code);
	    		
	    			Log.d("UnzipAsyncTask", "UnzipAsyncTask - complete: " + book_code + " unzip " + (result_unzip? "success": "failed"));

	    		} else {
	    			Log.d("UnzipAsyncTask", "UnzipAsyncTask - complete: " + book_code + "pass" + " : already unzip ");
	    		}
	    		return result_unzip;
	    	}
	    	
	    	@Override
	    	protected void onPostExecute(Boolean result) {
	    		
	    		// Re-parsing recomputes existes from disk, so the row switches to Delete before
	    		// the zip is removed.
	    		if (result) {
	    			initResource();
	    			// delete zip files
					FileUtils.deleteFile(getBookResourceRootPath()+File.separator + mBookCode+ ".zip");

	    		}
	    		
	    		// Runs whether or not the unzip succeeded, so the row leaves its hidden-button
	    		// state either way.
	    		refreshControlStatus();
	    	}
	    	
	    	private boolean unzipProc(String book_code) {
	    		boolean result = false;
				String srcPath = getBookResourceRootPath() + File.separator + book_code + ".zip";
				String destPath = getBookResourcePath(book_code);
				
				try {
					result = CommonUtils.unzip(srcPath, destPath);
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				}
				
	    		return result;
	    	}
	    	
	    }
	    
	    /**
	     * Asks for confirmation; only the positive button deletes, and both buttons close the
	     * dialog.
	     */
	    private void showDeleteDialog(final ResourceInfo _info) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage("삭제하시겠습니까?")
					.setCancelable(true)
					.setPositiveButton(R.string.delete,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									clearResource(_info);

									dialog.cancel();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {

									dialog.cancel();
								}
							});

			AlertDialog alert = builder.create();

			alert.setCanceledOnTouchOutside(true);

			alert.show();
		}
		
	    private void clearResource(ResourceInfo _info) {
			
	    	// The folder and any leftover zip are both removed; otherwise startDownload would find
	    	// the zip and unzip it again instead of downloading.
	    	FileUtils.deleteDir(getBookResourcePath(_info.book_code));
	    	FileUtils.deleteFile(getBookResourceRootPath()+File.separator+_info.book_code+".zip");
	    	
	    	// Re-parsing recomputes existes as false, so the row shows Install again.
	    	initResource();
	    	refreshControlStatus();
	    }
	    
	    void refreshControlStatus() {
	    	// Only redraws; each row's state is read from notebookList in getView, so callers must
	    	// update existes first.
	    	mAdapter.notifyDataSetChanged();
	    }

	    private String getBookResourceRootPath() {
			return mContext.getExternalFilesDir(null) + File.separator + "bookResource";
		}
		
		private String getBookResourcePath(String bookCode) {
			return getBookResourceRootPath() + File.separator + bookCode;
		}
		
		/**
		 * Cached in each row view's tag so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			public TextView Language;
			public TextView percent;
			public ProgressBar progress;
			public TextView setup;
		}
		
		private class ResourceListAdabter extends ArrayAdapter<String> {

			private final static int VT_FINISH = 0;
			private final static int VT_DOWNLOADING = 1;
			private final static int VT_READY = 2;
			
			public ResourceListAdabter(Context context, int resource, int textViewResourceId) {
				super(context, resource, textViewResourceId);
			}
			
			/**
			 * Returns VT_FINISH for installed entries and VT_READY otherwise, reading notebookList
			 * at the same position.
			 */
			@Override
			public int getItemViewType(int position) {
				
				if( notebookList.get(position).existes ){
					return VT_FINISH;
				}
				return VT_READY;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				super.getView(position, convertView, parent);
				
				View v = convertView;
				ViewHolder holder;
				
				if (v == null) {
					LayoutInflater vi = LayoutInflater.from(mContext);
					v = vi.inflate(R.layout.item_set_vo, parent, false);
					
					holder = new ViewHolder();
					
					holder.Language = (TextView)v.findViewById(R.id.vo_language);
					
					holder.percent = (TextView)v.findViewById(R.id.vo_percent);
					holder.progress = (ProgressBar)v.findViewById(R.id.vo_progress);
					
					holder.setup = (TextView)v.findViewById(R.id.vo_setup);
					// The listener is attached once per inflated view; the position tag is
					// rewritten on each bind, so a recycled row acts on its current entry.
					holder.setup.setOnClickListener(mClickListener);
					
					// This layout is shared with other screens; the size and switch views are
					// hidden here.
					v.findViewById(R.id.vo_size).setVisibility(View.GONE);
					v.findViewById(R.id.vo_switch).setVisibility(View.GONE);
					
					v.setTag(holder);
				} else {
					holder = (ViewHolder)v.getTag();
				}
				holder.Language.setText(getItem(position));
				
				switch (getItemViewType(position)) {
				case VT_FINISH:
					setFinishView(holder, position);
					break;
					
				case VT_DOWNLOADING:
					setDownloadingView(holder);
					break;
					
				case VT_READY:
					setReadyView(holder, position);
					break;
				}
				
				return v;
			}
			
			private void setFinishView(ViewHolder holder, int position) {
				holder.setup.setEnabled(true);
				holder.setup.setVisibility(View.VISIBLE);
				holder.setup.setText("Delete");
				holder.percent.setVisibility(View.GONE);
				holder.progress.setVisibility(View.GONE);
				
				// Read back by mClickListener to find the ResourceInfo for this row.
				holder.setup.setTag(position);
			}
			
			private void setDownloadingView(ViewHolder holder) {
				holder.setup.setVisibility(View.GONE);
				holder.percent.setVisibility(View.VISIBLE);
				holder.progress.setVisibility(View.VISIBLE);
				// The download gives no progress to this view, so the bar is indeterminate.
				holder.progress.setIndeterminate(true);
				holder.percent.setText(R.string.set_transcribe_doing);
			}
			
			private void setReadyView(ViewHolder holder, int position) {
				holder.progress.setVisibility(View.GONE);
				holder.percent.setVisibility(View.GONE);
				holder.setup.setVisibility(View.VISIBLE);
				
				holder.setup.setEnabled(true);
				holder.setup.setText("Install");
				// Same tag convention as setFinishView, so the click handler resolves the entry
				// either way.
				holder.setup.setTag(position);
			}
		}
}
