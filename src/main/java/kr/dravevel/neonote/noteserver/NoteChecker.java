/*
 * Keeps one shared instance that fetches the list of downloadable notes from the server once,
 * caches it in downloadNoteList, and starts downloads of single notes from it. While an
 * AsyncNoteList request is running, getNoteCheckList queues each caller in a waiting list. This
 * object is that task's listener: onComplete parses the JSON reply, fills the cache, then notifies
 * and clears every queued listener, while onError notifies and clears them without filling it.
 * downloadNote looks the note up in the cache, fetching the list first while it is still null,
 * checks the installed app version against the note's, broadcasts a start state and runs an
 * AsyncNoteDownload recorded in downloadQue. The remaining helpers build file names and cover URIs
 * and test whether note files are present.
 */
package kr.dravevel.neonote.noteserver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import kr.dravevel.neonote.R;
import kr.dravevel.neonote.expansionloader.ExpansionFileLoader;
import kr.dravevel.neonote.renderer.util.PageSizeProvider;
import kr.dravevel.neonote.util.CommonUtils;
import kr.dravevel.neonote.util.Constants;
import kr.dravevel.neonote.util.FileUtils;
import kr.dravevel.sdk.util.NLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteChecker implements AsyncNoteServerListener {
	
	
	/**
	 * Stays null until the first server reply is handled. findDownloadableNoteInfo returns null
	 * while it is null, and getNoteCheckList uses null to decide whether a fetch is needed.
	 */
	public ArrayList<DownloadNoteData>		downloadNoteList 					= null;
	/**
	 * Maps a note id, as a decimal string, to its running AsyncNoteDownload. A key already present
	 * stops a second download of the same note; the map is guarded by synchronizing on the map
	 * itself.
	 */
	public HashMap<String, Object>			downloadQue							= new HashMap<String, Object>();
	/**
	 * Values for the download_state broadcast extra; only START is sent from this class.
	 */
	public final static int					DOWNLOAD_STATE_READY				= 0;
	public final static int					DOWNLOAD_STATE_START				= 1;
	public final static int					DOWNLOAD_STATE_DOWNLOADING			= 2;
	public final static int					DOWNLOAD_STATE_END					= 3;
	public final static int					DOWNLOAD_STATE_FAIL					= 4;
	public final static int					DOWNLOAD_STATE_CANCEL				= 5;
	
	/**
	 * Type codes for getFileName; any code other than NPROJ and COVER falls to the last branch
	 * there.
	 */
	public final static int					FILE_TYPE_NPROJ						= 0;
	public final static int					FILE_TYPE_IMAGE						= 1;
	public final static int					FILE_TYPE_COVER						= 2;
	
	public			Context 				context								= null;
	private 		static NoteChecker instance;
	
	/**
	 * Callers waiting for the list request that is running. A non-empty list means a request is
	 * already running, so new callers are only added to it; guarded by synchronizing on the list.
	 */
	private			ArrayList<AsyncNoteServerListener>	mAsyncNoteServerListenerList = new ArrayList<AsyncNoteServerListener>();	

	private NoteChecker(Context context) {
		this.context = context;
	}

	/**
	 * Creates the instance with the first context passed; later calls return that same instance
	 * and ignore their argument.
	 */
	public static NoteChecker getInstance(Context context) {
		if (instance == null) {
			NoteChecker.instance = new NoteChecker(context);
		}
		
		
		return NoteChecker.instance;
	}
	
	public void getNoteCheckList(AsyncNoteServerListener listener){
		getNoteCheckList(context,listener, -1);
	}

	public ArrayList<DownloadNoteData> getNoteCheckList(){
		return downloadNoteList;
	}
	
	/**
	 * Covers three cases. If a request is already running, the listener is only queued; if there
	 * is no request and no cached list, it is queued and AsyncNoteList starts with this object as
	 * its listener; if a list is cached, it goes straight to the listener on the calling thread.
	 * note_id is passed on to AsyncNoteList, and the public overload passes -1.
	 */
	private void getNoteCheckList(final Context context, final AsyncNoteServerListener listener, final int note_id) {
		NLog.d("getNoteCheckList note_id=" + note_id);
		synchronized(mAsyncNoteServerListenerList) {
			if ( mAsyncNoteServerListenerList.size() == 0 ) {
				if (downloadNoteList == null) {
					if ( listener != null ) {
						if ( !mAsyncNoteServerListenerList.contains( listener ) ) {
							mAsyncNoteServerListenerList.add( listener );
						}
					}
					
			       	AsyncNoteList downloadList = new AsyncNoteList(context, this, note_id);
			       	// From API 11 the task runs on the shared thread pool instead of the default
			       	// serial executor, so it does not wait behind other AsyncTasks.
			       	if (Build.VERSION.SDK_INT >= 11) {
			       		downloadList.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			       	} else {
			       		downloadList.execute();
			       	}
				} else {
					if ( listener != null) {
						listener.onComplete(context, downloadNoteList);
					}
				}
			} else {
				if ( listener != null ) {
					if ( !mAsyncNoteServerListenerList.contains( listener ) ) {
						mAsyncNoteServerListenerList.add( listener );
					}
				}
			}
		}
	}
	
    /**
     * Does nothing when there is no network or the note is already in downloadQue. With no cached
     * list it fetches one and repeats the lookup in the callback; with a cached list that lacks
     * this note it does nothing.
     */
    public void downloadNote(final int note_id) {
    	NLog.d("downloadNote note_id=" + note_id);
    	
    	String network_state = CommonUtils.checkNetworkStatus(context);
    	if(network_state.equals(CommonUtils.NETWORK_STATE_NONE)) {
    		NLog.d("[NoteChecker] downloadNote STOP / Network Status : " + network_state);
    		return;
    	}
    	
    	// String form of the id; for example, note 5 gives key "5".
    	final String key = "" + note_id;
    	
    	synchronized (downloadQue) {
    		if ( downloadQue.containsKey(key) ) {
    			return;
    		}
    		
				
			final DownloadNoteData downloadNoteData = findDownloadableNoteInfo(note_id);
			
			if( downloadNoteData == null ) {
				if ( downloadNoteList == null ) {
					// The lookup, version check and start run inside the list callback, after
					// onComplete has filled downloadNoteList.
					getNoteCheckList(
						new AsyncNoteServerListener() {
							
							@Override
							public void onError(String msg) {
								downloadQue.remove(key);
							}
							
							@Override
							public void onComplete(Context context, Object o) {
								DownloadNoteData downloadNoteData = findDownloadableNoteInfo(note_id);
								
								if ( downloadNoteData == null ) {
									return;
								}
								
								if ( !versionChk(NoteChecker.this.context, downloadNoteData.app_version) ) {
									return;
								}
								
								// Checked again because the queue may have changed while the list
								// request was running.
								if ( downloadQue.containsKey( key ) ) {
									return;
								}
								
								// Broadcasts START with the note id and title before the download
								// task runs.
								Intent _intent = new Intent("kr.dravevel.neonote.broadcast.action.note_download_state");
								_intent.putExtra("kr.dravevel.neonote.broadcast.extra.download_state", DOWNLOAD_STATE_START);
								_intent.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_type",note_id);
								_intent.putExtra("kr.dravevel.neonote.broadcast.extra.download_notename", downloadNoteData.title);
								NoteChecker.this.context.sendBroadcast(_intent);
								
								AsyncNoteDownload ad = new AsyncNoteDownload(NoteChecker.this.context, downloadNoteData.download_image_url, note_id, downloadNoteData.title);
						    	// Registered before execution so a repeat call sees the key at
						    	// once.
						    	downloadQue.put(key, ad);
						    	if (Build.VERSION.SDK_INT >= 11) {
						    		ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						        } else {
						           	ad.execute();
						        }
							}
						}
					);
				}
			} else {
				// A note whose required version is above the installed one is skipped without any
				// broadcast; see versionChk.
				if ( versionChk(context, downloadNoteData.app_version) ) {
					if ( downloadQue.containsKey( key ) ) {
						return;
					}
					
					Intent _intent = new Intent("kr.dravevel.neonote.broadcast.action.note_download_state");
					_intent.putExtra("kr.dravevel.neonote.broadcast.extra.download_state", DOWNLOAD_STATE_START);
					_intent.putExtra("kr.dravevel.neonote.broadcast.extra.download_notename", downloadNoteData.title);
					_intent.putExtra("kr.dravevel.neonote.broadcast.extra.notebook_type",note_id);
					context.sendBroadcast(_intent);
					
					AsyncNoteDownload ad = new AsyncNoteDownload(context, downloadNoteData.download_image_url, note_id, downloadNoteData.title);
			    	downloadQue.put(key, ad);
			    	if (Build.VERSION.SDK_INT >= 11) {
			    		ad.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			        } else {
			           	ad.execute();
			        }
				}
			}
    	}
    }
    

	/**
	 * Asks each queued download to cancel through setCancel; the entries stay in downloadQue here.
	 */
	public void downloadCancel() {
		synchronized (downloadQue) {
			for(String key : downloadQue.keySet()) {
				AsyncNoteDownload ad = (AsyncNoteDownload) downloadQue.get(key);
				ad.setCancel();
			}
		}
	}
	
	public DownloadNoteData findDownloadableNoteInfo(int note_id){
		if(downloadNoteList == null) {
			return null;
		}
		
		for(DownloadNoteData data : downloadNoteList) {
			if(data.note_id == note_id) {
				return data;
			}
		}
		
		return null;
	}
	
	public String getNoteCoverUri(int note_id) {
		if(Constants.NoteInfo.getNoteCover(note_id) == R.drawable.book_cover_unknown) {
			File file_path = FileUtils.findFileInternalStorage(context, getFileName(NoteChecker.FILE_TYPE_COVER, note_id));
			if(file_path == null) {
				return "drawable://" + R.drawable.book_cover_unknown;
			} else {
				return "file://" + context.getFilesDir() + File.separator + getFileName(NoteChecker.FILE_TYPE_COVER, note_id);
			}
		} else {
			return "drawable://" + Constants.NoteInfo.getNoteCover(note_id);
		}
	}
	
	/**
	 * Treats a note as present when PageSizeProvider returns a non-null title for it.
	 */
	public boolean existNproj(int note_id) {
		String title = PageSizeProvider.getInstance().getNoteTitle(note_id);
		if(title != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True when the expansion file holds the name or an internal file with that name can be
	 * opened; any exception counts as absent. The opened stream is closed in finally.
	 */
	public boolean existPdf(int note_id) {
		InputStream is = null;
		
		String file_name = getFileName(FILE_TYPE_IMAGE, note_id);	
		try	{
			if ( ExpansionFileLoader.getAssetFileDescriptor(file_name, context) != null ) {
				return true;
			} else {			
				is = FileUtils.getInputStreamInternal(context, file_name);
				if(is == null) {
					return false;
				}
				
				return true;
			}
		} catch (Exception e) {
			return false;
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }

	
	
	/**
	 * Pads the id to four digits, so the cover for note 7 is book_cover_0007.png; ids of five or
	 * more digits are printed in full.
	 */
	public String getFileName(int type, int note_id) {
		String file_name = "";
		
		if(type == FILE_TYPE_NPROJ) {
			file_name = String.format("note_%04d.nproj", note_id);
		} else if(type == FILE_TYPE_COVER) {
			file_name = String.format("book_cover_%04d.png", note_id);
		} else {
			file_name = String.format("note_%04d.nproj", note_id);
		}
		
		return file_name;
		
	}

	/**
	 * Called on a failed list request. Each waiting listener gets the message, then the list is
	 * cleared so the next getNoteCheckList starts a new request.
	 */
	@Override
	public void onError(String msg) {
		NLog.d("onError ===================\n" + msg);

		synchronized ( mAsyncNoteServerListenerList ) {
			for (AsyncNoteServerListener listener : mAsyncNoteServerListenerList) {
				listener.onError( msg );
			}
				
			mAsyncNoteServerListenerList.clear();
		}
	}

	/**
	 * Expects the reply to hold an "attributes" array; each element becomes one DownloadNoteData.
	 */
	@Override
	public void onComplete(Context context, Object o) {
		String query = (String) o;
		NLog.d("onComplete ===================\n" + query);
		
		synchronized ( mAsyncNoteServerListenerList ) {
			try {
				JSONObject _obj = new JSONObject(query);
				JSONArray jarray = _obj.getJSONArray("attributes");
				
				if(downloadNoteList == null) {
					downloadNoteList = new ArrayList<DownloadNoteData>();
				}
				// The list is cleared and reused rather than replaced, so a reference taken
				// earlier from getNoteCheckList() sees the new contents.
				downloadNoteList.clear();
				for(int i=0; i<jarray.length(); i++) {
					DownloadNoteData item = new DownloadNoteData((JSONObject)jarray.get(i), context);
					downloadNoteList.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			for(AsyncNoteServerListener listener : mAsyncNoteServerListenerList) {
				listener.onComplete(context, downloadNoteList);
			}
			
			mAsyncNoteServerListenerList.clear();
		}
	}
	
	/**
	 * Reads the third dot-separated part of app_ver as the required versionCode and compares it
	 * with the installed versionCode. For example, "1.2.150" gives false when the installed code
	 * is 140 and true when it is 150 or more. A null or empty string, a string without exactly
	 * three parts, an unparsable part, or zero on either side all give true.
	 */
	public static boolean versionChk(Context _context_, String app_ver) {
		int max_ver = 0;
		int cur_ver = 0;
		if (app_ver!= null && app_ver.length() != 0) {
			String[] tmp = app_ver.split("\\.");

			try {
				PackageInfo pInfo = _context_.getPackageManager().getPackageInfo(_context_.getPackageName(), 0);
				cur_ver = pInfo.versionCode;
				
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

			if(tmp != null && tmp.length == 3) {
				try {
					max_ver = Integer.parseInt(tmp[2]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				if(cur_ver == 0 || max_ver == 0) {
					return true;
				} else {
					if(max_ver > cur_ver) {
						return false;
					} else {
						return true;
					}
				}
				
			}
		} 
		return true;
	}
	

}
