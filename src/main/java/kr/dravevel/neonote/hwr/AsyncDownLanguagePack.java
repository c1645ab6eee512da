/*
 * Downloads one language resource file for an HwrCore.ResourceType on a background thread and
 * reports its progress by broadcast. onPreExecute sends READY. doInBackground calls download,
 * which streams the HTTP body into the temp path from HwrCore, sending START after a 200 response
 * and DOWNLOADING with a percent no more often than every BR_INTERVAL. On success doInBackground
 * sends END, and on failure it sends FAIL; both paths reset the stored download id to -1. Every
 * broadcast carries the type's toString so receivers can tell the packs apart.
 */
package kr.dravevel.neonote.hwr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import kr.dravevel.neonote.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

public class AsyncDownLanguagePack extends AsyncTask<Void, Integer, Void> {

 	/**
 	 * Minimum gap in milliseconds between two DOWNLOADING broadcasts.
 	 */
 	private static final long BR_INTERVAL = 100;

	// downloadstate
	public static final int DOWNLOAD_STATE_READY = 0;
	/**
	 * START is sent only after the server answers 200, so READY alone means no connection has
	 * succeeded yet.
	 */
	public static final int DOWNLOAD_STATE_START = 1;
	public static final int DOWNLOAD_STATE_DOWNLOADING = 2;
	public static final int DOWNLOAD_STATE_END = 3;
	public static final int DOWNLOAD_STATE_FAIL = 4;

	private Context context;
	private String url;
	private HwrCore.ResourceType type;

	public AsyncDownLanguagePack(Context context, String url, HwrCore.ResourceType type) {
		super();
		this.context = context;
		this.url = url;
		this.type = type;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Intent sendIntent = new Intent("kr.dravevel.neonote.broadcast.action.language_download_state");
		sendIntent.putExtra("kr.dravevel.neonote.broadcast.extra.resource_type", type.toString());
		sendIntent.putExtra("kr.dravevel.neonote.broadcast.extra.download_state", DOWNLOAD_STATE_READY);
		context.sendBroadcast(sendIntent);

	}

	@Override
	protected Void doInBackground(Void... params) {


		// download returns true only after the whole body has been written and flushed.
		if (download(url)) {

			PrefHelper.getInstance(context).setResourceDownloadID(type, -1L);
	 		Intent sendIntent = new Intent("kr.dravevel.neonote.broadcast.action.language_download_state");
			sendIntent.putExtra("kr.dravevel.neonote.broadcast.extra.resource_type", type.toString());
			sendIntent.putExtra("kr.dravevel.neonote.broadcast.extra.download_state", DOWNLOAD_STATE_END);
			context.sendBroadcast(sendIntent);


		} else {

			sendBrFail();
		}
		return null;
	}
	
	 private boolean download(String pUrl) {

	  	URL url = null;
	  	HttpURLConnection conn = null;

	  	InputStream in=null;
	  	BufferedInputStream bis=null;

	  	FileOutputStream fos=null;
	  	BufferedOutputStream bos=null;

	  	File destFile = null;


	    try {        

	    	byte[] buf = new byte[1024];
	    	int len;
	    	
			long contentLength = 0;
			long filesize =0;
			long lastbroadcast =0;
			int percent =0;

	    	try {
	    		// Spaces become %20 first, and % is in the allowed set, so these and any existing
	    		// escapes are not encoded again.
	    		pUrl = pUrl.replace(" ", "%20");
	            String urlToEncode = pUrl;
	            String encodedUrl = Uri.encode(urlToEncode, "@#&=*+-_.,:!?()/~'%");
	    		url = new URL(encodedUrl);
	    		
			} catch (MalformedURLException e) {
	 			e.printStackTrace();
			}

	 		NLog.d("AsyncDownLanguagePack" + " url=" + pUrl.toString());

	    	conn = (HttpURLConnection)url.openConnection();
	         
	    	conn.setRequestMethod("GET");
	 	 	// A connect or read stall past 30 seconds throws into the outer catch, which deletes
	 	 	// the partial file.
	 	 	conn.setConnectTimeout(30000);
	 	 	conn.setReadTimeout(30000);
	 	 	conn.setDoInput(true);
	 	 	conn.connect();
	        
	         
	        // Any other status returns false without creating a file; finally still disconnects.
	        if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {


		 	 	Intent sendIntent = new Intent("kr.dravevel.neonote.broadcast.action.language_download_state");
		 	 	sendIntent.putExtra("kr.dravevel.neonote.broadcast.extra.resource_type", type.toString());
		 	 	sendIntent.putExtra("kr.dravevel.neonote.broadcast.extra.download_state", DOWNLOAD_STATE_START);
		 	 	context.sendBroadcast(sendIntent);


		 	 	String tmpDown = HwrCore.getResourceDownloadTempPath(context, type);

		 	 	File repossFile = new File(HwrCore.getResourcePath(context, type));
	
		 	 	if (!repossFile.exists()) {
		 	 		repossFile.mkdirs();
				}

			 	 destFile = new File(tmpDown);

			 	 // Removing a stale temp file means the stream starts writing into an empty file.
			 	 if (destFile.exists()) {
					 destFile.delete();
				}

			 	in = conn.getInputStream();
				bis = new BufferedInputStream(in);

		 	 	fos = new FileOutputStream(destFile);
				bos = new BufferedOutputStream(fos);
				
				// getContentLength gives -1 when the length is unknown, which the percent formula
				// treats as 0.
				contentLength = conn.getContentLength();
				
	 	        while ((len = bis.read(buf))  != -1) {
	 	        	bos.write(buf, 0, len);

					filesize += len;

					// 100ms 마다 UI 에 업데이트
					long current = System.currentTimeMillis();
					// lastbroadcast starts at 0, so the first chunk always triggers a broadcast.
					if(current - lastbroadcast > BR_INTERVAL){
						lastbroadcast = current;

						Intent broadcastIntent = new Intent("kr.dravevel.neonote.broadcast.action.language_download_state");
						broadcastIntent.putExtra("kr.dravevel.neonote.broadcast.extra.resource_type", type.toString());
						broadcastIntent.putExtra("kr.dravevel.neonote.broadcast.extra.download_state", DOWNLOAD_STATE_DOWNLOADING);

						// Example: 512000 of 2048000 bytes gives 25. A zero or unknown length reports 0, and
						// the cap below keeps bytes beyond the declared length from going past
						// 100.
						percent = (contentLength <= 0) ? 0 : (int)((filesize * 100)/ contentLength);
						percent = (percent >= 100) ? 100 : percent;

						NLog.d("AsyncDownLanguagePack"+" download"+" percent="+percent+"contentLength="+contentLength+"filesize="+filesize);


						broadcastIntent.putExtra("kr.dravevel.neonote.broadcast.extra.download_percent", percent);
						context.sendBroadcast(broadcastIntent);
					}
	 	        }

	    		// Flushing before return true makes sure the buffered bytes reach the file; the
	    		// streams themselves close in finally.
	    		bos.flush();


				NLog.d("AsyncDownLanguagePack"+" download"+" filesize="+filesize+"contentLength="+contentLength+"destFile"+destFile.length());

	 		 	return true;

	    	} else {
   	        	return false;    	        		
	        }

       
	    } catch (Exception e) {    	    	

	        // On any exception the partial file is deleted and control falls through to return
	        // false.
	        if(destFile != null && destFile.exists()){
                destFile.delete();
	        }

	    } finally {  
	    	
	    	// Each close has its own try, so one failure does not skip the others.
	    	if (in != null) {  
	            try {  
	            	in.close();  
	            } catch (Exception ignored) {  
	            }   
	        }  
	        if (bis != null) {  
	            try {  
	            	bis.close();  
	            } catch (Exception ignored) {  
	            }   
	        }

	        if (fos != null) {
	            try {
	            	fos.close();
	            } catch (Exception ignored) {
	            }
	        }
	        if (bos != null) {
	            try {
	            	bos.close();
	            } catch (Exception ignored) {
	            }
	        }
	        if (conn != null) {
                try {
                	conn.disconnect();
                } catch (Exception ignored) {
                }              
	        }
	    }       
	    return false;
	}
	 
	/**
	 * Resets the stored download id and sends FAIL, the same reset the success path does before
	 * END.
	 */
	private void sendBrFail() {

		PrefHelper.getInstance(context).setResourceDownloadID(type, -1L);
		Intent sendIntent = new Intent("kr.dravevel.neonote.broadcast.action.language_download_state");
		sendIntent.putExtra("kr.dravevel.neonote.broadcast.extra.resource_type", type.toString());
		sendIntent.putExtra("kr.dravevel.neonote.broadcast.extra.download_state", DOWNLOAD_STATE_FAIL);
		context.sendBroadcast(sendIntent);
	}	 

}
